/*
 * Declares the Products table keyed by ProductID. LimitsView joins on ProductTypeID to expand
 * type-level limits into per-product rows.
 */
package com.galdetro.ffm.database;

public class ProductTable extends Table {

    public static final String TABLE_NAME = "Products";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "ProductID INTEGER PRIMARY KEY",
                "ProductName TEXT",
                "ProductTypeID INTEGER",
                "Manufacturer TEXT",
                "Brand TEXT",
                "Category TEXT",
                "MainGroup TEXT",
                "SubGroup TEXT",
                "UnitWeight REAL",
                "Units INTEGER",
                "UnitTypeID INTEGER",
                "ProductColor TEXT",
                "ProductOrder INTEGER"
        };
    }
}
