/*
 * Declares the GoalConfirm table. Table.create turns the column list into its CREATE TABLE
 * statement, with no key and no extra create step.
 */
package com.galdetro.ffm.database;

public class GoalConfirmTable extends Table {

    public static final String TABLE_NAME = "GoalConfirm";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        // Only GoalConfirmID and GoalID are required. VisitID, the status IDs and both dates are
        // kept as text.
        return new String[] {
                "GoalConfirmID INTEGER NOT NULL",
                "GoalID INTEGER NOT NULL",
                "VisitID TEXT NULL",
                "GoalDate TEXT NULL",
                "ConfirmationStatusID TEXT NULL",
                "ResendStatusID TEXT NULL",
                "IsProcessed NUMERIC NULL",
                "Comment TEXT NULL",
                "EmployeeID INTEGER NULL",
                "CustomerID INTEGER NULL",
                "ConfirmBy TEXT NULL",
                "ConfirmDate TEXT NULL"
        };
    }
}
