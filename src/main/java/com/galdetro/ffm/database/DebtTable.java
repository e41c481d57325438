/*
 * Declares the Debts table keyed by DebtID, with a customer ID, document name and date, total and
 * overdue REAL sums, and the text dates DebtsDate and LastUpdateDate.
 */
package com.galdetro.ffm.database;

public class DebtTable extends Table {
    public static final String TABLE_NAME = "Debts";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "DebtID INTEGER PRIMARY KEY",
                "DebtsDate TEXT",
                "CustomerID INTEGER",
                "DocumentName TEXT",
                "DocumentDate TEXT",
                "TotalSum REAL",
                "OverdueSum REAL",
                "LastUpdateDate TEXT",
        };
    }
}
