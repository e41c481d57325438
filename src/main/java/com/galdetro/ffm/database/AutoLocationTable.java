/*
 * Defines the AutoLocations table, which holds an enter status and an exit status integer for each
 * customer and day, and overrides create to add a composite key.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class AutoLocationTable extends Table {
    public static final String TABLE_NAME = "AutoLocations";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "CustomerID INTEGER",
                "Day INTEGER",
                "StatusEnter INTEGER",
                "StatusExit INTEGER",
        };
    }

    @Override
    public Table create(SQLiteDatabase database) {
        // The key on (CustomerID, Day) makes a second row for the same customer and day conflict,
        // so an insert through Database.insertOrUpdate replaces the old row instead of adding one.
        return super.create(database, "PRIMARY KEY (CustomerID, Day)");
    }
}
