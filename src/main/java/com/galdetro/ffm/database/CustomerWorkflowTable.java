/*
 * Declares the CustomerWorkflows table, which links an employee and a customer to a workflow ID
 * through three integer columns with no key clause.
 */
package com.galdetro.ffm.database;

public class CustomerWorkflowTable extends Table {
    public static final String TABLE_NAME = "CustomerWorkflows";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "EmployeeID INTEGER",
                "CustomerID INTEGER",
                "WorkflowID INTEGER"
        };
    }
}
