/*
 * A preference that launches a recognition camera and keeps the outcome as a script object with
 * date, photo, count and data fields, persisted through the task activity's preference store under
 * its key. onClick starts the camera with a GUID made of the document id and key; the fragment's
 * onActivityResult parses the output and calls setRecognition, which stores the result, refreshes
 * the row and notifies listeners. Bound rows show the stored photo decoded from Base64. Disabling
 * only blocks editing: a read-only click opens a viewer instead.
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

import androidx.appcompat.app.AlertDialog;

import com.seltabex.smartmerchcameracore.SmartMerchCameraActivity;
import com.galdetro.ffm.GalleryActivity;
import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RecognitionPreference extends CustomPreference {
    private NativeObject mRecognitionData;
    private boolean editable = true;

    public RecognitionPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(com.galdetro.ffm.R.layout.photo_preference_widget);
    }

    public RecognitionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RecognitionPreference(Context context, AttributeSet attrs) {
        this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
    }

    public RecognitionPreference(Context context) {
        this(context, null);
    }

    /**
     * When the preference does not persist, the default is returned without touching the store.
     */
    protected NativeObject getPersistedObject(NativeObject defaultReturnValue) {
        return (shouldPersist() ?
                (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), defaultReturnValue) : defaultReturnValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mRecognitionData = getPersistedObject((NativeObject) defaultValue);
    }

    public NativeObject getValue() {
        return mRecognitionData;
    }

    public Bitmap getImage() {
        if (mRecognitionData == null)
            return null;
        // The photo field is decoded as Base64 without line wraps; decodeByteArray returns null
        // when the bytes are not an image, which hides the row's image.
        byte[] encodeByte = Base64.decode(mRecognitionData.get("photo").toString(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is not called, so the row stays clickable; the flag only switches
        // onClick between capture and viewing.
        editable = enabled;
    }

    public void setRecognition(String photoID, NativeArray data) {
        // A non-null photo id creates or updates the stored result; a null id clears it only if
        // one exists, and the row is refreshed and listeners called in every case.
        if (photoID != null) {
            if (mRecognitionData == null)
                mRecognitionData = new NativeObject();
            mRecognitionData.put("date", mRecognitionData, Utils.getUnixTime());
            mRecognitionData.put("photo", mRecognitionData, photoID);
            // data must be non-null with a photo id; count is the number of array entries.
            mRecognitionData.put("count", mRecognitionData, data.size());
            mRecognitionData.put("data", mRecognitionData, data);
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mRecognitionData);
        } else if (mRecognitionData != null ) {
            mRecognitionData = null;
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
        }
        notifyChanged();
        callChangeListener(mRecognitionData);
    }

    @Override
    protected void onClick() {
        TaskActivity activity = (TaskActivity) getContext();
        if (!activity.preventDoubleClick(10000))
            return;
        Document doc = activity.getDocument();
        String id = doc.getDocumentID();
        String name = getKey();
        if (!editable) {
            Intent i;
            // A document with status 30 or more and no stored result has nothing to show, so the
            // click guard is reset to let the next tap through.
            if (doc.getStatus() >= 30 && mRecognitionData == null) {
                activity.resetDoubleClick();
                return;
            }
            // Status 30 or above opens the stored photo read-only in PhotoActivity; lower statuses
            // open the document's "documents/<id>/<key>.zip" in GalleryActivity with request code
            // 0.
            if (doc.getStatus() >= 30)
                i = new Intent(activity, PhotoActivity.class)
                     .putExtra("DocumentID", id).putExtra("ItemID", name).putExtra("Thumbnail", mRecognitionData.get("photo").toString()).putExtra("Editable", false);
            else
                i = new Intent(activity, GalleryActivity.class)
                        .putExtra("file", "documents/" + id + "/" + name + ".zip").putExtra("name", getTitle().toString());
            Utils.navigateForResult(activity, i, 0);
        } else {
            // An existing result is first extracted back to the camera's working folder; if that
            // fails the click ends there.
            if (mRecognitionData != null && !PhotoUtils.extractRecognition(activity, id, name))
                return;

            // Without a configured camera app an error dialog is shown, and the click guard resets
            // only when it is dismissed.
            String app = Preferences.Current.getRecognitionCamera();
            if (app == null) {
                activity.showDialog(new AlertDialog.Builder(activity)
                        .setMessage(com.galdetro.ffm.R.string.MTK_RecognitionPreference_RecognitionCameraError)
                        .setPositiveButton("OK", null)
                        .setOnDismissListener((d) -> activity.resetDoubleClick()));
                return;
            }
            // The bundled camera package opens the in-app activity; any other package is launched
            // at its "<package>.MainActivity" class.
            Intent intent = app.equals("com.seltabex.smartmerchcameracore") ?
                    new Intent(activity, SmartMerchCameraActivity.class) : new Intent().setClassName(app, app + ".MainActivity");

            intent.putExtra("PATH2SAVE", Storage.getRootFolder().getAbsolutePath());
            intent.putExtra("PROJECT", "SmartMerch");
            // This documentId_key GUID is split on "_" when the result returns, to find the
            // document and this preference again.
            intent.putExtra("GUID", id + "_" + name);
            intent.putExtra("SCENE", getTitle().toString());

            // The camera starts only if the checker accepts the intent, and the intent is logged
            // to the journal under the same request code first.
            if (Checker.checkRecognition(activity, intent)) {
                Journal.writeIntent(CustomPreference.RequestCode.RECOGNITION.value, null, intent);
                Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.RECOGNITION.value);
            }
        }
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Bitmap photo = getImage();
        ((ImageView)holder.findViewById(com.galdetro.ffm.R.id.photo)).setImageBitmap(photo);
        // The image view is hidden when no photo is stored or decoding fails.
        holder.findViewById(com.galdetro.ffm.R.id.photo).setVisibility(photo != null ? View.VISIBLE : View.GONE);
    }

    public void setSummary(NativeObject state) {
        // The date is parsed from its string form as a long, so a non-numeric value throws
        // NumberFormatException.
        Object date = state.get("date", state), count = state.get("count", state);
        setSummary(Utils.getTime(Long.parseLong(date.toString())) + " " +
                "Количество: " + count);
    }

    @Override
    public int getScore() {
        // The configured score counts only while a result is stored and the row is visible.
        return mRecognitionData != null && isVisible() ? mScore : 0;
    }
}
