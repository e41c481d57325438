/*
 * Checks that a customer's details form, once saved, opens again from the route on the same
 * document with its stored answer. It reuses TaskFormTest's static helpers to activate, reach the
 * route, open and save the form. StartTest sets up the device and backend in device() and tears
 * them down in endProcess().
 */
package com.galdetro.ffm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The form itself, on the shipped task.js (its questions and their saving: TaskFormTest): a
 * customer's stored details open again from the customer's edit with their answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class TaskActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Each test gets a new Backend that writes into its own temporary folder.
        backend = StartTest.device(app, folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void theStoredDetailsOpenAgainWithTheirAnswers() throws Exception {
        CustomerActivity route = TaskFormTest.start(app, backend);
        TaskActivity first = TaskFormTest.customerDetails(route, "Corner Shop");
        // saved types the required name and saves, so the answer stored is "Corner Shop Ltd".
        TaskFormTest.saved(first);
        // Consumes the first form start, so that customerDetails' peek finds the second one.
        shadowOf(route).getNextStartedActivityForResult();

        TaskActivity again = TaskFormTest.customerDetails(route, "Corner Shop");

        // Both openings carry the same DocumentId, so the saved document is reopened rather than a
        // new one.
        assertEquals(shadowOf(first).getResultIntent().getStringExtra("DocumentId"), again.getIntent().getStringExtra("DocumentId"));
        assertEquals("Corner Shop Ltd", TaskFormTest.summary(again, "name"));
    }
}
