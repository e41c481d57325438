/*
 * A dialog preference whose value is a script object persisted through
 * TaskActivity.TaskPreferences; setValue takes the title and row color from that object and saves
 * it through saveData, which setImage and onResult also use. The type string chosen by setType
 * decides how the summary is built and, together with setEnabled, whether a click opens the edit
 * dialog or the stored drive file in an external viewer. setImage and onResult fold photo and
 * gallery results into the object's Value field, asking the change listener before saving. clear
 * and deleteFile remove the stored entry and the local file, and most ICustomPreference members
 * return fixed answers or ignore their input.
 */
package androidx.preference;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class EditPreference extends DialogPreference implements ICustomPreference
{
    private int mBackgroundColor;
    private BaseFunction validate;
    private String type;
    /**
     * Set by setEnabled; when false, onClick opens the stored file instead of the dialog.
     */
    private boolean editable = true;
    /**
     * The stored script object; setImage, onResult and clear read and change its Value field in
     * place, so setValue must have run first.
     */
    private NativeObject data;

    public EditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected NativeObject getPersistedObject(NativeObject defaultValue) {
        // When persistence is off, the default is returned unchanged.
        return shouldPersist()
                ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences())
                .getObject(getKey(), defaultValue)
                : defaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue)
    {
        setValue(getPersistedObject((NativeObject) defaultValue));
    }

    public void setValue(NativeObject value)
    {
        // A color string that Color.parseColor rejects throws on the next line, after the title is
        // set but before the object is saved.
        setTitle(value.get("TaksItemName", value).toString());
        setBackgroundColor(value.get("TaskItemColor", value).toString());
        saveData(value);
    }

    public void saveData(NativeObject value){
        ((TaskActivity.TaskPreferences) getSharedPreferences())
                .putObject(getKey(), this.data = value);
        notifyChanged();
    }

    public NativeObject getValue()
    {
        return this.data;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
    }

    public void setType(String type)
    {
        this.type = type;
        // Also sets the dialog title and layout that the edit dialog uses.
        setDialogTitle(com.galdetro.ffm.R.string.MTK_EditPreference_Edit);
        setDialogLayoutResource(com.galdetro.ffm.R.layout.preference_edit);
    }

    public String getType(){
        return type;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.editable = enabled;
        // File items keep the base enabled state, so the row stays clickable and onClick can open
        // the file read-only.
        if (!"FilePreference".equals(type)) {
            super.setEnabled(enabled);
        }
    }

    @Override
    protected void onClick()
    {
        if (editable)
        {
            super.onClick();
        }
        else
        {
            TaskActivity activity = (TaskActivity) getContext();
            // Looks up the drive item by the current document's ID and this key; the cursor is
            // closed on both branches, before the item is used.
            Cursor cursor = DriveItemData.getCursor(activity.getDocument().getDocumentID(), getKey());
            if (cursor.moveToFirst())
            {
                DriveItemData itemData = DriveItemData.fromCursor(cursor);
                cursor.close();
                if (Checker.checkDriveFileValid(activity, itemData))
                {
                    Intent intent = itemData.getIntent(activity)
                        .putExtra("ItemID", getKey())
                        .putExtra("CustomerId", activity.getCustomerID())
                        .putExtra("EmployeeId", activity.getEmployeeId());
                    // Without an app that can handle the intent, a toast names the file extension
                    // instead; otherwise the intent is journaled before it is started with the
                    // FILE request code.
                    if (intent.resolveActivity(activity.getPackageManager()) != null)
                    {
                        Journal.writeIntent(CustomPreference.RequestCode.FILE.value, null, intent);
                        Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.FILE.value);
                    }
                    else
                    {
                        Toast.makeText(activity, activity.getString(com.galdetro.ffm.R.string.MTK_Common_SetupFileViewer, itemData.fileExt), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
                cursor.close();
        }
    }

    @Override
    public CharSequence getSummary() {
        return super.getSummary();
    }

    public CharSequence getFileSummary(NativeObject value){
        CharSequence summary = null;
        // Only file items get a summary from here; every other type gets null.
        if (type.equals("FilePreference"))
        {
            // A non-null FileID takes precedence over any Value object and shows the plain exists
            // text.
            if (value.get("FileID", value) != null)
                summary = getContext().getString(com.galdetro.ffm.R.string.MTK_EditPreference_Exists);
            else if (value.get("Value", value) instanceof NativeObject)
            {
                value = (NativeObject) value.get("Value", value);
                if ("gallery".equals(value.get("type", value)))
                {
                    // The count is parsed from its string form, and a missing count is 0.
                    int count = value.has("count", value) ? Integer.parseInt(value.get("count", value).toString()) : 0;
                    Object error = value.get("error", value);
                    // An error is shown in red and hides the count; with no error and a count of 0
                    // the summary stays null.
                    if (error != null)
                        summary = Utils.fromHtml("<font color='red'>" + error.toString() + "</font>");
                    else if (count != 0)
                        summary = getContext().getString(com.galdetro.ffm.R.string.MTK_EditPreference_PhotoCount, count);
                }
                else if ("photo".equals(value.get("type", value)))
                {
                    Object comment = value.get("comment", value);
                    Object date = value.get("date", value);
                    // A non-empty comment is shown first, then the formatted date, then the plain
                    // exists text.
                    summary = (comment != null) && (comment.toString().length() != 0) ? comment.toString() : (date != null) ? Utils.getTime(((Number) date).longValue()) : getContext().getString(com.galdetro.ffm.R.string.MTK_EditPreference_Exists);
                }
                else if ("file".equals(value.get("type", value)))
                {
                    long size = ((Number) value.get("size", value)).longValue();
                    StringBuilder description = new StringBuilder();
                    description.append(getContext().getString(com.galdetro.ffm.R.string.MTK_EditPreference_FileAndSize, value.get("name", value)));
                    // 10 MB upload limit
                    if (size > 10485760L)
                    {
                        // Over the limit, the size is shown in red against the limit; 10485760 is
                        // 10 × 1024 × 1024 bytes, so 15728640 bytes reads as "15 MB > 10 MB".
                        description.append("<font color='red'>");
                        description.append(FileUtils.byteCountToDisplaySize(size));
                        description.append(" > ");
                        description.append(FileUtils.byteCountToDisplaySize(10485760L));
                        description.append("</font>");
                    }
                    else
                        description.append(FileUtils.byteCountToDisplaySize(size));
                    summary = Utils.fromHtml(description.toString());
                }
            }
        }
        return summary;
    }

    public void setSummary(NativeObject value)
    {
        // List types except PhotoListPreference join item names, each followed by "; ", so names A
        // and B give "A; B; ", and no items gives a null summary.
        if ((type.contains("ListPreference") || type.contains("ListStatePreference")) && (!type.equals("PhotoListPreference")))
        {
            StringBuilder b = new StringBuilder();
            NativeArray items = (NativeArray)value.get("TasksListStringItems", value);
            if (items != null)
                for (NativeObject data: (Iterable<NativeObject>) items)
                    b.append(data.get("ListItemName", data)).append("; ");
            setSummary(b.length() > 0 ? b.toString() : null);
        }
        else if (type.contains("EditTextPreference")){
            // Text items show Value as is, and all remaining types fall through to the file
            // summary.
            Object valueToSet = value.get("Value", value);
            setSummary(valueToSet != null ? valueToSet.toString() : null);
        }
        else {
            setSummary(getFileSummary(value));
        }
    }

    public void setImage(String fileID, String comment, long date, long size)
    {
        // An existing Value object is reused, so fields the photo branch does not set keep their
        // earlier values; a non-object Value counts as none.
        NativeObject value = data.get("Value", data) instanceof NativeObject ? (NativeObject) data.get("Value", data) : null;
        if (fileID != null)
        {
            if (value == null)
                value = new NativeObject();
            value.put("type", value, "photo");
            value.put("date", value, date);
            value.put("photo", value, fileID);
            value.put("comment", value, comment);
            value.put("size", value, size);
            data.put("Value", data, value);
            // Clears FileID so the summary reflects the new photo rather than the stored file.
            data.put("FileID", data, null);
            // The in-memory object is already changed when the listener is asked; a refusal only
            // skips persisting and redrawing.
            if (callChangeListener(this.data))
            {
                saveData(this.data);
            }
        }
        else if (value != null)
        {
            // A null fileID with an existing Value removes the photo; with no Value nothing
            // happens.
            data.put("Value", data, null);
            if (callChangeListener(this.data))
            {
                saveData(this.data);
            }
        }
    }

    public void onResult(String document, int count, String photo, String errors)
    {
        NativeObject value = data.get("Value", data) instanceof NativeObject ? (NativeObject) data.get("Value", data) : null;
        if (photo != null)
        {
            if (value == null)
                value = new NativeObject();
            value.put("type", value, "gallery");
            value.put("document", value, document);
            value.put("photo", value, photo);
            value.put("count", value, count);
            value.put("error", value, null);
            // The error field is reset first, so a result without errors clears an old one, and
            // only the first entry of an "errors" array is kept.
            JsonObject json = new Gson().fromJson(errors, JsonObject.class);
            if (json.has("errors"))
            {
                JsonArray jsonErrors = json.getAsJsonArray("errors");
                if (jsonErrors.size() > 0)
                    value.put("error", value, jsonErrors.get(0).getAsString());
            }
            data.put("Value", data, value);
            if (callChangeListener(this.data))
            {
                saveData(this.data);
            }
        }
        else if (value != null)
        {
            // The gallery's document is removed once dropping the reference to it is accepted.
            data.put("Value", data, null);
            if (callChangeListener(this.data))
            {
                Document.remove(value.get("document").toString());
                saveData(this.data);
            }
        }
    }

    @Override
    public void setDependency(String[] dependency)
    {
    }

    @Override
    public void setStoreData(String title, boolean needed)
    {
    }

    @Override
    public void putStoreData(NativeObject storeData, boolean forceSave)
    {
    }

    @Override
    public void hideStatus(boolean hideStatus)
    {
    }

    @Override
    public void excludeFromCount(boolean exclude)
    {
    }

    @Override
    public void setBackgroundColor(String color)
    {
        mBackgroundColor = Color.parseColor(color);
    }

    @Override
    public boolean isHideStatus()
    {
        // Fixed answers: status always hidden, never excluded from counting, no score and no
        // visibility function, while the matching setters and the store-data methods do nothing.
        return true;
    }

    @Override
    public boolean isExcludeFromCount()
    {
        return false;
    }

    @Override
    public void setValidateFunction(BaseFunction function)
    {
        this.validate = function;
    }

    @Override
    public BaseFunction getValidateFunction()
    {
        return this.validate;
    }

    @Override
    public void setVisibleFunction(BaseFunction function)
    {
    }

    @Override
    public void setTextColor(String color)
    {
    }

    @Override
    public int getScore() {
        return 0;
    }

    @Override
    public BaseFunction getVisibleFunction() {
        return null;
    }

    public void clear()
    {
        // Only file items with an object Value delete their file, the key is removed for every
        // type, and the in-memory data stays as it was.
        if (type.equals("FilePreference"))
        {
            NativeObject value = data.get("Value", data) instanceof NativeObject ? (NativeObject) data.get("Value", data) : null;
            if (value != null)
                deleteFile(value);
        }
        ((TaskActivity.TaskPreferences) getSharedPreferences()).remove(getKey());
    }

    public void deleteFile(NativeObject value)
    {
        TaskActivity activity = (TaskActivity) getContext();
        // A "file" value uses the key plus the original extension, e.g. key 17 with name
        // report.pdf gives 17.pdf; any other type uses the key plus .jpg.
        String fileName = value.get("type", value).toString().equals("file") ? getKey() + "." + FilenameUtils.getExtension(value.get("name", value).toString()) : getKey() + ".jpg";
        String fileID = activity.getDocument().getDocumentID() + "/" + fileName;
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 1);
        // Marks the storage row deleted in the database first, then removes the local copy under
        // documents/.
        Database.update("DocumentStorage", values, "File = ?", fileID);
        Storage.getDataStorageFile("documents/" + fileID).delete();
    }

    @Override
    public void onDependencyChanged(String dependency)
    {
    }
}
