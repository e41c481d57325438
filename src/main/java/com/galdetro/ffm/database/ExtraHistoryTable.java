/*
 * Declares the ExtraHistory table of typed integer history values, one per row, tagged with a text
 * date, a document, a customer and a product.
 */
package com.galdetro.ffm.database;

public class ExtraHistoryTable extends Table {
    public static final String TABLE_NAME = "ExtraHistory";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "TheDate TEXT",
                "DocumentID TEXT",
                "CustomerID INTEGER",
                "ProductID INTEGER",
                "HistoryType INTEGER",
                "HistoryValue INTEGER"
        };
    }

}
