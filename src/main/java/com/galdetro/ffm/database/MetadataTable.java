/*
 * Declares the Metadata table. Target is the primary key, so the table holds at most one row per
 * Target value.
 */
package com.galdetro.ffm.database;

public class MetadataTable extends Table {

    public static final String TABLE_NAME = "Metadata";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "Target TEXT PRIMARY KEY", "EmployeeID INTEGER", "CustomerID INTEGER", "Day TEXT", "Data TEXT" };
    }
}
