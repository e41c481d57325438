/*
 * Declares the Workflows table keyed by WorkflowID, holding workflow JSON, file name, order and
 * required and active flags.
 */
package com.galdetro.ffm.database;

public class WorkflowTable extends Table {

    public static final String TABLE_NAME = "Workflows";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "WorkflowID INTEGER PRIMARY KEY", "WorkflowName TEXT", "WorkflowDescription TEXT", "WorkflowJson TEXT", "FileName TEXT", "IsCompleteRequired INTEGER", "IsRequired INTEGER", "WorkflowOrder INTEGER", "IsActive INTEGER" };
    }
}
