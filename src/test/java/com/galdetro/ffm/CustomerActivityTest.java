package com.galdetro.ffm;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route screen as the rep reaches it: activation with a code against the backend stand-in,
 * the first screen and its sync, then today's route customers; a search that matches nobody
 * empties the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class CustomerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        backend = StartTest.device(app, folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void afterASyncTheRouteListsTodaysCustomersAndASearchForNobodyShowsNone() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        StartTest.type(account, backend.getActivationCodes().iterator().next());
        // The first start after activation syncs by itself; the sync ends by recreating the screen.
        open();
        CustomerActivity route = open();

        List<String> names = texts(route.customers);
        assertTrue(names.toString(), names.containsAll(List.of("Corner Shop", "Market Plus", "Kiosk 7")));
        // Another employee's customer is not on this route.
        assertEquals(3, route.customers.getAdapter().getItemCount());

        MenuItem search = route.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("no such customer", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(0, route.customers.getAdapter().getItemCount());
        assertEquals(List.of(), texts(route.customers));
    }

    /** Opens the screen the app starts next, once its script has rendered the list. */
    private CustomerActivity open() {
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), next.getComponent().getClassName());
        CustomerActivity route = Robolectric.buildActivity(CustomerActivity.class, next).setup().get();
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        StartTest.idle();
        return route;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
