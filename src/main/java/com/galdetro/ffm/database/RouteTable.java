/*
 * Declares the Routes table: customer and employee IDs, visit week, day, date and order, and two
 * integer flags.
 */
package com.galdetro.ffm.database;

public class RouteTable extends Table {

    public static final String TABLE_NAME = "Routes";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] {
                "CustomerID INTEGER", "EmployeeID INTEGER", "VisitWeek INTEGER", "VisitDay INTEGER",
                "VisitDate INTEGER", "VisitOrder INTEGER", "AdditionalCustomer INTEGER", "HideWorkflow INTEGER"
        };
    }
}
