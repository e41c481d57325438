/*
 * Robolectric tests that reach the task form through the screens a user goes through, answer each
 * kind of question through its dialog, picker or result screen, and then read the row summaries
 * and the saved .smd document. Most tests start from customerDetails, which activates, opens the
 * route and long-presses a customer; the static helpers are shared with TaskActivityTest. Rows are
 * found by preference key: row scrolls the list to the key, click waits a second first, and type,
 * choose, pickDate and pickTime act on the dialog the tap opened. Each test gets a fresh Backend
 * writing into received, which endProcess stops.
 */
package com.galdetro.ffm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.google.android.material.textfield.TextInputLayout;
import com.seltabex.smartmerchcameracore.SmartMerchCameraActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document form (task.js) as the rep reaches it: activation, the route's customers, a long
 * press on a customer and "Customer details". Each question takes an answer the way a user gives
 * it and shows it in its row; Save stores the document, and the next sync sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class TaskFormTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;
    /**
     * The folder where the backend puts what it receives; the sync check reads the sent document
     * from here.
     */
    private File received;
    /**
     * Set by customerDetails(String) and newCustomer, so tests can hand results back to the route
     * later.
     */
    private CustomerActivity route;

    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        received = folder.newFolder("backend");
        backend = StartTest.device(app, received, StartTest.PERMISSIONS);
    }

    @After
    public void endProcess() throws Exception {
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void theCommonQuestionsTakeTheirAnswersAndSavingStoresAndSyncSendsTheDocument() throws Exception {
        TaskActivity task = customerDetails("Corner Shop");

        type(task, "name", "Corner Shop Ltd");
        type(task, "checkouts", "3");
        click(task, "parking");
        click(task, "sunday");
        choose(task, "format", "Kiosk");
        choose(task, "segment", "Premium");
        // A multi-choice list: items 0 and 2 are checked, and the positive button commits them.
        click(task, "services");
        AlertDialog services = alert(task);
        services.getListView().performItemClick(null, 0, 0);
        services.getListView().performItemClick(null, 2, 2);
        services.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        // The JVM's SimpleDateFormat lacks the 'c' letter of the Russian date pattern the picker
        // asks Android for; a device's formats have it.
        Locale.setDefault(Locale.ENGLISH);
        click(task, "opened");
        // The picker's month is zero-based, so 4 is May, and the summary reads 15.05.2020.
        pickDate(task, 2020, 4, 15);
        click(task, "opens");
        pickTime(task, 9, 30);
        click(task, "visit");
        // This question asks for a date and then a time; month 5 is June, so the summary reads
        // "01.06.2020 18:00".
        pickDate(task, 2020, 5, 1);
        pickTime(task, 18, 0);
        click(task, "holidays");
        DialogFragment range = dialog(task);
        // The header toggle switches the range picker to its text inputs.
        range.getView().findViewById(R.id.mtrl_picker_header_toggle).performClick();
        StartTest.idle();
        // Days from next week on: the picker offers the coming three months.
        LocalDate from = LocalDate.now().plusDays(7), to = from.plusDays(6);
        // typed is the short input pattern under the English locale; shown is the day.month.year
        // pattern of the summary.
        DateTimeFormatter typed = DateTimeFormatter.ofPattern("M/d/yy"), shown = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        ((TextInputLayout) range.getView().findViewById(R.id.mtrl_picker_text_input_range_start)).getEditText().setText(from.format(typed));
        ((TextInputLayout) range.getView().findViewById(R.id.mtrl_picker_text_input_range_end)).getEditText().setText(to.format(typed));
        // The confirm button commits the range, and the summary shows both ends joined by " - ".
        range.getView().findViewById(R.id.confirm_button).performClick();
        StartTest.idle();

        assertEquals("Corner Shop Ltd", summary(task, "name"));
        assertEquals("3", summary(task, "checkouts"));
        assertEquals("Yes", summary(task, "parking"));
        assertEquals("Open", summary(task, "sunday"));
        assertEquals("Kiosk", summary(task, "format"));
        assertEquals("Premium", summary(task, "segment"));
        // The summary joins the chosen services with "; " in no fixed order, so they are compared
        // as a set.
        assertEquals(Set.of("Delivery", "Returns"), Set.of(summary(task, "services").split("; ")));
        assertEquals("15.05.2020", summary(task, "opened"));
        assertEquals("09:30", summary(task, "opens"));
        assertEquals("01.06.2020 18:00", summary(task, "visit"));
        assertEquals(from.format(shown) + " - " + to.format(shown), summary(task, "holidays"));

        shadowOf(task).clickMenuItem(R.id.action_save);

        // The form's result intent carries the stored document's id.
        String id = shadowOf(task).getResultIntent().getStringExtra("DocumentId");
        String content = FileUtils.readFileToString(Storage.getDataStorageFile("documents/" + id + ".smd"), StandardCharsets.UTF_8);
        // The chosen format is stored as the lower-case value "kiosk" while the row shows "Kiosk";
        // the segment is stored as an object with id, name and score.
        assertTrue(content, content.contains("\"name\":\"Corner Shop Ltd\"") && content.contains("\"parking\":true")
                && content.contains("\"format\":\"kiosk\"") && content.contains("\"segment\":{\"id\":\"1\",\"name\":\"Premium\",\"score\":10}"));
        // After the save and before any sync, the document has status 10, customer 1 and task 3.
        assertEquals(10, Database.oneInt("SELECT Status FROM MobileDocuments WHERE MobileID = ? AND CustomerID = 1 AND TaskID = 3", id));
        // The save adds exactly one Journal row of Type '5' that mentions the document.
        assertEquals(1, Database.oneInt("SELECT COUNT(*) FROM Journal WHERE Type = '5' AND Data LIKE ?", "%" + id + "%"));

        // Back on the route, the rep syncs.
        shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivityForResult().intent, task.RESULT_OK, shadowOf(task).getResultIntent());
        shadowOf(route).clickMenuItem(R.id.action_sync);
        File sent = new File(received, "documents/" + id + ".smd");
        // The sync runs in the background, so the test polls until the file reaches the backend.
        StartTest.waitFor(sent::exists);
        assertTrue(FileUtils.readFileToString(sent, StandardCharsets.UTF_8).contains("Corner Shop Ltd"));
    }

    @Test
    public void aValueOutOfRangeIsRefusedAndARequiredQuestionLeftEmptyStopsTheSave() {
        TaskActivity task = newCustomer();

        click(task, "checkouts");
        AlertDialog dialog = alert(task);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("50");
        // 50 is above the maximum, so the toast names the limit 20 and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        assertEquals(task.getString(R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueShouldBe,
                task.getString(R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueTo, "20")), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A lone minus sign is no number.
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("-");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A lone minus sign fails the format check instead of the range check.
        assertEquals(task.getString(R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueNotMatchFormat), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The dialog is closed without a value, so the required name stays empty.
        dialog.dismiss();
        StartTest.idle();

        shadowOf(task).clickMenuItem(R.id.action_save);

        Dialog invalid = ShadowDialog.getLatestDialog();
        // The dialog that the save opens names the empty required question, "Name".
        assertEquals("Name", ((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        assertFalse(task.isFinishing());
        // Nothing is stored, because the save was stopped.
        assertEquals(0, Database.oneInt("SELECT COUNT(*) FROM MobileDocuments"));
    }

    @Test
    public void choicesComeFromTheRoutesDataAndTheOutletsFollowTheChosenLegalEntity() throws Exception {
        TaskActivity task = customerDetails("Corner Shop");
        // The outlet row is disabled until a legal entity is chosen.
        assertFalse(row(task, "outlet").isEnabled());

        choose(task, "legal", "Health Two");
        click(task, "outlet");
        ListView outlets = alert(task).getListView();
        // The list holds the chosen entity's two outlets, followed last by the entry that deletes
        // the answer.
        assertEquals(List.of("Kiosk 7", "Pharmacy 12", task.getString(R.string.MTK_ListPreferenceFix_setEntries_DelAnswer)),
                List.of(outlets.getItemAtPosition(0).toString(), outlets.getItemAtPosition(1).toString(), outlets.getItemAtPosition(2).toString()));
        outlets.performItemClick(null, 1, 1);
        StartTest.idle();
        click(task, "payments");
        AlertDialog payments = alert(task);
        payments.getListView().performItemClick(null, 0, 0);
        payments.getListView().performItemClick(null, 1, 1);
        payments.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        assertEquals("Health Two", summary(task, "legal"));
        assertEquals("Pharmacy 12", summary(task, "outlet"));
        assertEquals("Cash; Card", summary(task, "payments"));
        // Legal entity and outlet are saved by id, "2" and "4"; payments are saved as objects with
        // id and name.
        assertTrue(saved(task).contains("\"legal\":\"2\",\"outlet\":\"4\",\"payments\":[{\"id\":\"1\",\"name\":\"Cash\"},{\"id\":\"2\",\"name\":\"Card\"}]"));
    }

    @Test
    public void photoBarcodeSignaturePhotoListRecognitionAndFileAnswersComeBackFromTheirScreens() throws Exception {
        TaskActivity task = customerDetails("Corner Shop");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small 20x20 JPEG, Base64-encoded without line breaks, serves as the thumbnail extra in
        // the result intents.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        String image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        // The shelf camera leaves its shots and what it found in them where it was told to.
        Intent camera = answer(task, "recognition", SmartMerchCameraActivity.class, null);
        // The camera's intent gives the save folder and a GUID; the shots and their JSON are
        // written under SmartMerch/<GUID>/images before the result is delivered.
        File images = new File(camera.getStringExtra("PATH2SAVE"), "SmartMerch/" + camera.getStringExtra("GUID") + "/images");
        FileUtils.writeByteArrayToFile(new File(images, "1_1.jpg"), jpeg.toByteArray());
        FileUtils.writeStringToFile(new File(images, "1.json"), "{\"sku\":\"Cola 0.5\"}", StandardCharsets.UTF_8);
        // The result names the same GUID and a COUNT of 1.
        shadowOf(task).receiveResult(camera, TaskActivity.RESULT_OK, new Intent().putExtra("GUID", camera.getStringExtra("GUID")).putExtra("COUNT", 1));

        answer(task, "front", PhotoActivity.class, new Intent().putExtra("ItemID", "front").putExtra("Thumbnail", image).putExtra("Comment", "Front door").putExtra("Date", 1589500000L));
        answer(task, "barcode", PhotoActivity.class, new Intent().putExtra("ItemID", "barcode").putExtra("Thumbnail", image).putExtra("Comment", "").putExtra("Date", 1589500000L).putExtra("Barcode", "4601234567893"));
        answer(task, "signature", SignatureActivity.class, new Intent().putExtra("ItemID", "signature").putExtra("Thumbnail", image));
        // These results are delivered after answer returns, because they must echo the DocumentId
        // of the intent that was started.
        Intent shelf = answer(task, "shelf", PhotoListActivity.class, null);
        shadowOf(task).receiveResult(shelf, TaskActivity.RESULT_OK, new Intent().putExtra("ItemId", "shelf").putExtra("DocumentId", shelf.getStringExtra("DocumentId")).putExtra("Count", 3).putExtra("Thumbnail", image).putExtra("Metadata", "{}"));
        Intent planogram = answer(task, "planogram", RecognitionActivity.class, null);
        shadowOf(task).receiveResult(planogram, TaskActivity.RESULT_OK, new Intent().putExtra("ItemId", "planogram").putExtra("DocumentId", planogram.getStringExtra("DocumentId")).putExtra("Count", 2).putExtra("Metadata", "{}"));
        StartTest.idle();

        // The summary is the current time, as Utils formats it, followed by the literal suffix and
        // the count 1.
        assertEquals(Utils.getTime(Utils.getUnixTime()) + " Количество: 1", summary(task, "recognition"));
        assertEquals("Front door", summary(task, "front"));
        assertEquals("4601234567893", summary(task, "barcode"));
        assertEquals(Utils.getTime(Utils.getUnixTime()), summary(task, "signature"));
        assertEquals("3", summary(task, "shelf"));
        assertEquals("2", summary(task, "planogram"));
        // The drive file opens in its viewer, and the opening is journalled.
        answer(task, "catalog", GalleryActivity.class, null);
        // Opening the drive file adds a Journal row of Type '12' whose data contains "open".
        assertEquals(1, Database.oneInt("SELECT COUNT(*) FROM Journal WHERE Type = '12' AND Data LIKE '%\"open\"%'"));
        // The place is picked in a map app; the form keeps no answer from it.
        click(task, "location");
        // The map app is reached through a geo: intent.
        assertEquals("geo:0,0", shadowOf(task).getNextStartedActivityForResult().intent.getDataString());
        String content = saved(task);
        assertTrue(content, content.contains("\"barcode\":\"4601234567893\"") && content.contains("\"count\":3")
                && content.contains("\"sku\":\"Cola 0.5\""));
    }

    @Test
    public void theCompositeItemTheSubFormLinkAndTheScriptsValueTakeTheirAnswers() throws Exception {
        TaskActivity task = customerDetails("Corner Shop");
        // The code row already shows "C001" before anything is answered.
        assertEquals("C001", summary(task, "code"));

        // checkouts is typed first; the staff row's script value is checked as 6 afterwards.
        type(task, "checkouts", "3");
        click(task, "stand");
        AlertDialog stand = alert(task);
        ((EditText) stand.findViewById(R.id.text)).setText("Near the entrance");
        // The color button opens a ColorSheet fragment on the form's fragment manager.
        stand.findViewById(R.id.color).performClick();
        StartTest.idle();
        DialogFragment colours = (DialogFragment) task.getSupportFragmentManager().findFragmentByTag("ColorSheet");
        ((ViewGroup) colours.getView()).getChildAt(3).performClick();
        stand.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        TaskActivity contact = contact(task, "Ann Smith");

        // Same locale workaround as in the first test, for the date picker's format.
        Locale.setDefault(Locale.ENGLISH);
        click(task, "delivery");
        DatePickerDialog day = (DatePickerDialog) task.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        // Month 0 is January, so the summary reads 10.01.2030.
        day.onDayOfMonthSelected(2030, 0, 10);
        day.getView().findViewById(R.id.mdtp_ok).performClick();
        StartTest.idle();

        assertEquals("6", summary(task, "staff"));
        assertEquals("10.01.2030", summary(task, "delivery"));
        assertEquals("Near the entrance", summary(task, "stand"));
        assertEquals("Filled", summary(task, "contact"));
        String id = shadowOf(contact).getResultIntent().getStringExtra("DocumentId");
        // The contact sub-form's document has the form's document as its ParentID.
        assertEquals(task.getDocument().getDocumentID(), Database.oneString("SELECT ParentID FROM MobileDocuments WHERE MobileID = ?", id));
        String content = saved(task);
        assertTrue(content, content.contains("\"staff\":\"6\"") && content.contains("\"Value\":\"Near the entrance\"")
                && content.contains("\"TaskItemColor\":\"#2196F3\""));
    }

    /** The contact-person link: its sub-form takes the person, is saved and hands its result back. */
    private static TaskActivity contact(TaskActivity task, String person) {
        click(task, "contact");
        // The link row starts another TaskActivity for a result; form builds it from that intent.
        Intent link = shadowOf(task).getNextStartedActivityForResult().intent;
        TaskActivity contact = form(link);
        type(contact, "person", person);
        shadowOf(contact).clickMenuItem(R.id.action_save);
        // The sub-form's result is handed back to the parent as the result of the link start.
        shadowOf(task).receiveResult(link, TaskActivity.RESULT_OK, shadowOf(contact).getResultIntent());
        StartTest.idle();
        return contact;
    }

    @Test
    public void customerDetailsReopenWithTheirAnswersAfterTheContactLink() {
        TaskActivity task = customerDetails("Corner Shop");
        type(task, "name", "Corner Shop Ltd");
        contact(task, "Ann Smith");
        // Saving and handing the result to the route consumes the first form start, so the next
        // customerDetails peeks the new one.
        shadowOf(task).clickMenuItem(R.id.action_save);
        shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivityForResult().intent, TaskActivity.RESULT_OK, shadowOf(task).getResultIntent());

        TaskActivity again = customerDetails(route, "Corner Shop");
        assertEquals("Corner Shop Ltd", summary(again, "name"));
        assertEquals("Filled", summary(again, "contact"));
        // The link of the reopened form opens a contact sub-form, not the parent's document.
        click(again, "contact");
        assertNotEquals(again.getDocument().getDocumentID(), form(shadowOf(again).getNextStartedActivityForResult().intent).getDocument().getDocumentID());
    }

    @Test
    public void aFormRecreatedMidEntryKeepsItsAnswersAndItsDocument() {
        TaskActivity task = customerDetails("Corner Shop");
        type(task, "name", "Corner Shop Ltd");
        String id = task.getDocument().getDocumentID();
        // The ActivityController Robolectric keeps in the shadow still holds the activity after
        // recreate, so get() returns the new instance.
        ActivityController<TaskActivity> screen = ReflectionHelpers.getField(shadowOf(task), "controller");

        task.recreate();
        StartTest.idle();
        TaskActivity again = screen.get();
        // The new instance sets up its script proxy and list again, so the test waits for both.
        StartTest.waitFor(() -> again.getScriptProxy() != null && again.fragmentTask.getListView().getAdapter() != null);

        assertEquals("Corner Shop Ltd", summary(again, "name"));
        shadowOf(again).clickMenuItem(R.id.action_save);
        // The recreated form saves to the same document id as before.
        assertEquals(id, shadowOf(again).getResultIntent().getStringExtra("DocumentId"));
    }

    @Test
    public void theCompositeItemsSubListAndPhotoTakeTheirAnswers() throws Exception {
        TaskActivity task = customerDetails("Corner Shop");

        click(task, "brands");
        AlertDialog brands = alert(task);
        for (String brand : new String[]{"Cola", "Juice"}) {
            ((EditText) brands.findViewById(R.id.itemName)).setText(brand);
            brands.findViewById(R.id.addItem).performClick();
            // The main looper is advanced a second after each add, as click does between taps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        brands.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        click(task, "standPhoto");
        AlertDialog file = alert(task);
        // makePhoto starts PhotoActivity for a result while the file dialog stays open.
        file.findViewById(R.id.makePhoto).performClick();
        Intent photo = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo result arrives while the dialog is open; the positive button then commits the
        // answer.
        shadowOf(task).receiveResult(photo, TaskActivity.RESULT_OK, new Intent().putExtra("ItemID", "standPhoto").putExtra("Thumbnail", "stand.jpg").putExtra("Comment", "Stand front"));
        file.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        // Each name in the summary is followed by "; ", including the last one.
        assertEquals("Cola; Juice; ", summary(task, "brands"));
        assertEquals("Stand front", summary(task, "standPhoto"));
        String content = saved(task);
        assertTrue(content, content.contains("\"ListItemName\":\"Juice\",\"ListItemSortOrder\":2") && content.contains("\"comment\":\"Stand front\""));
    }

    @Test
    public void theScriptsMenuItemAsksAndThenClearsTheCustomersAnswers() {
        TaskActivity task = customerDetails("Corner Shop");
        type(task, "name", "Corner Shop Ltd");
        click(task, "parking");

        // The script adds this menu item, so it is found by title and passed straight to
        // onOptionsItemSelected.
        for (int i = 0; i < task.toolbar.getMenu().size(); i++)
            if (task.toolbar.getMenu().getItem(i).getTitle().toString().equals("Clear answers"))
                task.onOptionsItemSelected(task.toolbar.getMenu().getItem(i));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear the customer's answers?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();

        // summary returns null because the cleared rows hide their summary view.
        assertEquals(null, summary(task, "name"));
        assertEquals(null, summary(task, "parking"));
        // Clearing also removes the key from the form's data, not just from the row.
        assertFalse(task.data.contains("name"));
    }

    /** From the start to the route's customers, then a long press on one and "Customer details". */
    private TaskActivity customerDetails(String customer) {
        route = start(app, backend);
        return customerDetails(route, customer);
    }

    static TaskActivity customerDetails(CustomerActivity route, String customer) {
        RecyclerView customers = route.customers;
        // Long-presses every attached child that shows the customer's name; only children
        // currently laid out are searched.
        for (int i = 0; i < customers.getChildCount(); i++) {
            View item = customers.getChildAt(i);
            if (shows(item, customer))
                item.findViewById(R.id.item).performLongClick();
        }
        // The actions dialog's list is the first ListView in its view tree.
        ListView actions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < actions.getCount(); i++)
            if (actions.getItemAtPosition(i).equals(route.getString(R.string.MTK_CustomerAdapter_CustomerDetails)))
                actions.performItemClick(null, i, i);
        // peek leaves the form start in place, so a caller can later take it with
        // getNextStartedActivityForResult to hand back the result.
        Intent form = shadowOf(route).peekNextStartedActivityForResult().intent;
        assertEquals(TaskActivity.class.getName(), form.getComponent().getClassName());
        return form(form);
    }

    /** From the start to the route, its territory screen, and the territory's "add a customer". */
    private TaskActivity newCustomer() {
        route = start(app, backend);
        shadowOf(route).clickMenuItem(R.id.action_add);
        // The route's add action opens the territory screen, which is built from the started
        // intent.
        AdditionalCustomerActivity territory = Robolectric.buildActivity(AdditionalCustomerActivity.class, shadowOf(route).getNextStartedActivityForResult().intent).setup().get();
        StartTest.waitFor(() -> territory.getScriptProxy() != null);
        shadowOf(territory).clickMenuItem(R.id.action_add);
        Intent form = shadowOf(territory).getNextStartedActivityForResult().intent;
        // The add-a-customer form is started with TaskId 18.
        assertEquals(18, form.getIntExtra("TaskId", 0));
        return form(form);
    }

    static TaskActivity form(Intent intent) {
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        // The adapter is set once the form's script has built the questions.
        StartTest.waitFor(() -> task.fragmentTask.getListView().getAdapter() != null);
        return task;
    }

    /** Activation, then the route screen after the first start's sync. */
    static CustomerActivity start(App app, Backend backend) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Uses the first activation code the backend offers.
        StartTest.type(account, backend.getActivationCodes().iterator().next());
        route(app);
        // The first route call consumes the route started right after activation; the second takes
        // the one started after the first sync.
        return route(app);
    }

    private static CustomerActivity route(App app) {
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CustomerActivity route = Robolectric.buildActivity(CustomerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        StartTest.idle();
        return route;
    }

    /** Taps the question, checks the screen it opens, and delivers that screen's result if given. */
    static Intent answer(TaskActivity task, String key, Class<?> screen, Intent result) {
        click(task, key);
        Intent opened = shadowOf(task).getNextStartedActivityForResult().intent;
        // Fails when the question opened a different screen than expected.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        if (result != null)
            shadowOf(task).receiveResult(opened, TaskActivity.RESULT_OK, result);
        return opened;
    }

    /** Names the customer (the one required answer), saves the form and returns the stored document. */
    static String saved(TaskActivity task) throws Exception {
        // The name is the required answer, so typing it lets the save go through.
        type(task, "name", "Corner Shop Ltd");
        shadowOf(task).clickMenuItem(R.id.action_save);
        String id = shadowOf(task).getResultIntent().getStringExtra("DocumentId");
        return FileUtils.readFileToString(Storage.getDataStorageFile("documents/" + id + ".smd"), StandardCharsets.UTF_8);
    }

    static boolean shows(View view, String text) {
        // Matches only on exact text, anywhere in the subtree.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself first and returns the first match, or
        // null if there is none.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The question's row, scrolled into view. */
    static View row(TaskActivity task, String key) {
        RecyclerView list = task.fragmentTask.getListView();
        // Maps the preference key to its adapter position and scrolls there, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        StartTest.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap a second after the last one, so that no tap counts as a double click. */
    static void click(TaskActivity task, String key) {
        // Advancing the clock a second before each tap keeps two quick taps from counting as a
        // double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(task, key).performClick();
        StartTest.idle();
    }

    static String summary(TaskActivity task, String key) {
        TextView summary = row(task, key).findViewById(android.R.id.summary);
        // Returns null when the summary view is hidden, which is how an unanswered row shows.
        return summary.getVisibility() == View.VISIBLE ? summary.getText().toString() : null;
    }

    static <T extends DialogFragment> T dialog(TaskActivity task) {
        // The cast to T is unchecked, so a caller that asks for the wrong dialog type fails where
        // it uses the result.
        return task.fragmentTask.getDialog();
    }

    static AlertDialog alert(TaskActivity task) {
        // Takes the dialog that the preference's DialogFragment shows.
        return (AlertDialog) ((DialogFragment) dialog(task)).getDialog();
    }

    static void type(TaskActivity task, String key, String text) {
        click(task, key);
        AlertDialog dialog = alert(task);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // The positive button commits the typed text, and idle lets the row update.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
    }

    static void pickDate(TaskActivity task, int year, int month, int day) {
        DatePickerDialog date = dialog(task);
        // Selects the day (month is zero-based) and confirms with the picker's OK button.
        date.onDayOfMonthSelected(year, month, day);
        date.getView().findViewById(R.id.mdtp_ok).performClick();
        StartTest.idle();
    }

    static void pickTime(TaskActivity task, int hour, int minute) {
        DialogFragment time = dialog(task);
        ((RadialPickerLayout) time.getView().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(hour, minute));
        time.getView().findViewById(R.id.mdtp_ok).performClick();
        StartTest.idle();
    }

    static void choose(TaskActivity task, String key, String entry) {
        click(task, key);
        ListView list = alert(task).getListView();
        // Clicks every entry whose text matches.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(entry))
                list.performItemClick(null, i, i);
        StartTest.idle();
    }
}
