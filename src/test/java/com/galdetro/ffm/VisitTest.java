/*
 * Drives the app end to end under Robolectric. Each test starts from the account screen against a
 * local backend kept in a temporary folder, walks from the route to a customer's visit list and
 * into a visit's cards, and taps views as the rep would. It then checks card states, locks, the
 * screens started, database rows and the document files that reach the server folder. Play
 * services location is served by the DeviceLocation and DeviceLocationSettings shadows. Screens a
 * card starts are never run; the test answers them by handing a result back to the card screen.
 * The helpers depend on order: started() consumes the next recorded start, and settle() advances
 * the main looper after each step. The h2000dp qualifier gives a 2000dp tall screen, so more rows
 * and cards are attached, which the view lookups need.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonParser;
import com.galdetro.ffm.cards.CardViewHolder;
import com.galdetro.ffm.cards.CardViewHolder.CompletedState;
import com.galdetro.ffm.cards.NullViewHolder;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.entity.DocumentData;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Visits and their cards as the rep reaches them: activation, the route, a customer's visits, a
 * visit's cards. The device's Play services location gives the fix the test sets; the screens the
 * cards open (camera, signature) are played by handing their result back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.DeviceWithPlayServices.class, VisitTest.DeviceLocation.class, VisitTest.DeviceLocationSettings.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"}, qualifiers = "h2000dp")
public class VisitTest {
    /** A 1x1 PNG, as the camera and signature screens hand back thumbnails. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    /** The device's fused location: the fix the test sets, delivered on the caller's looper. */
    @Implements(FusedLocationProviderClient.class)
    public static class DeviceLocation {
        /**
         * Static, so it is shared by every client instance and outlives a test; device() resets it
         * to null before each test, and a test sets it before opening the cards that ask for a
         * location.
         */
        static Location fix;

        /**
         * Answers at once with whatever the field holds, null included, as a completed task.
         */
        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(fix);
        }

        /**
         * Delivers exactly one result, posted to the caller's looper rather than run inline, so it
         * arrives only when that looper is idled (settle() or idleFor). With no location set
         * nothing is ever delivered, and the returned task still succeeds.
         */
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            if (fix != null)
                new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix))));
            return Tasks.forResult(null);
        }

        /**
         * There is no registration to undo, so removal and flushing simply report success.
         */
        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> flushLocations() {
            return Tasks.forResult(null);
        }
    }

    /** The device's location settings satisfy every request. */
    @Implements(SettingsClient.class)
    public static class DeviceLocationSettings {
        /**
         * A null response in a successful task, so callers that only wait for success go on to
         * request updates.
         */
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return Tasks.forResult(null);
        }
    }

    // JUnit creates and deletes this folder around each test; it holds the backend's files.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App app;
    private Backend backend;
    // The backend's folder; tests look for synced documents under its "documents" subfolder as
    // <MobileID>.smd.
    private File server;

    // Runs before each test: takes the Robolectric application, clears any location left by an
    // earlier test, and starts a backend in a fresh folder with the permissions StartTest grants.
    @Before
    public void device() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Without this reset, a location set by an earlier test would answer this test's location
        // requests.
        DeviceLocation.fix = null;
        backend = StartTest.device(app, server = folder.newFolder("backend"), StartTest.PERMISSIONS);
    }

    // Tears down in a fixed order: pending syncs are ended while the backend is still running,
    // then the backend stops, and StartTest.newProcess runs last.
    @After
    public void endProcess() throws Exception {
        StartTest.endSyncs();
        backend.stop();
        StartTest.newProcess();
    }

    @Test
    public void aCustomersVisitsOpenIntoTheVisitsCards() {
        VisitActivity visits = visits("Corner Shop");
        // Yesterday's closed visit and a row to start a new one.
        assertEquals(2, visits.visits.getAdapter().getItemCount());
        assertEquals("Corner Shop", visits.getTitle().toString());

        // "New" is the row that starts a new visit; tapping it opens its cards.
        CardActivity card = open(visits, "New");

        assertEquals("Visit", card.getTitle().toString());
        // Collects the text of every visible, laid-out view in the card list; containsAll ignores
        // order and extra entries.
        List<String> shown = texts(card.cards);
        assertTrue(shown.toString(), shown.containsAll(List.of("Check-in", "Manager's message", "Check the price tags on every shelf",
                "Tasks", "Order", "Shelf photo", "Check-out", "Feedback")));
        // The skip card and the closed group's cards are not shown.
        assertFalse(shown.toString(), shown.contains("Not on this route"));
        // texts() skips views that are not VISIBLE, so the collapsed group's comment card adds
        // nothing.
        assertFalse(shown.toString(), shown.contains("Comment"));
    }

    @Test
    public void aCardOfATypeTheAppDoesNotKnowShowsItsTitleAndTheVisitStillCloses() {
        CardActivity card = open(visits("Corner Shop"), "New");

        // Card 25 has a type the adapter binds to NullViewHolder, which still shows the card's
        // title.
        CardViewHolder planogram = holder(card, 25);
        assertTrue(planogram instanceof NullViewHolder);
        assertEquals("Planogram", ((TextView) planogram.itemView.findViewById(R.id.title)).getText().toString());
        // Filling the required comment lets leaving close the visit; 4 is the result the card
        // screen returns then, whereas it returns RESULT_OK when a required card is empty.
        comment(card, "Shelf is full");
        card.onBackPressed();
        assertEquals(4, shadowOf(card).getResultCode());
    }

    @Test
    public void feedbackOpensTheGoalConfirmations() {
        VisitActivity visits = visits("Corner Shop");

        // visible() first asserts the item is shown, because calling onOptionsItemSelected
        // directly would otherwise act on a hidden item too.
        visits.onOptionsItemSelected(visible(visits, R.id.action_feedback));

        Intent grid = started(GridActivity.class);
        assertTrue(grid.getStringExtra("Config").contains("goal_confirm.js"));
        assertEquals(1, grid.getIntExtra("CustomerId", 0));
    }

    @Test
    public void editingTheCustomerOpensItsDetailsForm() {
        // The edit item starts TaskActivity with task 3 for customer 1, the seeded customer.
        VisitActivity visits = visits("Corner Shop");

        visits.onOptionsItemSelected(visible(visits, R.id.action_edit));

        Intent form = started(TaskActivity.class);
        assertEquals(3, form.getIntExtra("TaskId", 0));
        assertEquals(1, form.getIntExtra("CustomerId", 0));
    }

    @Test
    public void theQuestionnairesTabListsTheRoutesQuestionnaires() {
        // Uses the route as the screen whose tab is selected and expects the plain
        // QuestionnaireActivity.
        CardActivity card = open(questionnaires(route(), QuestionnaireActivity.class), "New");

        assertEquals("Questionnaire", card.getTitle().toString());
        assertTrue(texts(card.cards).contains("What would you improve?"));
    }

    @Test
    public void withLegalEntitiesAsTheEntryScreenTheQuestionnairesTabIsTheSecondQuestionnaireScreen() {
        // Typing this code on the account screen lands the app on the legal entities screen
        // instead of the route.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "333333");
        // As in route(), the first legal screen recreates itself after the sync, so the second
        // started() takes the restart and is the one kept.
        Robolectric.buildActivity(LegalActivity.class, started(LegalActivity.class)).setup();
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, started(LegalActivity.class)).setup().get();
        StartTest.waitFor(() -> legal.legal.getAdapter() != null);
        settle();

        // From this entry screen the tab starts TwoQuestionnaireActivity, which questionnaires()
        // checks by class name.
        QuestionnaireActivity questionnaires = questionnaires(legal, TwoQuestionnaireActivity.class);

        // Its tabs lead back to the legal entities, not to the route.
        assertTrue(questionnaires.bottom_navigation.getMenu().findItem(R.id.action_legal).isVisible());
        assertFalse(questionnaires.bottom_navigation.getMenu().findItem(R.id.action_route).isVisible());
        assertTrue(texts(open(questionnaires, "New").cards).contains("What would you improve?"));
    }

    @Test
    public void groupsOpenAndCloseAndAnEmptyRequiredCardLocksTheCardsAfterItAndKeepsTheVisitOpen() {
        CardActivity card = open(visits("Corner Shop"), "New");

        // Card 20 is a group header; tapping its title expands the group, and a second tap
        // collapses it again.
        tap(holder(card, 20), R.id.title);
        assertEquals(View.VISIBLE, holder(card, 21).itemView.getVisibility());
        // The required comment is empty: the signature after it is locked; the check-out waits
        // for the check-in (UnlockBy), while the photo before them is free.
        assertTrue(holder(card, 22).getLock());
        assertTrue(holder(card, 11).getLock());
        assertFalse(holder(card, 4).getLock());
        tap(holder(card, 20), R.id.title);
        assertEquals(View.GONE, holder(card, 21).itemView.getVisibility());

        // Leaving with a required card empty returns RESULT_OK, not 4, and the visit's row keeps
        // IsCompleted at 0.
        card.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals(0, Database.oneInt("SELECT IsCompleted FROM Visits WHERE VisitID = ?", card.getIntent().getStringExtra("VisitId")));
    }

    @Test
    public void aSavedCommentFillsItsCardAndUnlocksTheNextAndTheClosedVisitIsSynced() {
        VisitActivity visits = visits("Corner Shop");
        CardActivity card = open(visits, "New");

        // comment() expands group 20, edits card 21 and saves it.
        comment(card, "Shelf is full");

        CardViewHolder comment = holder(card, 21);
        assertEquals(CompletedState.Filled, comment.getCompleted(null));
        assertEquals("Shelf is full", ((TextView) comment.itemView.findViewById(R.id.text_view)).getText().toString());
        assertFalse(holder(card, 22).getLock());
        // Every required card is filled: leaving closes the visit, and the visit list syncs it.
        card.onBackPressed();
        assertEquals(4, shadowOf(card).getResultCode());
        // Hands code 4 back to the visit list as if the card screen had finished, which starts the
        // sync.
        shadowOf(visits).receiveResult(card.getIntent(), 4, null);
        // Once the sync is over the list shows the closed visit, and the server has its comment.
        StartTest.waitFor(() -> visits.visits.getAdapter().getItemCount() == 3);
        // The comment card's document row gives the file name the sync writes on the server side.
        String document = Database.oneString("SELECT MobileID FROM MobileDocuments WHERE CardID = 21");
        assertTrue(new File(server, "documents/" + document + ".smd").isFile());
    }

    @Test
    public void aPhotoFromTheCameraShowsOnThePhotoCard() {
        CardActivity card = open(visits("Corner Shop"), "New");

        // The card starts PhotoActivity with a DocumentID; the result must echo that same id for
        // the card to attach the thumbnail.
        tap(holder(card, 4), R.id.make_photo);
        Intent camera = started(PhotoActivity.class);
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("DocumentID", camera.getStringExtra("DocumentID"))
                .putExtra("Thumbnail", PNG).putExtra("Comment", "Top shelf"));
        settle();

        CardViewHolder photo = holder(card, 4);
        assertEquals(CompletedState.Filled, photo.getCompleted(null));
        // The grid holds one child per returned thumbnail; one result gives 1.
        assertEquals(1, ((ViewGroup) photo.itemView.findViewById(R.id.grid)).getChildCount());
    }

    @Test
    public void checkingInAndOutAtTheCustomerFillsBothCardsAndLocksTheCheckIn() {
        // Test name says this location is at the customer.
        DeviceLocation.fix = fix(50.4501, 30.5234);
        CardActivity card = open(visits("Corner Shop"), "New");

        // Tapping start asks DeviceLocation; its posted result is run by the settle() inside
        // tap().
        tap(holder(card, 10), R.id.start);
        assertEquals(CompletedState.Filled, holder(card, 10).getCompleted(null));
        assertFalse(holder(card, 11).getLock());
        tap(holder(card, 11), R.id.end);

        assertEquals(CompletedState.Filled, holder(card, 11).getCompleted(null));
        // Once check-out is filled, the check-in card becomes locked.
        assertTrue(holder(card, 10).getLock());
    }

    @Test
    public void aCheckInAwayFromTheCustomerIsKeptUnfinishedAndTakesAReasonWithItsDescription() throws Exception {
        // 0.01 degree north of the location used at the customer, roughly 1.1 km away, so the
        // check-in does not match the customer.
        DeviceLocation.fix = fix(50.4601, 30.5234);
        CardActivity card = open(visits("Corner Shop"), "New");

        // The result arrives but is rejected; the card keeps waiting, so the main looper is
        // advanced by the configured timeout in seconds.
        tap(holder(card, 10), R.id.start);
        // The search goes on until its time is up, then keeps the last fix and says why.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Preferences.Current.getLocationTimeout()));

        // Temp marks the kept but unfinished check-in; check-out stays locked behind it.
        assertEquals(CompletedState.Temp, holder(card, 10).getCompleted(null));
        assertTrue(holder(card, 11).getLock());
        assertEquals(card.getString(R.string.MTK_LocationViewHolder_Discrepancy),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // location_reason opens the reason menu; choosing "Other" opens a dialog with a text field
        // for the description.
        tap(holder(card, 10), R.id.location_reason);
        choose("Other");
        // The description dialog is the latest dialog shown, and find() takes its first EditText.
        AlertDialog description = (AlertDialog) ShadowDialog.getLatestDialog();
        find(description.getWindow().getDecorView(), EditText.class).setText("Inside the mall");
        description.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Reads the check-in's document from the device's own storage, not the server folder:
        // "Other" is stored as locationReason 3, with the typed description beside it.
        String content = FileUtils.readFileToString(Storage.getDataStorageFile("documents/"
                + Database.oneString("SELECT MobileID FROM MobileDocuments WHERE CardID = 10") + ".smd"), StandardCharsets.UTF_8);
        assertTrue(content, content.contains("\"locationReason\":3") && content.contains("\"locationReasonDescription\":\"Inside the mall\""));
    }

    @Test
    public void aVisitCancelledWithAReasonClosesAndItsCheckInWithTheReasonReachesTheServer() throws Exception {
        VisitActivity visits = visits("Corner Shop");
        CardActivity card = open(visits, "New");

        // visit_cancel opens the reason menu; the chosen reason blocks the check-in card.
        tap(holder(card, 10), R.id.visit_cancel);
        choose("No contact person");

        assertEquals(CompletedState.Block, holder(card, 10).getCompleted(null));
        card.onBackPressed();
        // A blocked check-in still lets leaving close the visit (result 4).
        assertEquals(4, shadowOf(card).getResultCode());
        shadowOf(visits).receiveResult(card.getIntent(), 4, null);
        // The sync runs in the background, so the test waits for the file to appear before reading
        // it; the chosen reason is stored as cancelReason 2.
        File sent = new File(server, "documents/" + Database.oneString("SELECT MobileID FROM MobileDocuments WHERE CardID = 10") + ".smd");
        StartTest.waitFor(sent::isFile);
        assertTrue(FileUtils.readFileToString(sent, StandardCharsets.UTF_8).contains("\"cancelReason\":2"));
    }

    @Test
    public void thePlainLocationCardTakesAFixAtTheCustomer() {
        DeviceLocation.fix = fix(50.4501, 30.5234);
        CardActivity card = open(visits("Corner Shop"), "New");

        // Card 12 is the plain location card; one tap takes the location, fills the card and hides
        // the detect button.
        tap(holder(card, 12), R.id.detect);

        assertEquals(CompletedState.Filled, holder(card, 12).getCompleted(null));
        assertEquals(View.GONE, holder(card, 12).itemView.findViewById(R.id.detect).getVisibility());
    }

    @Test
    public void aTaskOfTheTaskCardOpensItsForm() {
        CardActivity card = open(visits("Corner Shop"), "New");
        // The task card's rows live in its own listView, not the RecyclerView; texts() gives their
        // titles in order.
        ViewGroup tasks = holder(card, 1).itemView.findViewById(R.id.listView);
        assertEquals(List.of("Order", "Return"), texts(tasks));

        // Child 0 is the "Order" row; its form gets task 1, card 1 and the visit's id.
        tasks.getChildAt(0).performClick();

        Intent form = started(TaskActivity.class);
        assertEquals(1, form.getIntExtra("TaskId", 0));
        assertEquals(1, form.getIntExtra("CardId", 0));
        assertEquals(card.getIntent().getStringExtra("VisitId"), form.getStringExtra("VisitId"));
    }

    @Test
    public void aTaskSavedByItsFormBlinksInTheTaskCard() throws Exception {
        CardActivity card = open(visits("Corner Shop"), "New");
        ((ViewGroup) holder(card, 1).itemView.findViewById(R.id.listView)).getChildAt(2).performClick();
        Intent opened = started(TaskActivity.class);
        // TaskFormTest builds the form from the intent and saves it, which sets its result.
        TaskActivity form = TaskFormTest.form(opened);
        TaskFormTest.saved(form);

        // Relays the form's own result code and intent, which carry the saved DocumentId, to the
        // card screen.
        shadowOf(card).receiveResult(opened, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();

        // The second row, "Return", is the saved task's, and it is the one that blinks.
        ViewGroup tasks = holder(card, 1).itemView.findViewById(R.id.listView);
        // The row's tag holds the document it shows, so its id must equal the one the form
        // returned.
        assertEquals(shadowOf(form).getResultIntent().getStringExtra("DocumentId"), String.valueOf(((DocumentData) tasks.getChildAt(2).getTag()).documentId));
        // Only the saved task's status view is animated: an AlphaAnimation on child 2, and none on
        // child 0.
        assertTrue(shadowOf((View) tasks.getChildAt(2).findViewById(R.id.status)).getAnimations().get(0) instanceof AlphaAnimation);
        assertTrue(shadowOf((View) tasks.getChildAt(0).findViewById(R.id.status)).getAnimations().isEmpty());
    }

    @Test
    public void theOrderCardCreatesAGridDocument() {
        CardActivity card = open(visits("Corner Shop"), "New");

        // The order card's create button starts GridActivity with an order script in its config
        // and card 3.
        tap(holder(card, 3), R.id.create);

        Intent grid = started(GridActivity.class);
        assertTrue(grid.getStringExtra("Config").contains("order.js"));
        assertEquals(3, grid.getIntExtra("CardId", 0));
    }

    @Test
    public void aFileOfTheFilesCardOpensInTheDevicesViewerAndCountsAsRead() {
        // An outside viewer that accepts ACTION_VIEW for content: URIs, registered so the file's
        // intent resolves to an activity.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.ViewActivity");
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
        files.addCategory(Intent.CATEGORY_DEFAULT);
        files.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, files);
        CardActivity card = open(visits("Corner Shop"), "New");
        ViewGroup list = holder(card, 5).itemView.findViewById(R.id.listView);
        assertEquals(List.of("Price list"), texts(list));

        // Clicking the file both starts the viewer and marks the card read, which getCompleted
        // reports as Filled.
        list.getChildAt(0).performClick();
        settle();

        // started(null) skips the class check because the component is the outside viewer.
        assertEquals(Intent.ACTION_VIEW, started(null).getAction());
        assertEquals(CompletedState.Filled, holder(card, 5).getCompleted(null));
    }

    @Test
    public void theDebtsCardOpensItsDocumentInTheGrid() {
        CardActivity card = open(visits("Corner Shop"), "New");
        ViewGroup rows = holder(card, 6).itemView.findViewById(R.id.listView);
        // No debts document yet: the card lists one of its type to open.
        assertEquals(List.of("Debts to collect"), texts(rows));

        rows.getChildAt(0).performClick();

        Intent started = started(GridActivity.class);
        // The config is JSON; its ScriptModule field names the grid's script.
        assertEquals("debts.js", JsonParser.parseString(started.getStringExtra("Config")).getAsJsonObject().get("ScriptModule").getAsString());
        assertEquals(6, started.getIntExtra("CardId", 0));
        // No DocumentId means the grid creates a new document.
        assertFalse(started.hasExtra("DocumentId"));
        // The default true makes this pass only when ReadOnly is present and set to false.
        assertFalse(started.getBooleanExtra("ReadOnly", true));
        // The grid lists the customer's debts; the rep types 150 paid against the first, and back saves.
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, started).setup().get();
        StartTest.waitFor(() -> grid.dataTable.getAdapter() != null);
        settle();
        assertEquals(2, grid.dataTable.getAdapter().getItemCount());
        assertEquals("Invoice 101", grid.dataTable.getRowAtPosition(0).getCell(0).getText().toString());
        ((View) grid.dataTable.getRowAtPosition(0).getCell(4)).performClick();
        // Keys 1, 5, 0 enter 150; settle() before each key gets past the double-click guard
        // between taps.
        for (int key : new int[]{R.id.key1, R.id.key5, R.id.key0}) {
            settle();
            grid.keyboard.findViewById(key).performClick();
        }
        settle();
        // Back saves the document and finishes the grid; the payment is stored as "150.0" against
        // debt 1.
        grid.onBackPressed();
        settle();
        assertTrue(grid.isFinishing());
        String document = Database.oneString("SELECT MobileID FROM MobileDocuments WHERE CardID = 6");
        assertEquals("150.0", Database.oneString("SELECT Paid FROM DebtDocuments WHERE DocumentID = ? AND DebtID = 1", document));
        // Back on the card, its list shows the saved document.
        shadowOf(card).receiveResult(started, Activity.RESULT_OK, null);
        settle();
        rows = holder(card, 6).itemView.findViewById(R.id.listView);
        assertEquals(document, String.valueOf(((DocumentData) rows.getChildAt(0).getTag()).documentId));
    }

    @Test
    public void theEngineersLongPressMarksACardFilled() {
        // The engineer code first: it turns the engineer menu on.
        StartTest.type(Robolectric.buildActivity(AccountActivity.class).setup().get(), "031085");
        // The group must be expanded so card 21's title is shown before the long press.
        CardActivity card = open(visits("Corner Shop"), "New");
        tap(holder(card, 20), R.id.title);

        // With engineer mode on, a long press on a card title opens a menu; its fill entry marks
        // the card filled.
        holder(card, 21).itemView.findViewById(R.id.title).performLongClick();
        choose(card.getString(R.string.MTK_CardViewHolder_FillCard));

        CardViewHolder comment = holder(card, 21);
        // A card filled this way gets "[F] " before its title.
        assertEquals("[F] Comment", ((TextView) comment.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(CompletedState.Filled, comment.getCompleted(null));
        assertFalse(holder(card, 22).getLock());
    }

    @Test
    public void aSignatureShowsOnTheSignatureCard() {
        CardActivity card = open(visits("Corner Shop"), "New");
        // Filling the required comment first unlocks card 22; a locked signature card would not
        // start the signature screen.
        comment(card, "Signed by the manager");

        // Tapping the status layout starts SignatureActivity; its result echoes the DocumentID
        // with a thumbnail.
        tap(holder(card, 22), R.id.status_layout);
        Intent signature = started(SignatureActivity.class);
        shadowOf(card).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("DocumentID", signature.getStringExtra("DocumentID"))
                .putExtra("Thumbnail", PNG));
        settle();

        CardViewHolder signed = holder(card, 22);
        assertEquals(CompletedState.Filled, signed.getCompleted(null));
        assertEquals(View.VISIBLE, signed.itemView.findViewById(R.id.signature).getVisibility());
    }

    @Test
    public void recognitionPhotosFromTheRecognitionAppShowTheirDocumentOnTheCardUntilItIsDeleted() {
        // The device has an outside recognition app (the seed's package is the in-app shelf
        // camera, which no launcher starts); it answers the visit with its result.
        ComponentName recognition = new ComponentName("recognition.app", "recognition.app.MainActivity");
        // A launcher filter makes the recognition app's package resolvable as an app to start.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognition);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognition, launcher);
        CardActivity card = open(visits("Corner Shop"), "New");
        // The preference is set after the cards open, and is read only when the photo button is
        // tapped.
        Preferences.Current.putString("RecognitionCamera", "recognition.app");

        // The start goes to the outside app, so started(null) takes it without a class check; it
        // carries method "visit" and the visit's id.
        tap(holder(card, 24), R.id.make_photo);
        Intent visit = started(null);
        assertEquals("visit", visit.getStringExtra("method"));
        assertEquals(card.getIntent().getStringExtra("VisitId"), visit.getStringExtra("visit_id"));
        // The card reads the returned json; a "RESULT_OK" status fills the card.
        shadowOf(card).receiveResult(visit, Activity.RESULT_OK, new Intent().putExtra("json", "{\"status\": \"RESULT_OK\"}"));
        settle();

        CardViewHolder shelf = holder(card, 24);
        assertEquals(CompletedState.Filled, shelf.getCompleted(null));
        // A filled recognition card shows its report, edit and delete buttons.
        for (int button : new int[]{R.id.make_report, R.id.edit_photo, R.id.action_delete})
            assertEquals(View.VISIBLE, shelf.itemView.findViewById(button).getVisibility());
        tap(shelf, R.id.make_report);
        assertEquals("summaryReport", started(null).getStringExtra("method"));
        // Deleting asks for confirmation; the positive button empties the card and brings the
        // photo button back.
        tap(shelf, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(CompletedState.Empty, holder(card, 24).getCompleted(null));
        assertEquals(View.VISIBLE, holder(card, 24).itemView.findViewById(R.id.make_photo).getVisibility());
    }

    /** Activation, the sync after it, and the route it lands on. */
    static CustomerActivity route() {
        // Activates with code 123456; the account screen then starts CustomerActivity.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        StartTest.type(account, "123456");
        // The first start after activation syncs and ends by recreating the screen.
        Robolectric.buildActivity(CustomerActivity.class, started(CustomerActivity.class)).setup();
        // The second started() takes the start issued when the first screen recreates itself; only
        // this instance is kept.
        CustomerActivity route = Robolectric.buildActivity(CustomerActivity.class, started(CustomerActivity.class)).setup().get();
        // The adapter is set once the route has loaded; settle() then lays the rows out.
        StartTest.waitFor(() -> route.customers.getAdapter() != null);
        settle();
        return route;
    }

    /** Taps the customer on the route and opens the visit list it starts. */
    private VisitActivity visits(String customer) {
        // Each call activates anew through route(), so a test calls this at most once.
        CustomerActivity route = route();
        // row() finds only rows attached to the list, so the customer must be laid out on the tall
        // screen.
        row(route.customers, customer).performClick();
        VisitActivity visits = Robolectric.buildActivity(VisitActivity.class, started(VisitActivity.class)).setup().get();
        StartTest.waitFor(() -> visits.visits.getAdapter() != null);
        settle();
        return visits;
    }

    /** Taps the questionnaires tab and opens the screen it starts (customer 0, type 19). */
    private QuestionnaireActivity questionnaires(MainActivity<?> screen, Class<? extends QuestionnaireActivity> cls) {
        // Selecting the tab starts the questionnaire screen of the class passed in; started()
        // checks it.
        screen.bottom_navigation.setSelectedItemId(R.id.action_questionnaire);
        Intent tab = started(cls);
        assertEquals(0, tab.getIntExtra("CustomerId", -1));
        assertEquals(19, tab.getIntExtra("DocumentTypeId", -1));
        // Unlike the other helpers this one returns without settle(); callers that read rows go
        // through open(), which settles.
        QuestionnaireActivity questionnaires = Robolectric.buildActivity(cls, tab).setup().get();
        StartTest.waitFor(() -> questionnaires.visits.getAdapter() != null);
        return questionnaires;
    }

    /** Taps the visit row and opens the cards it starts, once they are laid out. */
    private CardActivity open(VisitActivity visits, String row) {
        // Takes a VisitActivity, so QuestionnaireActivity is used here as one of those.
        row(visits.visits, row).performClick();
        CardActivity card = Robolectric.buildActivity(CardActivity.class, started(CardActivity.class)).setup().get();
        StartTest.waitFor(() -> card.getAdapter() != null);
        settle();
        return card;
    }

    /** Writes the text into the comment card (opening its group) and saves it. */
    private void comment(CardActivity card, String text) {
        tap(holder(card, 20), R.id.title);
        tap(holder(card, 21), R.id.text_view);
        ((EditText) holder(card, 21).itemView.findViewById(R.id.text_edit)).setText(text);
        tap(holder(card, 21), R.id.action_save);
    }

    // Looks the holder up by the adapter's item id, which these tests use as the card's id; a card
    // that is not laid out gives null.
    static CardViewHolder holder(CardActivity card, int cardId) {
        return (CardViewHolder) card.cards.findViewHolderForItemId(cardId);
    }

    /** Taps the view of the card, which the rep sees there. */
    private static void tap(RecyclerView.ViewHolder holder, int id) {
        // Fails unless the view and its ancestors are visible and a click listener handled the
        // tap, then settles so the tap's work runs.
        assertTrue(holder.itemView.findViewById(id).isShown() && holder.itemView.findViewById(id).performClick());
        settle();
    }

    /** The clickable row (R.id.item) that shows the text. */
    static View row(RecyclerView list, String text) {
        // Walks only attached rows; the match may be any text inside the row, and the clickable
        // part is its R.id.item child.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i).findViewById(R.id.item);
        // The message lists every visible text, so a failure shows what the list held.
        throw new AssertionError(text + " is not in " + texts(list));
    }

    /** Taps the entry of the popup menu on top of the screen. */
    private static void choose(String entry) {
        // Reads the window manager's private list of root views by reflection; the last one is the
        // topmost window, where the popup is.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // The first ListView in that window is taken as the menu.
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Compares each adapter entry's toString with the text; when none matches nothing is
        // clicked, and the test fails later on what was expected.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(entry))
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
        settle();
    }

    // Depth-first search in pre-order: the view itself, then each child in order; null when no
    // view is of the class.
    private static <V extends View> V find(View view, Class<V> cls) {
        if (cls.isInstance(view))
            return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null)
                return found;
        }
        return null;
    }

    private static MenuItem visible(VisitActivity visits, int id) {
        // Looks the item up in the toolbar menu and asserts it is shown before a test acts on it.
        MenuItem item = visits.toolbar.getMenu().findItem(id);
        assertTrue(item.isVisible());
        return item;
    }

    /** The next screen started, of that class (null: an outside app's). */
    static Intent started(Class<?> cls) {
        // Waits until some start is recorded, then takes it off the queue, so each call consumes
        // exactly one start in the order they happened.
        App app = (App) RuntimeEnvironment.getApplication();
        StartTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // A null class skips the check, for starts aimed at another app, whose component may be
        // unset.
        if (cls != null)
            assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Location fix(double latitude, double longitude) {
        // Accuracy 10 metres, so the location is precise enough to be accepted whenever it is
        // close enough.
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        return fix;
    }

    /** Runs the main looper a second on: layouts, posted work, and past the screens' double-click guard. */
    static void settle() {
        // One second of main looper time runs posted work and animations, and spaces taps past the
        // double-click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Returns texts in depth-first order; a view that is not VISIBLE drops its whole subtree, and
    // empty TextViews add nothing.
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
