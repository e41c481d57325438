/*
 * Robolectric tests that activate a device against a Backend and then drive each sync path on the
 * route screen reached after the first sync. Some paths start from the UI and some from direct
 * calls. Each test checks the files the backend writes into the server folder and the rows in the
 * app's database. Every test starts from the state activateAndSync leaves: the App, the running
 * Backend, its server folder and the route CustomerActivity. The sync helper registers for the end
 * broadcasts before it runs the tap and returns the broadcast it caught. The next and route
 * helpers take activities in the order the app started them.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Sync;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.scriptable.ScriptManager;
import com.galdetro.ffm.service.MessagingService;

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

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.stream.Stream;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync with the backend stand-in, as the rep reaches each part from the route screen after
 * activation and the first sync: the toolbar's sync, the upload when a visit closes, the drawer's
 * drive and database items, the restore the document check offers, the background photo upload,
 * the backend's error answers, and Firebase's part (a new token, pushes), which the test plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class SyncTest {
    /**
     * The tests write these bytes as a document photo and then compare the server's copy and the
     * restored copy against them byte for byte.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * The first sync does not preload this drive file, so it exists locally only after the drive's
     * on-demand download; the test compares it with the file at the same relative path under
     * stubs/backend/data.
     */
    private static final String PLANOGRAM = "drive/9e4d2c71-5a86-4f0b-b3c2-7d1e0a6f4c22.txt";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so each test's server
     * folder starts empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;
    /**
     * The folder where the backend puts what it receives: document packages, photos, link files,
     * databases, error reports and firebase.json.
     */
    private File server;
    /**
     * Tests reassign this when a sync makes the app start a new route screen.
     */
    private CustomerActivity route;

    @Before
    public void activateAndSync() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        server = folder.newFolder("backend");
        // The Backend returned here keeps running for the whole test and is stopped in endProcess.
        backend = StartTest.device(app, server, StartTest.PERMISSIONS);

        // Activates with a fixed code; the activation leads to the first CustomerActivity start.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "123456");
        // The first screen syncs by itself and is recreated when the sync ends.
        next(CustomerActivity.class);
        // route() takes the second CustomerActivity start, the one after the first sync, and waits
        // until its script has set the list adapter.
        route = route();
    }

    @After
    public void endProcess() throws Exception {
        // Running syncs are ended first, then the process state is reset, and the backend is
        // stopped last.
        StartTest.endSyncs();
        StartTest.newProcess();
        backend.stop();
    }

    @Test
    public void theToolbarsSyncSendsNewDocumentsAndBringsOnlyWhatChanged() throws Exception {
        // The first sync put the route in place: tables, settings, scenario scripts, preloaded drive files.
        int lastUpdate = Preferences.Current.getLastUpdate();
        // The first sync's stamp is kept so the end of the test can check that the toolbar sync
        // moved it forward.
        assertTrue(lastUpdate > 0);
        assertEquals("+10000000000", Preferences.Current.getSupportPhoneNumbers());
        assertTrue(Storage.getDataStorageFile("scenario/customers.js").isFile());
        assertTrue(Storage.getDataStorageFile("drive/3b0f6a52-8d43-4a39-9d8e-1c2f5e7a9b01.txt").isFile());
        // Only the preloaded drive file is present; the planogram arrives only when asked for.
        assertFalse(Storage.getDataStorageFile(PLANOGRAM).exists());

        String id = store();
        // Deleting a row locally shows whether the sync fills unchanged tables in again.
        Database.delete("Customers", "CustomerID = ?", 3);
        // sync returns the end broadcast, which is either STOP_SYNC or ERROR_SYNC.
        Intent end = sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));

        // A STOP_SYNC end, not ERROR_SYNC, means the sync finished without an error.
        assertEquals(Sync.STOP_SYNC, end.getAction());
        assertTrue(new File(server, "documents/" + id + ".smd").isFile());
        // After the send, the document's status in MobileDocuments reads 20.
        assertEquals(20, Database.oneInt("SELECT Status FROM MobileDocuments WHERE MobileID = ?", id));
        // Customers did not change on the server, so the one deleted here is not sent again.
        assertEquals(0, Database.oneInt("SELECT COUNT(*) FROM Customers WHERE CustomerID = ?", 3));
        // A full sync also brings changes, so the update stamp grows, unlike the visit upload
        // below.
        assertTrue(Preferences.Current.getLastUpdate() > lastUpdate);
    }

    @Test
    public void aDocumentsPhotoTravelsFromTheDatabaseAndTheOfferedRestoreBringsItBack() throws Exception {
        String id = store();
        File photo = photo(id);
        // Records the photo in DocumentStorage so that the sync can build the package from the
        // database.
        PhotoUtils.saveFileToDocumentStorage(id, photo);
        // Lost here: the package takes the photo from the database.
        photo.delete();
        sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));

        // The server got the photo's exact bytes even though the file on disk was deleted.
        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(new File(server, "documents/" + id + "/photo.jpg")));
        // After the sync, two DocumentStorage rows for the document carry IsDeleted = 2.
        assertEquals(2, Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE MobileID = ? AND IsDeleted = 2", id));

        // Both the document file and its photo folder are removed, so the document check finds the
        // document missing.
        FileUtils.forceDelete(Storage.getDataStorageFile("documents/" + id + ".smd"));
        FileUtils.forceDelete(photo.getParentFile());
        // The toolbar sync made the app start a fresh route screen, and the check needs that one.
        route = route();
        // With null for the other two arguments, the check shows a dialog that offers a restore;
        // its positive button accepts it.
        Checker.checkDocumentsExists(route, null, null);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting starts SplashActivity, and setting it up runs the restore sync, so the
        // receiver has to be in place before the tap.
        Intent end = sync(() -> next(SplashActivity.class));

        // The "action" extra of the end broadcast tells which kind of sync ended.
        assertEquals(Sync.ACTION_RESTORE, end.getStringExtra("action"));
        assertTrue(Storage.getDataStorageFile("documents/" + id + ".smd").isFile());
        // The photo is back at its original path with its original bytes.
        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(photo));
    }

    @Test
    public void aRestoreOfADocumentTheServerNeverGotIsSkipped() throws Exception {
        String id = store();
        // The document is stored, but its file is deleted before any sync, so the server never had
        // it.
        Storage.getDataStorageFile("documents/" + id + ".smd").delete();
        Checker.checkDocumentsExists(route, null, null);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent end = sync(() -> next(SplashActivity.class));

        // The server answers 204: nothing to restore, and no error.
        assertEquals(Sync.STOP_SYNC, end.getAction());
        // Nothing was restored, so the file stays missing.
        assertFalse(Storage.getDataStorageFile("documents/" + id + ".smd").exists());
    }

    @Test
    public void aPhotoUploadedInTheBackgroundGoesAsItsLink() throws Exception {
        String id = store();
        File photo = photo(id);
        PhotoUtils.saveFileToDocumentStorage(id, photo);
        // The upload runs in the background, so the test polls until the DocumentStorage row gets
        // a Link.
        PhotoUtils.upload(route, id, photo);
        StartTest.waitFor(() -> link(id) != null);

        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(new File(server, "documents/" + id + "/photo.jpg")));
        String link = link(id);
        // The first argument of assertTrue is the failure message, so a wrong link gets printed.
        assertTrue(link, link.startsWith(backend.getBaseUrl() + "api/v1841/mobile/photo/" + id + "/"));

        sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));
        // After the next sync, the server holds a .lnk file beside the photo, and its content is
        // exactly the link.
        assertEquals(link, FileUtils.readFileToString(new File(server, "documents/" + id + "/photo.jpg.lnk"), Charset.defaultCharset()));
    }

    @Test
    public void aClosedVisitUploadsOnlyItsDocuments() throws Exception {
        String id = store();
        int lastUpdate = Preferences.Current.getLastUpdate();
        // Reading this JSON into the current preferences turns the VisitUploadWhenClosed setting
        // on.
        Preferences.Current.read(JsonParser.parseString("{\"VisitUploadWhenClosed\": 1}").getAsJsonObject());
        VisitActivity.start(route, 1, 1, 0, 1);
        // next builds the VisitActivity that the start call launched.
        VisitActivity visit = next(VisitActivity.class);
        // The visit's card screen answers 4: the visit is closed.
        Intent end = sync(() -> visit.onActivityResult(1, 4, null));

        // A closed visit runs an upload, not a full sync, as the "action" extra shows.
        assertEquals(Sync.ACTION_UPLOAD, end.getStringExtra("action"));
        assertTrue(new File(server, "documents/" + id + ".smd").isFile());
        assertEquals(20, Database.oneInt("SELECT Status FROM MobileDocuments WHERE MobileID = ?", id));
        // The stamp is unchanged because the upload sends the documents and brings nothing back.
        assertEquals(lastUpdate, Preferences.Current.getLastUpdate());
    }

    @Test
    public void theDriveDownloadsAFileOnDemand() throws Exception {
        route.navigationView.getMenu().performIdentifierAction(R.id.action_drive, 0);
        DriveActivity drive = next(DriveActivity.class);
        // Clicks the item view of every drive row whose texts contain "Planogram"; each click
        // opens a confirm dialog.
        for (int i = 0; i < drive.drive.getChildCount(); i++)
            if (texts(drive.drive.getChildAt(i)).contains("Planogram"))
                drive.drive.getChildAt(i).findViewById(R.id.item).performClick();
        // The positive button confirms the download, and that starts the sync.
        Intent end = sync(() -> button(DialogInterface.BUTTON_POSITIVE).performClick());

        // The "param" extra carries the filter that names the requested file.
        assertEquals("df.FileID = 2 AND df.FileType = 0", end.getStringExtra("param"));
        // The stub path is relative, so it resolves against the test's working directory.
        assertArrayEquals(FileUtils.readFileToByteArray(new File("stubs/backend/data/" + PLANOGRAM)),
                FileUtils.readFileToByteArray(Storage.getDataStorageFile(PLANOGRAM)));
    }

    @Test
    public void theDatabaseIsSentWithTheSupportCode() throws Exception {
        route.navigationView.getMenu().performIdentifierAction(R.id.action_bug_report, 0);
        // The bug-report dialog has one edit field, and find returns the first EditText in its
        // view tree.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("1985");
        sync(() -> button(DialogInterface.BUTTON_POSITIVE).performClick());

        // The backend stores the received database as databases/1-demo.db.
        byte[] sent = FileUtils.readFileToByteArray(new File(server, "databases/1-demo.db"));
        // A SQLite database file starts with the ASCII header "SQLite format 3", so the first 15
        // bytes show that a real database was sent.
        assertEquals("SQLite format 3", new String(sent, 0, 15, StandardCharsets.US_ASCII));
        // The copy that was sent is not left behind.
        assertFalse(new File(Storage.getRootFolder(), Database.getName() + ".db").exists());
    }

    /**
     * The three error cases run in order, and each one puts back what it changed before the next
     * starts.
     */
    @Test
    public void theBackendsErrorsReachTheUser() throws Exception {
        // The server moved: 404.
        String address = Preferences.Current.getServerAddr();
        // Adding "moved/" to the server address makes the backend answer 404.
        Preferences.Current.read(JsonParser.parseString("{\"Server\": \"" + address + "moved/\"}").getAsJsonObject());
        sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));
        // message() reads the text of the latest dialog, which is where the error is shown.
        assertEquals(app.getString(R.string.MTK_Network_404), message());
        Preferences.Current.read(JsonParser.parseString("{\"Server\": \"" + address + "\"}").getAsJsonObject());

        // A token the server does not know: 402, and the route is activated again.
        Account account = Accounts.getCurrentAccount();
        // The real token is kept so it can be put back after the 402 case.
        String token = account.token;
        account.token = "WRONG";
        Preferences.Common.setAccount(account);
        sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));
        assertEquals(app.getString(R.string.MTK_Network_402), message());
        // The app starts AccountActivity next, which is the new activation.
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        account.token = token;
        Preferences.Common.setAccount(account);

        // The server cannot store the package (its documents folder is taken by a file): 500 with
        // its message, which is also reported to the server's error log.
        String id = store();
        // touch creates an empty file named documents, so the backend cannot make a folder with
        // that name.
        FileUtils.touch(new File(server, "documents"));
        sync(() -> route.toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0));
        String shown = message();
        // The 500 answer's message names the package path the server failed to write.
        assertTrue(shown, shown.contains("documents/" + id + ".smd"));
        // Runs main-looper tasks that are due within the next second before the report is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // listFiles returns null while the errors folder does not exist yet, so an empty array
        // stands in for it; the wait ends when any report holds the shown message after
        // "InvalidResponseCode: ".
        StartTest.waitFor(() -> Stream.of(Objects.requireNonNullElse(new File(server, "errors").listFiles(), new File[0]))
                .anyMatch(report -> read(report).contains("InvalidResponseCode: " + shown)));
    }

    @Test
    public void firebasesTokenAndPushesReachTheApp() throws Exception {
        // setupService creates the service and runs its creation, as the system would.
        MessagingService messaging = Robolectric.setupService(MessagingService.class);
        String token = Accounts.getCurrentToken();
        messaging.onNewToken("firebase-1");
        // The backend records the Firebase token as a key that maps to a list with the account's
        // token.
        assertEquals("{\"firebase-1\":[\"" + token + "\"]}", read(new File(server, "firebase.json")));

        // The push carries the account token in lower case and is still accepted, as the stored
        // row shows.
        messaging.onMessageReceived(new RemoteMessage.Builder("app").addData("Token", token.toLowerCase()).addData("Instance", "demo")
                .addData("Type", "notification").addData("MessageId", "7").addData("Title", "New prices").addData("Body", "From Monday").build());
        // MessageId 7 becomes both the PushNotificationID and the id of the posted notification.
        assertEquals("From Monday", Database.oneString("SELECT PushNotificationText FROM PushNotifications WHERE PushNotificationID = ?", 7));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shown takes its title from the push's Title.
        assertEquals("New prices", shadowOf(shadowOf(notifications).getNotification(7)).getContentTitle());

        // A system message carries settings for the account.
        messaging.onMessageReceived(new RemoteMessage.Builder("app").addData("Token", token).addData("Instance", "demo")
                .addData("Type", "system").addData("Id", "1").addData("Message", "{\"SupportPhoneNumbers\": \"+10000000009\"}").build());
        // The system message's JSON is applied to the current preferences.
        assertEquals("+10000000009", Preferences.Current.getSupportPhoneNumbers());
    }

    /** A document as a scenario script stores it; returns its id. */
    private String store() {
        // Runs the snippet through Rhino in the route's script scope; "test" and 1 are the source
        // name and line used for errors, and Context.toString turns the returned value into the id
        // string.
        return org.mozilla.javascript.Context.toString(ScriptManager.enter().evaluateString(route.getScriptProxy(),
                "Document.create(Document.parse('{\"PocketDocumentTypeID\": 1, \"CustomerID\": 1}')).store(Document.NEW)", "test", 1, null));
    }

    /** A photo taken for the document, where the camera screen puts it. */
    private static File photo(String id) throws Exception {
        // The path is documents/<id>/photo.jpg in data storage; commons-io creates the missing
        // parent folders when it writes.
        File photo = Storage.getDataStorageFile("documents/" + id + "/photo.jpg");
        FileUtils.writeByteArrayToFile(photo, PHOTO);
        return photo;
    }

    private static String link(String id) {
        // Looks up the document's photo row by its "<id>/photo.jpg" File value; the waiter treats
        // null as not uploaded yet.
        return Database.oneString("SELECT Link FROM DocumentStorage WHERE File = ?", id + "/photo.jpg");
    }

    /** Starts a sync with the given tap and waits until the screen has handled its end. */
    private Intent sync(Runnable tap) {
        // A one-element array lets the anonymous receiver hand the intent out, because it can only
        // capture effectively final locals.
        Intent[] end = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                end[0] = intent;
            }
        };
        // The wait ends on either STOP_SYNC or ERROR_SYNC, so a failed sync returns its error
        // broadcast rather than hanging the test.
        IntentFilter filter = new IntentFilter(Sync.STOP_SYNC);
        filter.addAction(Sync.ERROR_SYNC);
        // Registering before the tap means an end that is broadcast at once is not missed.
        app.registerReceiver(receiver, filter);
        tap.run();
        StartTest.waitFor(() -> end[0] != null);
        // Unregistering stops receivers from piling up when a test syncs more than once.
        app.unregisterReceiver(receiver);
        return end[0];
    }

    /** Opens the screen the app starts next. */
    private <T extends Activity> T next(Class<T> type) {
        // peek leaves the start in place; getNext consumes it, so the next call sees the start
        // after it.
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the started intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The route screen the app opens next, once its script has rendered the list. */
    private CustomerActivity route() {
        CustomerActivity route = next(CustomerActivity.class);
        // The adapter is set once the screen's script has rendered the list, and idle then runs
        // any pending main-thread work.
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        StartTest.idle();
        return route;
    }

    private static View button(int which) {
        // Casts to the androidx AlertDialog, so it fails if the latest dialog is of another type.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /** The message of the dialog on screen. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the alert dialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wraps the checked exception, so read can be used inside waitFor's lambda.
            throw new RuntimeException(e);
        }
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first search that checks the view itself first and returns the first match in
        // pre-order, or null if there is none.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String texts(View view) {
        // Joins the text of each TextView in the subtree in pre-order, each one followed by a
        // newline.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
