/*
 * Declares the DriveFileRelations table, which links a file key to a card and a customer, with a
 * SortOrder integer for ordering and no key clause.
 */
package com.galdetro.ffm.database;

public class DriveFileRelationTable extends Table {
    public static final String TABLE_NAME = "DriveFileRelations";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "FileKey INTEGER",
                "CardID INTEGER",
                "CustomerID INTEGER",

                "SortOrder INTEGER"
        };
    }
}
