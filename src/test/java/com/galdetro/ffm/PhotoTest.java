/*
 * Robolectric tests of the camera, photo list, signature and gallery screens, each opened with an
 * intent built here. Setup registers a rear camera, makes sure ML Kit's provider has started,
 * activates against a Backend in a temporary folder and keeps the second route screen. A barcode
 * test sets Scanner.inView before opening its camera, the Scanner shadow's process() answers each
 * frame from it, and teardown clears it. Each helper idles the main looper after acting, and
 * open() also waits until the screen's script proxy exists.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.database.Database;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.internal.zzj;
import com.google.mlkit.vision.common.InputImage;
import com.seltabex.smartmerchcameracore.SmartMerchCameraTest;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos, barcodes, photo lists, signatures and galleries as the rep reaches them after activation:
 * each screen opens with the intent its card or form question builds. The phone's camera is played
 * by the camera test's BackCamera, ML Kit's scanner by Scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.DeviceWithPlayServices.class, SmartMerchCameraTest.BackCamera.class, PhotoTest.Scanner.class},
        instrumentedPackages = "com.google.android.gms.common")
public class PhotoTest {
    /** ML Kit's scanner, which can't run here: in every frame it sees the barcode held before the camera. */
    @Implements(className = "com.google.mlkit.vision.barcode.internal.BarcodeScannerImpl")
    public static class Scanner {
        /**
         * Static, so the shadow and the tests share it; null means a frame with no barcode.
         */
        static Barcode inView;

        @Implementation
        protected Task<List<Barcode>> process(InputImage image) {
            // Tasks.forResult returns a task that is already complete, so its listeners get the
            // list without waiting.
            return Tasks.forResult(inView == null ? Collections.emptyList() : Collections.singletonList(inView));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;
    // The backend's folder, where uploaded files appear; tests wait for them there.
    private File received;
    private CustomerActivity route;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Camera id 0 with a default CameraInfo, whose facing is CAMERA_FACING_BACK.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The system starts ML Kit's provider from the manifest (ML Kit keeps it for the whole test
        // run), and the phone plays the screens' beeps.
        try {
            // getInstance throws IllegalStateException until ML Kit is initialized, and only then
            // is the provider set up.
            MlKitContext.getInstance();
        } catch (IllegalStateException notStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class);
        }
        // Every sound source gets an empty MediaInfo, so the screens' players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        received = folder.newFolder("backend");
        backend = StartTest.device(app, received, StartTest.PERMISSIONS);
        // Activation, and the sync the route screen starts by itself.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), backend.getActivationCodes().iterator().next());
        // The first route screen runs the sync and is replaced; only the one after it is kept.
        route();
        route = route();
    }

    @After
    public void endProcess() throws Exception {
        StartTest.endSyncs();
        Scanner.inView = null;
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void twoPhotosOfThePhotoCardComeBackWithTheirThumbnailsAndRows() {
        // Two rounds, each with its own document id, leave two photo rows.
        for (int i = 0; i < 2; i++) {
            String id = UUID.randomUUID().toString();
            PhotoActivity camera = open(PhotoActivity.class, photoCard(id));
            click(camera, R.id.take_photo_bottom);
            click(camera, R.id.accept_photo);

            Intent result = shadowOf(camera).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
            assertEquals(id, result.getStringExtra("DocumentID"));
            // The 160x120 shot turned upright, its thumbnail 200 pixels high.
            Bitmap thumbnail = PhotoUtils.bitmapFromBase64(result.getStringExtra("Thumbnail"));
            // 160x120 turned is 120x160; scaled to 200 high, the width is 120 x 200 / 160 = 150.
            assertEquals(150, thumbnail.getWidth());
            assertEquals(200, thumbnail.getHeight());
            File photo = Storage.getDataStorageFile("documents/" + id + "/0.jpg");
            // The stored Data length must equal the file on disk, keyed by MobileID and by File
            // "id/0.jpg".
            assertEquals(photo.length(), Database.oneInt("SELECT length(Data) FROM DocumentStorage WHERE MobileID = ? AND File = ?", id, id + "/0.jpg"));
            // Waits until the upload reaches the backend's folder.
            StartTest.waitFor(new File(received, "documents/" + id + "/0.jpg")::exists);
        }
        // Counts the rows of both rounds' documents.
        assertEquals(2, Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE File LIKE '%/0.jpg'"));
    }

    @Test
    public void theBarcodeQuestionScansTheBarcodeHeldBeforeTheCamera() {
        // Set before the camera opens, so every frame from the start carries the barcode.
        Scanner.inView = barcode("4820000000017", new Rect(10, 20, 110, 60));
        // ZXingPreference's barcode-and-photo camera.
        String form = UUID.randomUUID().toString();
        PhotoActivity camera = open(PhotoActivity.class, barcodeQuestion(form));

        // The scanner takes a barcode seen in more than three frames.
        ShadowCamera device = shadowOf(SmartMerchCameraTest.BackCamera.opened);
        // Four frames through the first queued buffer, with the looper idled after each so the
        // scan result is handled.
        for (int i = 0; i < 4; i++) {
            device.invokePreviewCallback(device.getAddedCallbackBuffers().get(0));
            StartTest.idle();
        }
        // barcodeStatus shows the raw value once the barcode is taken.
        assertEquals("4820000000017", camera.barcodeStatus.getText().toString());
        click(camera, R.id.accept_photo);

        Intent result = shadowOf(camera).getResultIntent();
        assertEquals("4820000000017", result.getStringExtra("Barcode"));
        // The box comes back unchanged, as the scanner reported it.
        assertEquals(new Rect(10, 20, 110, 60), result.getParcelableExtra("BarcodeBox"));
        // A photo of the code is stored as code.jpg under the form's document id.
        assertTrue(Storage.getDataStorageFile("documents/" + form + "/code.jpg").exists());
        assertEquals(1, Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE File = ?", form + "/code.jpg"));
    }

    @Test
    public void aBarcodeIsTakenOnceThoughThePreviewStartsAgainForItsSurface() {
        Scanner.inView = barcode("4820000000017", new Rect(10, 20, 110, 60));
        PhotoActivity camera = open(PhotoActivity.class, barcodeQuestion(UUID.randomUUID().toString()));
        // The system lays out the preview's surface.
        SurfaceView surface = camera.findViewById(R.id.surfaceView);
        // The callback list is copied before the loop, so a callback that changes it doesn't upset
        // the iteration; 480x640 is the reported size.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, 480, 640);

        // Frames come while a buffer is free: four, and the fourth sighting takes the barcode.
        SmartMerchCameraTest.BackCamera device = Shadow.extract(SmartMerchCameraTest.BackCamera.opened);
        // frames counts the frame() calls that returned true.
        int frames = 0;
        for (; device.frame(); frames++)
            StartTest.idle();
        // Exactly four frames pass; restarting the preview for the surface adds none.
        assertEquals(4, frames);
        assertEquals("4820000000017", camera.barcodeStatus.getText().toString());
    }

    @Test
    public void aFrameStillBeingScannedWhenTheCameraSwitchesIsDropped() {
        // A front camera with id 1 gives the switch something to switch to.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Scanner.inView = barcode("4820000000017", new Rect(10, 20, 110, 60));
        PhotoActivity camera = open(PhotoActivity.class, barcodeQuestion(UUID.randomUUID().toString()));
        SmartMerchCameraTest.BackCamera rear = Shadow.extract(SmartMerchCameraTest.BackCamera.opened);

        // ML Kit answers on this frame after the switch has closed the rear camera.
        rear.frame();
        // The switch comes right after that frame and before any idling, so its scan result
        // arrives after the rear camera has closed.
        click(camera, R.id.switch_camera);

        SmartMerchCameraTest.BackCamera other = Shadow.extract(SmartMerchCameraTest.BackCamera.opened);
        // The switch opened a new camera object.
        assertNotSame(rear, other);
        // The other camera's frames go on counting the sightings, and the fourth takes the barcode.
        while (other.frame())
            StartTest.idle();
        // The barcode is taken from the new camera's frames.
        assertEquals("4820000000017", camera.barcodeStatus.getText().toString());
    }

    @Test
    public void theShelfQuestionsPhotoListWithAMaximumOfThreeRefusesAFourth() {
        // The Corner Shop customer's task form; its "shelf" question opens the photo list.
        TaskActivity task = TaskFormTest.customerDetails(route, "Corner Shop");
        Intent question = TaskFormTest.answer(task, "shelf", PhotoListActivity.class, null);
        PhotoListActivity list = open(PhotoListActivity.class, question);

        for (int i = 0; i < 3; i++) {
            // Each add queues a request for the camera screen, which opened() finds.
            list.addButton.performClick();
            Intent shot = opened(list, PhotoActivity.class);
            PhotoActivity camera = open(PhotoActivity.class, shot);
            click(camera, R.id.take_photo_bottom);
            camera.commentField.setText("Shelf " + (i + 1));
            click(camera, R.id.accept_photo);
            // The camera's result is passed to the list by hand, since Robolectric doesn't deliver
            // it.
            shadowOf(list).receiveResult(shot, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        }
        // Idles a second of main-looper time so that the list finishes updating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(3, list.photo_list.getAdapter().getItemCount());
        // With three photos, the maximum, the add button is hidden.
        assertEquals(View.GONE, list.addButton.getVisibility());
        list.addButton.performClick();
        // opened() drains the queue; null means the tap started no camera.
        assertNull(opened(list, PhotoActivity.class));
        // As a list, each row shows its comment.
        shadowOf(list).clickMenuItem(R.id.action_view_list);
        StartTest.idle();
        // Row 1 is the second photo, commented "Shelf 2".
        assertTrue(VisitTest.texts(list.photo_list.getChildAt(1)).contains("Shelf 2"));
        list.onBackPressed();
        // The result's Count is 3; 0 would be the default if it were absent.
        assertEquals(3, shadowOf(list).getResultIntent().getIntExtra("Count", 0));
        // All three jpg files are stored under the question's DocumentId.
        assertEquals(3, Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE MobileID = ? AND File LIKE '%.jpg'", question.getStringExtra("DocumentId")));

        // Reopened full from the question, the list offers no add button.
        shadowOf(task).receiveResult(question, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // A fresh answer intent from the same question, after the task has received the list's
        // result.
        PhotoListActivity again = open(PhotoListActivity.class, TaskFormTest.answer(task, "shelf", PhotoListActivity.class, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, again.photo_list.getAdapter().getItemCount());
        // isShown is false when the button or any of its parents isn't visible.
        assertFalse(again.addButton.isShown());
    }

    @Test
    public void theEngineersDocumentItemOpensThePhotoListsDocument() {
        // This account code is typed before the list opens; the document item is expected to be
        // visible after it.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "031085");
        PhotoListActivity list = open(PhotoListActivity.class, TaskFormTest.answer(TaskFormTest.customerDetails(route, "Corner Shop"), "shelf", PhotoListActivity.class, null));

        assertTrue(((Toolbar) list.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_document).isVisible());
        shadowOf(list).clickMenuItem(R.id.action_document);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer's file is the list's DocumentId with .smd appended.
        assertEquals(list.getIntent().getStringExtra("DocumentId") + ".smd", viewer.getData().getLastPathSegment());
    }

    @Test
    public void aSignatureIsSavedAsAJpgWithItsThumbnail() {
        // SignatureViewHolder's new signature.
        String id = UUID.randomUUID().toString();
        // No thumbnail and Editable true make a new, editable signature.
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, new Intent(app, SignatureActivity.class).putExtra("DocumentID", id)
                .putExtra("ItemID", "0").putExtra("Thumbnail", (String) null).putExtra("Editable", true)).setup().get();

        // One stroke: every event shares the down time t; the move and up come 50 and 100 ms
        // later, from (20,20) through (120,60) to (200,40).
        long t = SystemClock.uptimeMillis();
        pad.signature_pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.signature_pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.signature_pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
        // Back saves the signature and sets the result.
        pad.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Intent result = shadowOf(pad).getResultIntent();
        assertEquals(id, result.getStringExtra("DocumentID"));
        Bitmap thumbnail = PhotoUtils.bitmapFromBase64(result.getStringExtra("Thumbnail"));
        // Only the thumbnail's longer side is checked, at 500 pixels.
        assertEquals(500, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
        File jpg = Storage.getDataStorageFile("documents/" + id + "/0.jpg");
        // The stored Data length matches the saved jpg.
        assertEquals(jpg.length(), Database.oneInt("SELECT length(Data) FROM DocumentStorage WHERE File = ?", id + "/0.jpg"));
    }

    @Test
    public void theGalleryOfADriveCardPagesThroughItsImages() {
        // DriveViewHolder's file "Shelf photos" (a zip of two images and their catalog).
        String key = "f079aef6-c951-40b3-a703-d6d7fc25cd60";
        // The intent carries the drive card's id, instance key, file path, name and card config,
        // with no visit or task.
        GalleryActivity gallery = open(GalleryActivity.class, new Intent(app, GalleryActivity.class).putExtra("id", 3).putExtra("instance", key)
                .putExtra("file", "drive/" + key + ".gallery").putExtra("name", "Shelf photos")
                .putExtra("Config", "{\"CardId\":5,\"CardViewHolder\":\"DriveViewHolder\",\"Title\":\"Catalogs\"}")
                .putExtra("CustomerId", 1).putExtra("EmployeeId", 1).putExtra("VisitId", (String) null).putExtra("TaskId", (Integer) null)
                .putExtra("ReadOnly", false));
        assertEquals("Shelf photos", gallery.title.getText().toString());
        // The footer shows the page number over the image count.
        assertEquals("1 / 2", gallery.footer.getText().toString());

        // Moving to the second page updates both the footer and the catalog spinner.
        gallery.view_pager.setCurrentItem(1);
        StartTest.idle();
        assertEquals("2 / 2", gallery.footer.getText().toString());
        assertEquals("Display", gallery.catalog.getSelectedItem().toString());

        gallery.onBackPressed();
        // Back returns RESULT_OK, with nothing changed in the gallery.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    }

    @Test
    public void leavingTheCameraWithoutAPhotoStoresNothing() {
        String id = UUID.randomUUID().toString();
        PhotoActivity camera = open(PhotoActivity.class, photoCard(id));
        // Back is pressed without a photo being taken.
        camera.onBackPressed();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // Neither a file nor a DocumentStorage row exists for the id.
        assertFalse(Storage.getDataStorageFile("documents/" + id + "/0.jpg").exists());
        assertEquals(0, Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE MobileID = ?", id));
    }

    /** ImageViewHolder's new photo. */
    private Intent photoCard(String id) {
        // Item 0 with comments allowed; the DocumentID gives the path documents/id/0.jpg that the
        // tests check.
        return new Intent(app, PhotoActivity.class).putExtra("EmployeeID", 1).putExtra("CustomerID", 1)
                .putExtra("ItemID", "0").putExtra("DisableComment", false).putExtra("DocumentID", id);
    }

    /** The route screen the app opens next, once it lists the customers. */
    private CustomerActivity route() {
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the next call waits for a new one.
        CustomerActivity route = Robolectric.buildActivity(CustomerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Ready once the customer list has an adapter.
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        return route;
    }

    /** Opens the screen, once its script has loaded. */
    private <A extends BaseActivity<?>> A open(Class<A> screen, Intent intent) {
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The script proxy appears asynchronously; the idle afterwards runs the work it posted.
        StartTest.waitFor(() -> activity.getScriptProxy() != null);
        StartTest.idle();
        return activity;
    }

    /** The next screen of that class the activity opened for a result (the route screens open themselves too). */
    private static Intent opened(Activity activity, Class<?> screen) {
        // Each call takes requests off the queue, and those of other classes are dropped, so a
        // later call sees only newer ones.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (next.intent.getComponent().getClassName().equals(screen.getName()))
                return next.intent;
        return null;
    }

    private static void click(Activity activity, int id) {
        // Idles after the click so the screen's posted work is done before the test reads
        // anything.
        activity.findViewById(id).performClick();
        StartTest.idle();
    }

    /** ZXingPreference's barcode-and-photo camera for the form's question "code". */
    private Intent barcodeQuestion(String form) {
        // ItemID "code" is the form's question, with barcode validation off and comments on.
        return new Intent(app, PhotoActivity.class).putExtra("ItemID", "code")
                .putExtra("DocumentID", form).putExtra("CameraType", 2).putExtra("CustomerID", 1).putExtra("TaskID", 3)
                .putExtra("ValidateBarcode", false).putExtra("DisableComment", false);
    }

    /** A barcode as ML Kit reports it. */
    private static Barcode barcode(String value, Rect box) {
        // The proxy answers each method of the wrapped interface by its return type: String
        // methods give the value, Rect ones the box, int ones EAN-13, and any other null.
        return new Barcode((zzj) Proxy.newProxyInstance(zzj.class.getClassLoader(), new Class<?>[]{zzj.class},
                (proxy, method, args) -> method.getReturnType() == String.class ? value : method.getReturnType() == Rect.class ? box
                        : method.getReturnType() == int.class ? Barcode.FORMAT_EAN_13 : null));
    }
}
