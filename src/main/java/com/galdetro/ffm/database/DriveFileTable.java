/*
 * Declares the DriveFiles table of file metadata: required ID, key and ShowInMyFiles flag, plus
 * optional description, extension, size, checksum, date, preload flag and group. create keys the
 * table by FileID.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DriveFileTable extends Table {
    public static final String TABLE_NAME = "DriveFiles";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "FileID INTEGER NOT NULL",
                "FileKey TEXT NOT NULL",
                "FileDescription TEXT NULL",
                "FileExt TEXT NULL",
                "FileSize INTEGER NULL",
                "FileChecksum TEXT NULL",
                "FileDate INTEGER NULL",
                "PreLoad NUMERIC NULL",

                "ShowInMyFiles NUMERIC NOT NULL",
                "FileGroup TEXT NULL"
        };
    }

    @Override
    public Table create(SQLiteDatabase database) {
        // Making FileID the primary key allows only one row per file ID.
        return super.create(database, "PRIMARY KEY (FileID)");
    }
}
