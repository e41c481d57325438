/*
 * Shows a list of visits and hands its content to the visits.js script module through
 * VisitScriptProxy. A starting location comes from the launching customer screen's extras or from
 * the provider's last known fix, which onScriptLoad waits for before it initialises the script.
 * Later one-shot location searches report through onLocationResult or onLocationAvailability, and
 * each outcome stores lastLocation and reloads the script. The options menu is shown or hidden
 * from task and goal-confirmation queries, and questionnaire subclasses change the drawer,
 * navigation and back behaviour.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import berlin.volders.badger.BadgeShape;
import berlin.volders.badger.Badger;
import berlin.volders.badger.CountBadge;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonObject;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.VisitScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Loading;

import org.mozilla.javascript.NativeObject;

public class VisitActivity extends MainActivity<VisitScriptProxy> implements ILocationCallback {
    @BindView(R.id.visits_recycler_view)
    public RecyclerView visits;
    @BindView(R.id.progress)
    public Loading progress;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbar_layout;
    @BindView(R.id.totals)
    public DynamicLayout totals;
    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.appBarLayout)
    AppBarLayout appBarLayout;

    /**
     * Resolved from the theme's colorPrimary attribute in onCreate and applied to the progress
     * view and the toolbar.
     */
    public int colorPrimary;
    /**
     * Either copied from the launch intent or set by onLocationAvailability; null until one of
     * these happens.
     */
    public LocationAvailability availabilityLocation;
    /**
     * Location the script sees on reload; locationChanged sets it to null when a search fails.
     */
    public Location lastLocation;
    /**
     * Set only when the intent carries no location and permission is granted; onScriptLoad waits
     * on it.
     */
    public Task<Location> taskLocation;

    /**
     * Forwards only the newest location of the batch; the request asks for a single update, and
     * locationChanged ends the search.
     */
    @Override
    public void onLocationResult(LocationResult result) {
        locationChanged(result.getLastLocation());
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        availabilityLocation = availability;
        // An unavailable provider counts as a failed search, so the user gets a toast and the
        // script reloads with a null location.
        if (!availabilityLocation.isLocationAvailable()) {
            locationChanged(null);
        }
    }

    public int getCustomerId() {
        // Defaults to 0 when the intent lacks the extra.
        return getIntent().getIntExtra("CustomerId", 0);
    }

    public int getDocumentTypeId() {
        // Falls back to 19 when absent; onPrepareOptionsMenu shows the edit and feedback items
        // only for 0.
        return getIntent().getIntExtra("DocumentTypeId", 19);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this instance without a transition animation and reloads the script on the script
        // thread.
        overridePendingTransition(0, 0);
        runOnScriptThread(() -> getScriptProxy().reload());
        appearanceNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras must be present; start() adds them when launched from CustomerActivity, and
        // then no lookup is started.
        if (intent.hasExtra("Location") && intent.hasExtra("Availability")) {
            lastLocation = intent.getParcelableExtra("Location");
            availabilityLocation = intent.getParcelableExtra("Availability");
        } else if (Checker.checkPermission(this)) {
            taskLocation = getLocationProvider().getLastLocation();
        }

        setContentView(R.layout.activity_visit);
        ButterKnife.bind(this);

        loadScriptModule(VisitScriptProxy.class, "visits.js", savedInstanceState);
        // With resolveRefs true, references are followed, so value.data holds the final colour
        // int.
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        colorPrimary = value.data;
        progress.setBackgroundColor(colorPrimary);
        toolbar.setBackgroundColor(colorPrimary);
        // Circle badges at 0.55 scale in the top end corner, used by onPrepareOptionsMenu.
        badgeFactory = new CountBadge.Factory(this, BadgeShape.circle(0.55f, Gravity.TOP | Gravity.END));
        // A changed app version triggers a sync as soon as the screen is created.
        if (Preferences.Current.getIsVersionChange()) sync();
    }

    /**
     * Receives the script's app object, sets up the action bar and navigation for each subclass,
     * then builds layouts from the script.
     */
    @Override
    public void startup(NativeObject app) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        if (this instanceof TwoQuestionnaireActivity) {
            // The drawer is set up only when EmployeeActivity is not in use; otherwise it stays
            // locked closed and home acts as up.
            if (!Preferences.Current.isUseActivity(EmployeeActivity.class)) {
                initDrawer();
            } else {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            initNavigation(R.id.action_questionnaire, item -> true);
        } else if (this instanceof QuestionnaireActivity) {
            // For QuestionnaireActivity the drawer is locked only when EmployeeActivity is in use
            // and LegalActivity is not.
            if (Preferences.Current.isUseActivity(EmployeeActivity.class)
                    && !Preferences.Current.isUseActivity(LegalActivity.class)) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                initDrawer();
            }
            initNavigation(R.id.action_questionnaire, item -> true);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(true);
            bottom_navigation.setVisibility(View.GONE);
            findViewById(R.id.snackbar_place).setVisibility(View.GONE);
        }

        // Tapping the toolbar title expands the collapsed app bar with animation.
        Utils.registerToolbarTitleClick(toolbar, v -> appBarLayout.setExpanded(true, true));
        toolbar_layout.setTitleEnabled(false);
        visits.setLayoutManager(new LinearLayoutManager(this));
        visits.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // A failure while building layouts is shown to the user, and the list is still made
        // visible and the progress hidden.
        try {
            createLayouts(app);
        } catch (Exception e) {
            showError(e);
        }
        visits.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    void locationChanged(Location location) {
        // Every search ends here: a null location shows a toast, then the callback is removed
        // before the new value is stored and the script reloaded.
        if (location == null)
            Toast.makeText(this, R.string.MTK_VisitActivity_locationChanged_CouldNotGetCoordinates, Toast.LENGTH_LONG).show();
        cancelSearchLocation();
        lastLocation = location;
        getScriptProxy().reload();
    }

    private void cancelSearchLocation() {
        // Removes updates only when a callback is registered, then clears it, so repeated calls do
        // nothing.
        if (locationCallback != null) {
            removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    /**
     * Callback of the running search, or null; kept so that locationChanged and onDestroy can
     * cancel it.
     */
    private WeakLocationCallback<VisitActivity> locationCallback;

    public void checkLocation(Runnable runnable) {
        // One high-accuracy update, with a 5000 ms interval and results batched for up to 9000 ms.
        LocationRequest request = LocationRequest.create().setNumUpdates(1).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(9000).setInterval(5000);
        // The runnable and the new search run only after the settings check passes and permission
        // is granted; any earlier search is cancelled first, so only one callback stays
        // registered.
        Checker.checkLocationSettings(this, request, () -> {
            if (Checker.checkPermission(this)) {
                runnable.run();
                cancelSearchLocation();
                locationCallback = requestLocationUpdates(request, this);
            }
        });
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, VisitScriptProxy scriptProxy) {
        // Tasks.await blocks until the lookup finishes and throws on the main thread; any failure
        // is only logged, and lastLocation keeps its earlier value.
        if (taskLocation != null) try {
            lastLocation = Tasks.await(taskLocation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The script is initialised only after the wait, so it sees the fetched location.
        scriptProxy.init(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_feedback) {
            // Feedback opens GridActivity with a JSON config that selects goal_confirm.js and
            // fixed colours, passing the employee and customer ids, request code 0.
            JsonObject config = new JsonObject();
            config.addProperty("Title", getString(R.string.MTK_GoalConfirm_Title));
            config.addProperty("PrimaryColor", "#3f51b5");
            config.addProperty("LightColor", "#3f51b5");
            config.addProperty("SecondaryColor", "#b4bbe4");
            config.addProperty("MiddleColor", "#3f51b5");
            config.addProperty("ScriptModule", "goal_confirm.js");
            config.addProperty("DocumentType", 0);
            config.addProperty("CardId", 0);
            Utils.navigateForResult(this, new Intent(this, GridActivity.class)
                    .putExtra("Config", config.toString())
                    .putExtra("EmployeeId", getEmployeeId())
                    .putExtra("CustomerId", getCustomerId()), 0);
            return true;
        } else if (item.getItemId() == R.id.action_edit) {
            // Edit opens the customer editor for this screen's customer.
            CustomerActivity.editCustomer(this, getCustomerId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ?1 is the employee, ?2 the customer and ?3 the status ceiling 10. Picks tasks without a
        // card for this customer and employee, or for any (NULL), skipping a task when a row holds
        // the negated customer id for this employee; the left join adds a document of that task
        // for the customer with status at most 10.
        String sql = "SELECT tr.TaskID, md.MobileID " +
                "FROM TaskRelations tr " +
                "LEFT JOIN MobileDocuments md ON md.CustomerID = ?2 AND md.Status <= ?3 AND md.TaskID = tr.TaskID " +
                "WHERE (tr.CustomerID = ?2 OR tr.CustomerID IS NULL) AND (tr.EmployeeID = ?1 OR tr.EmployeeID IS NULL) AND tr.CardID IS NULL " +
                "AND NOT EXISTS(SELECT 1 FROM TaskRelations ts WHERE ts.TaskID = tr.TaskID AND ts.CardID IS NULL AND ts.CustomerID < 0 AND " +
                "ABS(ts.CustomerID) = ?2 AND ts.EmployeeID = ?1)";
        Cursor cursor = Database.query(sql, getEmployeeId(), getCustomerId(), 10);
        // Edit shows only when a task row exists and the document type is 0; the "+" badge marks a
        // matching document in the first row.
        if (cursor.moveToFirst() && getDocumentTypeId() == 0) {
            menu.findItem(R.id.action_edit).setVisible(true);
            if (!cursor.isNull(1))
                Badger.sett(menu.findItem(R.id.action_edit), badgeFactory).setText("+");
        } else menu.findItem(R.id.action_edit).setVisible(false);
        cursor.close();
        // SUM over no joined rows is SQL NULL; for example three confirmations with two
        // unprocessed give 2, which becomes the badge text.
        Integer cnt = Database.oneInteger("SELECT SUM(CASE WHEN IsProcessed = 0 THEN 1 ELSE 0 END) " +
                "FROM GoalConfirm gc INNER JOIN Visits v ON v.VisitID = gc.VisitID " +
                "WHERE v.EmployeeID = ? AND v.CustomerID = ?", getEmployeeId(), getCustomerId());
        // Feedback shows when any confirmation exists and the document type is 0; the badge shows
        // only for a positive count.
        if (cnt != null && getDocumentTypeId() == 0) {
            menu.findItem(R.id.action_feedback).setVisible(true);
            if (cnt > 0) Badger.sett(menu.findItem(R.id.action_feedback), badgeFactory).setText(String.valueOf(cnt));
        } else menu.findItem(R.id.action_feedback).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Checker.checkRecent(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any running search so that no callback stays registered after the activity is
        // gone.
        cancelSearchLocation();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Questionnaires go to the previous activity stored in preferences when the employee or
        // legal screens are in use, or close the whole task with a custom animation when none is
        // stored; other screens return up with result code 2.
        if (this instanceof QuestionnaireActivity) {
            if (Preferences.Current.isUseActivity(EmployeeActivity.class)
                    || Preferences.Current.isUseActivity(LegalActivity.class)) {
                Class cls = Preferences.Current.getPrevActivity(this);
                if (cls != null) navigateInternalTo(cls);
                else {
                    finishAffinity();
                    overridePendingTransition(R.anim.animation3, R.anim.animation4);
                }
            } else super.onBackPressed();
        } else Utils.navigateUpResult(this, 2, getIntent());
    }

    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        appearanceNavigation();
        // Result code 4 closes a visit: upload when this document type's preference equals 1,
        // otherwise sync.
        if (resultCode == 4) {
            if (Preferences.Current.getVisitUploadWhenClosed(getDocumentTypeId()) == 1) upload();
            else sync();
        }
        if (resultCode == Activity.RESULT_OK) {
            invalidateOptionsMenu();
            // RESULT_OK refreshes the menu and reaches the base handler as 2.
            resultCode = 2;
        }
        super.onActivityResultLock(requestCode, resultCode, data);
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        // Only the sync-stop action is handled here, after the base class has processed the
        // intent.
        if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            if (this instanceof QuestionnaireActivity) {
                // "recreate" defaults to true, so the questionnaire is recreated unless the sender
                // sets it to false.
                if (intent.getBooleanExtra("recreate", true)) App.recreate(this);
                else Checker.checkUpdate(this);
            } else {
                Bundle bundle = intent.getBundleExtra("bundle");
                // A bundle reopens CardActivity with its extras and uses AdapterPosition + 1 as
                // the request code (position 0 gives 1); without a bundle the script reloads if
                // one is loaded.
                if (bundle != null) Utils.navigateForResult(this, new Intent(this, CardActivity.class)
                        .putExtras(bundle), bundle.getInt("AdapterPosition") + 1);
                else if (getScriptProxy() != null) getScriptProxy().reload();
                // These checks run after every sync stop on non-questionnaire screens.
                Checker.checkRecent(this);
                Checker.checkRoot(this);
                Checker.checkUpdate(this);
            }
        }
    }

    public static void start(BaseActivity<?> a, int employeeId, int customerId, int documentTypeId, int request) {
        Intent intent = new Intent(a, VisitActivity.class)
                .putExtra("DocumentTypeId", documentTypeId)
                .putExtra("CustomerId", customerId)
                .putExtra("EmployeeId", employeeId);
        // From CustomerActivity, that screen's location and availability are forwarded, so
        // onCreate uses them instead of querying the provider.
        if (a instanceof CustomerActivity) {
            CustomerActivity c = (CustomerActivity) a;
            intent.putExtra("Location", c.lastLocation).putExtra("Availability", c.availabilityLocation);
        }
        Utils.navigateForResult(a, intent, request);
    }

    /**
     * Created in onCreate and shared by the edit and feedback badges.
     */
    protected CountBadge.Factory badgeFactory;
}
