/*
 * Launches the recognition screen for one item and keeps its result as a script object with
 * "document", "count" and "error" keys, persisted under the item key in the task preferences. The
 * setters configure camera, scenes, count limits and report options, and onClick packs these as
 * extras together with the task, card, visit and customer ids. Before an editable launch the
 * stored object is marked with an unexpected-termination error, so the mark survives if the app
 * dies. onResult then replaces it with the returned count and first error, or deletes the document
 * when the count is zero.
 */
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.ffm.R;
import com.galdetro.ffm.RecognitionActivity;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;

import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class StandardRecognitionPreference extends CustomPreference {

    /**
     * These configuration fields are passed unchanged to the recognition screen; none is checked
     * here.
     */
    private int camera;
    private int absenceReason;
    private int minimalCount;
    private int maximumCount;
    private int reportFileId;
    private NativeArray scenes;
    private int report;
    private int behavior;

    /**
     * Cleared by setEnabled and sent inverted as ReadOnly.
     */
    private boolean editable = true;
    private NativeObject mData;

    public StandardRecognitionPreference(Context context) {
        super(context);
    }

    public StandardRecognitionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardRecognitionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StandardRecognitionPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        editable = isEnabled;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public void setAbsenceReasonMode(int absenceReason) {
        this.absenceReason = absenceReason;
    }

    public void setScene(NativeArray scene) {
        this.scenes = scene;
    }

    public void setViewExternalReport(int report) {
        this.report = report;
    }

    public void setCameraBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setMinimalCount(int minimalCount) {
        this.minimalCount = minimalCount;
    }

    public void setMaximumCount(int maximumCount) {
        this.maximumCount = maximumCount;
    }

    public void setReportFileID(int reportFileId) {
        this.reportFileId = reportFileId;
    }

    /**
     * The stored object for the key, or the given default when nothing is stored or persistence is
     * off.
     */
    protected NativeObject getPersistedObject(NativeObject object) {
        if (shouldPersist()){
            return (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), object);
        }
        else
            return object;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        mData = getPersistedObject((NativeObject) defaultValue);
    }

    public Object getValue() {
        return mData;
    }

    @Override
    protected void onClick() {
        TaskActivity activity = (TaskActivity) getContext();
        // The whole launch is skipped unless the activity allows this click.
        if (activity.preventDoubleClick()) {
            Document document = activity.getDocument();

            Intent intent = new Intent(activity, RecognitionActivity.class)
                .putExtra("TaskId", activity.getTaskID())
                .putExtra("ItemId", getKey())
                .putExtra("CardId", activity.getCardId())
                .putExtra("VisitId", activity.getIntent().getStringExtra("VisitId"))
                .putExtra("ParentId", document.getDocumentID())
                .putExtra("CustomerId", activity.getCustomerID())
                .putExtra("MinimalCount", minimalCount)
                .putExtra("MaximumCount", maximumCount)
                .putExtra("CameraTypeId", camera)
                .putExtra("AbsenceReasonMode",absenceReason)
                .putExtra("ReportFileId", reportFileId)
                .putExtra("ReadOnly", !editable);

            // Rhino's stringify needs the context bound to the current thread; scenes is passed as
            // both the scope and the value to serialise.
            org.mozilla.javascript.Context currentContext = org.mozilla.javascript.Context.getCurrentContext();
            intent.putExtra("Scene", NativeJSON.stringify(currentContext, scenes, scenes, null, null).toString())
                .putExtra("ViewExternalReport", report)
                .putExtra("CameraBehavior", behavior);

            // A first, editable launch gets a fresh random document id; with editing off, nothing
            // opens.
            if (mData == null) {
                if (editable) {
                    String documentID = UUID.randomUUID().toString();
                    intent
                        .putExtra("DocumentId", documentID);
                    Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.STANDARDRECOGNITION.value);

                    // The placeholder is saved right after the launch with count 0 and the
                    // termination error, so a crash before onResult leaves the item showing that
                    // error instead of nothing.
                    mData = new NativeObject();
                    mData.put("document", mData, documentID);
                    mData.put("count", mData, 0);
                    mData.put("error", mData, activity.getString(R.string.MTK_Grid_UnexpectedApplicationTermination));
                    ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
                }
            }
            else {
                // Reopens the existing document by its stored id; only an editable reopen re-arms
                // the termination error.
                intent
                    .putExtra("ReadOnly", !editable)
                    .putExtra("DocumentId", mData.get("document", mData).toString());
                Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.STANDARDRECOGNITION.value);
                if (editable) {
                    mData.put("error", mData, activity.getString(R.string.MTK_Grid_UnexpectedApplicationTermination));
                    ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
                }
            }
        }
    }

    public void setSummary(NativeObject signData) {
        // An "error" key holding null falls through to the count, which is how onResult marks
        // success; a non-null error is shown in red via HTML.
        if (signData.has("error", signData)) {
            Object value = signData.get("error", signData);
            if (value != null) {
                setSummary(Utils.fromHtml("<font color='red'>" + value.toString() + "</font>"));
                return;
            }
        }

        // A zero or missing count clears the summary; for example, count 3 with error null gives
        // "3".
        int count = 0;
        if (signData.has("count", signData))
            count = Integer.parseInt(signData.get("count", signData).toString());
        setSummary(count != 0 ? String.valueOf(count) : null);
    }

    /**
     * A count above 0 stores the result; otherwise any existing document is removed and the key
     * cleared.
     */
    public void onResult(String document, int count, String json) {
        if (count > 0) {
            if (mData == null) {
                mData = new NativeObject();
            }
            mData.put("document", mData, document);
            mData.put("count", mData, count);
            // Resetting error to null first means only the new json can set it again.
            mData.put("error", mData, null);

            // json must parse to an object; only the first entry of a non-empty "errors" array is
            // kept, read as a string.
            JsonObject jobj = new Gson().fromJson(json, JsonObject.class);
            if (jobj.has("errors")) {
                JsonArray errors = jobj.getAsJsonArray("errors");
                if (errors.size() > 0)
                    mData.put("error", mData, errors.get(0).getAsString());
            }
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), mData);
        }
        else if (mData != null) {
            // Deletes the recognition document by its id before forgetting it.
            Document.remove(mData.get("document").toString());
            mData = null;
            ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), null);
        }
        // Runs on every result, including a zero count with nothing stored, so listeners may
        // receive null.
        notifyChanged();
        callChangeListener(mData);
    }

    @Override
    public int getScore() {
        // mScore comes from the base class; an item without stored data, or a hidden one, scores
        // 0.
        return mData == null || !isVisible() ? 0 : mScore;
    }
}
