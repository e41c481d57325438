/*
 * Names the RoutesAdditional table and its seven integer columns, each declared NULL-able.
 * DatabaseHelper creates it on a fresh install and for databases upgraded from below version 34.
 */
package com.galdetro.ffm.database;

public class AdditionalRouteTable extends Table {

    public static final String TABLE_NAME = "RoutesAdditional";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "EmployeeID INTEGER NULL",
                "CustomerID INTEGER NULL",
                "VisitWeek INTEGER NULL",
                "VisitDay INTEGER NULL",
                "VisitOrder INTEGER NULL",
                "VisitDate INTEGER NULL",
                "AdditionalCustomer INTEGER NULL"
        };
    }

}
