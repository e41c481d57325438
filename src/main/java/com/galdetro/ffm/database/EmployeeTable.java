/*
 * Declares the Employees table of employee records with parent ID, name, type data and a loaded
 * flag. EmployeeID, RouteName and EmployeeLoaded are NOT NULL, so every insert must supply them.
 */
package com.galdetro.ffm.database;

public class EmployeeTable extends Table {
    public static final String TABLE_NAME = "Employees";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "EmployeeID INTEGER NOT NULL",
                "EmployeeParentID INTEGER NULL",
                "EmployeeFullName TEXT NULL",
                "RouteName TEXT NOT NULL",
                "EmployeeTypeID INTEGER NULL",
                "EmployeeTypeName TEXT NULL",
                "EmployeeTypeOrder INTEGER NULL",
                "EmployeeLoaded INTEGER NOT NULL"
        };
    }
}
