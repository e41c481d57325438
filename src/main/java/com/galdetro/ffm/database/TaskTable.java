/*
 * Declares the Tasks table keyed by TaskID. The KeyMapping column has no declared type, so SQLite
 * gives it no type affinity.
 */
package com.galdetro.ffm.database;

public class TaskTable extends Table {

    public static final String TABLE_NAME = "Tasks";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "TaskID INTEGER PRIMARY KEY", "EmployeeID INTEGER", "MobileDocumentTypeID INTEGER", "TaskName TEXT", "TaskJS TEXT", "KeyMapping" };
    }
}
