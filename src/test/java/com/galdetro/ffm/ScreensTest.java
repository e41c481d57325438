/*
 * Drives the app through Robolectric from activation to its later screens, and checks what each
 * screen shows or stores. Before each test, StartTest.device binds the background service, grants
 * StartTest.PERMISSIONS and points activation at a fresh backend. After each test, StartTest
 * drains the syncs, stops that backend and resets process-wide statics. The helpers chain screens:
 * route activates with the backend's first code and waits for the customer list, drawer picks a
 * menu item on it, and next builds whichever activity was started after checking its class. Lists
 * and dialogs are read through row and latestDialog, which first run the main looper so that
 * pending posts have landed.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.galdetro.ffm.browser.Database;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.printer.CashRegister;
import com.galdetro.ffm.service.MessagingService;
import com.galdetro.ffm.widget.SettingsFragment;

import org.apache.commons.io.FileUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import tw.com.prolific.driver.pl2303.PL2303Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remaining screens as the rep reaches them: a push opens the inbox, the drawer opens the drive
 * (a gallery, a site whose page reads the database, a file for a viewer, a file downloaded on
 * request) and the settings, and plugging in the cash register cable opens its status window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class ScreensTest {
    /**
     * The folder name under the activity's cache dir where the site's index.html is read in the
     * bridge test; no other test uses it.
     */
    private static final String SITE = "1637a639-21b2-4a5c-9818-8611b17444bd";
    /**
     * A path under data storage; the download test asserts the file is absent before the tap and
     * present after it.
     */
    private static final String PLANOGRAM = "drive/9e4d2c71-5a86-4f0b-b3c2-7d1e0a6f4c22.txt";

    /**
     * Each test gets a new backend folder, so data kept by one test's backend never reaches
     * another's; JUnit deletes the folder afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Granting PERMISSIONS here means no test in this class has to answer the splash's
        // permission request.
        backend = StartTest.device(app, folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        // The syncs finish while the backend still answers, and only then is it stopped;
        // newProcess comes last so the reset statics start clean for the next test.
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void aPushOpensItsNotificationAndReadingItMarksIt() {
        // A current account is needed because the push carries that account's token.
        route();
        // The test later looks up the system notification under id 7, the same number as
        // MessageId, so the two must stay in step.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of(
                "Type", "notification", "Instance", "demo", "Token", Accounts.getCurrentAccount().token,
                "MessageId", "7", "Title", "New prices", "Body", "From Monday", "RouteName", "Route 1")).build());
        // The rep taps the system notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The splash is started with the intent saved inside the notification's content
        // PendingIntent, which is what a tap on it delivers.
        Robolectric.buildActivity(SplashActivity.class, shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent()).setup();
        NotificationActivity inbox = next(NotificationActivity.class);
        // The adapter is not yet set when setup returns, so the test waits for it before reading
        // rows or dialogs.
        StartTest.waitFor(() -> inbox.notification.getAdapter() != null);

        // The inbox opens the unread message in a dialog by itself, with no tap on a row.
        AlertDialog message = latestDialog();
        assertEquals("From Monday", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog is what marks the message read: the asserts below expect IsReaded
        // to become 1 and the account's hasNotifications flag to clear.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        assertEquals(1, com.galdetro.ffm.database.Database.oneInt("SELECT IsReaded FROM PushNotifications WHERE PushNotificationID = 7"));
        assertFalse(Accounts.getCurrentAccount().hasNotifications);
        View row = row(inbox.notification, "New prices");
        // A read message's row is drawn in the default typeface.
        assertEquals(Typeface.DEFAULT, ((TextView) row.findViewById(R.id.content)).getTypeface());
        // Opened again, a read message only offers to close it.
        row.performClick();
        // For a message already read, the positive button carries the Closed text.
        assertEquals(inbox.getString(R.string.MTK_NotificationActivity_Closed), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theDriveShowsAGalleryASiteAndAFileInTheirViewers() throws Exception {
        // drawer activates and syncs first, so every drive test starts from a synced route.
        DriveActivity drive = drawer(R.id.action_drive, DriveActivity.class);
        // A file viewer is installed.
        ComponentName viewer = new ComponentName("viewer.standin", "viewer.standin.ViewActivity");
        // An activity with an ACTION_VIEW, DEFAULT and content-scheme filter is registered, so a
        // view intent for a content: URI can resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        row(drive.drive, "Shelf photos").performClick();
        GalleryActivity gallery = next(GalleryActivity.class);
        assertEquals("Shelf photos", gallery.title.getText().toString());
        // The footer reads position over count, so the gallery opens on the first of two images.
        assertEquals("1 / 2", gallery.footer.getText().toString());

        row(drive.drive, "Customer pages").performClick();
        // Here only the start of the browser is checked; the bridge test below builds it.
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        row(drive.drive, "Price list").performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file reaches the viewer as a content URI under this provider authority, whose roots
        // StartTest.newProcess clears between tests.
        assertEquals("com.galdetro.ffm.provider", view.getData().getAuthority());
    }

    @Test
    public void aFileMissingOnTheDeviceIsDownloadedOnRequest() {
        DriveActivity drive = drawer(R.id.action_drive, DriveActivity.class);
        assertFalse(Storage.getDataStorageFile(PLANOGRAM).exists());

        row(drive.drive, "Planogram").performClick();
        // Tapping a file that is not on the device asks before downloading it.
        AlertDialog ask = latestDialog();
        assertEquals(drive.getString(R.string.MTK_DriverAdapter_ViewHolder_MissingFile), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The adapter is kept by reference because, once the download ends, a new adapter replaces
        // it, and that identity change is the wait condition.
        RecyclerView.Adapter<?> before = drive.drive.getAdapter();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is read again once the download ends.
        StartTest.waitFor(() -> drive.drive.getAdapter() != before);

        assertTrue(Storage.getDataStorageFile(PLANOGRAM).exists());
    }

    @Test
    public void aSitePageQueriesTheDatabaseThroughItsBridge() throws Exception {
        DriveActivity drive = drawer(R.id.action_drive, DriveActivity.class);
        row(drive.drive, "Customer pages").performClick();
        BrowserActivity site = next(BrowserActivity.class);
        // The bridge is ready only once getScriptProxy is set.
        StartTest.waitFor(() -> site.getScriptProxy() != null);

        // The WebView is the first child of the activity's content frame.
        WebView page = (WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0);
        // The page is loaded from the appassets host with the account token in the query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://appassets.androidplatform.net/index.html?token="));
        // The query the unpacked page runs, through the bridge the screen added as "Database".
        String html = FileUtils.readFileToString(new File(site.getCacheDir(), SITE + "/index.html"), StandardCharsets.UTF_8);
        // The group captures the quoted argument of the first Database.query call, without the
        // quotes: for Database.query("SELECT 1") it yields SELECT 1.
        Matcher call = Pattern.compile("Database\\.query\\(\"([^\"]+)\"\\)").matcher(html);
        assertTrue(call.find());
        // The object the screen registered as "Database" is called directly, as the page's script
        // would call it, and returns its rows as one string.
        String rows = ((Database) shadowOf(page).getJavascriptInterface("Database")).query(call.group(1));
        // On failure, the message shows the rows that came back.
        assertTrue(rows, rows.contains("{\"CustomerName\":\"Corner Shop\",\"Address\":\"1 Main St\"}"));
    }

    @Test
    public void aWindowThatALinkedPagesScriptOpensOnItsOwnIsIgnored() {
        route();
        // The link's {Token} placeholder and the name extra are given straight in the intent,
        // without going through the drive.
        BrowserActivity site = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .putExtra("link", backend.getBaseUrl() + "?token={Token}").putExtra("name", "Prices")).setup().get();
        WebView page = (WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0);
        // No link was tapped, so the page has no link under the finger.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));

        // Returning false refuses the new window, and the screen keeps running.
        assertFalse(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, false, null));
        assertFalse(site.isFinishing());
    }

    @Test
    public void theCashRegisterTypeChosenInTheSettingsIsTheOneTheCableLinks() throws Exception {
        SettingActivity settings = drawer(R.id.action_settings, SettingActivity.class);
        ListPreference type = fragment(settings).findPreference("CashRegisterType");
        type.performClick();
        StartTest.idle();
        // This picks the entry at position 1, the second one in the list dialog.
        latestDialog().getListView().performItemClick(null, 1, 1);
        StartTest.idle();
        settings.onBackPressed();
        // Leaving the settings after the change finishes with result code 3, the same code the
        // engineer code leaves in StartTest.
        assertEquals(3, shadowOf(settings).getResultCode());

        // The cable is plugged in only after the choice, so the status window must pick up the
        // saved type.
        USBStatusActivity cable = attach();

        assertTrue(cable.text_log.getText().toString().contains("Other"));
        // The chosen type sets the driver's static baud rate to 57600.
        assertEquals(PL2303Driver.BaudRate.B57600, CashRegister.mBaudrate);
    }

    @Test
    public void anAttachedRegisterLinksAndPassesTheTest() throws Exception {
        USBStatusActivity cable = attach();
        // The toggle being checked as soon as the window opens shows that the link came up on
        // attach.
        assertTrue(cable.toggle_connect.isChecked());

        // The log is read right after the click with no looper run, so the test has to write it
        // before performClick returns.
        cable.button_test.performClick();

        String log = cable.text_log.getText().toString();
        assertTrue(log, log.contains("Mini500ME") && log.contains("Ready"));
        // The first line of the log must end with the pass text.
        assertTrue(log, log.split("\n")[0].endsWith("Тест пройден"));
    }

    @Test
    public void theConnectionTestWithoutTheCableSaysItIsNotConnected() {
        SettingActivity settings = drawer(R.id.action_settings, SettingActivity.class);

        // No USB device is registered in this test, so the connection test finds no cable.
        fragment(settings).findPreference("CashRegisterTest").performClick();

        assertEquals("Кабель не подключен.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Activation with the seed code, then the route screen after its first sync. */
    private CustomerActivity route() {
        // A fresh activation screen receives the backend's first activation code.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        StartTest.type(account, backend.getActivationCodes().iterator().next());
        // The first start syncs, then opens the screen again.
        next(CustomerActivity.class);
        // The first start was consumed and checked by the call above; the instance from the second
        // start is the one returned.
        CustomerActivity route = next(CustomerActivity.class);
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        return route;
    }

    /** The drawer's item on the route screen, and the screen it opens. */
    private <A extends Activity> A drawer(int item, Class<A> screen) {
        CustomerActivity route = route();
        // The activity's menu handler is called directly with the item, rather than by tapping the
        // drawer.
        route.onNavigationItemSelected(route.navigationView.getMenu().findItem(item));
        return next(screen);
    }

    private <A extends Activity> A next(Class<A> screen) {
        // next consumes the started intent from the queue, so each call handles exactly one start.
        // It builds the screen with that intent, so its extras reach it.
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The USB cable of the register is plugged in: the system opens the status window. */
    private USBStatusActivity attach() throws Exception {
        // The constructor is not public, so it is found by its count of 16 parameters and opened
        // with setAccessible.
        Constructor<?> constructor = Arrays.stream(UsbDevice.class.getDeclaredConstructors()).filter(c -> c.getParameterCount() == 16).findFirst().get();
        constructor.setAccessible(true);
        // The parameter at index 10 is an interface, filled with a proxy whose handler answers
        // every call with null.
        Class<?> serialReader = constructor.getParameterTypes()[10];
        UsbDevice device = (UsbDevice) constructor.newInstance("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "USB-Serial", "3.0",
                new UsbConfiguration[0], Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader}, (p, m, a) -> null),
                false, false, false, false, false);
        // The second argument registers the device with permission already granted, so the app
        // needs no permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // The window opens from a USB_DEVICE_ATTACHED intent carrying the device, as the system
        // sends it.
        return Robolectric.buildActivity(USBStatusActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)).setup().get();
    }

    private static SettingsFragment fragment(SettingActivity settings) {
        // The cast fails if the settings container holds any other fragment.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static AlertDialog latestDialog() {
        // Running the looper first lets a dialog posted by the preceding click appear; the cast
        // fails if the latest dialog is not an appcompat AlertDialog.
        StartTest.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The clickable row of the list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only children currently attached to the list are searched, so a row scrolled out of view
        // is not found. The view returned is the R.id.item inside the row, not the row itself.
        StartTest.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.item);
            if (contains(item, text))
                return item;
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * The search is depth-first and matches on a substring, so the given text need only be part of
     * a label.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (contains(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
