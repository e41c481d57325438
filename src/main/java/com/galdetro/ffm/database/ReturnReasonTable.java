/*
 * Declares the ReturnReasons table as an ID keyed by INTEGER PRIMARY KEY and a name.
 */
package com.galdetro.ffm.database;

public class ReturnReasonTable extends Table {

    public static final String TABLE_NAME = "ReturnReasons";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "ReturnReasonID INTEGER PRIMARY KEY", "ReturnReasonName TEXT" };
    }
}
