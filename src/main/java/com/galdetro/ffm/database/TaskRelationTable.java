/*
 * Declares the TaskRelations table, which links tasks to cards, employees and customers with a
 * sort order.
 */
package com.galdetro.ffm.database;

public class TaskRelationTable extends Table {

    public static final String TABLE_NAME = "TaskRelations";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "TaskID INTEGER", "CardID INTEGER", "EmployeeID INTEGER", "CustomerID INTEGER", "TaskSortOrder INTEGER" };
    }
}
