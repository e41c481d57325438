package com.galdetro.ffm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.gson.JsonObject;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.database.Database;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ContextFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A customer's details form, as the customer screen opens it, on a minimal task script in the
 * scenario folder: one required text question.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class TaskActivityTest {
    private static final String SCRIPT = String.join("\n",
            "var config = {};",
            "var document;",
            "function load(state) {",
            "  document = Document.create({PocketDocumentTypeID: Config.DocumentType, CustomerID: CustomerId, TaskID: TaskId});",
            "  return document;",
            "}",
            "function render(doc, screen) {",
            "  setData(doc.content);",
            "  Preference.init(activity, screen, function () {",
            "    return [new Preference('EditTextPreferenceFix', function (p) {",
            "      p.setKey('name'); p.setTitle('Name');",
            "      p.setValidateFunction(function () { return this.hasValue(); });",
            "    }, null)];",
            "  }, ReadOnly, function () {}, false);",
            "}");

    @Before
    public void account() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JsonObject settings = new JsonObject();
        settings.addProperty("Instance", "demo");
        settings.addProperty("Token", "TOKEN");
        settings.addProperty("RouteName", "Route 1");
        Preferences.PreferencesCurrent instance = new Preferences.PreferencesCurrent(app, "demo");
        instance.read(settings);
        Accounts.addAccount(Accounts.updateAccount(instance, true));
        App.init(app);
        FileUtils.writeStringToFile(Storage.getDataStorageFile("scenario/task.js"), SCRIPT, StandardCharsets.UTF_8);
    }

    @After
    public void endProcess() throws Exception {
        Field custom = ContextFactory.class.getDeclaredField("hasCustomGlobal");
        custom.setAccessible(true);
        custom.setBoolean(null, false);
        Field global = ContextFactory.class.getDeclaredField("global");
        global.setAccessible(true);
        global.set(null, new ContextFactory());
    }

    @Test
    public void savingTheAnsweredFormStoresTheDocumentAndReturnsIt() throws Exception {
        TaskActivity task = open();
        ((EditTextPreference) task.mainScreen.findPreference("name")).setText("Ann");

        shadowOf(task).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        String id = shadowOf(task).getResultIntent().getStringExtra("DocumentId");
        String content = FileUtils.readFileToString(Storage.getDataStorageFile("documents/" + id + ".smd"), StandardCharsets.UTF_8);
        assertTrue(content.contains("\"name\":\"Ann\""));
        assertEquals(10, Database.oneInt("SELECT Status FROM MobileDocuments WHERE MobileID = ? AND CustomerID = 7", id));
        assertEquals(1, Database.oneInt("SELECT COUNT(*) FROM Journal WHERE Type = '5' AND Data LIKE ?", "%" + id + "%"));
    }

    @Test
    public void savingWithTheRequiredAnswerEmptyShowsItAndStoresNothing() {
        TaskActivity task = open();

        shadowOf(task).clickMenuItem(R.id.action_save);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Name", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(task.isFinishing());
        assertEquals(0, Database.oneInt("SELECT COUNT(*) FROM MobileDocuments"));
    }

    private TaskActivity open() {
        JsonObject config = new JsonObject();
        config.addProperty("Title", "Customer details");
        config.addProperty("DocumentType", 21);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra("CustomerId", 7)
                .putExtra("TaskId", 3)
                .putExtra("Config", config.toString());
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (task.mainScreen.findPreference("name") == null || task.fragmentTask.getListView().getAdapter() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }
}
