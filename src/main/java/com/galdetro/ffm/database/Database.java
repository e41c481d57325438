/*
 * Static access point to one shared SQLite database: init builds a DatabaseHelper, and every other
 * method goes through that helper, so init must run before any call here. Reads use the readable
 * handle and writes use the writable one. getColumnData turns cursor cells into Java values, and
 * single and the one* helpers build on it for one-value lookups.
 */
package com.galdetro.ffm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.SystemClock;

import com.ashokvarma.sqlitemanager.SqliteDataRetriever;
import com.galdetro.ffm.scriptable.NullCallable;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

public class Database {
    private static DatabaseHelper dbHelper;

    /* Type names:    "NULL",    "INTEGER",  "FLOAT",   "TEXT",    "BLOB" */
    public static Object getColumnData(Context cx, Scriptable scope, Cursor c, int i) {
        // Maps column i by its storage type: NULL to null, FLOAT to Float, INTEGER to Integer,
        // BLOB to byte[]. When a scope is given, text such as json:{"a":1} is parsed by Rhino
        // after the five-character prefix is cut. Any other text falls through to the plain string
        // return.
        int type = c.getType(i);

        switch (type) {
            case Cursor.FIELD_TYPE_NULL: return null;
            case Cursor.FIELD_TYPE_FLOAT: return c.getFloat(i);
            case Cursor.FIELD_TYPE_INTEGER: return c.getInt(i);
            case Cursor.FIELD_TYPE_BLOB: return c.getBlob(i);
            default:
                if (scope != null && type == Cursor.FIELD_TYPE_STRING && c.getString(i).startsWith("json:")) {
                    return NativeJSON.parse(cx, scope, c.getString(i).substring(5), new NullCallable());
                }
        }

        return c.getString(i);
    }

    public static boolean isInitialized() {
        return dbHelper != null;
    }

    /**
     * Closes the helper from an earlier init before replacing it, so switching names does not
     * leave the old database open.
     */
    public static void init(android.content.Context context, String database) {
        if (dbHelper != null) {
            dbHelper.close();
        }

        dbHelper = new DatabaseHelper(context, database);
    }

    public static Cursor query(String sql, Object... args) {
        SystemClock.elapsedRealtime();

        // The caller owns the returned cursor and must close it, as DictionaryTable.loadByType
        // does.
        Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, args);

        return c;
    }

    public static void exec(String sql, Object... args) {
        SystemClock.elapsedRealtime();

        dbHelper.getWritableDatabase().execSQL(sql, args);
    }

    public static int update(String table, ContentValues values, String where, Object... args) {
        return dbHelper.getWritableDatabase().update(table, SQLiteDatabase.CONFLICT_NONE, values, where, args);
    }

    /**
     * Returns column 0 of the first row. It returns null for no row, a NULL value or a caught
     * SQLException, so callers cannot tell these apart. The null scope means json: text comes back
     * unparsed.
     */
    public static Object single(String sql, Object... args) {
        try {
            SystemClock.elapsedRealtime();

            Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, args);
            try {
                Object result = null;
                if (c.moveToFirst()) {
                    result = Database.getColumnData(null, null, c, 0);
                }

                return result;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
        }

        return null;
    }

    public static String oneString(String sql, Object... args) {
        Object data = single(sql, args);
        if (data != null) {
            return data.toString();
        }
        return null;
    }

    /**
     * Parses the value's text: INTEGER 42 gives 42, but REAL 3.5 becomes "3.5", parseInt throws,
     * and the result is 0, the same as for no row.
     */
    public static int oneInt(String sql, Object... args) {
        String data = oneString(sql, args);
        if (data == null || data.length() == 0)
            return 0;

        try {
            return Integer.parseInt(data);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same parsing as oneInt, but it returns null instead of 0.
     */
    public static Integer oneInteger(String sql, Object... args) {
        String data = oneString(sql, args);
        if (data == null || data.length() == 0)
            return null;

        try {
            return Integer.parseInt(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static int delete(String table, String where, Object... args) {
        return dbHelper.getWritableDatabase().delete(table, where, args);
    }

    public static long insert(String table, ContentValues values) {
        return dbHelper.getWritableDatabase().insert(table, null, values);
    }

    /**
     * CONFLICT_REPLACE deletes a row that collides on a primary or unique key and inserts the new
     * one, which matters for composite keys such as DocumentStorage's.
     */
    public static long insertOrUpdate(String table, ContentValues values) {
        return dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static SQLiteDatabase open() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Reads the name before closing, because getName goes through the helper. dbHelper stays
     * assigned, so isInitialized still returns true.
     */
    public static boolean deleteDatabase(android.content.Context context) {
        String dbName = getName();

        dbHelper.close();

        return context.deleteDatabase(dbName);
    }

    public static File getPath(android.content.Context context) {
        return context.getDatabasePath(getName());
    }

    public static String getName() {
        return dbHelper.getDatabaseName();
    }

    /**
     * Inlines numbered placeholders: with args (5, "x"), "a = ?1 AND b = ?2" becomes "a = 5 AND b
     * = 'x'". A null argument becomes NULL.
     */
    private static String getQueryWithParams(String sql, Object[] args) {
        for(int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number)
                sql = sql.replace("?" + (i + 1), args[i].toString());
            else if (args[i] != null)
                sql = sql.replace("?" + (i + 1), "'" + args[i].toString() + "'");
            else
                sql = sql.replace("?" + (i + 1), "NULL");
        }
        return sql;
    }

    public static SqliteDataRetriever getDataRetriever() {
        // Adapter for the sqlitemanager library. freeResources does nothing, so the shared
        // database stays open for the app.
        return new SqliteDataRetriever() {
            @Override
            public Cursor rawQuery(String query, String[] args) {
                return dbHelper.getWritableDatabase().rawQuery(query, args);
            }

            @Override
            public String getDatabaseName() {
                return Database.getName();
            }

            @Override
            public void freeResources() {
                // do nothing
            }
        };
    }

}
