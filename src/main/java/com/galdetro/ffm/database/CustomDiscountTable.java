/*
 * Declares the CustomDiscounts table, which maps a price header and product pair to three REAL
 * discount levels; no key clause is passed, so the base Table's default create is used.
 */
package com.galdetro.ffm.database;

public class CustomDiscountTable extends Table {
    public static final String TABLE_NAME = "CustomDiscounts";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "PriceHeaderID INTEGER",
                "ProductID INTEGER",
                "DiscountLevel1 REAL",
                "DiscountLevel2 REAL",
                "DiscountLevel3 REAL"
        };
    }

}
