/*
 * Base for every table schema. Subclasses supply a name and column definitions, and this class
 * builds the CREATE TABLE, DROP TABLE, ALTER TABLE and parameterised INSERT statements from them.
 * The no-argument constructor stores getTableName() in tableName, and drop, addColumn and
 * compileStatementForInsert read that field. create calls getTableName() directly.
 */
package com.galdetro.ffm.database;

import android.database.SQLException;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Table {

    private String tableName;

    public Table() {
        // Subclasses return a compile-time constant, so the name is already available during this
        // superclass constructor.
        tableName = getTableName();
    }

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public Table drop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        return this;
    }

    public Table create(SQLiteDatabase db) {
        return create(db, null);
    }

    public Table create(SQLiteDatabase db, String postColumn) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("CREATE TABLE IF NOT EXISTS ");
        cmd.append(getTableName());
        cmd.append("(");
        // Columns are joined with commas. For Prices plus a postColumn this gives "CREATE TABLE IF
        // NOT EXISTS Prices(PriceHeaderID INTEGER,PriceName TEXT,ProductID INTEGER,Price
        // REAL,PRIMARY KEY (PriceHeaderID, ProductID));".
        cmd.append(StringUtils.join(getTableColumns(), ","));
        if (postColumn != null) {
            cmd.append(",");
            cmd.append(postColumn);
        }
        cmd.append(");");
        db.execSQL(cmd.toString());
        return this;
    }

    /**
     * Does nothing by default, and subclasses that need indexes override it.
     */
    public void createIndex(SQLiteDatabase db) { }

    public SQLiteStatement compileStatementForInsert(SQLiteDatabase db, String mode, Set<String> buffer) {
        StringBuilder cmd = new StringBuilder();
        // A null mode gives a plain INSERT. Otherwise the given text replaces the verb.
        cmd.append(mode == null ? "INSERT" : mode);
        cmd.append(" INTO ");
        cmd.append(tableName);
        cmd.append(" (");
        // Column names follow the set's iteration order, so values must be bound to the compiled
        // statement in that same order.
        cmd.append(StringUtils.join(buffer, ","));
        cmd.append(") VALUES (");
        // One placeholder per column with the trailing comma removed. Three columns give "?,?,?".
        cmd.append(StringUtils.removeEnd(StringUtils.repeat("?,", buffer.size()), ","));
        cmd.append(");");
        Log.d("Sync", cmd.toString());
        return db.compileStatement(cmd.toString());
    }

    public Table addColumn(SQLiteDatabase db, String params) {
        try {
            // Any SQLException is swallowed, so adding a column that already exists leaves the
            // table as it was and the chain goes on.
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + params);
        }
        catch (SQLException ignored) {
        }
        return this;
    }

    public String getTableName() {
        return null;
    }

    public String[] getTableColumns() {
        return null;
    }
}
