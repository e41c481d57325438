/*
 * Declares the PrefilledDocuments table. EmployeeID, CustomerID, CardID and PrefilledData are
 * required, and TaskID may be null.
 */
package com.galdetro.ffm.database;

public class PrefilledDocumentTable extends Table {

    public static final String TABLE_NAME = "PrefilledDocuments";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "EmployeeID INTEGER NOT NULL",
                "CustomerID INTEGER NOT NULL",
                "CardID INTEGER NOT NULL",
                "TaskID INTEGER NULL",
                "PrefilledData TEXT NOT NULL"
        };
    }
}
