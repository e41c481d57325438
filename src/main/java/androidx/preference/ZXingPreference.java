/*
 * A preference item that holds one scanned-code record in a Rhino NativeObject: a Base64 photo, a
 * comment, a date, a barcode and an error. The item persists the record through the task
 * activity's preference store and shows the photo as a thumbnail. onSetInitialValue loads the
 * stored record, and setCode replaces or clears it, saves it and notifies listeners. onClick opens
 * PhotoActivity under the ZXING request code, either to capture a new code or to show the existing
 * one. The editable, validate and disableComment flags are passed to both kinds of launch.
 */
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;

import org.mozilla.javascript.NativeObject;

public class ZXingPreference extends CustomPreference {
    private NativeObject mCodeData;
    private boolean editable = true;
    private boolean validate;
    private boolean disableComment;

    public ZXingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(com.galdetro.ffm.R.layout.photo_preference_widget);
    }

    public ZXingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ZXingPreference(Context context, AttributeSet attrs) {
        this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
    }

    public ZXingPreference(Context context) {
        this(context, null);
    }

    /**
     * When persistence is on, the record is read by key from the shared preferences; otherwise the
     * default comes back as is. The cast requires that store to be TaskActivity.TaskPreferences.
     */
    protected NativeObject getPersistedObject(NativeObject defaultReturnValue) {
        return shouldPersist() ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), defaultReturnValue) : defaultReturnValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mCodeData = getPersistedObject((NativeObject) defaultValue);
    }

    public void setValidate(boolean flag) {
        this.validate = flag;
    }

    public NativeObject getValue() {
        return mCodeData;
    }

    public Bitmap getImage() {
        if (mCodeData == null) return null;
        // The record must carry a photo entry; setCode only builds records when the photo is
        // non-null.
        byte[] b = Base64.decode(mCodeData.get("photo").toString(), Base64.NO_WRAP);
        // decodeByteArray gives null when the bytes are not a decodable image, and
        // onBindViewHolder then hides the view.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Only this flag is stored. It decides whether a click with no record starts a capture, and it
     * is sent as the Editable extra when an existing record is opened.
     */
    public void setEnabled(boolean enabled) {
        this.editable = enabled;
    }

    public void setDisableComment(boolean disableComment) {
        this.disableComment = disableComment;
    }

    /**
     * A non-null photo writes all five fields onto the current object, creating it if needed, and
     * saves it. A null photo clears the record.
     */
    public void setCode(String photo, String comment, long date, String barcode, String error) {
        if (photo != null) {
            if (this.mCodeData == null)
                this.mCodeData = new NativeObject();
            this.mCodeData.put("date", this.mCodeData, date);
            this.mCodeData.put("photo", this.mCodeData, photo);
            this.mCodeData.put("comment", this.mCodeData, comment);
            this.mCodeData.put("barcode", this.mCodeData, barcode);
            this.mCodeData.put("error", this.mCodeData, error);
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), this.mCodeData);
        } else {
            // Both branches leave the record null, but the store is only written when a record was
            // present.
            if (this.mCodeData != null) {
                this.mCodeData = null;
                ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
            } else
                this.mCodeData = null;
        }
        // notifyChanged rebinds the view so the thumbnail updates; the listener then receives the
        // new record or null.
        notifyChanged();
        callChangeListener(this.mCodeData);
    }

    @Override
    protected void onClick() {
        TaskActivity context = (TaskActivity) getContext();
        // Nothing happens unless preventDoubleClick returns true.
        if (context.preventDoubleClick()) {
            Document document = context.getDocument();
            if (this.mCodeData == null) {
                // With no record and editing off, the click does nothing.
                if (this.editable)
                    Utils.navigateForResult(context, new Intent(context, PhotoActivity.class).putExtra("ItemID", getKey()).putExtra("DocumentID", document.getDocumentID()).putExtra("CameraType", 2).putExtra("CustomerID", context.getCustomerID()).putExtra("TaskID", context.getTaskID()).putExtra("ValidateBarcode", this.validate).putExtra("DisableComment", this.disableComment), RequestCode.ZXING.value);
            } else {
                // The date entry must be a Number or the cast fails, while the comment and barcode
                // may be absent and are then sent as null.
                Utils.navigateForResult(context, new Intent(context, PhotoActivity.class).putExtra("Thumbnail", this.mCodeData.get("photo").toString()).putExtra("Comment", this.mCodeData.get("comment") == null ? null : this.mCodeData.get("comment").toString()).putExtra("Barcode", this.mCodeData.get("barcode") != null ? this.mCodeData.get("barcode").toString() : null).putExtra("Date", ((Number) this.mCodeData.get("date")).longValue()).putExtra("Editable", this.editable).putExtra("DisableComment", this.disableComment).putExtra("ItemID", getKey()).putExtra("CameraType", 2).putExtra("DocumentID", document.getDocumentID()).putExtra("CustomerID", context.getCustomerID()).putExtra("TaskID", context.getTaskID()).putExtra("ValidateBarcode", validate), CustomPreference.RequestCode.ZXING.value);
            }
        }
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Bitmap bitmap = getImage();
        ((ImageView) holder.findViewById(com.galdetro.ffm.R.id.photo)).setImageBitmap(bitmap);
        // The image view is hidden whenever getImage returned null.
        holder.findViewById(com.galdetro.ffm.R.id.photo).setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Works on the record passed in, not on the stored one. An error takes precedence and shows in
     * red. With no error, a barcode "123" and a comment "ok" give "[123] ok", and an empty comment
     * gives just "123".
     */
    public void setSummary(NativeObject question) {
        Object comment = question.get("comment", question);
        question.get("date", question);
        Object barcode = question.get("barcode", question);
        Object error = question.get("error", question);
        if (error != null) {
            setSummary(Utils.fromHtml("<font color='red'>" + error.toString() + "</font>"));
        } else if (comment == null || comment.toString().length() == 0) {
            setSummary(barcode == null ? null : barcode.toString());
        } else {
            setSummary("[" + barcode + "] " + comment);
        }
    }

    public int getScore() {
        // mScore counts only while a record exists and the item is visible; otherwise the score is
        // 0.
        return this.mCodeData != null && isVisible() ? this.mScore : 0;
    }
}
