/*
 * Gives the script-driven screens their shared lifecycle. loadScriptModule builds the proxy on the
 * app's script thread; when that ends, with or without an error, it returns to the UI thread to
 * hide pageProgress and replay activity results that arrived during the load. Errors from either
 * thread reach the user as an alert through showError and showDialog. Sync actions go through
 * runSync, which keeps at most one Sync running, and onSync turns its start, progress, error and
 * stop intents into a progress dialog or an error alert. The proxy's state is saved into the
 * instance bundle under DATA_STATE, and intent extras supply the employee, legal entity and entry
 * point.
 */
package com.galdetro.ffm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.avocarrot.json2view.DynamicView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Sync;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Base of the screens: loads the screen's script into its proxy on the script thread, starts the
 * sync actions and shows their progress, and holds the helpers the screens share.
 */
public abstract class BaseActivity<T extends BaseScriptProxy<?>> extends AppCompatActivity {
    /**
     * Key under which onSaveInstanceState stores the proxy's state; a subclass restoring that
     * state must read the same key string.
     */
    private static final String DATA_STATE = "data_state";

    /**
     * Checked for null before each use, so a screen's layout may leave it out.
     */
    @Nullable
    ProgressBar pageProgress;

    /**
     * Written on the script thread and read on the UI thread, hence volatile; null until the
     * module has loaded, and it stays null if loading throws.
     */
    private volatile T scriptProxy;
    /**
     * True from the start of loadScriptModule until its UI-thread step runs; while it is set,
     * onActivityResult queues results instead of delivering them.
     */
    private boolean scriptLoading;
    /**
     * Queued result handlers, touched only on the UI thread by onActivityResult and the load's
     * finishing step.
     */
    private final List<Runnable> afterScriptLoad = new ArrayList<>();
    /**
     * elapsedRealtime of the last accepted click, or -1 when none counts, so the first click after
     * a reset always passes.
     */
    private long lastClickTime = -1;
    /**
     * Most recent sync task; runSync replaces it only once its status is FINISHED.
     */
    private Sync sync;
    /**
     * Progress dialog of the current sync, built on its first start or progress intent and nulled
     * when dismissed.
     */
    private ProgressDialog syncDialog;
    /**
     * Last dialog shown through showDialog, so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private FusedLocationProviderClient locationProvider;

    /**
     * Called by the proxy on the UI thread with the script's config, before the script renders.
     */
    public abstract void startup(NativeObject config);

    /**
     * Called on the script thread once the script module has run.
     */
    public abstract void onScriptLoad(Bundle savedInstanceState, T scriptProxy);

    /**
     * Wraps the base context with the saved locale, so resources resolve in the chosen language
     * before anything is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Utils.setLocale(newBase, Preferences.getLocale()));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Applies the same saved locale to override configurations, keeping them in step with the
        // wrapped base context.
        super.applyOverrideConfiguration(Utils.updateConfigurationIfSupported(overrideConfiguration, Preferences.getLocale()));
    }

    /**
     * Creates the proxy, runs the script module in it and calls onScriptLoad, all on the script
     * thread. Activity results that arrive meanwhile wait until this is done.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadScriptModule(Class<T> proxyClass, String scriptFile, Bundle savedInstanceState) {
        // Set before the task is queued, so a result that arrives before the script thread starts
        // is already deferred.
        scriptLoading = true;
        if (pageProgress != null)
            pageProgress.setVisibility(View.VISIBLE);

        runOnScriptThread(() -> {
            try {
                // Needs an accessible no-argument constructor on the proxy class; without one the
                // exception lands in the catch and is shown as an error.
                T proxy = proxyClass.getDeclaredConstructor().newInstance();
                ((BaseScriptProxy) proxy).setActivity(this);
                proxy.load(scriptFile);
                // Published only after load returns, so getScriptProxy never hands out a proxy
                // whose module failed; it is set before onScriptLoad so code called from there can
                // reach it.
                scriptProxy = proxy;
                onScriptLoad(savedInstanceState, proxy);
            } catch (Exception e) {
                // showError posts its dialog to the UI thread, so calling it here on the script
                // thread works.
                showError(e);
            } finally {
                // Runs after success and failure alike, so queued results are still delivered when
                // the script failed; in that case getScriptProxy returns null to them.
                runOnUiThread(() -> {
                    scriptLoading = false;
                    if (pageProgress != null)
                        pageProgress.setVisibility(View.GONE);
                    // Replays the results in arrival order, then clears the list so none runs
                    // twice.
                    for (Runnable runnable : afterScriptLoad)
                        runnable.run();
                    afterScriptLoad.clear();
                });
            }
        });
    }

    public T getScriptProxy() {
        return scriptProxy;
    }

    /**
     * The scope the script module ran in.
     */
    public Scriptable getModule() {
        // Same object as getScriptProxy, seen as the Rhino scope; null before the load finishes.
        return scriptProxy;
    }

