/*
 * Defines the ForecastValues table and, on create, a ForecastsView that adds a Result score to
 * every row and sorts by it. Rows tied to more of the five key columns come first. ProductID and
 * the formula columns do not affect the score.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class ForecastValueTable extends Table {

    public static final String TABLE_NAME = "ForecastValues";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "ForecastValueID INTEGER NOT NULL",
                "CustomerID INTEGER NULL",
                "WorkflowID INTEGER NULL",
                "MobileDocumentTypeID INTEGER NULL",
                "CardID INTEGER NULL",
                "PriceHeaderID INTEGER NULL",
                "ProductID INTEGER NULL",
                "ForecastValueFormula TEXT NULL",
                "ForecastValueTitle TEXT NOT NULL"
        };
    }

    @Override
    public Table create(SQLiteDatabase db) {
        super.create(db);
        // The CREATE VIEW below has no IF NOT EXISTS, so dropping the view first lets create run
        // again on a database that already has it.
        db.execSQL("DROP VIEW IF EXISTS ForecastsView");
        // Result is ten for each non-null key among CustomerID, WorkflowID, MobileDocumentTypeID,
        // CardID and PriceHeaderID, plus weights 5, 4, 3, 2, 1 for the keys present. For example,
        // CustomerID and CardID set gives 2*10+5+2 = 27, while CardID alone gives 12. The count
        // term always outranks the weights, and the weights order rows with equal counts.
        db.execSQL("CREATE VIEW ForecastsView AS SELECT *, (CASE WHEN CustomerID IS NULL THEN 0 ELSE 1 END + CASE WHEN WorkflowID IS NULL THEN 0 ELSE 1 END + CASE WHEN MobileDocumentTypeID IS NULL THEN 0 ELSE 1 END + CASE WHEN CardID IS NULL THEN 0 ELSE 1 END + CASE WHEN PriceHeaderID IS NULL THEN 0 ELSE 1 END ) * 10 + (CASE WHEN CustomerID IS NULL THEN 0 ELSE 5 END) + (CASE WHEN WorkflowID IS NULL THEN 0 ELSE 4 END) + (CASE WHEN MobileDocumentTypeID IS NULL THEN 0 ELSE 3 END) + (CASE WHEN CardID IS NULL THEN 0 ELSE 2 END) + (CASE WHEN PriceHeaderID IS NULL THEN 0 ELSE 1 END) Result FROM ForecastValues ORDER BY Result DESC");
        return this;
    }
}
