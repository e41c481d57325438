/*
 * Declares the Messages table. MessageID is an INTEGER PRIMARY KEY, so in SQLite it aliases the
 * rowid.
 */
package com.galdetro.ffm.database;

public class MessageTable extends Table {

    public static final String TABLE_NAME = "Messages";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "MessageID INTEGER PRIMARY KEY", "CustomerID INTEGER", "CardID INTEGER", "MessageText TEXT" };
    }
}
