/*
 * Robolectric tests of the static Database helper against a SQLite file named "test": a fresh
 * schema at version 54 with its exact tables, views and seed row, an upgrade from version 47 that
 * keeps existing rows, the parameterised query and write helpers, and the store_document and
 * restore_document SQL functions moving a file's bytes into a blob and back out. Each test starts
 * from a deleted file, so Database.init builds the schema from nothing. The names and columns
 * helpers read the schema back through Database.query.
 */
package com.galdetro.ffm.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import io.requery.android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTest {
    private Application app;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Deleting first means init always creates the schema from scratch instead of opening, and
        // possibly upgrading, the file the previous test left behind.
        app.deleteDatabase("test");
        // The helper keeps its state statically, so the tests below call Database.query, insert or
        // open without passing any handle.
        Database.init(app, "test");
    }

    /**
     * Returns the names of every schema object of the given type ("table" or "view") listed in
     * sqlite_master. The cursor is closed before returning.
     */
    private Set<String> names(String type) {
        Set<String> names = new HashSet<>();
        Cursor c = Database.query("SELECT name FROM sqlite_master WHERE type = ?", type);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    private Set<String> columns(String table) {
        Set<String> names = new HashSet<>();
        Cursor c = Database.query("SELECT name FROM pragma_table_info(?)", table);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    @Test
    public void createsEveryTableAndViewOfVersion54() {
        // Set equality, so a table that is missing or extra in the fresh schema fails the test.
        assertEquals(new HashSet<>(Arrays.asList("Customers", "CustomerWorkflows", "Routes", "Products", "ExtraHistory",
                "Prices", "PriceMappings", "Metadata", "MobileDocuments", "Tasks", "Debts", "Journal", "ReturnReasons",
                "PayTypes", "LegalEntities", "Workflows", "Visits", "TaskRelations", "CustomerDetailsFields",
                "CustomerDetails", "DocumentStorage", "DriveFiles", "AdditionalCustomers", "StockBalance",
                "CustomDiscounts", "Dictionary", "DriveFileRelations", "Messages", "AutoLocations", "Limits",
                "ForecastValues", "CardsSkip", "Employees", "RoutesAdditional", "PrefilledDocuments", "DebtDocuments",
                "GoalConfirm")), names("table"));
        assertEquals(new HashSet<>(Arrays.asList("VisitsView", "LimitsView", "ForecastsView")), names("view"));
        // user_version holds the schema version, so a freshly created database must already report
        // 54.
        assertEquals(54, Database.oneInt("PRAGMA user_version"));
        // Creation also seeds a customer row with ID 0, whose name is compared literally.
        assertEquals("Анкета", Database.oneString("SELECT CustomerName FROM Customers WHERE CustomerID = ?", 0));
    }

    @Test
    public void upgradesAnOlderDatabaseKeepingItsRows() {
        // Database.open exposes the raw requery SQLiteDatabase, so the test can reshape the schema
        // behind the helper.
        SQLiteDatabase db = Database.open();
        // Removing two columns and a table that version 54 has makes the upgrade prove that it
        // restores them.
        db.execSQL("ALTER TABLE Customers DROP COLUMN HideWorkflow");
        db.execSQL("ALTER TABLE Routes DROP COLUMN HideWorkflow");
        db.execSQL("DROP TABLE GoalConfirm");
        // A row written before the upgrade must still be there after it.
        db.execSQL("INSERT INTO Customers (CustomerID, CustomerName) VALUES (?, ?)", new Object[]{7, "Shop"});
        // Lowering user_version to 47 makes the next init see an old database and upgrade it to
        // 54.
        db.execSQL("PRAGMA user_version = 47");

        // Re-initialising on the same file, without deleting it, is what triggers the upgrade
        // path.
        Database.init(app, "test");

        assertEquals(54, Database.oneInt("PRAGMA user_version"));
        assertTrue(columns("Customers").contains("HideWorkflow"));
        assertTrue(columns("Routes").contains("HideWorkflow"));
        // Params was already in the rebuilt DocumentStorage: the duplicate ALTER of step 51 is passed over
        assertTrue(columns("DocumentStorage").contains("Params"));
        assertTrue(names("table").contains("GoalConfirm"));
        assertEquals("Shop", Database.oneString("SELECT CustomerName FROM Customers WHERE CustomerID = ?", 7));
    }

    @Test
    public void queriesAndWritesWithValuesAsParameters() {
        ContentValues values = new ContentValues();
        values.put("CustomerID", 5);
        values.put("CustomerName", "O'Hara");
        // A name containing an apostrophe only works if values are bound as parameters rather than
        // pasted into the SQL text. A successful insert returns a positive row id.
        assertTrue(Database.insert("Customers", values) > 0);
        // a second plain insert of the same key fails and reports -1
        assertEquals(-1, Database.insert("Customers", values));

        values.put("CustomerName", "Corner shop");
        values.put("Latitude", 50.5);
        // The same key again: insertOrUpdate replaces the name and adds Latitude, where the plain
        // insert above failed.
        Database.insertOrUpdate("Customers", values);

        // The LIKE pattern "Corner%" is also passed as a bound argument.
        Cursor c = Database.query("SELECT CustomerName, Latitude FROM Customers WHERE CustomerID = ? AND CustomerName LIKE ?", 5, "Corner%");
        assertTrue(c.moveToFirst());
        assertEquals("Corner shop", c.getString(0));
        assertEquals(50.5, c.getDouble(1), 0);
        // Exactly one row must match.
        assertFalse(c.moveToNext());
        c.close();

        // delete reports the number of rows removed, one here.
        assertEquals(1, Database.delete("Customers", "CustomerID = ?", 5));
        // oneInteger gives null rather than 0 when no row matches.
        assertNull(Database.oneInteger("SELECT CustomerID FROM Customers WHERE CustomerID = ?", 5));
        // a broken query reads as no value
        assertNull(Database.single("SELECT Missing FROM Customers"));
    }

    @Test
    public void storeAndRestoreDocumentRoundTripAFile() throws Exception {
        File file = new File(app.getFilesDir(), "doc1/photo.jpg");
        file.getParentFile().mkdirs();
        // A zero byte and 0xFF are included, so any conversion through text would corrupt the
        // comparison at the end.
        byte[] bytes = {1, 2, 3, 0, (byte) 0xFF, 42};
        Files.write(file.toPath(), bytes);

        SQLiteDatabase db = Database.open();
        // Data is a zeroblob as long as the file, giving store_document room to write. Link is not
        // set, and the restore query below only picks rows whose Link is null.
        db.execSQL("INSERT OR REPLACE INTO DocumentStorage (MobileID, File, TheDate, Data, Params, IsDeleted) VALUES (?, ?, ?, zeroblob(?), ?, ?)",
                new Object[]{"doc1", "doc1/photo.jpg", 0, file.length(), null, 0});
        // The File object itself is bound as ?1, the source of the bytes; ?2 selects the row by
        // its relative path.
        db.rawQuery("SELECT store_document(rowid, ?1) FROM DocumentStorage WHERE File = ?2", new Object[]{file, "doc1/photo.jpg"}).close();
        // With the original deleted, the restored bytes can only come from the blob.
        assertTrue(file.delete());

        File documents = new File(app.getFilesDir(), "restored");
        // The target path is built in SQL as documents + "/" + File, so the restored file lands at
        // restored/doc1/photo.jpg.
        Database.query("SELECT restore_document(rowid, ? || '/' || File) FROM DocumentStorage WHERE MobileID = ? AND Link IS NULL", documents, "doc1").close();

        assertArrayEquals(bytes, Files.readAllBytes(new File(documents, "doc1/photo.jpg").toPath()));
    }
}
