/*
 * Declares the PayTypes table as an ID keyed by INTEGER PRIMARY KEY and a name.
 */
package com.galdetro.ffm.database;

public class PayTypeTable extends Table {

    public static final String TABLE_NAME = "PayTypes";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "PayTypeID INTEGER PRIMARY KEY", "PayTypeName TEXT" };
    }
}
