/*
 * Declares the PriceMappings table, which links price header, document type, customer and return
 * reason IDs, with no key.
 */
package com.galdetro.ffm.database;

public class PriceMappingTable extends Table {

    public static final String TABLE_NAME = "PriceMappings";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "PriceHeaderID INTEGER", "PocketDocumentTypeID INTEGER", "CustomerID INTEGER", "ReturnReasonID INTEGER" };
    }
}
