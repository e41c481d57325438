/*
 * Preference row for a list of photos kept in a separate document and opened in PhotoListActivity.
 * Its value is a script object with "document" (the photo document id), "photo" (a Base64
 * thumbnail), "count" and "error". onClick opens the activity, creating the object and a fresh
 * document id on first use, and persists it with an error text already set before the activity
 * returns. onResult later replaces that state with the real thumbnail, count and first error, or
 * deletes the document when no thumbnail comes back. The summary, the row image and the score all
 * read this object.
 */
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.ffm.PhotoListActivity;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;

import java.util.UUID;

import org.mozilla.javascript.NativeObject;

public class PhotoListPreference extends CustomPreference
{
    private NativeObject mData;
    /**
     * Set through setEnabled; when false the photos can still be opened, but only read-only.
     */
    private boolean editable = true;
    private int cameraType;
    private boolean withoutConfirmation;
    private int minimalCount;
    private int maximumCount;
    private boolean validate;
    private boolean disableComment;

    /**
     * The base setEnabled is not called, so the row stays clickable and disabling only switches
     * onClick to read-only viewing.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        editable = enabled;
    }

    public void setCameraType(int cameraType)
    {
        this.cameraType = cameraType;
    }

    public void setWithoutConfirmation(boolean withoutConfirmation)
    {
        this.withoutConfirmation = withoutConfirmation;
    }

    public void setDisableComment(boolean disableComment)
    {
        this.disableComment = disableComment;
    }

    public void setMinimalCount(int minimalCount)
    {
        this.minimalCount = minimalCount;
    }

    public void setMaximumCount(int maximumCount)
    {
        this.maximumCount = maximumCount;
    }

    public void setValidate(boolean validate)
    {
        this.validate = validate;
    }

    public PhotoListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(com.galdetro.ffm.R.layout.photo_preference_widget);
    }

    public PhotoListPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public PhotoListPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
    }

    public PhotoListPreference(Context context)
    {
        this(context, null);
    }

    /**
     * When persisting, the object stored under the key wins and the given default is used only if
     * nothing is stored; otherwise the default is returned as is.
     */
    protected NativeObject getPersistedObject(NativeObject nativeObject)
    {
        return shouldPersist() ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), nativeObject) : nativeObject;
    }

    @Override
    protected void onSetInitialValue(Object value)
    {
        mData = getPersistedObject((NativeObject) value);
    }

    public Object getValue()
    {
        return mData;
    }

    /**
     * Returns null when there is no value or no thumbnail yet, as after the first launch, where
     * "photo" is set to null.
     */
    public Bitmap getImage()
    {
        if (mData != null && mData.get("photo") != null)
            return PhotoUtils.bitmapFromBase64(mData.get("photo").toString());
        return null;
    }


    @Override
    protected void onClick()
    {
        TaskActivity activity = (TaskActivity) getContext();
        // Proceeds only when the activity allows the click, which guards against opening the photo
        // list twice.
        if (activity.preventDoubleClick())
        {
            Document document = activity.getDocument();
            if (mData == null)
            {
                // With no data and no edit rights there is nothing to show, so nothing opens.
                if (editable)
                {
                    // if photo is not editable, no sense to make it
                    String uuid = UUID.randomUUID().toString();
                    mData = new NativeObject();
                    mData.put("document", mData, uuid);
                    mData.put("photo", mData, null);
                    mData.put("count", mData, 0);
                    // Pre-set error: if the app dies before onResult, the persisted object still
                    // carries this message and the summary shows it in red.
                    mData.put("error", mData, activity.getString(com.galdetro.ffm.R.string.MTK_Grid_UnexpectedApplicationTermination));
                    Intent intent = new Intent(activity, PhotoListActivity.class)
                            .putExtra("DocumentId", uuid)
                            .putExtra("ItemId", getKey())
                            .putExtra("CardId", activity.getCardId())
                            .putExtra("VisitId", activity.getIntent().getStringExtra("VisitId"))
                            .putExtra("ParentId", document.getDocumentID())
                            .putExtra("CustomerId", activity.getCustomerID())
                            .putExtra("WithoutConfirmation", withoutConfirmation)
                            .putExtra("ValidateBarcode", validate)
                            .putExtra("DisableComment", disableComment)
                            .putExtra("MinimalCount", minimalCount)
                            .putExtra("MaximumCount", maximumCount);
                    // The camera type is passed only when it is above 1; otherwise the extra is
                    // left out.
                    if (cameraType > 1)
                        intent.putExtra("CameraType", cameraType);
                    // The object is persisted right after launching, so the new document id
                    // survives if the process is killed during capture.
                    Utils.navigateForResult(activity, intent, RequestCode.MULTIPHOTO.value);
                    ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
                }
            } else
            {
                // With existing data, the stored document id is reused and ReadOnly is passed when
                // editing is off.
                Intent intent = new Intent(activity, PhotoListActivity.class)
                        .putExtra("ReadOnly", !editable)
                        .putExtra("DocumentId", mData.get("document", mData).toString())
                        .putExtra("ItemId", getKey())
                        .putExtra("CardId", activity.getCardId())
                        .putExtra("VisitId", activity.getIntent().getStringExtra("VisitId"))
                        .putExtra("ParentId", document.getDocumentID())
                        .putExtra("CustomerId", activity.getCustomerID())
                        .putExtra("WithoutConfirmation", withoutConfirmation)
                        .putExtra("ValidateBarcode", validate)
                        .putExtra("DisableComment", disableComment)
                        .putExtra("MinimalCount", minimalCount)
                        .putExtra("MaximumCount", maximumCount);
                if (cameraType > 1)
                    intent.putExtra("CameraType", cameraType);
                Utils.navigateForResult(activity, intent, RequestCode.MULTIPHOTO.value);

                // Read-only views leave the stored error untouched.
                if (editable)
                {
                    // in case the application gets terminated, let the user see that the task was not finished correctly
                    mData.put("error", mData, activity.getString(com.galdetro.ffm.R.string.MTK_Grid_UnexpectedApplicationTermination));
                    ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        Bitmap bmp = getImage();
        ImageView imageView = (ImageView) holder.findViewById(com.galdetro.ffm.R.id.photo);
        imageView.setImageBitmap(bmp);
        // The image view is hidden rather than left empty when there is no thumbnail.
        holder.findViewById(com.galdetro.ffm.R.id.photo).setVisibility(bmp != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Any non-null error wins over the count and is shown in red; with no error, count 3 shows "3"
     * and count 0 clears the summary.
     */
    public void setSummary(NativeObject mData)
    {
        if (mData.has("error", mData))
        {
            Object error = mData.get("error", mData);
            if (error != null)
            {
                setSummary(Utils.fromHtml("<font color='red'>" + error.toString() + "</font>"));
                return;
            }
        }

        int count = 0;
        if (mData.has("count", mData))
            count = Integer.parseInt(mData.get("count", mData).toString());

        setSummary(count != 0 ? String.valueOf(count) : null);
    }

    /**
     * Handles the activity result: a thumbnail means photos exist, while null means the list ended
     * up empty.
     */
    public void onResult(String uuid, int count, String thumbnail, String errors)
    {
        if (thumbnail != null)
        {
            if (mData == null)
                mData = new NativeObject();

            mData.put("document", mData, uuid);
            mData.put("photo", mData, thumbnail);
            mData.put("count", mData, count);
            // The error is cleared first, then replaced only by the first entry of the errors
            // array: {"errors":["a","b"]} keeps "a", and an empty array leaves it null.
            mData.put("error", mData, null);

            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(errors, JsonObject.class);
            if (jo.has("errors"))
            {
                JsonArray ja = jo.getAsJsonArray("errors");
                if (ja.size() > 0)
                    mData.put("error", mData, ja.get(0).getAsString());
            }

            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
        } else if (mData != null)
        {
            // No thumbnail but existing data: the linked document is deleted and the stored value
            // is cleared.
            Document.remove(mData.get("document").toString());
            mData = null;
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
        }

        // Listeners are notified in both cases, with null after a removal.
        notifyChanged();
        callChangeListener(mData);
    }

    @Override
    public int getScore()
    {
        // Counts toward the score only while a value exists and the row is visible.
        return mData != null && isVisible() ? mScore : 0;
    }
}
