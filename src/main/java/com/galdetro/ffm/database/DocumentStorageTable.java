/*
 * Declares the DocumentStorage table, which holds file data as a BLOB per document and file name,
 * with a soft-delete flag that defaults to 0, and keys it by create.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DocumentStorageTable extends Table {
    public static final String TABLE_NAME = "DocumentStorage";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "MobileID TEXT",
                "File TEXT",
                "Data BLOB",
                "TheDate INTEGER",
                "IsDeleted INTEGER DEFAULT 0",
                "Link TEXT",
                "Params TEXT",
        };
    }

    @Override
    public Table create(SQLiteDatabase database) {
        // The (MobileID, File) key allows one stored row per file name within each document.
        return super.create(database, "PRIMARY KEY (MobileID, File)");
    }
}