    public void runOnScriptThread(Runnable runnable) {
        // Exceptions thrown by the task are shown with showError and do not propagate to the
        // executor.
        App.getScriptThread().execute(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                showError(e);
            }
        });
    }

    /**
     * Each config entry named like a DynamicLayout of this screen fills it with the json2view
     * layout it names (or holds).
     */
    public void createLayouts(NativeObject config) throws Exception {
        // A key with no matching id resolves to 0 and is skipped, as is an id whose view is not a
        // DynamicLayout, so the same config can carry other settings.
        for (Object key : config.keySet()) {
            int id = getResources().getIdentifier(key.toString(), "id", getPackageName());
            View view = id != 0 ? findViewById(id) : null;
            Object layout = config.get(key);
            // A DynamicView value is inflated directly; any other non-null value is passed as its
            // string to Utils.getLayout.
            if (view instanceof DynamicLayout && layout != null)
                ((DynamicLayout) view).inflate(layout instanceof DynamicView ? (DynamicView) layout : Utils.getLayout(layout.toString()));
        }
    }

    /**
     * Adds the items of the config's "menu" list; an item is a title or an object with "title".
     */
    public void createMenu(NativeObject config, Menu menu) {
        // A missing or non-list "menu" entry adds nothing.
        Object items = config.get("menu");
        if (items instanceof List) {
            // Items are added in list order; an object without "title" is added with the text
            // "null", because String.valueOf turns the missing value into that word.
            for (Object item : (List<?>) items)
                menu.add(item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("title")) : String.valueOf(item));
        }
    }

    public void setChronometerBackground(int color) {
        // Does nothing on screens whose layout has no chronometer.
        View chronometer = findViewById(R.id.chronometer);
        if (chronometer != null)
            chronometer.setBackgroundColor(color);
    }

    public void showError(Throwable e) {
        // Logs on the calling thread and builds the alert on the UI thread, so it may be called
        // from any thread.
        e.printStackTrace();
        // Falls back to toString when the exception has no message, so the alert always has text.
        runOnUiThread(() -> showDialog(new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(e.getMessage() != null ? e.getMessage() : e.toString())
                .setPositiveButton(android.R.string.ok, null)));
    }

    public AlertDialog showDialog(AlertDialog.Builder builder) {
        // While the activity is finishing nothing is shown and callers get null.
        if (isFinishing())
            return null;
        // Replaces the remembered dialog, which onDestroy dismisses.
        dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * True for a click that may proceed, false for a repeat within a second.
     */
    public boolean preventDoubleClick() {
        return preventDoubleClick(1000);
    }

    public boolean preventDoubleClick(int interval) {
        // Example with interval 1000: a click at 5000 ms passes and is stored, one at 5600 is
        // refused without moving the stored time, and one at 6100 passes.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < interval)
            return false;
        lastClickTime = now;
        return true;
    }

    public void resetDoubleClick() {
        // The next click passes regardless of timing.
        lastClickTime = -1;
    }

    /**
     * The public sync actions differ only in the Sync action constant, the optional string
     * parameter and the bundle they hand to runSync.
     */
    public void sync() {
        runSync(Sync.ACTION_SYNC, null, null);
    }

    public void sync(Bundle bundle) {
        runSync(Sync.ACTION_SYNC, null, bundle);
    }

    public void upload() {
        runSync(Sync.ACTION_UPLOAD, null, null);
    }

    public void database() {
        runSync(Sync.ACTION_DATABASE, null, null);
    }

    /**
     * Downloads the drive files matching the SQL condition on DriveFiles df and
     * DriveFileRelations dfr.
     */
    public void drive(String where) {
        runSync(Sync.ACTION_DRIVE, where, null);
    }

    public void restore() {
        runSync(Sync.ACTION_RESTORE, null, null);
    }

    /**
     * A request made while the previous Sync has not reached FINISHED is dropped, not queued; each
     * accepted run gets a new Sync object.
     */
    private void runSync(String action, String param, Bundle bundle) {
        // One sync at a time.
        if (sync != null && sync.getStatus() != AsyncTask.Status.FINISHED)
            return;
        sync = new Sync(this);
        sync.run(action, param, bundle);
    }

    /**
     * Shows the sync's progress, and its error when it fails.
     */
    public void onSync(Intent intent) {
        // The intent must carry an action, since switching on a null string throws
        // NullPointerException.
        switch (intent.getAction()) {
            case Sync.START_SYNC:
            case Sync.PROGRESS_SYNC:
                // Built once per sync, by whichever start or progress intent comes first; its
                // first title is the first step listed for that intent.
                if (syncDialog == null) {
                    syncDialog = new ProgressDialog(this);
                    syncDialog.setCancelable(false);
                    syncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    syncDialog.setTitle(Sync.getStepsByIntent(intent).get(0));
                    syncDialog.setMessage("");
                    // Cancel calls cancelAll on the sync held at the time of the click.
                    syncDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (d, which) -> {
                        if (sync != null)
                            sync.cancelAll();
                    });
                    // While finishing, the dialog is still built and updated but never shown.
                    if (!isFinishing())
                        syncDialog.show();
                }
                // A missing "progress" extra reads as -1 and makes the bar indeterminate; a value
                // of 40 makes it determinate and sets it to 40.
                int progress = intent.getIntExtra("progress", -1);
                syncDialog.setIndeterminate(progress == -1);
                if (progress >= 0)
                    syncDialog.setProgress(progress);
                // A nonzero "target" is a string resource id that replaces the title.
                if (intent.getIntExtra("target", 0) != 0)
                    syncDialog.setTitle(intent.getIntExtra("target", 0));
                if (intent.getStringExtra("message") != null)
                    syncDialog.setMessage(intent.getStringExtra("message"));
                break;
            case Sync.ERROR_SYNC:
                // The progress dialog is closed before the error alert is shown.
                dismissSyncDialog();
                showDialog(new AlertDialog.Builder(this)
                        .setTitle(R.string.MTK_BaseActivity_onSync_SynchronizationError)
                        .setMessage(intent.getStringExtra("error"))
                        .setPositiveButton(android.R.string.ok, null));
                break;
            case Sync.STOP_SYNC:
                dismissSyncDialog();
                break;
        }
    }

    private void dismissSyncDialog() {
        // Does nothing when no dialog is open; nulling the field lets the next start build a new
        // one.
        if (syncDialog != null) {
            syncDialog.dismiss();
            syncDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The captured request code, result code and data are delivered unchanged once loading
        // ends, so subclasses never see a result before their proxy exists.
        if (scriptLoading)
            afterScriptLoad.add(() -> onActivityResultLock(requestCode, resultCode, data));
        else
            onActivityResultLock(requestCode, resultCode, data);
    }

    /**
     * Activity results, delivered once the screen's script has loaded.
     */
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reads the volatile field once, so the null check and the call use the same proxy; before
        // the load finishes no script state is saved.
        T proxy = scriptProxy;
        if (proxy != null)
            proxy.putState(outState, DATA_STATE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Both the sync dialog and the last shown dialog are dismissed before the window goes
        // away.
        dismissSyncDialog();
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The "EmployeeId" extra, or the account's employee.
     */
    public int getEmployeeId() {
        // An extra that is absent, or stored with another type, yields the account's employee.
        return getIntent().getIntExtra("EmployeeId", Preferences.Current.getEmployeeID());
    }

    public Integer getLegalId() {
        Bundle extras = getIntent().getExtras();
        // Returns null when there are no extras, no "LegalId", or a non-numeric value; any Number,
        // for example a long 7, becomes the int 7.
        Object legalId = extras != null ? extras.get("LegalId") : null;
        return legalId instanceof Number ? ((Number) legalId).intValue() : null;
    }

    /**
     * The screen the user entered the list screens from (the "EntryPoint" extra), by default the
     * account's first screen.
     */
    public Class<?> getEntryPoint() {
        String entryPoint = getIntent().getStringExtra("EntryPoint");
        if (entryPoint != null) {
            try {
                // An unknown class name is ignored, so the default below is used.
                return Class.forName(entryPoint);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Preferences.Current.getNextActivity(null);
    }

    public FusedLocationProviderClient getLocationProvider() {
        // Created on first use and then reused, so updates are removed on the same client they
        // were requested on.
        if (locationProvider == null)
            locationProvider = LocationServices.getFusedLocationProviderClient(this);
        return locationProvider;
    }

    /**
     * Callers check the location permission first.
     */
    @SuppressLint("MissingPermission")
    public <I extends ILocationCallback> WeakLocationCallback<I> requestLocationUpdates(LocationRequest request, I callback) {
        // Callers keep the returned wrapper and pass it to removeLocationUpdates, since updates
        // are removed by the callback object that was registered.
        WeakLocationCallback<I> locationCallback = new WeakLocationCallback<>(callback);
        // Results are delivered on the main looper, so callbacks run on the UI thread.
        getLocationProvider().requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        return locationCallback;
    }

    public void removeLocationUpdates(WeakLocationCallback<?> locationCallback) {
        getLocationProvider().removeLocationUpdates(locationCallback);
    }
}
