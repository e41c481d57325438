/*
 * Declares the MobileDocuments table, keyed by the text MobileID, and overrides createIndex to add
 * two composite indexes. VisitsView joins on VisitID and reads Status and SaveDate.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class MobileDocumentTable extends Table {

    public static final String TABLE_NAME = "MobileDocuments";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "CustomerID INTEGER",
                "MobileID TEXT PRIMARY KEY",
                "ParentID TEXT NULL",
                "VisitID TEXT",
                "PocketDocumentTypeID INTEGER",
                "TaskID INTEGER",
                "CardID INTEGER",
                "Status INTEGER",
                "Metadata TEXT",
                "TheDate INTEGER",
                "SaveDate INTEGER"
        };
    }

    @Override
    public void createIndex(SQLiteDatabase db) {
        // Neither CREATE INDEX uses IF NOT EXISTS, so calling this when the indexes already exist
        // throws. The second index leads with VisitID, which matches the join VisitsView makes.
        db.execSQL("CREATE INDEX MobileDocuments_CustomerID_VisitID ON MobileDocuments (CustomerID, VisitID)");
        db.execSQL("CREATE INDEX MobileDocuments_VisitID_Status ON MobileDocuments (VisitID, Status)");
    }
}
