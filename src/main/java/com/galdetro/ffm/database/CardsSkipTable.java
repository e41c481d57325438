/*
 * Declares the CardsSkip table of four integer IDs (card, employee, customer, workflow), with no
 * create override, so the base Table's default creation applies.
 */
package com.galdetro.ffm.database;

public class CardsSkipTable extends Table {
    public static final String TABLE_NAME = "CardsSkip";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "CardID INTEGER",
                "EmployeeID INTEGER",
                "CustomerID INTEGER",
                "WorkflowID INTEGER"
        };
    }
}
