/*
 * Preference row for a single photo taken or viewed in PhotoActivity. Its value is a script object
 * with "photo" (a Base64 image), "comment", "date" and, when present, "document". onClick starts
 * capture when there is no photo and editing is allowed, or otherwise opens the existing photo
 * with its comment and date. setImage receives the result, persists it under the key and notifies
 * listeners. The row image, summary and score are all derived from that object.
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

public class PhotoPreference extends CustomPreference
{
    private NativeObject mImageData;
    private boolean editable = true;
    private boolean disableComment = false;

    public PhotoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(com.galdetro.ffm.R.layout.photo_preference_widget);
    }

    public PhotoPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public PhotoPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
    }

    public PhotoPreference(Context context)
    {
        this(context, null);
    }

    /**
     * When persistence is on, returns the object stored for the key, falling back to the given
     * default.
     */
    protected NativeObject getPersistedObject(NativeObject nativeObject)
    {
        return shouldPersist() ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), nativeObject) : nativeObject;
    }

    @Override
    protected void onSetInitialValue(Object value)
    {
        mImageData = getPersistedObject((NativeObject) value);
    }

    public Object getValue()
    {
        return mImageData;
    }

    /**
     * Decodes the stored Base64 photo, written without line wrapping, straight into a bitmap.
     */
    public Bitmap getImage()
    {
        if (mImageData == null)
            return null;
        byte[] bytes = Base64.decode(mImageData.get("photo").toString(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public String getComment()
    {
        // Returns null when there is no value, no comment key, or a null comment.
        if (mImageData != null && mImageData.has("comment", mImageData) && mImageData.get("comment", mImageData) != null)
            return mImageData.get("comment").toString();
        return null;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the edit flag changes; the base method is not called, so the row stays clickable
        // for viewing.
        editable = enabled;
    }

    public void setDisableComment(boolean disableComment)
    {
        this.disableComment = disableComment;
    }

    /**
     * A null thumbnail means the photo was removed, so the value is dropped and null is persisted;
     * otherwise date, photo and comment overwrite the fields.
     */
    public void setImage(String thumbnail, String comment, long date)
    {
        if (thumbnail != null)
        {
            if (mImageData == null)
                mImageData = new NativeObject();

            mImageData.put("date", mImageData, date);
            mImageData.put("photo", mImageData, thumbnail);
            mImageData.put("comment", mImageData, comment);

            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mImageData);
        } else if (mImageData != null)
        {
            mImageData = null;
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
        }
        // Listeners are told in every case, even when nothing was stored before and the thumbnail
        // is null.
        notifyChanged();
        callChangeListener(mImageData);
    }


    @Override
    protected void onClick()
    {
        TaskActivity activity = (TaskActivity) getContext();
        if (activity.preventDoubleClick())
        {
            Document document = activity.getDocument();
            if (mImageData == null)
            {
                // With no photo and no edit rights there is nothing to open.
                if (editable)
                {
                    // if photo is not editable, no sense to make it
                    Utils.navigateForResult(activity, new Intent(activity, PhotoActivity.class)
                            .putExtra("ItemID", getKey())
                            .putExtra("DocumentID", document.getDocumentID())
                            .putExtra("CustomerID", activity.getCustomerID())
                            .putExtra("DisableComment", disableComment), RequestCode.PHOTO.value);
                }
            } else
            {
                Intent intent = new Intent(activity, PhotoActivity.class)
                        .putExtra("Thumbnail", mImageData.get("photo").toString())
                        .putExtra("Comment", mImageData.get("comment") == null ? null : mImageData.get("comment").toString())
                        .putExtra("Date", ((Number) (mImageData.get("date"))).longValue())
                        .putExtra("Editable", editable)
                        .putExtra("DisableComment", disableComment)
                        .putExtra("ItemID", getKey());
                // A value linked to its own document opens that document; otherwise the task's
                // current document id is used.
                String uuid = mImageData.has("document", mImageData) ? mImageData.get("document", mImageData).toString() : document.getDocumentID();
                Utils.navigateForResult(activity, intent.putExtra("DocumentID", uuid).putExtra("CustomerID", activity.getCustomerID()), RequestCode.PHOTO.value);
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
        holder.findViewById(com.galdetro.ffm.R.id.photo).setVisibility(bmp != null ? View.VISIBLE : View.GONE);
    }

    public void setSummary(NativeObject mImageData)
    {
        Object comment = mImageData.get("comment", mImageData);
        Object date = mImageData.get("date", mImageData);
        // Summary priority is a non-empty comment, then the formatted date, then a plain "exists"
        // text; for example, an empty comment with a date shows the time.
        setSummary(comment != null && comment.toString().length() != 0 ? comment.toString() : date == null ? getContext().getString(com.galdetro.ffm.R.string.MTK_PhotoPreference_Exists) : Utils.getTime(((Number) date).longValue()));
    }

    @Override
    public int getScore()
    {
        // Counts toward the score only while a photo exists and the row is visible.
        return mImageData != null && isVisible() ? mScore : 0;
    }
}
