/*
 * Robolectric tests that drive SmartMerchCameraActivity through a shelf-photo session: shadows
 * play the back camera, the accelerometer and free storage, and the test reads the photos,
 * metadata and result intent that the activity leaves behind. device() registers camera 0 and the
 * sensors. open() starts the activity with its extras and fires surfaceCreated. hold() feeds
 * gravity, shoot() presses capture, and count() finishes the session with Done and a confirmation
 * and returns the COUNT extra. Photos are expected under PATH2SAVE/PROJECT/GUID/images, with each
 * shot leaving a numbered JSON file beside its image. The gallery test hands the GalleryActivity's
 * result back to the camera by hand.
 */
package com.seltabex.smartmerchcameracore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The shelf camera as RecognitionPreference opens it; the phone's camera and sensors are played by shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SmartMerchCameraTest.BackCamera.class)
public class SmartMerchCameraTest {

    /** The back camera: 4:3 and 16:9 sizes, continuous focus, and a real JPEG for every shot. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        /**
         * The last Camera whose parameters were read, so a test can check which sizes the activity
         * chose.
         */
        public static Camera opened;
        /**
         * Robolectric injects the Camera instance this shadow stands behind.
         */
        @RealObject Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            opened = camera;
            // These raw keys are the lists that the getSupportedPictureSizes,
            // getSupportedPreviewSizes and getSupportedFocusModes getters of Camera.Parameters
            // parse. 4000x3000, 800x600, 1440x1080 and 640x480 are 4:3; both 1920x1080 entries are
            // 16:9.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("picture-size-values", "4000x3000,1920x1080,800x600");
            parameters.set("preview-size-values", "1920x1080,1440x1080,640x480");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A null shutter callback is allowed, as in the Camera API.
            if (shutter != null)
                shutter.onShutter();
            // The raw callback is ignored. The JPEG callback runs at once, on the calling thread.
            jpeg.onPictureTaken(jpeg(), camera);
        }

        /** The buffers free for frames: as on the device, a released camera takes none, and clearing the callback drops them. */
        private final List<byte[]> queued = new ArrayList<>();

        @Implementation
        protected void addCallbackBuffer(byte[] buffer) {
            // Mirrors the device, where a released camera rejects buffers, so code that returns a
            // buffer after release fails here too.
            if (isReleased())
                throw new RuntimeException("Method called after release()");
            // Kept in its own list as well, so frame() can hand out the free buffers one at a
            // time.
            queued.add(buffer);
            super.addCallbackBuffer(buffer);
        }

        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            // A null callback drops every queued buffer, so frame() then reports false until new
            // buffers are added.
            if (callback == null)
                queued.clear();
            super.setPreviewCallbackWithBuffer(callback);
        }

        /** The next preview frame, in the first free buffer; false when none is free. */
        public boolean frame() {
            if (queued.isEmpty())
                return false;
            // First in, first out. Each buffer carries one frame and is gone until the activity
            // adds it again.
            invokePreviewCallback(queued.remove(0));
            return true;
        }

        private static byte[] jpeg() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A blank 160x120 image is enough to be a valid JPEG for decoding and saving.
                ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", out);
                return out.toByteArray();
            } catch (java.io.IOException e) {
                // An in-memory stream should not fail, so any IOException fails the test outright.
                throw new AssertionError(e);
            }
        }
    }

    private Application app;
    /**
     * root is passed as PATH2SAVE; images is where the activity is expected to put the photos and
     * their JSON.
     */
    private File root, images;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so the activity finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera with id 0, which Camera's static info queries then
        // report.
        ShadowCamera.addCameraInfo(0, back);
        sensors = app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The magnetic sensor only has to exist; only the accelerometer receives events in these
        // tests.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        root = new File(app.getFilesDir(), "storage");
        images = new File(root, "SmartMerch/42_shelf/images");
        // Makes StatFs queries on the storage root report free blocks.
        ShadowStatFs.registerStats(root, 10000, 10000, 10000);
    }

    /** Opens the camera with RecognitionPreference's extras and lets its surface appear. */
    private SmartMerchCameraActivity open() {
        // PROJECT and GUID name the subfolders of PATH2SAVE where photos go, which is why images
        // is root/SmartMerch/42_shelf/images.
        Intent intent = new Intent(app, SmartMerchCameraActivity.class)
                .putExtra("PATH2SAVE", root.getAbsolutePath()).putExtra("PROJECT", "SmartMerch")
                .putExtra("GUID", "42_shelf").putExtra("SCENE", "Shelf 1");
        // setup() takes the activity through create, start, resume and visible.
        SmartMerchCameraActivity camera = Robolectric.buildActivity(SmartMerchCameraActivity.class, intent).setup().get();
        SurfaceView surface = camera.findViewById(R.id.surface_view);
        // The fake holder never fires surfaceCreated by itself. The callback list is copied so
        // callbacks that register or remove others while running do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        return camera;
    }

    /** Holds the phone still with gravity (x, y, z) in its axes; the guide averages ten readings. */
    private void hold(float x, float y, float z) {
        // Ten equal readings fill the whole averaging window, so the average is exactly (x, y, z)
        // and earlier holds no longer count.
        for (int i = 0; i < 10; i++)
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build(), accelerometer);
    }

    private static void click(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Views are found by content description. get(0) throws if none carries that text.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // Idling runs the main-thread work the click posted, such as showing a confirmation
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shoot(Activity camera) {
        // No looper idle here: the shadow camera delivers the JPEG synchronously inside the click.
        camera.findViewById(R.id.capture).performClick();
    }

    private int count(Activity camera) {
        click(camera, "Done");
        answerYes();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals("42_shelf", shadowOf(camera).getResultIntent().getStringExtra("GUID"));
        // -1 means the result carried no COUNT extra.
        return shadowOf(camera).getResultIntent().getIntExtra("COUNT", -1);
    }

    @Test
    public void twoLevelShelfPhotosAreSavedWithTheirMetadataAndCounted() throws Exception {
        SmartMerchCameraActivity camera = open();
        // Gravity along +y alone is the phone held upright in portrait.
        hold(0f, 9.81f, 0f);
        RoundButton button = camera.findViewById(R.id.capture);
        assertEquals(PositionStatus.PositionGood, button.getMStatus());
        Camera.Parameters chosen = BackCamera.opened.getParameters();
        // The largest 4:3 picture size wins, 4000x3000. The preview then matches its 4:3 shape at
        // the largest size, 1440x1080 rather than 640x480; both 1920x1080 sizes are 16:9 and
        // passed over.
        assertEquals(4000, chosen.getPictureSize().width);
        assertEquals(1440, chosen.getPreviewSize().width);

        shoot(camera);
        shoot(camera);

        assertEquals(View.VISIBLE, camera.findViewById(R.id.lastImage).getVisibility());
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(images, "2.json").toPath()), "UTF-8"));
        // Upright portrait gives a roll of 90 degrees. EXIF orientation 6 is the standard value
        // for an image that needs a 90 degree clockwise turn.
        assertEquals(90.0, meta.getDouble("roll"), 0.01);
        assertEquals(6, meta.getInt("exif_orientation"));
        assertEquals(9.81, meta.getJSONObject("accel").getDouble("y"), 0.01);
        // Four entries for two shots: each shot saves an image and its JSON.
        assertEquals(4, images.list().length);
        assertEquals(2, count(camera));
    }

    @Test
    public void theLevelGuideRefusesATiltedShotAndALandscapeOneAfterPortrait() {
        SmartMerchCameraActivity camera = open();
        // Gravity split equally between y and z tilts the phone 45 degrees, and the guide must not
        // let the shot save anything.
        hold(0f, 9.81f, 9.81f);
        shoot(camera);
        assertEquals(0, images.list().length);

        hold(0f, 9.81f, 0f);
        shoot(camera);
        // Gravity along x is landscape. After a portrait shot, the guide locks orientation, shows
        // the lock and marks the button wrong, so only the first shot counts.
        hold(9.81f, 0f, 0f);
        shoot(camera);

        assertEquals(View.VISIBLE, camera.findViewById(R.id.orientationLock).getVisibility());
        assertEquals(PositionStatus.PositionWrong, ((RoundButton) camera.findViewById(R.id.capture)).getMStatus());
        assertEquals(1, count(camera));
    }

    @Test
    public void theGalleryDeletesOnePhotoAndTheOtherIsTakenAgain() {
        SmartMerchCameraActivity camera = open();
        hold(0f, 9.81f, 0f);
        shoot(camera);
        shoot(camera);

        camera.findViewById(R.id.lastImage).performClick();
        // Robolectric records the gallery intent but does not start it, so the test builds
        // GalleryActivity from that intent itself.
        Intent review = shadowOf(camera).getNextStartedActivityForResult().intent;
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, review).setup().get();
        RecyclerView strip = gallery.findViewById(R.id.imageListView);
        assertEquals(2, strip.getAdapter().getItemCount());

        click(gallery, "Delete");
        assertEquals(1, strip.getAdapter().getItemCount());
        // Delete acts on the photo the gallery shows first, the newest, so 2.json goes.
        assertFalse(new File(images, "2.json").exists());
        click(gallery, "Take again");
        // The gallery's result is delivered back to the camera by hand, as the system would do.
        shadowOf(camera).receiveResult(review, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shoot(camera);

        // After Take again and one more shot, 1.json exists and the count stays at one, so the
        // retake replaces the photo the gallery showed rather than adding another.
        assertTrue(new File(images, "1.json").exists());
        assertEquals(1, count(camera));
    }

    @Test
    public void leavingTheCameraWithoutAPhotoReturnsNothing() {
        SmartMerchCameraActivity camera = open();
        click(camera, "Quit");
        answerYes();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // Quitting still sets a result intent, but with no COUNT, and the result code is
        // RESULT_CANCELED.
        assertFalse(shadowOf(camera).getResultIntent().hasExtra("COUNT"));
        assertTrue(camera.isFinishing());
    }
}
