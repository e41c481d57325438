/*
 * Shows a captured signature as a preference row, storing it as a script object with a Base64
 * image under "photo" and a timestamp under "date" in the task activity's preferences. A click
 * opens the signature screen to capture a new signature or, when one exists, to view it with an
 * editable flag. setSignature stores or clears the object, refreshes the row and fires the change
 * listener. Binding decodes the image into the widget, and the score counts only when a signature
 * exists and the row is visible.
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

import com.galdetro.ffm.R;
import com.galdetro.ffm.SignatureActivity;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class SignaturePreference extends CustomPreference {

    /**
     * Null means no signature; otherwise this is the same object written under the key to the task
     * preferences.
     */
    private NativeObject mSignData;
    /**
     * Gates capturing only, and is passed on to the viewer screen; see setEnabled.
     */
    private boolean editable = true;

    public SignaturePreference(Context context) {
        this(context, null);
    }

    public SignaturePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public SignaturePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SignaturePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.photo_preference_widget);
    }

    /**
     * Returns the object stored for this key, falling back to signData when nothing is stored;
     * when persistence is off the default is used as is.
     */
    protected NativeObject getPersistedObject(NativeObject signData) {
        if (shouldPersist()){
            return (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), signData);
        }
        else
            return signData;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mSignData = getPersistedObject((NativeObject) defaultValue);
    }

    public NativeObject getValue() {
        return mSignData;
    }

    /**
     * Decodes the "photo" string as Base64 without line wrapping and turns the bytes into a
     * bitmap; returns null when there is no signature.
     */
    public Bitmap getImage() {
        if (mSignData == null)
            return null;
        byte[] data = Base64.decode(mSignData.get("photo").toString(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Records only whether capture is allowed; the base enabled state is left untouched, so
        // the row stays clickable for viewing.
        editable = isEnabled;
    }

    /**
     * A non-null photo creates the object if needed, stamps the current time and persists it; null
     * removes a stored signature by writing null under the key.
     */
    public void setSignature(String photo) {
        if (photo != null) {
            if (mSignData == null)
                mSignData = new NativeObject();
            mSignData.put("date", mSignData, Utils.getUnixTime());
            mSignData.put("photo", mSignData, photo);
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mSignData);
        }
        else if (mSignData != null) {
            mSignData = null;
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
        }
        else
            mSignData = null;
        // The row is refreshed before the listener runs, and the listener's return value is
        // ignored, so the new value is already saved when it is called.
        notifyChanged();
        callChangeListener(mSignData);
    }

    @Override
    protected void onClick() {
        TaskActivity activity = (TaskActivity) getContext();
        Document document = activity.getDocument();
        // With no signature and editing off, a click does nothing.
        if (mSignData == null) {
            if (editable) {
                Utils.navigateForResult(activity,
                    new Intent(activity, SignatureActivity.class)
                        .putExtra("ItemID", getKey())
                        .putExtra("DocumentID", document.getDocumentID()),
                    CustomPreference.RequestCode.SIGNATURE.value);
            }
        }
        else {
            Utils.navigateForResult(activity,
                new Intent(activity, SignatureActivity.class)
                    .putExtra("Thumbnail", mSignData.get("photo").toString())
                    .putExtra("Editable", editable)
                    .putExtra("ItemID", getKey())
                    .putExtra("DocumentID", document.getDocumentID()),
                CustomPreference.RequestCode.SIGNATURE.value);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Bitmap image = getImage();
        ((ImageView) holder.findViewById(R.id.photo)).setImageBitmap(image);
        // Hides the image view entirely when nothing decodes, rather than leaving an empty slot.
        holder.findViewById(R.id.photo).setVisibility(image != null ? View.VISIBLE : View.GONE);
    }

    /**
     * signData must be non-null; a missing "date" yields NOT_FOUND, which selects the fixed text
     * instead of a formatted time.
     */
    public void setSummary(NativeObject signData) {
        Object value = signData.get("date", signData);
        setSummary( value != null && value != Scriptable.NOT_FOUND
            ? Utils.getTime(Long.parseLong(value.toString()))
            : getContext().getString(R.string.MTK_SignaturePreference_Exists));
    }

    @Override
    public int getScore() {
        // mScore comes from the base class; an unsigned or hidden row adds 0.
        return mSignData == null || !isVisible() ? 0 : mScore;
    }
}
