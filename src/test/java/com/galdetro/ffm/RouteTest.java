/*
 * Robolectric tests that drive the route screens against a backend built by StartTest.device in
 * setup and stopped after each test. Each test activates an account by typing a code on the
 * account screen, waits through the sync that follows, then taps drawer items, bottom tabs, list
 * rows and dialogs. It checks the intents the app started, the rows shown and the values stored in
 * Preferences or the database. The helpers share one pattern: act, run the main looper, then read
 * back what was started or rendered. next consumes recorded activity starts one at a time, so each
 * test must read them in the order the app makes them.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.gson.JsonParser;
import com.galdetro.ffm.adapters.CallArrayAdapter;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route screens as a rep (code 123456) or a supervisor (code 222222) reaches them after
 * activation and the first sync: the drawer, the bottom tabs, the route's list, the territory,
 * legal entities and employees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class RouteTest {
    /**
     * Which code is typed decides the first screen: REP leads to CustomerActivity and LEAD to
     * EmployeeActivity in every test below.
     */
    private static final String REP = "123456", LEAD = "222222";

    /**
     * Each test gets a new directory, so backend files from one test never reach the next;
     * aWrongSupportCodeSendsNoDatabase checks for files under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application cast to App; shadowOf(app) records every activity the app
     * starts, and the tests read those records.
     */
    private App app;
    /**
     * Kept only so that endProcess can stop it.
     */
    private Backend backend;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The backend lives in a new "backend" subfolder of the temporary folder, which is the
        // path aWrongSupportCodeSendsNoDatabase inspects.
        backend = StartTest.device(app, folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        // Syncs are ended first, then the backend is stopped, and StartTest.newProcess runs last,
        // after both.
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void theDrawerOpensItsScreensAndViewersAndExits() {
        // The engineer code first, so that the drawer shows its engineer tools.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "031085");
        // activate returns only after the post-activation sync has recreated the route screen.
        CustomerActivity route = activate(REP, CustomerActivity.class);
        // Each pair is a drawer item id and the activity class that tapping it must start.
        Object[][] screens = {{R.id.action_notification, NotificationActivity.class}, {R.id.action_goal, GoalActivity.class},
                {R.id.action_feedback, GridActivity.class}, {R.id.action_drive, DriveActivity.class},
                {R.id.action_settings, SettingActivity.class}, {R.id.action_storage, com.snatik.storage.app.MainActivity.class}};
        // Every tap leaves exactly one started intent, which getNextStartedActivity consumes
        // before the next tap.
        for (Object[] screen : screens) {
            tap(route, (Integer) screen[0]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            // The feedback item starts the grid screen with a JSON "Config" extra, whose
            // ScriptModule field is parsed and checked.
            if (screen[1] == GridActivity.class)
                assertEquals("goal_confirm.js", JsonParser.parseString(intent.getStringExtra("Config")).getAsJsonObject().get("ScriptModule").getAsString());
        }

        // The database and preferences items open list dialogs instead of screens, so their items
        // are checked rather than an intent.
        tap(route, R.id.action_db);
        assertTrue(List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Customers"));
        tap(route, R.id.action_preferences);
        assertTrue(List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("[demo]"));

        // Exit finishes the route screen rather than starting another one.
        tap(route, R.id.action_exit);
        assertTrue(route.isFinishing());
    }

    @Test
    public void syncFromTheDrawerLoadsTheRouteAgain() {
        // Activation loads three customers for this account.
        CustomerActivity route = activate(REP, CustomerActivity.class);

        // The drawer's sync recreates the screen, so the count is read from the new instance that
        // next opens.
        tap(route, R.id.action_sync);

        // The sync ends by recreating the screen.
        assertEquals(3, names(next(CustomerActivity.class).customers).size());
    }

    @Test
    public void supportListsThePhoneNumbersAndDialsTheOneTapped() throws Exception {
        CustomerActivity route = activate(REP, CustomerActivity.class);
        // Registers a dialer so that the ACTION_DIAL intent for a tel: number resolves on the
        // emulated device.
        deviceHandles(Intent.ACTION_DIAL, "tel");

        tap(route, R.id.action_support);
        // The support dialog is a list whose adapter is a CallArrayAdapter of phone numbers.
        ListView phones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(phones.getAdapter() instanceof CallArrayAdapter);
        assertEquals("+10000000000", phones.getAdapter().getItem(0));
        // Tapping row 0 must dial the same number that row shows.
        shadowOf(phones).performItemClick(0);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+10000000000"), dial.getData());
    }

    @Test
    public void aWrongSupportCodeSendsNoDatabase() {
        CustomerActivity route = activate(REP, CustomerActivity.class);

        tap(route, R.id.action_bug_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code goes into the first EditText of the dialog; "1984" is a code this account does
        // not accept.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("1984");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        // No sync started: its progress would be the latest dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // No folder of uploaded databases was created under the backend, so nothing was sent.
        assertFalse(new File(folder.getRoot(), "backend/databases").exists());
    }

    @Test
    public void aRouteAddedFromTheDrawerIsActivatedAndTheDrawerSwitchesBack() {
        CustomerActivity route = activate(REP, CustomerActivity.class);

        // chooseUser switches the drawer from its screens to its list of accounts, where adding
        // and removing accounts live.
        route.chooseUser.performClick();
        tap(route, R.id.action_route_add);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), add.getComponent().getClassName());
        // The account screen is built from the drawer's intent and given the supervisor code, so
        // the added account becomes current.
        EmployeeActivity team = activate(Robolectric.buildActivity(AccountActivity.class, add).setup().get(), LEAD, EmployeeActivity.class);
        assertEquals("lead", Preferences.Common.getCurrentAccount());

        team.chooseUser.performClick();
        // The loop keeps no break, so if two items read "demo" the last one wins; the condensed
        // title holds the account name.
        MenuItem first = null;
        for (int i = 0; i < team.navigationView.getMenu().size(); i++)
            if (team.navigationView.getMenu().getItem(i).getTitleCondensed().toString().equals("demo"))
                first = team.navigationView.getMenu().getItem(i);
        ((MenuBuilder) team.navigationView.getMenu()).performItemAction(first, 0);

        // Switching back makes "demo" current again and restarts the route screen with its three
        // customers.
        assertEquals("demo", Preferences.Common.getCurrentAccount());
        assertEquals(List.of("Corner Shop", "Market Plus", "Kiosk 7"), names(next(CustomerActivity.class).customers));
    }

    @Test
    public void deletingARouteWithUnsentDocumentsOffersToSendThemFirst() {
        // Status 10 and document type 21 mark the row as saved but unsent, which is what makes
        // removal warn.
        CustomerActivity route = activate(REP, CustomerActivity.class);
        // A document the rep saved and has not sent yet.
        Database.exec("INSERT INTO MobileDocuments (MobileID, CustomerID, PocketDocumentTypeID, Status, TheDate) VALUES (?, 1, 21, 10, ?)",
                UUID.randomUUID().toString(), System.currentTimeMillis() / 1000);

        route.chooseUser.performClick();
        tap(route, R.id.action_route_remove);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the offer to send the documents before removal.
        assertEquals(route.getString(R.string.MTK_CustomerActivity_onOptionsItemSelected_Unload), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button removes anyway; with this account the only one, no current account
        // and no accounts are left.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        assertNull(Preferences.Common.getCurrentAccount());
        assertTrue(Accounts.getAccounts().isEmpty());
    }

    @Test
    public void theTerritoryTabPicksACustomerForTodayAndTheSheetTakesItOffAgain() {
        CustomerActivity route = activate(REP, CustomerActivity.class);
        // Tabs of the screens the account uses; the required questionnaire not done today is counted.
        assertFalse(route.bottom_navigation.getMenu().findItem(R.id.action_legal).isVisible());
        // The badge counts required questionnaires not done today; the test data has exactly one.
        BadgeDrawable questionnaires = route.bottom_navigation.getBadge(R.id.action_questionnaire);
        assertTrue(questionnaires.isVisible());
        assertEquals(1, questionnaires.getNumber());

        tab(route, R.id.action_territory);
        AdditionalCustomerActivity territory = next(AdditionalCustomerActivity.class);
        // The territory lists customers outside the route, here only Pharmacy 12.
        assertEquals(List.of("Pharmacy 12"), names(territory.customers));
        // Tapping a territory row picks that customer for today's route.
        row(territory.customers, "Pharmacy 12").findViewById(R.id.item).performClick();
        tab(territory, R.id.action_route);
        // Pharmacy 12 is not loaded: the sync offered first is declined.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Declining the sync still goes back to the route, where the picked customer is appended
        // after the three scheduled ones.
        route = next(CustomerActivity.class);
        assertEquals(List.of("Corner Shop", "Market Plus", "Kiosk 7", "Pharmacy 12"), names(route.customers));
        // The long-press sheet offers deletion for an unscheduled customer, and choosing it takes
        // Pharmacy 12 off again.
        row(route.customers, "Pharmacy 12").findViewById(R.id.item).performLongClick();
        choose(route.getString(R.string.MTK_CustomerAdapter_DeleteUnscheduledCustomer));
        assertEquals(List.of("Corner Shop", "Market Plus", "Kiosk 7"), names(route.customers));
    }

    @Test
    public void aNotLoadedCustomerPickedForTodayIsDownloadedByTheOfferedSyncAndThenOpens() {
        // Same steps as the previous test up to the sync offer, which is accepted this time.
        CustomerActivity route = activate(REP, CustomerActivity.class);
        tab(route, R.id.action_territory);
        AdditionalCustomerActivity territory = next(AdditionalCustomerActivity.class);
        row(territory.customers, "Pharmacy 12").findViewById(R.id.item).performClick();
        tab(territory, R.id.action_route);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The sync ends by recreating the screen; loaded now, the route opens without the offer.
        tab(next(AdditionalCustomerActivity.class), R.id.action_route);
        // A loaded customer opens its visits on tap, like any scheduled row.
        row(next(CustomerActivity.class).customers, "Pharmacy 12").findViewById(R.id.item).performClick();
        assertEquals(VisitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLongPressSheetOffersDirectionsAndSharing() throws Exception {
        CustomerActivity route = activate(REP, CustomerActivity.class);
        // Registers a map app for geo: links so the directions entry has an activity to start.
        deviceHandles(Intent.ACTION_VIEW, "geo");
        View corner = row(route.customers, "Corner Shop").findViewById(R.id.item);

        // choose returns the sheet's entries in order, so one call both checks the three entries
        // and picks directions.
        corner.performLongClick();
        assertEquals(List.of(route.getString(R.string.MTK_CustomerAdapter_GetDirection), route.getString(R.string.MTK_CustomerAdapter_CustomerDetails),
                route.getString(R.string.MTK_CustomerAdapter_Share)), choose(route.getString(R.string.MTK_CustomerAdapter_GetDirection)));
        // The geo link starts with the customer's coordinates, written with six decimals.
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("geo:50.450100,30.523400"));

        corner.performLongClick();
        choose(route.getString(R.string.MTK_CustomerAdapter_Share));
        // Sharing starts a chooser; the intent actually shared travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the customer's name and address on two lines; trim drops any surrounding
        // whitespace.
        assertEquals("Corner Shop\n1 Main St", share.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void tappingACustomerOpensItsVisits() {
        CustomerActivity route = activate(REP, CustomerActivity.class);

        // Market Plus is the second customer of the route.
        row(route.customers, "Market Plus").findViewById(R.id.item).performClick();

        Intent visits = shadowOf(app).getNextStartedActivity();
        assertEquals(VisitActivity.class.getName(), visits.getComponent().getClassName());
        // The visits screen is told the customer id (2) and the employee id (1) of the route's
        // owner.
        assertEquals(2, visits.getIntExtra("CustomerId", 0));
        assertEquals(1, visits.getIntExtra("EmployeeId", 0));
    }

    @Test
    public void theNameSortAndTheTypeFilterRearrangeTheRoute() {
        CustomerActivity route = activate(REP, CustomerActivity.class);

        // The toggle shows the sort board; its "Name" option orders the rows alphabetically.
        route.switchFilterSort.performClick();
        find(route.sortBoard, TextView.class, "Name").performClick();
        // The list is rebuilt after the click, so the looper is run before the rows are read.
        settle();
        assertEquals(List.of("Corner Shop", "Kiosk 7", "Market Plus"), names(route.customers));

        // The same toggle is clicked again before the filter board is searched for its type
        // picker.
        route.switchFilterSort.performClick();
        AdapterView<?> types = find(route.filterBoard, AdapterView.class, null);
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i).equals("Kiosk"))
                types.setSelection(i);
        settle();
        assertEquals(List.of("Kiosk 7"), names(route.customers));
    }

    @Test
    public void theTerritoryShowsItsCustomersOnTheMapAndAddsANewOne() {
        CustomerActivity route = activate(REP, CustomerActivity.class);
        tab(route, R.id.action_territory);
        AdditionalCustomerActivity territory = next(AdditionalCustomerActivity.class);

        // Its own tab turns the list into the map, centred on the territory's customer.
        tab(territory, R.id.action_territory);
        settle();
        assertEquals(View.VISIBLE, territory.mapView.getVisibility());
        // The map is centred on the territory's one customer, checked to within 0.001 degrees.
        assertEquals(50.462, territory.mapView.getMapCenter().getLatitude(), 0.001);

        // Adding from the territory starts a task screen with TaskId 18.
        shadowOf(territory).clickMenuItem(R.id.action_add);
        Intent task = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(18, task.getIntExtra("TaskId", 0));
    }

    @Test
    public void aSupervisorOpensAnEmployeesLegalEntitiesAndOneEntitysCustomers() {
        EmployeeActivity team = activate(LEAD, EmployeeActivity.class);

        // Tapping a loaded employee opens his legal entities, sorted by name.
        row(team.employee, "Test Rep").findViewById(R.id.item).performClick();
        LegalActivity legal = next(LegalActivity.class);
        assertEquals(List.of("Health Two", "Retail One"), names(legal.legal));

        // Legal rows are clicked as a whole, unlike customer and employee rows, whose tap target
        // is R.id.item.
        row(legal.legal, "Retail One").performClick();
        CustomerActivity route = next(CustomerActivity.class);
        // Only Retail One's customers are listed: two of the route's three.
        assertEquals(List.of("Corner Shop", "Market Plus"), names(route.customers));
    }

    @Test
    public void aSupervisorsDownloadLoadsTheChosenEmployeeOnly() {
        EmployeeActivity team = activate(LEAD, EmployeeActivity.class);
        // Second Rep is not loaded yet, so tapping him offers a sync, which is accepted.
        row(team.employee, "Second Rep").findViewById(R.id.item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The sync ends by recreating the screen; loaded now, the employee opens.
        team = next(EmployeeActivity.class);
        // The recreated list keeps all four employees, and Third Rep stays unloaded, so the sync
        // loaded only the chosen one.
        assertEquals(List.of("Team Lead", "Second Rep", "Test Rep", "Third Rep"), names(team.employee));
        assertEquals(0, Database.oneInt("SELECT EmployeeLoaded FROM Employees WHERE EmployeeFullName = ?", "Third Rep"));
        row(team.employee, "Second Rep").findViewById(R.id.item).performClick();
        LegalActivity legal = next(LegalActivity.class);
        // Now loaded, Second Rep opens with his single legal entity, which leads to Pharmacy 12.
        assertEquals(List.of("Health Two"), names(legal.legal));
        row(legal.legal, "Health Two").performClick();
        assertEquals(List.of("Pharmacy 12"), names(next(CustomerActivity.class).customers));
    }

    @Test
    public void theTerritorysLegalEntityOpensItsUnscheduledCustomers() {
        EmployeeActivity team = activate(LEAD, EmployeeActivity.class);
        row(team.employee, "Test Rep").findViewById(R.id.item).performClick();
        LegalActivity legal = next(LegalActivity.class);

        tab(legal, R.id.action_territory);
        AdditionalLegalActivity territory = next(AdditionalLegalActivity.class);
        assertEquals(List.of("Health Two", "Retail One"), names(territory.legal));

        row(territory.legal, "Health Two").performClick();
        assertEquals(List.of("Pharmacy 12"), names(next(AdditionalCustomerActivity.class).customers));
    }

    @Test
    public void employeesAreSelectedForAPartialSyncOneByOneAllOrNone() {
        EmployeeActivity team = activate(LEAD, EmployeeActivity.class);
        assertEquals(List.of("Team Lead", "Second Rep", "Test Rep", "Third Rep"), names(team.employee));

        // An employee whose data is not loaded yet: the app offers to add him to the next sync.
        row(team.employee, "Second Rep").findViewById(R.id.item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the offer still records the employee for the next sync, which the selected set
        // shows.
        StartTest.idle();
        assertEquals(Set.of("2", "3"), Preferences.Current.getSelectedEmployees());

        // With a partial selection in place, the toolbar offers to select all.
        assertTrue(team.toolbar.getMenu().findItem(R.id.action_select_all).isVisible());
        shadowOf(team).clickMenuItem(R.id.action_select_all);
        // Select all adds every one of the four employee ids.
        assertEquals(Set.of("1", "2", "3", "4"), Preferences.Current.getSelectedEmployees());
        // The supervisor's own data is always loaded.
        shadowOf(team).clickMenuItem(R.id.action_deselect_all);
        assertEquals(Set.of("2"), Preferences.Current.getSelectedEmployees());
    }

    /** Types the code and returns the first screen after the sync that follows activation. */
    private <A extends MainActivity<?>> A activate(String code, Class<A> first) {
        // A new account screen is built for each activation.
        return activate(Robolectric.buildActivity(AccountActivity.class).setup().get(), code, first);
    }

    /**
     * Accepts an account screen already built, as when the drawer starts one with its own intent.
     */
    private <A extends MainActivity<?>> A activate(AccountActivity account, String code, Class<A> first) {
        StartTest.type(account, code);
        // The first start after activation syncs by itself; the sync ends by recreating the screen.
        next(first);
        // The second instance is returned; the first, opened only to let the sync run, is left as
        // it is.
        return next(first);
    }

    /** Opens the screen the app starts next, once its script has rendered the list. */
    private <A extends Activity> A next(Class<A> screen) {
        // peekNextStartedActivity does not consume the record, so polling cannot lose the intent
        // read next.
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A start of a different screen fails here, naming both classes.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so the screen receives the extras the app put in it.
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The list's adapter is set only once the screen's script has rendered, so reading rows
        // earlier would find none.
        StartTest.waitFor(() -> list(activity).getAdapter() != null);
        settle();
        return activity;
    }

    private static RecyclerView list(Activity screen) {
        // The first of these ids present on the screen wins; a screen without any of them fails
        // the test.
        for (int id : new int[]{R.id.customers, R.id.legal, R.id.employee})
            if (screen.findViewById(id) != null)
                return screen.findViewById(id);
        throw new AssertionError("no list");
    }

    /** Opens the drawer and taps one of its items, as shown. */
    private static void tap(MainActivity<?> screen, int id) {
        // Opened without animation, then idled so the menu reflects this screen's state before
        // visibility is checked.
        screen.drawer.openDrawer(GravityCompat.START, false);
        StartTest.idle();
        MenuItem item = screen.navigationView.getMenu().findItem(id);
        // The message names the item, so a hidden item is reported by its title.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        // Runs the item's action as the navigation view would on a tap.
        screen.navigationView.getMenu().performIdentifierAction(id, 0);
        StartTest.idle();
    }

    private static void tab(MainActivity<?> screen, int id) {
        // A hidden tab fails the test instead of being clicked.
        assertTrue(screen.bottom_navigation.getMenu().findItem(id).isVisible());
        screen.bottom_navigation.findViewById(id).performClick();
        StartTest.idle();
    }

    /** Chooses an entry of the long-press sheet; returns the entries it offered. */
    private static List<String> choose(String entry) {
        // The sheet is the first ListView in the latest dialog's window.
        ListView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            entries.add(sheet.getAdapter().getItem(i).toString());
        // The click goes to the position of the first entry equal to the one asked for.
        shadowOf(sheet).performItemClick(entries.indexOf(entry));
        settle();
        return entries;
    }

    /** The device has an app for these intents. */
    private void deviceHandles(String action, String scheme) throws Exception {
        // A component added only to the emulated package manager, so implicit intents have an
        // activity to resolve to.
        ComponentName handler = new ComponentName("device.app", "device.app.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts match only filters with the DEFAULT category, so without it the
        // handler would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(handler, filter);
    }

    /** The names the rows show, in the order shown. */
    private static List<String> names(RecyclerView list) {
        // Only child views are read, that is the rows currently laid out, not every adapter item.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(name(list.getChildAt(i)));
        return names;
    }

    private static String name(View row) {
        // The row's script layout (in place of its DynamicLayout) starts with the name.
        return find(row.findViewById(R.id.content), TextView.class, null).getText().toString();
    }

    /**
     * The first row whose name matches is returned; none fails with the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name(list.getChildAt(i)).equals(name))
                return list.getChildAt(i);
        throw new AssertionError(name + " not listed");
    }

    /** The first view of that type (with that text) under the root. */
    private static <V extends View> V find(View root, Class<V> type, String text) {
        // Depth-first search, the root before its children; a non-null text is only compared on
        // TextView types, where the cast holds.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        // Null when nothing under the root matches; callers that dereference the result then fail.
        return null;
    }

    private static void settle() {
        // Advances the main looper's clock by 300 ms, running every task due by then, so posted
        // and delayed work such as list updates completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
