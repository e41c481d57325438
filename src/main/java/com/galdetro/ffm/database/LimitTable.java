/*
 * Declares the Limits table and a LimitsView that scores each limit by specificity. The view
 * expands product-type limits into one row per matching product. drop removes the view before the
 * table, and create adds the view after the table. The view must be absent when create runs.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class LimitTable extends Table {

    public static final String TABLE_NAME = "Limits";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "DocumentLimitID INTEGER NOT NULL",
                "RouteID INTEGER NULL",
                "EmployeeID INTEGER NULL",
                "CustomerID INTEGER NULL",
                "WorkflowID INTEGER NULL",
                "MobileDocumentTypeID INTEGER NULL",
                "CardID INTEGER NULL",
                "PriceHeaderID INTEGER NULL",
                "ProductTypeID INTEGER NULL",
                "ProductID INTEGER NULL",
                "MinCount INTEGER NULL",
                "MinSum TEXT NULL",
                "MinWeight TEXT NULL",
                "MaxCount INTEGER NULL",
                "MaxSum TEXT NULL",
                "MaxWeight TEXT NULL",
                "Multiplicity INTEGER NULL",
                "LimitType INTEGER NOT NULL",
        };
    }

    @Override
    public Table create(SQLiteDatabase db) {
        super.create(db);
        // The LEFT JOIN turns a limit with a ProductTypeID into one row per product of that type,
        // and IFNULL takes that product's ID. When ProductTypeID is null the join never matches,
        // so the row keeps its own ProductID. Result adds 100 when ProductTypeID is null, then
        // scores keys like ForecastsView. For example, a null type with only CustomerID set gives
        // 100+10+5 = 115, so product-level limits sort above type-level ones.
        db.execSQL("CREATE VIEW LimitsView AS\n" +
                "SELECT IFNULL(p.ProductID, l.ProductID) AS ProductID, l.*,\n" +
                "CASE WHEN l.ProductTypeID IS NULL THEN 100 ELSE 0 END + (\n" +
                "    CASE WHEN l.CustomerID IS NULL THEN 0 ELSE 1 END +\n" +
                "    CASE WHEN l.WorkflowID IS NULL THEN 0 ELSE 1 END +\n" +
                "    CASE WHEN l.MobileDocumentTypeID IS NULL THEN 0 ELSE 1 END +\n" +
                "    CASE WHEN l.CardID IS NULL THEN 0 ELSE 1 END +\n" +
                "    CASE WHEN l.PriceHeaderID IS NULL THEN 0 ELSE 1 END) * 10 +\n" +
                "(CASE WHEN l.CustomerID IS NULL THEN 0 ELSE 5 END) +\n" +
                "(CASE WHEN l.WorkflowID IS NULL THEN 0 ELSE 4 END) +\n" +
                "(CASE WHEN l.MobileDocumentTypeID IS NULL THEN 0 ELSE 3 END) +\n" +
                "(CASE WHEN l.CardID IS NULL THEN 0 ELSE 2 END) +\n" +
                "(CASE WHEN l.PriceHeaderID IS NULL THEN 0 ELSE 1 END) AS Result FROM Limits l\n" +
                "LEFT JOIN Products p ON p.ProductTypeID = l.ProductTypeID\n" +
                "ORDER BY Result DESC");
        return this;
    }

    @Override
    public Table drop(SQLiteDatabase db) {
        // The view reads from Limits, so it is dropped first. It also has to be gone before create
        // builds it again.
        db.execSQL("DROP VIEW IF EXISTS LimitsView");
        return super.drop(db);
    }
}
