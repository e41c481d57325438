package com.galdetro.ffm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ContextFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher's splash, activation with a code against the backend stand-in, the
 * engineer code and the language. The device's part is played here: the user taps Allow, the
 * device has Play services, and the system binds the background service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class StartTest {
    static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA};

    /** The device has Play services; the app's own check stays as it is. */
    @Implements(GoogleApiAvailability.class)
    public static class DeviceWithPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        backend = device(app, folder.newFolder("backend"));
    }

    /**
     * The device a test runs on: the system binds the app's background service when App asks for it,
     * the user has allowed the permissions given, and activation goes to a new backend stand-in
     * keeping what it receives in the server folder.
     */
    static Backend device(App app, File server, String... granted) throws IOException {
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
        shadowOf(app).grantPermissions(granted);
        Backend backend = new Backend(server, 0).start();
        Preferences.Common.putString("ActivationServer", backend.getBaseUrl());
        return backend;
    }

    @After
    public void endProcess() throws Exception {
        endSyncs();
        backend.stop();
        newProcess();
    }

    /**
     * Lets the syncs a test started run to their end and delivers their last messages, so that none
     * reaches the next test: a sync is an AsyncTask, and the tasks' pool and the main looper's
     * handler outlive the test.
     */
    static void endSyncs() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier ended = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        do {
            waitFor(ended);
            idle();
        } while (!ended.getAsBoolean());
    }

    /**
     * Each test is a new start of the app's process: Rhino's global context factory, which App
     * installs once per process, goes with it, and so does ButterKnife's click debounce, whose
     * re-enabling post dies with the test's main looper, and FileProvider's roots, which name the
     * files folder of the test that first shared a file.
     */
    static void newProcess() throws Exception {
        Field custom = ContextFactory.class.getDeclaredField("hasCustomGlobal");
        custom.setAccessible(true);
        custom.setBoolean(null, false);
        Field global = ContextFactory.class.getDeclaredField("global");
        global.setAccessible(true);
        global.set(null, new ContextFactory());
        Field clicks = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void withoutAccountTheSplashAsksForPermissionsAndOpensActivation() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        idle();

        // The permission gate asks; the user taps Allow.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PERMISSIONS, asked);
        shadowOf(app).grantPermissions(asked);
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(AccountActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGoodCodeActivatesTheRouteAndOpensItsFirstScreen() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        type(account, backend.getActivationCodes().iterator().next());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals("demo", Preferences.Common.getCurrentAccount());
        assertEquals(backend.getBaseUrl(), Preferences.Current.getServerAddr());
        assertEquals("Route 1", Accounts.getCurrentAccount().routeName);
        // The first list screen (CustomerActivity) is what the app opens next.
        assertEquals(CustomerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeShowsTheErrorAndStays() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        type(account, "999999");
        waitFor(() -> account.error.getVisibility() == View.VISIBLE);

        assertEquals(account.getString(R.string.MTK_AccountActivity_check_account_InvalidActivation), account.error.getText().toString());
        assertNull(Preferences.Common.getCurrentAccount());
        assertFalse(account.isFinishing());
    }

    @Test
    public void theEngineerCodeTogglesTheEngineerMenu() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        type(account, "031085");

        assertTrue(Preferences.Common.getEngineerMenu());
        assertEquals(3, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
    }

    @Test
    public void choosingALanguageSetsTheLocaleAndRecreates() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        idle();

        for (int i = 0; i < account.locale.getCount(); i++)
            if (account.locale.getItemAtPosition(i).toString().equals("English"))
                account.locale.setSelection(i);
        idle();

        assertEquals("en", Preferences.getLocale());
        assertNotSame(account, controller.get());
        assertEquals("en", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void withAnAccountTheSplashOpensTheAccountsFirstScreen() {
        // An account as activation leaves it.
        JsonObject settings = new JsonObject();
        settings.addProperty("Instance", "demo");
        settings.addProperty("Token", "TOKEN");
        settings.addProperty("RouteName", "Route 1");
        settings.addProperty("Server", backend.getBaseUrl());
        Preferences.PreferencesCurrent instance = new Preferences.PreferencesCurrent(app, "demo");
        instance.read(settings);
        Accounts.addAccount(Accounts.updateAccount(instance, true));
        App.init(app);
        shadowOf(app).grantPermissions(PERMISSIONS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        idle();

        assertEquals(CustomerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
    }

    /** Types the code into the OTP view digit by digit. */
    static void type(AccountActivity account, String code) {
        EditText input = (EditText) account.code.getChildAt(0);
        for (char digit : code.toCharArray())
            input.append(String.valueOf(digit));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most a minute (the machine may be busy). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
