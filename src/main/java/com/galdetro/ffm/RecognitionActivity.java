/*
 * Runs a scene-recognition screen for one document: it starts an external camera app to capture
 * scenes, stores the results, and shows them in a list and in an assortment matrix, both driven by
 * a JavaScript module loaded through RecognitionScriptProxy. onCreate reads the intent extras and
 * loads the script. The script's startup config then sets up the matrix columns, the filters and
 * the add button. Scene results come back either through onActivityResultLock or through the two
 * broadcast receivers, and both paths go through handleResult. handleResult updates the script,
 * writes the scene file, then refreshes the add button, the list, the badges and the menus. Each
 * camera launch and each result is also written to the Journal with the same set of context
 * extras.
 */
package com.galdetro.ffm;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.ffm.adapters.RecognitionAdapter;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.dialog.BaseDialog;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.RecognitionScriptProxy;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Table;
import com.snatik.storage.app.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class RecognitionActivity extends BaseActivity<RecognitionScriptProxy> implements BaseDialog.BaseDialogListener {
    /**
     * Bundle key under which the script proxy's state is saved in onSaveInstanceState and read
     * back in onScriptLoad.
     */
    protected final String DATA_STATE = "data_state";

    /**
     * Comes from the ReadOnly extra; when true, the add button stays hidden and the matrix is
     * initialised read-only.
     */
    public boolean readOnly;
    /**
     * Scene limit from the MaximumCount extra; 0 means no limit when deciding whether the add
     * button is shown.
     */
    private int maximumCount;
    /**
     * Nonzero only when the AbsenceReasonMode extra was set; this alone decides whether the matrix
     * tab appears in the bottom navigation.
     */
    private int absenceReason;
    public int viewExternalReport;
    /**
     * Settings for the camera app of this screen's camera type, looked up by the CameraTypeId
     * extra; openCamera reads its PackageName, Login, Password, IsOnline, Headers and optional
     * StartMode keys.
     */
    private JsonObject cameraInfo;

    /**
     * Registered with the content scheme added, so it receives SCENE_RESULT broadcasts that carry
     * a content URI.
     */
    private final ResultReceiver resultReceiverWithContent = new ResultReceiver();
    /**
     * Registered before the scheme is added, so it receives SCENE_RESULT broadcasts that carry no
     * data URI.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver();

    @BindView(R.id.recognition)
    public RecyclerView recognition;
    @BindView(R.id.addButton)
    FloatingActionButton addButton;
    @BindView(R.id.drawer)
    public DrawerLayout drawer;
    @BindView(R.id.filterBoardNew)
    public Filter filterBoard;
    @BindView(R.id.matrix)
    public Table matrix;
    @BindView(R.id.cardViewMatrix)
    public CardView cardViewMatrix;
    @BindView(R.id.bottomNavigation)
    public BottomNavigationView bottomNavigation;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.bottomAppBar)
    public BottomAppBar bottomAppBar;
    @BindView(R.id.filterSearch)
    public EditText filterSearch;
    @BindView(R.id.filterClear)
    public ImageButton filterClear;
    @BindView(R.id.filterTitle)
    public View filterTitle;

    /**
     * Last filter selection from the filter board, replaced each time the filter changes.
     */
    private HashMap<String, Object> filterData = new HashMap<String, Object>();

    @Override
    public void onDialogResult(String name, String action, NativeObject data) {

    }

    public String getDocumentId() {
        return getIntent().getStringExtra("DocumentId");
    }

    /**
     * Returned as a string because it is used as the key into the camera type info map and as a
     * storage argument; a missing extra gives "0".
     */
    public String getCameraTypeId() {
        return String.valueOf(getIntent().getIntExtra("CameraTypeId", 0));
    }

    public int getReportFileId() {
        return getIntent().getIntExtra("ReportFileId", 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle saveState) {
        super.onCreate(saveState);
        setContentView(R.layout.activity_recognition);
        ButterKnife.bind(this);

        // Loads the script before cameraInfo and the other intent values are read below;
        // onScriptLoad and startup are the script callbacks that follow.
        loadScriptModule(RecognitionScriptProxy.class, "recognition.js", saveState);

        cameraInfo = Preferences.Current.getCameraTypeInfo().get(getCameraTypeId()).getAsJsonObject();
        maximumCount = getIntent().getIntExtra("MaximumCount", 0);
        readOnly = getIntent().getBooleanExtra("ReadOnly", false);
        viewExternalReport = getIntent().getIntExtra("ViewExternalReport", 0);
        absenceReason = getIntent().getIntExtra("AbsenceReasonMode", 0);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Сцены");
        }

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        recognition.setLayoutManager(new LinearLayoutManager(RecognitionActivity.this));

        matrix.showHeader(false);
        matrix.setHeaderColor(getResources().getColor(R.color.colorPrimary));
        // A long press on a matrix row is passed to the script, and the listener returns true so
        // the press counts as handled.
        matrix.setOnLongClickListener((table, row) -> {
            getScriptProxy().longClick(table, row);
            return true;
        });
        matrix.setOnUpdateListener(() -> getScriptProxy().gridUpdated());

        filterTitle.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        filterClear.setOnClickListener(OnSingleClickListener.wrap(v -> {
            filterBoard.clear();
        }));
        filterSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the search box passes null rather than an empty string, which removes
                // the search from the filter board.
                if (s.length() > 0) {
                    filterBoard.setSearch(s.toString());
                } else {
                    filterBoard.setSearch(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });

        Menu bottomMenu = bottomNavigation.getMenu();
        // The matrix tab is hidden unless absenceReason is nonzero, so toggleScreen can only reach
        // the matrix in that mode.
        bottomMenu.findItem(R.id.action_matrix).setVisible(absenceReason != 0);
        bottomNavigation.setOnItemSelectedListener(item -> {
            // The matrix and scene items return true so they stay selected, while the report item
            // returns false so the selection stays on the current tab after the report opens.
            if (item.getItemId() == R.id.action_matrix || item.getItemId() == R.id.action_scene) {
                toggleScreen(item.getItemId());
                return true;
            } else if (item.getItemId() == R.id.action_report) {
                openReport(null, null);
            }
            return false;
        });

        IntentFilter intentFilter = new IntentFilter("ism.intent.action.SCENE_RESULT");
        // An IntentFilter without a data scheme matches only intents that have no data, so the
        // same action needs a second registration with the content scheme to also catch broadcasts
        // that carry a content URI.
        registerReceiver(resultReceiver, intentFilter);
        intentFilter.addDataScheme("content");
        registerReceiver(resultReceiverWithContent, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate and must be unregistered here, or the
        // activity would leak them.
        unregisterReceiver(resultReceiver);
        unregisterReceiver(resultReceiverWithContent);
        super.onDestroy();
    }

    @OnClick(R.id.addButton)
    public void addClick() {
        // The Scene extra is a JSON array of objects, each with a SceneTypeName shown in the
        // picker and a SceneTypeCode passed to the camera.
        String scene = getIntent().getStringExtra("Scene");
        JsonArray sceneTypes = new Gson().fromJson(scene, JsonArray.class);

        CharSequence[] sceneTypeNames = new CharSequence[sceneTypes.size()];
        for (int i = 0; i < sceneTypes.size(); i++) {
            sceneTypeNames[i] = sceneTypes.get(i).getAsJsonObject().get("SceneTypeName").getAsString();
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Выберите тип сцены")
                .setItems(sceneTypeNames, (dialog, which) -> {
                    // Each new scene gets a fresh random UUID as its id, and a null action makes
                    // openCamera use the plain scene capture action.
                    openCamera(null, UUID.randomUUID().toString(), sceneTypes.get(which).getAsJsonObject().get("SceneTypeCode").getAsString());
                }).show();
    }

    /**
     * Opens the stored report when a report file id is configured. Otherwise it asks the camera
     * app for a report through the REPORT action. A null sceneId means the report covers the whole
     * document.
     */
    public void openReport(String sceneId, String sceneTypeCode) {
        int reportFileId = getReportFileId();
        if (reportFileId != 0) {
            DriveItemData reportFile = null;
            long missedFileSize = 0;
            String documentId = getScriptProxy().getDocument().getDocumentID();
            // With a null sceneId the query is also scoped to this document's id, so the
            // document's other files are checked for missing data as well.
            Cursor c = DriveItemData.getCursor(sceneId == null ? documentId : null, reportFileId);
            if (c.moveToFirst()) {
                do {
                    DriveItemData fileData = DriveItemData.fromCursor(c);
                    // The row with fileType 0 is the report itself; every other row is pointed at
                    // this document's storage folder before it is validated.
                    if (fileData.fileType == 0) {
                        reportFile = fileData;
                    } else {
                        fileData.filePath = "documents/" + documentId;
                    }
                    // Sizes of all invalid files are added up so the dialog can show how much
                    // still has to be loaded.
                    if (!fileData.isValid()) {
                        missedFileSize += fileData.fileSize;
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (missedFileSize == 0 && reportFile != null) {
                Utils.navigate(RecognitionActivity.this, reportFile.getIntent(this)
                        .putExtra("CustomerId", getIntent().getIntExtra("CustomerId", 0))
                        .putExtra("DocumentId", documentId)
                        .putExtra("SceneId", sceneId));
            } else {
                showDialog(new AlertDialog.Builder(this)
                        .setTitle(R.string.MTK_DriverAdapter_ViewHolder_setTitle)
                        .setMessage(getString(R.string.MTK_DriverAdapter_ViewHolder_MissingFile) + FileUtils.byteCountToDisplaySize(missedFileSize) + "?")
                        .setPositiveButton(R.string.MTK_DriverAdapter_ViewHolder_Load, (dialog, which) -> {
                            // Builds the filter for loading the missing files. For example, with
                            // sceneId null, documentId D1 and reportFileId 7 it becomes
                            // "df.DocumentID = 'D1' OR (df.FileID = 7 AND df.FileType = 0)". With
                            // a sceneId, only the report row is requested.
                            drive(
                                    (sceneId == null ? "df.DocumentID = '" + documentId + "' OR " : "") +
                                            "(df.FileID = " + reportFileId + " AND df.FileType = 0)"
                            );
                        })
                        .setNegativeButton(R.string.MTK_String_Cancel, null));
            }
        } else {
            openCamera("ism.intent.action.REPORT", sceneId, sceneTypeCode);
        }
    }

    public void openCamera(String action, String sceneId, String sceneTypeCode) {

        // A null action falls back to scene capture, so addClick and any other scene entry point
        // share this method.
        if (action == null) {
            action = "ism.intent.action.SCENE";
        }
        // The camera app is targeted by package name from cameraInfo, and the current document,
        // visit, customer and scene ids are passed so its result can be matched back to this
        // document.
        Intent i = new Intent(action)
                .setPackage(cameraInfo.get("PackageName").getAsString())
                .putExtra("Login", cameraInfo.get("Login").getAsString())
                .putExtra("Password", cameraInfo.get("Password").getAsString())
                .putExtra("IsTest", Preferences.Current.getIsTest())
                .putExtra("Locale", Preferences.getLocale())
                .putExtra("TimeOfLocalVisitClose", Preferences.Current.getTimeOfLocalVisitClose(0))
                .putExtra("ExitWithoutRecognition", getIntent().getIntExtra("CameraBehavior", 0) == 1)
                .putExtra("DistributorID", String.valueOf(Preferences.Current.getDatabaseID()))
                .putExtra("CustomerID", String.valueOf(getIntent().getIntExtra("CustomerId", 0)))
                .putExtra("EmployeeID", String.valueOf(Preferences.Current.getEmployeeID()))
                .putExtra("VisitID", getIntent().getStringExtra("VisitId"))
                .putExtra("DocumentID", getScriptProxy().getDocument().getDocumentUUID())
                .putExtra("SceneID", sceneId)
                .putExtra("SceneTypeCode", sceneTypeCode)
                .putExtra("IsOnline", cameraInfo.get("IsOnline").getAsBoolean())
                .putExtra("DocumentStoragePeriod", Preferences.Current.getDocumentStoragePeriod())
                .putExtra("Custom", getScriptProxy().getCustomField(sceneId))
                .putExtra("Headers", cameraInfo.get("Headers").getAsJsonObject().toString())
                .putExtra("App", "iSellMore")
                .putExtra("AppVersion", "1.84.1")
                .putExtra("SessionID", UUID.randomUUID().toString());

        // Nothing is launched or journaled unless Checker accepts the intent.
        if (Checker.checkRecognition(this, i)) {
            int requestCode = 0;
            // Scene captures use request code 0 and let the script prepare a placeholder scene
            // first, so the list changes straight away. Any other action uses request code 1, and
            // onActivityResultLock ignores results for that code.
            if (action.equals("ism.intent.action.SCENE")) {
                getScriptProxy().prepareScene(sceneId, sceneTypeCode);
                getAdapter().notifyDataSetChanged();
                requestCode = 0;
            } else {
                requestCode = 1;
            }

            // Context copied into the journal entry: only the listed extras that are present in
            // this activity's intent, plus the document UUID, time and a version number. A failure
            // here is printed and the launch still goes ahead.
            JSONObject journalObj = new JSONObject();
            try {
                Bundle extras = this.getIntent().getExtras();
                if (extras.containsKey("CustomerId"))
                    journalObj.put("CustomerId", extras.get("CustomerId"));
                if (extras.containsKey("VisitId"))
                    journalObj.put("VisitId", extras.get("VisitId"));
                if (extras.containsKey("ItemId"))
                    journalObj.put("ItemId", extras.get("ItemId"));
                if (extras.containsKey("TaskId"))
                    journalObj.put("TaskId", extras.get("TaskId"));
                if (extras.containsKey("CardId"))
                    journalObj.put("CardId", extras.get("CardId"));
                if (extras.containsKey("ParentId"))
                    journalObj.put("ParentId", extras.get("ParentId"));
                journalObj.put("DocumentId", getScriptProxy().getDocument().getDocumentUUID());
                journalObj.put("TheDate", Utils.getUnixTime());
                journalObj.put("Version", 1841);

                if (cameraInfo.has("StartMode")) {
                    journalObj.put("StartMode", cameraInfo.get("StartMode").getAsInt());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Journal.writeIntent(requestCode, null, i, journalObj);

            // StartMode 1 starts the camera without waiting for a result, so its outcome can only
            // arrive through the broadcast receivers. Any other value, or no StartMode at all,
            // uses a result request with the code chosen above.
            if (cameraInfo.has("StartMode") && cameraInfo.get("StartMode").getAsInt() == 1) {
                Utils.navigate(this, i);
            } else {
                Utils.navigateForResult(this, i, requestCode);
            }

        }
    }

    /**
     * Removes the scene from the script, deletes its .rec file from the document folder, then
     * refreshes everything that depends on the scene count.
     */
    public void removeScene(String sceneId) {
        getScriptProxy().removeScene(sceneId);
        Document.removeFile(getDocumentId(), sceneId + ".rec");
        updateAddButton();
        getAdapter().notifyDataSetChanged();
        updateTotals();
        invalidateOptionsMenu();
    }

    /**
     * Counts the entries in the document content's data list, and returns 0 while the proxy or its
     * document is not ready yet, so menu preparation can call it early.
     */
    private int getSceneCount() {
        RecognitionScriptProxy proxy = getScriptProxy();
        if (proxy != null) {
            Document document = proxy.getDocument();
            if (document != null) {
                return ((List) document.getContent().get("data")).size();
            }
        }
        return 0;
    }

    /**
     * Called by the script with its config: columns set up the matrix, and a missing or null
     * filters entry hides the filter board.
     */
    @Override
    public void startup(NativeObject config) {

        matrix.setReadOnly(readOnly)
                .init((List) config.get("columns"));
        // On each filter change the data is stored, the adapter is filtered, and the matrix is
        // refreshed from it.
        filterBoard.setOnFilterChangeListener((data, adapter, id) -> {
            this.filterData = data;
            adapter.filter(data);
            matrix.filter();
        });

        if (config.containsKey("filters") && config.get("filters") != null) {
            filterBoard.init((List) config.get("filters"), true);
        } else {
            filterBoard.setVisibility(View.GONE);
        }

        // The add button appears only for editable documents under the scene limit; for example,
        // with maximumCount 5 and 5 scenes it stays hidden.
        if (!readOnly && (maximumCount == 0 || getSceneCount() < maximumCount)) {
            addButton.postDelayed(() -> addButton.show(), 400);
        }

        updateTotals();

    }

    /**
     * Switches between the scene list and the matrix. The drawer, which holds the filter board,
     * can only be opened on the matrix screen.
     */
    public void toggleScreen(int action) {
        if (action == R.id.action_matrix) {
            recognition.setVisibility(View.GONE);
            matrix.setVisibility(View.VISIBLE);
            cardViewMatrix.setVisibility(View.VISIBLE);
            // The add button is hidden on the matrix screen, and updateAddButton decides again
            // when the scene screen comes back.
            addButton.hide();
            getSupportActionBar().setTitle("Отсутствие ассортимента");
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else if (action == R.id.action_scene) {
            recognition.setVisibility(View.VISIBLE);
            matrix.setVisibility(View.GONE);
            cardViewMatrix.setVisibility(View.GONE);
            updateAddButton();
            getSupportActionBar().setTitle("Сцены");
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // Rebuilds the options menu because onPrepareOptionsMenu shows the filter item only while
        // the matrix is visible.
        invalidateOptionsMenu();
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, RecognitionScriptProxy proxy) {
        // A fresh start initialises the script with no data, while a recreated activity passes the
        // state saved under DATA_STATE.
        if (savedInstanceState == null) {
            proxy.init(null);
        } else {
            proxy.init(proxy.getState(savedInstanceState, DATA_STATE));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        RecognitionScriptProxy scriptProxy = getScriptProxy();
        // The proxy may be null if the script has not loaded, in which case no state is saved.
        if (scriptProxy != null) {
            scriptProxy.putState(outState, DATA_STATE);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                drawer.openDrawer(GravityCompat.END);
                break;
            case R.id.action_document:
                // Opens the raw .smd document file named by the id in the script's saved state.
                // The menu item is visible only when the engineer menu preference is on.
                Helper.openFileSafely(this, Storage.getDataStorageFile("documents/" + getScriptProxy().saveState().get("id") + ".smd"));
                break;
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.recognition, menu);
        menu.findItem(R.id.action_document).setVisible(Preferences.Common.getEngineerMenu());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // The report tab is shown only when a report file id is configured and at least one scene
        // exists. Callers invalidate the options menu after scene changes so that this check runs
        // again.
        bottomNavigation.getMenu().findItem(R.id.action_report).setVisible(getReportFileId() != 0 && getSceneCount() > 0);
        menu.findItem(R.id.action_filter).setVisible(matrix.getVisibility() == View.VISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * preventDoubleClick guards against repeated back presses. The script decides through its
     * callback whether the result is OK or cancelled.
     */
    public void back() {
        if (preventDoubleClick()) {
            RecognitionScriptProxy scriptProxy = getScriptProxy();
            if (scriptProxy != null) {
                scriptProxy.back(new BaseScriptProxy.BackHandler() {
                    @Override
                    public void back(boolean success) {
                        Document document = scriptProxy.getDocument();
                        // The result always carries the ItemId and the number of scenes in the
                        // list; the document id and its metadata JSON are added only if the
                        // document exists.
                        Intent intent = new Intent()
                                .putExtra("ItemId", getIntent().getStringExtra("ItemId"))
                                .putExtra("Count", getAdapter().getItemCount());

                        if (document.exists()) {
                            NativeObject documentState = document.getMetadata();
                            intent.putExtra("DocumentId", document.getDocumentID())
                                    .putExtra("Metadata", NativeJSON.stringify(Context.getCurrentContext(), documentState, documentState, null, null).toString());
                        }

                        Utils.navigateUpResult(RecognitionActivity.this, success ? RESULT_OK : RESULT_CANCELED, intent);

                    }
                });
            }
        }
    }

    /**
     * The adapter is set on the list outside this class; this cast assumes it is a
     * RecognitionAdapter.
     */
    private RecognitionAdapter getAdapter() {
        return (RecognitionAdapter) recognition.getAdapter();
    }

    private class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Broadcast results are journaled without request or result codes, then handled the
            // same way as activity results.
            writeResultIntent(null, null, intent, "Broadcast");
            handleResult(intent);
        }
    }

    /**
     * Builds the same context record as openCamera plus the result mode. Journal.writeIntent is
     * reached even if building the record throws.
     */
    private void writeResultIntent(Integer requestCode, Integer resultCode, Intent data, String resultMode) {
        JSONObject journalObj = new JSONObject();
        try {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("CustomerId"))
                journalObj.put("CustomerId", extras.get("CustomerId"));
            if (extras.containsKey("VisitId"))
                journalObj.put("VisitId", extras.get("VisitId"));
            if (extras.containsKey("ItemId"))
                journalObj.put("ItemId", extras.get("ItemId"));
            if (extras.containsKey("TaskId"))
                journalObj.put("TaskId", extras.get("TaskId"));
            if (extras.containsKey("CardId"))
                journalObj.put("CardId", extras.get("CardId"));
            if (extras.containsKey("ParentId"))
                journalObj.put("ParentId", extras.get("ParentId"));
            journalObj.put("DocumentId", getScriptProxy().getDocument().getDocumentUUID());
            journalObj.put("TheDate", Utils.getUnixTime());
            journalObj.put("Version", 1841);
            journalObj.put("ResultMode", resultMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Journal.writeIntent(requestCode, resultCode, data, journalObj);
    }

    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, @Nullable Intent data) {
        writeResultIntent(requestCode, resultCode, data, "ActivityResult");
        // Only scene captures (request code 0) with data are processed; report results and empty
        // results are journaled and nothing more.
        if (requestCode == 0 && data != null) {
            handleResult(data);
        }
        super.onActivityResultLock(requestCode, resultCode, data);
    }

    /**
     * A positive Count means the camera produced a scene. Count 0 or a missing Count removes the
     * scene.
     */
    private void handleResult(Intent data) {
        String sceneId = data.getStringExtra("SceneID");
        if (data.getIntExtra("Count", 0) > 0) {
            Uri uri = data.getData();
            if (uri != null) {
                uri = Uri.parse(uri.toString().replace("scene", "report"));
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    File file = getSceneFile(sceneId);
                    // The script parses the report text and reports whether the scene is valid.
                    // The scene data at the original URI is then copied into the scene's .rec
                    // file.
                    boolean isValid = getScriptProxy().updateScene(sceneId, IOUtils.toString(is, Charset.defaultCharset()));
                    try (InputStream sceneStream = getContentResolver().openInputStream(data.getData())) {
                        FileUtils.copyInputStreamToFile(sceneStream, file);
                        // Saving to document storage runs on a separate thread, with a status
                        // argument chosen by the script's validity result.
                        new Thread(() -> PhotoUtils.saveFileToDocumentStorage(getDocumentId(), file, getCameraTypeId(), isValid ? 3 : 0)).start();
                    }

                    updateAddButton();
                    getAdapter().notifyDataSetChanged();
                    updateTotals();
                    invalidateOptionsMenu();
                } catch (Exception ex) {
                    showError(ex);
                    ex.printStackTrace();
                }
            }
        } else {
            removeScene(sceneId);
        }
    }

    /**
     * Resolves the scene file inside the document folder and throws if its canonical parent
     * differs from the folder, for instance when the scene id contains a path separator or "..".
     */
    private File getSceneFile(String sceneId) throws IOException {
        File folder = Storage.getDataStorageFile("documents/" + getDocumentId());
        File file = Storage.getDataStorageFile("documents/" + getDocumentId() + "/" + sceneId + ".rec");
        if (!folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid scene id: " + sceneId);
        }
        return file;
    }

    public void updateTotals() {
        // The script returns counts for both tabs; a badge is shown with its number only when the
        // count is above zero.
        NativeObject totals = (NativeObject) getScriptProxy().updateTotals();
        BadgeDrawable scenesBadge = bottomNavigation.getOrCreateBadge(R.id.action_scene);
        if (((Number) totals.get("sceneBadge", totals)).intValue() > 0) {
            scenesBadge.setVisible(true);
            scenesBadge.setVerticalOffset(Utils.dpToPx(5));
            scenesBadge.setNumber(((Number) totals.get("sceneBadge", totals)).intValue());
        } else {
            scenesBadge.setVisible(false);
        }

        BadgeDrawable assortmentBadge = bottomNavigation.getOrCreateBadge(R.id.action_matrix);
        if (((Number) totals.get("matrixBadge", totals)).intValue() > 0) {
            assortmentBadge.setVisible(true);
            assortmentBadge.setVerticalOffset(Utils.dpToPx(5));
            assortmentBadge.setNumber(((Number) totals.get("matrixBadge", totals)).intValue());
        } else {
            assortmentBadge.setVisible(false);
        }

    }

    /**
     * Decides after a 400 ms delay, using the adapter's item count, so the check runs after
     * pending list updates; 0 for maximumCount again means no limit.
     */
    public void updateAddButton() {
        addButton.postDelayed(() -> {
            if (!readOnly && (maximumCount == 0 || getAdapter().getItemCount() < maximumCount)) {
                addButton.show();
            } else {
                addButton.hide();
            }
        }, 400);
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        // When a sync stops, the script is reloaded so that it picks up the synced data.
        if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            getScriptProxy().reload();
        }
    }
}
