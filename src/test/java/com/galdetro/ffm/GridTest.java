/*
 * Robolectric tests that drive the grid screen through its own views after a real activation.
 * Setup starts a Backend in a temporary folder through StartTest.device. Each test reaches its
 * grid through cards(), which walks route, visits and cards, and then order() or a goal; grid()
 * builds GridActivity and waits until its table has an adapter. The screens work asynchronously,
 * so every helper calls settle() after an action before anything is read. grid() keeps its
 * ActivityController in a field for the rotation test, and teardown ends syncs, stops the backend
 * and resets the process.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.widget.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import static com.galdetro.ffm.VisitTest.holder;
import static com.galdetro.ffm.VisitTest.route;
import static com.galdetro.ffm.VisitTest.row;
import static com.galdetro.ffm.VisitTest.settle;
import static com.galdetro.ffm.VisitTest.started;
import static com.galdetro.ffm.VisitTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Grid documents as the rep reaches them: activation, the sync, a customer's new visit, and the
 * grid its order card opens (order.js) over the products, prices and stock the backend sent; and
 * the goals from the drawer, confirmed in their grid (goal.js, goal_confirm.js).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.DeviceWithPlayServices.class, VisitTest.DeviceLocation.class, VisitTest.DeviceLocationSettings.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"}, qualifiers = "h2000dp")
public class GridTest {
    // A fresh folder per test holds the backend's files; JUnit deletes it after each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;
    // Set by grid() on each build, so it controls the grid built last; a test that opens two grids
    // replaces it.
    private ActivityController<GridActivity> controller;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The location fix is static, so it is cleared before each test to keep one test's fix out
        // of the next.
        VisitTest.DeviceLocation.fix = null;
        // The returned backend is the one endProcess stops.
        backend = StartTest.device(app, folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        // Teardown runs opposite to setup: syncs end while the backend is still running, then the
        // backend stops, then the process state is reset for the next test.
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void quantitiesTypedOnTheKeyboardMakeTheTotal() {
        GridActivity grid = order(cards());

        // Keys enter one digit at a time, so key2 then key0 gives 20 in the first row, and key3
        // gives 3 in the second.
        type(grid, 0, R.id.key2, R.id.key0);
        type(grid, 1, R.id.key3);

        // 20 x 10.5 + 3 x 22 at the base prices
        assertEquals("Total: 276", ((TextView) grid.totals.findViewByName("total")).getText().toString());
    }

    @Test
    public void theCategoryFilterAndTheSearchNarrowTheGridAndASearchWithoutMatchEmptiesIt() {
        GridActivity grid = order(cards());
        // child() takes the first direct ListView child of the filter board, which holds the
        // categories.
        ListView categories = child(grid.filterBoard, ListView.class);

        // Position 1 is the list's second entry; with it chosen, only products C and D stay.
        categories.performItemClick(null, 1, 1);
        settle();
        assertEquals(List.of("Product C 200 g", "Product D 100 g"), products(grid));

        SearchView search = (SearchView) item(grid, R.id.action_search).getActionView();
        // The search works within the chosen category, and its lower-case "d 100" still matches
        // "Product D 100 g".
        search.setQuery("d 100", false);
        settle();
        assertEquals(List.of("Product D 100 g"), products(grid));
        // A query that matches nothing leaves the grid empty.
        search.setQuery("no such product", false);
        settle();
        assertEquals(List.of(), products(grid));
    }

    @Test
    public void aNewPriceChosenOnTheProductSheetShowsInTheGrid() {
        GridActivity grid = order(cards());

        // Page 1 of the first row's sheet; its title confirms that the row is Product A.
        Dialog sheet = sheet(grid, 0, 1);
        assertEquals("Product A 0.5 l", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        ((Spinner) sheet.findViewById(R.id.spinnerPrice)).setSelection(1);
        settle();
        // The chosen price reaches the grid after the sheet's positive button is pressed.
        sheet.findViewById(R.id.positive).performClick();
        settle();

        // Cell 1 is the price column; 9.8 is the spinner's second price, in place of the base
        // 10.5.
        assertEquals("9.8", grid.dataTable.getRowAtPosition(0).getCell(1).getText().toString());
    }

    @Test
    public void anExpiryDateWithItsQuantityIsKeptInTheRow() {
        GridActivity grid = order(cards());
        // The row object is taken before the dialogs, so the same row is checked after them.
        Table.Row row = grid.dataTable.getRowAtPosition(0);

        expiry(grid, 0, "5");

        // Cell 3 is the Exp. cell and shows 1 after the single date added.
        assertEquals("1", row.getCell(3).getText().toString());
        // The date part is matched only by its shape, eight digits, since it counts from today;
        // the part after '#' is the 5 that was typed.
        assertTrue(row.getData().get("Freshness").toString().matches("\\d{8}#5"));
        assertEquals("5", row.getData().get("FreshTotal").toString());
    }

    @Test
    public void theHistoryShowsTheColumnsPickedInItsSettings() {
        GridActivity grid = order(cards());
        // The first title in the holder is skipped; the two after it are the chosen history
        // columns.
        assertEquals(List.of("Sale", "Stock"), texts(grid.history.findViewById(R.id.titleHolder)).subList(1, 3));

        // Menu items are looked up by their title here, which item() matches exactly.
        grid.onOptionsItemSelected(item(grid, "History columns"));
        settle();
        ListView columns = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Tapping the list's position 1 drops one column; only Stock remains after the first
        // title, two titles in all.
        columns.performItemClick(columns.getChildAt(1), 1, 1);
        settle();

        assertEquals(List.of("Stock"), texts(grid.history.findViewById(R.id.titleHolder)).subList(1, 2));
        assertEquals(2, texts(grid.history.findViewById(R.id.titleHolder)).size());
    }

    @Test
    public void theStockOfTheSelectedProductIsShownByWarehouse() {
        GridActivity grid = order(cards());

        grid.onOptionsItemSelected(item(grid, "Stock"));
        settle();

        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Today's date is formatted with Utils.getDate from seconds since the epoch, so the
        // expected text follows the clock.
        assertTrue(shown.toString(), shown.containsAll(List.of("Main distributor", "Central", "120", Utils.getDate(System.currentTimeMillis() / 1000))));
    }

    @Test
    public void theSavedOrderIsListedOnItsCardAndReopensWithWhatWasEntered() {
        CardActivity card = cards();
        GridActivity grid = order(card);
        // Row 0 gets 5 and row 2 gets 2; row 1 gets only an expiry date further down.
        type(grid, 0, R.id.key5);
        type(grid, 2, R.id.key2);
        Dialog sheet = sheet(grid, 0, 1);
        ((Spinner) sheet.findViewById(R.id.spinnerPrice)).setSelection(1);
        settle();
        sheet.findViewById(R.id.positive).performClick();
        settle();
        expiry(grid, 1, "5");

        // Leaving the grid finishes it, and the card then lists the order.
        grid.onBackPressed();
        settle();
        assertTrue(grid.isFinishing());
        // Robolectric does not hand the grid's result to the card, so it is passed by hand, with
        // the grid's own starting intent as the request.
        shadowOf(card).receiveResult(grid.getIntent(), Activity.RESULT_OK, null);
        settle();
        // The order card at position 3 now lists the one saved order.
        ViewGroup rows = holder(card, 3).itemView.findViewById(R.id.listView);
        assertEquals(1, rows.getChildCount());

        rows.getChildAt(0).performClick();
        // Tapping that row opens the saved order in a new grid.
        GridActivity saved = grid(started(GridActivity.class));
        // 5 x 9.8 at the changed price and 2 x 35.2
        assertEquals("Total: 119.4", ((TextView) saved.totals.findViewByName("total")).getText().toString());
        assertEquals("9.8", saved.dataTable.getRowAtPosition(0).getCell(1).getText().toString());
        // Row 0's quantity cell is back at 5 and its price at 9.8, and row 1 keeps its Exp. count
        // of 1.
        assertEquals("5", saved.dataTable.getRowAtPosition(0).getCell(2).getText().toString());
        assertEquals("1", saved.dataTable.getRowAtPosition(1).getCell(3).getText().toString());
    }

    @Test
    public void theEngineersDocumentItemOpensTheOrdersDocument() {
        // This account code is typed before the grid opens; the document item is expected to be
        // visible after it.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "031085");
        GridActivity grid = order(cards());
        type(grid, 0, R.id.key5);

        MenuItem document = item(grid, R.id.action_document);
        assertTrue(document.isVisible());
        grid.onOptionsItemSelected(document);
        // started(null) gives the viewer's intent; its data ends with the document's file name.
        Uri viewed = started(null).getData();
        grid.onBackPressed();
        settle();

        // The .smd name is the MobileID of the order card's document (CardID 3), read after the
        // back press that leaves the grid.
        assertEquals(Database.oneString("SELECT MobileID FROM MobileDocuments WHERE CardID = 3") + ".smd", viewed.getLastPathSegment());
    }

    @Test
    public void aGridTurnedMidEntryKeepsItsQuantities() {
        GridActivity grid = order(cards());
        type(grid, 0, R.id.key5);

        // Copied from the current configuration, so only the orientation changes.
        Configuration turned = new Configuration(grid.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Uses the controller grid() kept for this grid; the same activity object is read
        // afterwards.
        controller.configurationChange(turned);
        settle();

        assertEquals("5", grid.dataTable.getRowAtPosition(0).getCell(2).getText().toString());
        // 5 x 10.5 = 52.5 at row 0's base price, so the total also survives the turn.
        assertEquals("Total: 52.5", ((TextView) grid.totals.findViewByName("total")).getText().toString());
    }

    @Test
    public void theSettingsPageOfTheProductSheetPicksTheHistoryColumns() {
        GridActivity grid = order(cards());

        // Page 2 is the sheet's settings page; its history list has the same effect as the History
        // columns dialog.
        ListView columns = sheet(grid, 0, 2).findViewById(R.id.historyList);
        columns.performItemClick(columns.getChildAt(1), 1, 1);
        settle();

        assertEquals(List.of("Stock"), texts(grid.history.findViewById(R.id.titleHolder)).subList(1, 2));
        assertEquals(2, texts(grid.history.findViewById(R.id.titleHolder)).size());
    }

    @Test
    public void aScannedBarcodeFindsItsProductAndAnUnknownOneIsNotFound() {
        GridActivity grid = order(cards());

        // The code matches Product C, which becomes the selected row.
        scan(grid, "4820000000130");
        assertEquals("Product C 200 g", grid.dataTable.getSelectedData().get("ProductName"));
        // An unknown code shows a toast that names the code.
        scan(grid, "4820000000999");
        assertEquals(grid.getString(R.string.MTK_GridActivity_ProdNotFound, "4820000000999"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReceiptOfTheOrderGoesToTheNetworkPrinter() throws Exception {
        GridActivity grid = order(cards());
        type(grid, 0, R.id.key2);
        AtomicReference<String> printed = new AtomicReference<>();
        // Port 0 lets the system pick a free port, with a backlog of one connection on the
        // loopback address; the try closes the socket after the wait.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Preferences.Common.putString("PrinterType", "NetworkInterface");
            Preferences.Common.putString("PrinterAddress", "127.0.0.1");
            // The printer preferences point the app at that socket and are written before Print is
            // chosen.
            Preferences.Common.putString("PrinterPort", String.valueOf(printer.getLocalPort()));
            Thread device = new Thread(() -> {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    // readAllBytes returns only when the app closes its end, so the whole receipt
                    // is read.
                    printed.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // A failure is kept as text, so the assertions below show it as their message.
                    printed.set(e.toString());
                }
            });
            device.start();

            grid.onOptionsItemSelected(item(grid, "Print"));
            // Waits at most 30 seconds for the receipt to be read.
            device.join(30000);
        }

        assertTrue(printed.get(), printed.get().startsWith("Order\n"));
        assertTrue(printed.get(), printed.get().contains("Product A 0.5 l\n2 x 10.50"));
        // Quantity 2 at 10.50, typed on row 0, gives 2 x 10.50 = 21.00.
        assertTrue(printed.get(), printed.get().contains("21.00 UAH"));
    }

    @Test
    public void printingWithoutAPrinterSetSaysSo() {
        GridActivity grid = order(cards());

        grid.onOptionsItemSelected(item(grid, "Print"));
        settle();

        // With no printer preferences, Print shows a dialog with this message.
        assertEquals(grid.getString(R.string.MTK_Printer_NotSet),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aGoalFromTheDrawerIsConfirmedInItsGrid() {
        CustomerActivity route = route();
        // The goals screen is opened from the route's navigation drawer.
        route.onNavigationItemSelected(route.navigationView.getMenu().findItem(R.id.action_goal));
        GoalActivity goals = Robolectric.buildActivity(GoalActivity.class, started(GoalActivity.class)).setup().get();
        // Goals load asynchronously; the list is read only once it has an adapter.
        StartTest.waitFor(() -> goals.goals.getAdapter() != null);
        settle();

        goals.goals.getChildAt(0).findViewById(R.id.item).performClick();
        GridActivity grid = grid(started(GridActivity.class));
        ((View) grid.dataTable.getRowAtPosition(0).getCell(2)).performClick();
        // One tap in row 0's cell 2 is the only entry before leaving the grid.
        grid.onBackPressed();
        settle();

        assertTrue(grid.isFinishing());
        // The confirmation row and the stored document are both read from the database after the
        // grid finishes.
        assertEquals(1, Database.oneInt("SELECT IsProcessed FROM GoalConfirm WHERE GoalConfirmID = 1"));
        assertEquals(1, Database.oneInt("SELECT COUNT(*) FROM MobileDocuments WHERE PocketDocumentTypeID = 23 AND TaskID = 1"));
    }

    /** The cards of a new visit to the first customer on the route. */
    private CardActivity cards() {
        // Taps the Corner Shop row of the route; each next screen is built from the intent its
        // predecessor started.
        row(route().customers, "Corner Shop").performClick();
        VisitActivity visits = Robolectric.buildActivity(VisitActivity.class, started(VisitActivity.class)).setup().get();
        // Each list fills asynchronously, so its adapter is awaited before a row is tapped.
        StartTest.waitFor(() -> visits.visits.getAdapter() != null);
        settle();
        // The "New" row starts a new visit.
        row(visits.visits, "New").performClick();
        CardActivity card = Robolectric.buildActivity(CardActivity.class, started(CardActivity.class)).setup().get();
        StartTest.waitFor(() -> card.getAdapter() != null);
        settle();
        return card;
    }

    /** A new order from the order card. */
    private GridActivity order(CardActivity card) {
        // performClick returns true only when the button has a click listener, so this fails if
        // create is not wired; the card at position 3 is the order card.
        assertTrue(holder(card, 3).itemView.findViewById(R.id.create).performClick());
        return grid(started(GridActivity.class));
    }

    private GridActivity grid(Intent intent) {
        // Kept for configurationChange in the rotation test.
        controller = Robolectric.buildActivity(GridActivity.class, intent).setup();
        GridActivity grid = controller.get();
        // Waits for the table's adapter, then settles so that rows are laid out before a cell is
        // read.
        StartTest.waitFor(() -> grid.dataTable.getAdapter() != null);
        settle();
        return grid;
    }

    /** The product sheet of the row, from a long tap, at its page. */
    private static Dialog sheet(GridActivity grid, int row, int page) {
        // A long press on the row's first cell opens the product sheet, which is found by its
        // fragment tag "product".
        assertTrue(((View) grid.dataTable.getRowAtPosition(row).getCell(0)).performLongClick());
        settle();
        Dialog sheet = ((DialogFragment) grid.getSupportFragmentManager().findFragmentByTag("product")).getDialog();
        ((ViewPager2) sheet.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        settle();
        return sheet;
    }

    /** An expiry date the days ahead, from the row's "Exp." cell. */
    private static void expiry(GridActivity grid, int row, String days) {
        ((View) grid.dataTable.getRowAtPosition(row).getCell(3)).performClick();
        settle();
        AlertDialog list = (AlertDialog) ((DialogFragment) grid.getSupportFragmentManager().findFragmentByTag("freshness")).getDialog();
        // Neutral opens the date picker; the date is set there first, and only then does the
        // list's positive button keep the entry.
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        Dialog date = ((DialogFragment) grid.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        ((EditText) date.findViewById(R.id.editText)).setText(days);
        date.findViewById(R.id.btnSet).performClick();
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The scanner from the grid's menu; the device answers with the code. */
    private static void scan(GridActivity grid, String code) {
        // The menu is rebuilt and the scanner item checked visible before it is chosen.
        MenuItem scanner = item(grid, R.id.action_scanner);
        assertTrue(scanner.isVisible());
        grid.onOptionsItemSelected(scanner);
        // The camera screen's result is delivered by hand with a Barcode extra, as the scanning
        // camera returns it.
        shadowOf(grid).receiveResult(started(PhotoActivity.class), Activity.RESULT_OK, new Intent().putExtra("Barcode", code));
        settle();
    }

    /** Taps the row's quantity cell and the keys. */
    private static void type(GridActivity grid, int row, int... keys) {
        ((View) grid.dataTable.getRowAtPosition(row).getCell(2)).performClick();
        // The settle before each key lets the cell tap bring up the keyboard before the first key
        // is pressed.
        for (int key : keys) {
            settle();
            grid.keyboard.findViewById(key).performClick();
        }
        settle();
    }

    private static List<String> products(GridActivity grid) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items, not the views, so rows off screen are counted too.
        for (int i = 0; i < grid.dataTable.getAdapter().getItemCount(); i++)
            names.add(grid.dataTable.getAdapter().getItem(i).get("ProductName").toString());
        return names;
    }

    private static MenuItem item(GridActivity grid, int id) {
        // Rebuilds the menu first, so the items' visibility reflects the grid's current state.
        grid.invalidateOptionsMenu();
        settle();
        return grid.toolbar.getMenu().findItem(id);
    }

    private static MenuItem item(GridActivity grid, String title) {
        grid.invalidateOptionsMenu();
        settle();
        Menu menu = grid.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        // Titles must match exactly; no match fails with the missing title.
        throw new AssertionError(title);
    }

    private static <V extends View> V child(ViewGroup group, Class<V> type) {
        // Only direct children are searched, and the first match wins.
        for (int i = 0; i < group.getChildCount(); i++)
            if (type.isInstance(group.getChildAt(i)))
                return type.cast(group.getChildAt(i));
        throw new AssertionError(type.getName());
    }
}
