/*
 * Declares the Journal table as four columns with no key or NOT NULL constraint, built unchanged
 * by Table.create.
 */
package com.galdetro.ffm.database;

public class JournalTable extends Table {

    public static final String TABLE_NAME = "Journal";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "TheDate TEXT",
                "Status INTEGER",
                "Type INTEGER",
                "Data TEXT",
        };
    }
}
