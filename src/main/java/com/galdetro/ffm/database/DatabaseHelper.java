/*
 * Opens the app's SQLite database through the requery open helper, and creates or migrates its
 * schema from the registered Table objects. On a fresh file, onCreate sets the page size and then
 * creates every table in the array. On an older file, onUpgrade runs each versioned step whose
 * threshold is above the stored version, and each step recreates, creates or extends tables. Both
 * paths use the tables array: onCreate iterates over it, and onUpgrade looks entries up by name
 * through getTable.
 */
package com.galdetro.ffm.database;

import android.content.Context;
import android.database.SQLException;

import io.requery.android.database.sqlite.SQLiteCustomExtension;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteDatabaseConfiguration;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to the open helper. A stored version below it triggers onUpgrade,
     * whose last step is the < 54 block, so a schema change needs a higher number here and a
     * matching block there.
     */
    private static final int DATABASE_VERSION = 54;

    /**
     * onCreate creates tables in this order. getTable returns the first entry whose name matches.
     */
    private Table tables[] = {
        new CustomerTable(),
        new CustomerWorkflowTable(),
        new RouteTable(),
        new ProductTable(),
        new ExtraHistoryTable(),
        new PriceTable(),
        new PriceMappingTable(),
        new MetadataTable(),
        new MobileDocumentTable(),
        new TaskTable(),
        new DebtTable(),
        new JournalTable(),
        new ReturnReasonTable(),
        new PayTypeTable(),
        new LegalEntityTable(),
        new WorkflowTable(),
        new VisitTable(),
        new TaskRelationTable(),
        new CustomerDetailsFieldTable(),
        new CustomerDetailTable(),
        new DocumentStorageTable(),

        new DriveFileTable(),
        new AdditionalCustomerTable(),
        new StockBalanceTable(),
        new CustomDiscountTable(),
        new DictionaryTable(),
        new DriveFileRelationTable(),
        new MessageTable(),
        new AutoLocationTable(),

        new LimitTable(),
        new ForecastValueTable(),
        new CardsSkipTable(),
        new EmployeeTable(),
        new AdditionalRouteTable(),
        new PrefilledDocumentTable(),
        new DebtDocumentTable(),
        new GoalConfirmTable()
    };

    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    protected SQLiteDatabaseConfiguration createConfiguration(String path, int openFlags) {
        // Registers the native extension library libism.so with the connection configuration,
        // passing null for its entry point and empty lists for the other two list arguments.
        return new SQLiteDatabaseConfiguration(path, openFlags, new ArrayList<>(), new ArrayList<>(), new ArrayList<SQLiteCustomExtension>() {{
            add(new SQLiteCustomExtension("libism.so", null));
        }});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs before any table exists, because SQLite applies a new page size only to a database
        // with no content yet, or on VACUUM.
        db.execSQL("PRAGMA page_size = 16384");

        for (Table table : tables) {
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run top to bottom. A database stored at version 44 skips every
        // block up to < 45, then adds CustomerDetails, recreates Employees, and goes on through
        // the < 54 block.
        if (oldVersion < 23) {
            getTable(AutoLocationTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 24) {
            getTable("Limits").create(db);
            getTable("ForecastValues").create(db);
        }

        if (oldVersion < 25) {
            getTable(CardsSkipTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 26) {
            // Empties DocumentStorage without changing its structure. For a database below 26, the
            // < 27 step right after this also rebuilds the table.
            db.execSQL("DELETE FROM " + DocumentStorageTable.TABLE_NAME);
        }

        if (oldVersion < 27) {
            // drop followed by create rebuilds the table from its current column list in the Table
            // subclass, unlike the ALTER and addColumn steps, which keep the existing table.
            getTable(DocumentStorageTable.TABLE_NAME).drop(db).create(db);
        }

        if (oldVersion < 28) {
            getTable(EmployeeTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 29) {
            getTable("Routes").drop(db).create(db);
            getTable("Visits").drop(db).create(db);
        }

        if (oldVersion < 30) {
            getTable(AdditionalCustomerTable.TABLE_NAME).drop(db).create(db);
        }

        if (oldVersion < 31) {
            // Each ALTER sits in a try that discards SQLException, so a column that already exists
            // does not abort the whole upgrade.
            try {
                db.execSQL("ALTER TABLE Visits ADD COLUMN VisitStartTime INTEGER");
                db.execSQL("ALTER TABLE Visits ADD COLUMN VisitEndTime INTEGER");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 32) {
            try {
                // A database below version 30 has already recreated AdditionalCustomers in the <
                // 30 block with the current columns, including DocumentID. This ALTER then hits a
                // duplicate column, and the caught exception lets the upgrade go on.
                db.execSQL("ALTER TABLE AdditionalCustomers ADD COLUMN DocumentID TEXT");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 33) {
            getTable("Metadata").drop(db).create(db);
        }

        if (oldVersion < 34) {
            getTable(AdditionalRouteTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 35) {
            try {
                db.execSQL("ALTER TABLE Customers ADD COLUMN IsNew INTEGER");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 36) {
            try {
                db.execSQL("ALTER TABLE Customers ADD COLUMN CategoryABC TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerType TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerChannel TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerNetwork TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN WorkTime TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN ObjectDescription TEXT");
                db.execSQL("ALTER TABLE Customers ADD COLUMN Comment TEXT");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 37) {
            getTable("PrefilledDocuments").create(db);
        }

        if (oldVersion < 38) {
            getTable(DebtDocumentTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 39) {
            try {
                db.execSQL("ALTER TABLE Visits ADD COLUMN MobileDocumentTypeID INTEGER");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 40) {
            getTable("Visits").drop(db).create(db);
        }

        if (oldVersion < 41) {
            try {
                db.execSQL("ALTER TABLE DocumentStorage ADD COLUMN Link TEXT");
                db.execSQL("ALTER TABLE MobileDocuments ADD COLUMN ParentID TEXT");
            } catch (SQLException ignored) {}
        }

        if (oldVersion < 42) {
            getTable("LegalEntities").create(db);
            getTable(CustomerTable.TABLE_NAME).addColumn(db, "LegalEntityID INTEGER NULL");
        }

        if (oldVersion < 43) {
            getTable(CustomerTable.TABLE_NAME).addColumn(db, "LocalityID INTEGER NULL");
        }

        if (oldVersion < 44) {
            getTable(CustomerDetailsFieldTable.TABLE_NAME).create(db);
        }

        if (oldVersion < 45) {
            getTable(CustomerTable.TABLE_NAME).addColumn(db, "CustomerDetails TEXT");
        }

        if (oldVersion < 46) {
            getTable(EmployeeTable.TABLE_NAME).drop(db).create(db);
        }

        if (oldVersion < 47) {
            getTable(CustomerTable.TABLE_NAME).addColumn(db, "CustomerLoaded INTEGER");
        }

        if (oldVersion < 48) {
            getTable("Limits").drop(db).create(db);
        }

        // Databases stored at version 48 or 49 reach this block as their first step.
        if (oldVersion < 50) {
            getTable(DocumentStorageTable.TABLE_NAME).drop(db).create(db);
        }

        if (oldVersion < 51) {
            getTable(DocumentStorageTable.TABLE_NAME).addColumn(db, "Params TEXT NULL");
        }

        if (oldVersion < 52) {
            getTable("GoalConfirm").create(db);
        }

        if (oldVersion < 53) {
            getTable("Visits").drop(db).create(db);
        }

        if (oldVersion < 54) {
            getTable(CustomerTable.TABLE_NAME).addColumn(db, "HideWorkflow INTEGER");
            getTable("Routes").addColumn(db, "HideWorkflow INTEGER");
        }
    }

    /**
     * Searches linearly by exact, case-sensitive name. It returns null when no entry matches, and
     * the chained create, drop or addColumn call in onUpgrade would then throw
     * NullPointerException.
     */
    private Table getTable(String tableName) {
        for (Table table : tables) {
            if (table.getTableName().equals(tableName)) {
                return table;
            }
        }

        return null;
    }
}
