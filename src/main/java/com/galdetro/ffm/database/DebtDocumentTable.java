/*
 * Declares the DebtDocuments table, which records the amount paid against each debt by a document,
 * and overrides create to key it on that pair.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DebtDocumentTable extends Table {
    public static final String TABLE_NAME = "DebtDocuments";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "DocumentID TEXT",
                "DebtID INTEGER",
                "Paid REAL"
        };
    }

    @Override
    public Table create(SQLiteDatabase database) {
        // With (DocumentID, DebtID) as the key, each document has at most one Paid amount per
        // debt.
        return super.create(database, "PRIMARY KEY (DocumentID, DebtID)");
    }
}
