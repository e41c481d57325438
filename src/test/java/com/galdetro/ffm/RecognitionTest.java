/*
 * Drives the app under Robolectric from activation through a customer's details form into the
 * recognition screens and checks what those screens show, store and send. Each test gets a device
 * from StartTest.device, with a backend that writes what it receives into a temporary folder, and
 * the @After step tears that down again. The helpers build on one another: form() activates the
 * device and opens the form, planogram() opens RecognitionActivity from it, and newScene() or
 * shoot() open a scene. exit() then collects the scene's result, which the tests hand back with
 * receiveResult because no real activity returns it. Most helpers idle the main looper before and
 * after each tap so that scripts and queued UI work have run before the next assertion.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.seltabex.smartmerchcameracore.SmartMerchCameraActivity;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shelf recognition as the rep reaches it: activation, the route, a customer's details form and
 * its recognition questions. SceneActivity and its SceneProvider play the recognition app; the
 * shelf camera's phone camera and sensors are played as in SmartMerchCameraTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.DeviceWithPlayServices.class, SmartMerchCameraTest.BackCamera.class}, instrumentedPackages = "com.google.android.gms.common")
public class RecognitionTest {
    // A fresh folder for each test, removed by JUnit afterwards, so files the backend received in
    // one test cannot satisfy a waitFor in the next.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The running application, cast to the app's own class, so it can be handed to StartTest and
    // used to send broadcasts and read started activities.
    private App app;
    private Backend backend;
    private File received;
    // Set only by form(), and read by the sync test to press the route's sync menu item; a test
    // that never calls form() leaves it null.
    private CustomerActivity route;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        received = folder.newFolder("backend");
        // Prepares the device with StartTest.PERMISSIONS granted and returns the backend it talks
        // to, writing into the received folder.
        backend = StartTest.device(app, received, StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        // Syncs are ended first, while the backend is still up. Only then is the backend stopped,
        // and newProcess() resets state so the next test starts like a new process.
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void aSceneShotInTheRecognitionAppShowsItsResultAndItsCountOnTheForm() {
        TaskActivity task = form();
        RecognitionActivity recognition = planogram(task);

        SceneActivity scene = shoot(recognition);
        tap(scene, R.id.documentRecognitionStatusCode);
        pick("RecognizedOk");
        tap(scene, R.id.addPhoto);
        Intent result = exit(scene);
        // Robolectric does not pass results between activities. The scene's result is therefore
        // delivered by hand, paired with the intent recognition started for result. That intent is
        // still queued because newScene() only peeked at it.
        shadowOf(recognition).receiveResult(shadowOf(recognition).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        StartTest.idle();

        // The first row of the scene list, which should be the scene just shot.
        View row = recognition.recognition.getChildAt(0);
        assertTrue(shows(row, "Main shelf"));
        assertTrue(shows(row, "RecognizedOk, photos: 1"));
        String document = recognition.getDocumentId(), id = result.getStringExtra("SceneID");
        // The scene's result file is kept under documents/<documentId>/<SceneID>.rec in data
        // storage.
        assertTrue(Storage.getDataStorageFile("documents/" + document + "/" + id + ".rec").isFile());
        // The report found product 1 on the shelf: the other three are missing from the assortment.
        recognition.bottomNavigation.setSelectedItemId(R.id.action_matrix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, recognition.matrix.getData().size());
        assertTrue(shows(recognition.matrix, "Product B 1 l"));
        recognition.bottomNavigation.setSelectedItemId(R.id.action_scene);
        // A valid scene's report is asked of the app.
        tap(row, R.id.report);
        assertEquals("ism.intent.action.REPORT", shadowOf(recognition).getNextStartedActivityForResult().intent.getAction());

        // Pressing back makes recognition set its result. It is handed to the task with
        // recognition's own intent, and the planogram question's summary then shows the count of
        // scenes, 1.
        recognition.onBackPressed();
        shadowOf(task).receiveResult(recognition.getIntent(), Activity.RESULT_OK, shadowOf(recognition).getResultIntent());
        StartTest.idle();
        assertEquals("1", summary(task, "planogram"));
    }

    @Test
    public void aSceneWhoseFileCantBeReadStartsOverInTheRecognitionApp() throws Exception {
        Intent intent = newScene(planogram(form()));
        // The scene's file was cut short.
        File sceneFile = new File(Storage.getTempFile("scene/" + intent.getStringExtra("SceneID")), "scene.json");
        sceneFile.getParentFile().mkdirs();
        // Writes a JSON prefix that stops after the first key, so the file cannot be parsed.
        Files.writeString(sceneFile.toPath(), "{\"sceneID\":");

        // The activity gets a copy of the intent, so newScene's intent is not altered by it.
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, new Intent(intent)).setup().get();
        tap(scene, R.id.addPhoto);
        // A count of 1 after one added photo shows the scene started over rather than building on
        // the unreadable file.
        assertEquals(1, exit(scene).getIntExtra("Count", 0));
    }

    @Test
    public void theEngineersDocumentItemOpensTheScenesDocument() {
        // A different code is typed into a fresh AccountActivity before form() activates the
        // device as usual. After that, the document menu item is expected to be visible.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "031085");
        RecognitionActivity recognition = planogram(form());

        assertTrue(recognition.toolbar.getMenu().findItem(R.id.action_document).isVisible());
        shadowOf(recognition).clickMenuItem(R.id.action_document);
        Intent viewer = shadowOf(recognition).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer is opened on a URI whose last segment is the document id with the .smd
        // extension.
        assertEquals(recognition.getDocumentId() + ".smd", viewer.getData().getLastPathSegment());
    }

    @Test
    public void aSyncSendsTheScenesTheAppLeftUnrecognizedToTheRecognitionService() {
        TaskActivity task = form();
        RecognitionActivity recognition = planogram(task);
        SceneActivity scene = shoot(recognition);
        tap(scene, R.id.documentRecognitionStatusCode);
        pick("NeedRecognition");
        tap(scene, R.id.addPhoto);
        // This time the app answers with its result broadcast.
        Intent result = exit(scene);
        // The broadcast carries the scene result's data URI and all its extras, instead of going
        // through receiveResult.
        app.sendBroadcast(new Intent("ism.intent.action.SCENE_RESULT", result.getData()).putExtras(result));
        StartTest.idle();
        String document = recognition.getDocumentId(), id = result.getStringExtra("SceneID");
        // Waits until the app has registered the scene's .rec file in DocumentStorage, so the sync
        // below has something to send.
        StartTest.waitFor(() -> Database.oneInt("SELECT COUNT(*) FROM DocumentStorage WHERE File = ?", document + "/" + id + ".rec") == 1);

        shadowOf(route).clickMenuItem(R.id.action_sync);

        StartTest.waitFor(() -> new File(received, "recognition/" + document + "/" + id + ".rec").isFile());
        StartTest.waitFor(() -> Database.oneInt("SELECT IsDeleted FROM DocumentStorage WHERE File = ?", document + "/" + id + ".rec") == 2);
    }

    @Test
    public void twoShelfPhotosFromTheShelfCameraAreCountedOnTheForm() {
        TaskActivity task = form();
        // The recognition question on this form opens the shelf camera, which camera() asserts by
        // component name.
        Intent opened = tap(task, "recognition");
        SmartMerchCameraActivity camera = camera(opened);
        camera.findViewById(com.seltabex.smartmerchcameracore.R.id.capture).performClick();
        camera.findViewById(com.seltabex.smartmerchcameracore.R.id.capture).performClick();
        ArrayList<View> done = new ArrayList<>();
        // The Done control is found by its content description, not by an id.
        camera.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        done.get(0).performClick();
        StartTest.idle();
        // Confirms the alert that appears after Done before the camera's result is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        shadowOf(task).receiveResult(opened, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        StartTest.idle();

        // The summary is the current time from Utils followed by the count label and 2, one for
        // each capture click. It is read in the same second the result was handled.
        assertEquals(Utils.getTime(Utils.getUnixTime()) + " Количество: 2", summary(task, "recognition"));
        // After the result is handled, the camera's SmartMerch/<GUID> folder under PATH2SAVE no
        // longer exists.
        assertFalse(new File(opened.getStringExtra("PATH2SAVE"), "SmartMerch/" + opened.getStringExtra("GUID")).exists());
    }

    /**
     * Activation, the route after the first start's sync, a long press on Corner Shop and
     * "Customer details" (task.js).
     */
    private TaskActivity form() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        StartTest.type(account, "123456");
        // The first route() consumes the route started after activation. The second waits for
        // another started route and keeps that one in the field.
        route();
        route = route();
        // Every row showing Corner Shop is long-pressed, which opens a bottom-sheet dialog of
        // actions.
        for (int i = 0; i < route.customers.getChildCount(); i++)
            if (shows(route.customers.getChildAt(i), "Corner Shop"))
                route.customers.getChildAt(i).findViewById(R.id.item).performLongClick();
        // The customer's actions, a list in a bottom sheet.
        ListView actions = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        // Clicks the action whose text equals the localized "Customer details" string.
        for (int i = 0; i < actions.getCount(); i++)
            if (actions.getItemAtPosition(i).equals(route.getString(R.string.MTK_CustomerAdapter_CustomerDetails)))
                actions.performItemClick(null, i, i);
        // Builds the form from the intent the route started for result, then waits for the form's
        // script to set the list adapter.
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, shadowOf(route).getNextStartedActivityForResult().intent).setup().get();
        StartTest.waitFor(() -> task.fragmentTask.getListView().getAdapter() != null);
        return task;
    }

    private CustomerActivity route() {
        // Routes are started from the application context, so they are read from the application's
        // shadow rather than from an activity's.
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CustomerActivity route = Robolectric.buildActivity(CustomerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits for the customer adapter, then idles so the rows are laid out before form() scans
        // them.
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        StartTest.idle();
        return route;
    }

    /** The planogram question's scenes, once their script has drawn them. */
    private static RecognitionActivity planogram(TaskActivity task) {
        // Opens the screen the form's planogram question starts, then waits until its scene list
        // has an adapter.
        RecognitionActivity recognition = Robolectric.buildActivity(RecognitionActivity.class, tap(task, "planogram")).setup().get();
        StartTest.waitFor(() -> recognition.recognition.getAdapter() != null);
        return recognition;
    }

    /** Taps the question (a second after the last tap) and returns the screen it opens. */
    private static Intent tap(TaskActivity task, String key) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(task, key).performClick();
        StartTest.idle();
        // The question opens its screen for result, so the intent is taken from the result queue.
        return shadowOf(task).getNextStartedActivityForResult().intent;
    }

    private static View row(TaskActivity task, String key) {
        RecyclerView list = task.fragmentTask.getListView();
        // The preference key is mapped to its adapter position, for example "planogram" to its
        // row. The list is scrolled there first, because findViewHolderForAdapterPosition returns
        // null for a row that is not bound.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        StartTest.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String summary(TaskActivity task, String key) {
        // The summary is the preference row's standard android.R.id.summary text.
        return ((TextView) row(task, key).findViewById(android.R.id.summary)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    private static void tap(View view, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns true only when a click listener handled it, so a view without one
        // fails here instead of silently doing nothing.
        assertTrue(view.findViewById(id).performClick());
        StartTest.idle();
    }

    // Searches depth-first for a TextView whose whole text equals the string; partial matches do
    // not count.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void pick(String item) {
        // Clicks every list item whose toString equals the given text in the latest androidx
        // AlertDialog, then idles so its handler has run.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(item))
                list.performItemClick(null, i, i);
        StartTest.idle();
    }

    /** The add button and the scene type: the recognition app opens on the new scene. */
    private SceneActivity shoot(RecognitionActivity recognition) {
        // Hands the activity a copy of newScene's intent, leaving that intent untouched.
        return Robolectric.buildActivity(SceneActivity.class, new Intent(newScene(recognition))).setup().get();
    }

    /** The intent on which the add button and the scene type open the recognition app. */
    private static Intent newScene(RecognitionActivity recognition) {
        tap(recognition, R.id.addButton);
        pick("Main shelf");
        // Peeks rather than takes, so the intent stays queued for the
        // getNextStartedActivityForResult call that later delivers the scene's result.
        Intent intent = shadowOf(recognition).peekNextStartedActivityForResult().intent;
        assertEquals("ism.intent.action.SCENE", intent.getAction());
        return intent;
    }

    private static Intent exit(SceneActivity scene) {
        // Tapping exit must finish the scene with RESULT_OK; its result intent is what tests pass
        // back or broadcast.
        tap(scene, R.id.exit);
        assertEquals(Activity.RESULT_OK, shadowOf(scene).getResultCode());
        return shadowOf(scene).getResultIntent();
    }

    /** The shelf camera on its intent, held upright, once its preview surface is there. */
    private SmartMerchCameraActivity camera(Intent intent) {
        assertEquals(SmartMerchCameraActivity.class.getName(), intent.getComponent().getClassName());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing before the activity is built, so it finds a camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Gives the save path 10000 blocks, all free and available, so a free-space check on it
        // does not stop capture.
        ShadowStatFs.registerStats(new File(intent.getStringExtra("PATH2SAVE")), 10000, 10000, 10000);
        SmartMerchCameraActivity camera = Robolectric.buildActivity(SmartMerchCameraActivity.class, intent).setup().get();
        SurfaceView surface = camera.findViewById(com.seltabex.smartmerchcameracore.R.id.surface_view);
        // Calls each surface callback on a copy of the list, so callbacks that register or remove
        // themselves do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        // Ten identical readings with gravity of 9.81 along the y axis report the device held
        // upright.
        for (int i = 0; i < 10; i++)
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 9.81f, 0f}).build(), accelerometer);
        return camera;
    }
}
