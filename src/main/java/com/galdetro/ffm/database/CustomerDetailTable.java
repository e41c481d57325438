/*
 * Declares the CustomerDetails table, which stores customer attributes as rows of text Key and
 * Value per CustomerID instead of fixed columns.
 */
package com.galdetro.ffm.database;

public class CustomerDetailTable extends Table {
    public static final String TABLE_NAME = "CustomerDetails";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "CustomerID INTEGER",
                "Key TEXT",
                "Value TEXT"
        };
    }
}
