/*
 * Declares the StockBalance table of product quantities per warehouse name, with no key.
 */
package com.galdetro.ffm.database;

public class StockBalanceTable extends Table {

    public static final String TABLE_NAME = "StockBalance";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "ProductID INTEGER", "WarehouseName TEXT", "Quantity INTEGER" };
    }
}
