/*
 * Defines the Customers table, keyed by the integer CustomerID, with code, name, address,
 * coordinates, classification texts and flags. Its create override builds the table through the
 * base class and then seeds one fixed row. Several of these columns reach older databases only
 * through ALTER or addColumn steps in DatabaseHelper.onUpgrade.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class CustomerTable extends Table {
    public static final String TABLE_NAME = "Customers";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "CustomerID INTEGER PRIMARY KEY",
                "CustomerCode TEXT",
                "CustomerName TEXT",
                "Address TEXT",
                "Color TEXT",
                "Latitude REAL",
                "Longitude REAL",
                "IsNew INTEGER",
                "CategoryABC TEXT",
                "CustomerType TEXT",
                "CustomerChannel TEXT",
                "CustomerNetwork TEXT",
                "WorkTime TEXT",
                "ObjectDescription TEXT",
                "Comment TEXT",
                "LegalEntityID INTEGER NULL",
                "LocalityID INTEGER NULL",
                "CustomerDetails TEXT",
                "CustomerLoaded INTEGER",
                "HideWorkflow INTEGER"
        };
    }

    @Override
    public Table create(SQLiteDatabase database) {
        // The base create has to run first so that the table exists before the insert.
        super.create(database);

        // Seeds CustomerID 0 with a fixed name and every other column NULL. onUpgrade never calls
        // create for Customers, so a database that is only upgraded does not get this row from
        // here.
        database.execSQL("INSERT INTO Customers (CustomerID, CustomerName) VALUES (0, 'Анкета')");

        return this;
    }
}
