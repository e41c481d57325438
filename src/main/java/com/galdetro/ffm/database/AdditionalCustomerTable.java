/*
 * Declares the AdditionalCustomers table: integer employee, customer and day columns plus a text
 * DocumentID, which older databases also get through an ALTER in DatabaseHelper.onUpgrade.
 */
package com.galdetro.ffm.database;

public class AdditionalCustomerTable extends Table {
    public static final String TABLE_NAME = "AdditionalCustomers";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "EmployeeID INTEGER",
                "CustomerID INTEGER",
                "DocumentID TEXT",
                "Day INTEGER"
        };
    }
}
