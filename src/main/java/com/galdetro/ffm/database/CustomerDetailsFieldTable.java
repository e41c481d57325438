/*
 * Declares the CustomerDetailsFields table: a required field name and an optional translation
 * text. DatabaseHelper adds it to databases upgraded from below version 44.
 */
package com.galdetro.ffm.database;

public class CustomerDetailsFieldTable extends Table {
    public static final String TABLE_NAME = "CustomerDetailsFields";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "CustomerDetailsName TEXT NOT NULL",
                "CustomerDetailsNameTranslation TEXT NULL"
        };
    }
}
