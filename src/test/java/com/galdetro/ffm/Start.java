package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test: surefire's default names leave it out):
 * mvn -B -q test -Dtest=Start [-Dcode=123456]
 * Starts the backend stand-in and the app from its launcher intent, prints the screen it lands on and,
 * given a code, types it into the activation screen and prints the screen after. Robolectric plays
 * the device: the user taps Allow, Play services are there, the system binds the background service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class Start {
    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Backend backend = StartTest.device(app, new File("target/backend"));
        System.out.println("Backend stand-in at " + backend.getBaseUrl() + ", activation codes " + backend.getActivationCodes());

        Activity screen = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup().get();
        idle();
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(0, asked, granted);
            idle();
        }
        screen = follow(screen);

        String code = System.getProperty("code");
        if (code != null && screen instanceof AccountActivity) {
            EditText input = (EditText) ((AccountActivity) screen).code.getChildAt(0);
            for (char digit : code.toCharArray()) {
                input.append(String.valueOf(digit));
            }
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(app).peekNextStartedActivity() == null && ((AccountActivity) screen).error.getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            screen = follow(screen);
        }
        backend.stop();
    }

    /** Opens the screens the current one starts, then prints where the app stands. */
    private static Activity follow(Activity screen) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            try {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                idle();
            } catch (ClassNotFoundException e) {
                System.out.println("Screen: " + next.getComponent().getClassName() + " (not in the build yet)");
                return screen;
            }
        }
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getName() + " " + texts);
        return screen;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
