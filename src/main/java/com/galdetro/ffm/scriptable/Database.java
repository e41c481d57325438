/*
 * Exposes the app's SQLite database to Rhino scripts as static functions of a Database object.
 * Each function receives the script arguments as an Object array, with SQL text or a table name
 * first and bind values after it. Reads go through the app's Database helper and are copied into
 * fresh script objects and arrays before the cursor is closed. Write functions accept an optional
 * database handle, as returned by open, in second place; otherwise they open the database
 * themselves.
 */
package com.galdetro.ffm.scriptable;

import android.content.ContentValues;
import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Database extends ScriptableObject {
    @Override
    public String getClassName() {
        return "Database";
    }

    @JSStaticFunction
    public static Object query(Context context, Scriptable scriptable, Object[] objects, Function function) {
        Cursor cursor = com.galdetro.ffm.database.Database.query(objects[0].toString(), Arrays.copyOfRange(objects, 1, objects.length));
        // Rows become script objects keyed by column name and are placed in the array at the
        // cursor's position. An empty result yields an array of length zero.
        Scriptable array = context.newArray(scriptable, cursor.getCount());
        if (cursor.moveToFirst()) {
            int columnCount = cursor.getColumnCount();
            do {
                Scriptable map = context.newObject(scriptable);
                for (int i = 0; i < columnCount; ++i) {
                    map.put(cursor.getColumnName(i), map, com.galdetro.ffm.database.Database.getColumnData(context, scriptable, cursor, i));
                }
                array.put(cursor.getPosition(), array, map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }

    @JSStaticFunction
    public static Object queryWithKey(Context context, Scriptable scriptable, Object[] objects, Function function) {
        // Here the first argument is the key column name, the SQL moves to second place, and bind
        // values start at the third.
        Cursor cursor = com.galdetro.ffm.database.Database.query(objects[1].toString(), Arrays.copyOfRange(objects, 2, objects.length));
        Scriptable array = context.newObject(scriptable);
        if (cursor.moveToFirst()) {
            int columnCount = cursor.getColumnCount();
            do {
                Scriptable map = context.newObject(scriptable);
                String key = null;
                for (int i = 0; i < columnCount; ++i) {
                    String column = cursor.getColumnName(i);
                    Object data = com.galdetro.ffm.database.Database.getColumnData(context, scriptable, cursor, i);
                    // Only the first column matching the key name becomes the key and is left out
                    // of the row object. Any later column with the same name is stored normally.
                    if (key == null && column.equals(objects[0].toString())) {
                        key = data.toString();
                    } else {
                        map.put(column, map, data);
                    }
                }
                // The key must parse as an integer, and rows sharing a key overwrite earlier ones.
                // For example, rows (Id 5, Name a) and (Id 5, Name b) keyed on Id leave {5: {Name:
                // b}}.
                array.put(Integer.valueOf(key), array, map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }

    @JSStaticFunction
    public static Object one(Context context, Scriptable scriptable, Object[] objects, Function function) {
        // Stays null when the query returns no rows; otherwise only the first row is copied.
        Object map = null;
        Cursor cursor = com.galdetro.ffm.database.Database.query(objects[0].toString(), Arrays.copyOfRange(objects, 1, objects.length));
        if (cursor.moveToFirst()) {
            map = context.newObject(scriptable);
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                ((Scriptable)map).put(cursor.getColumnName(i), (Scriptable)map, com.galdetro.ffm.database.Database.getColumnData(context, scriptable, cursor, i));
            }
        }
        cursor.close();
        return map;
    }

    @JSStaticFunction
    public static Object single(Context context, Scriptable scriptable, Object[] objects, Function function) {
        return com.galdetro.ffm.database.Database.single(objects[0].toString(), Arrays.copyOfRange(objects, 1, objects.length));
    }

    @JSStaticFunction
    public static void exec(Context context, Scriptable scriptable, Object[] objects, Function function) {
        com.galdetro.ffm.database.Database.exec(objects[0].toString(), Arrays.copyOfRange(objects, 1, objects.length));
    }

    @JSStaticFunction
    public static void insert(Context context, Scriptable scriptable, Object[] objects, Function function) {
        SQLiteDatabase db;
        NativeObject args;
        // A handle is taken only with exactly three arguments: table, handle, values. Otherwise
        // the values sit in second place and the default database is opened.
        if (objects.length == 3 && objects[1] instanceof SQLiteDatabase) {
            db = (SQLiteDatabase)objects[1];
            args = (NativeObject)objects[2];
        } else {
            db = com.galdetro.ffm.database.Database.open();
            args = (NativeObject)objects[1];
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<Object, Object> pair : args.entrySet()) {
            // Every value is stored through its string form, so numbers reach SQLite as text.
            values.put(pair.getKey().toString(), pair.getValue().toString());
        }
        db.insert(objects[0].toString(), null, values);
    }

    @JSStaticFunction
    public static void insertOrUpdate(Context context, Scriptable scriptable, Object[] objects, Function function) {
        SQLiteDatabase db;
        NativeObject args;
        if (objects.length == 3 && objects[1] instanceof SQLiteDatabase) {
            db = (SQLiteDatabase)objects[1];
            args = (NativeObject)objects[2];
        } else {
            db = com.galdetro.ffm.database.Database.open();
            args = (NativeObject)objects[1];
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<Object, Object> pair : args.entrySet()) {
            values.put(pair.getKey().toString(), pair.getValue().toString());
        }
        // CONFLICT_REPLACE makes a row that clashes with a unique or primary key constraint
        // replace the existing row instead of failing.
        db.insertWithOnConflict(objects[0].toString(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @JSStaticFunction
    public static void remove(Context context, Scriptable scriptable, Object[] objects, Function function) {
        // index marks where bind values start. (table, where, a) keeps index 2, so the where
        // clause is objects[1]; (table, db, where, a) bumps it to 3, so the where clause is
        // objects[2].
        int index = 2;
        SQLiteDatabase db;
        if (objects[1] instanceof SQLiteDatabase) {
            db = (SQLiteDatabase)objects[1];
            ++index;
        } else {
            db = com.galdetro.ffm.database.Database.open();
        }
        db.delete(objects[0].toString(), objects[index - 1].toString(), Arrays.copyOfRange(objects, index, objects.length));
    }

    @JSStaticFunction
    public static Object open(Context context, Scriptable scriptable, Object[] objects, Function function) {
        // The returned handle can be passed back to insert, insertOrUpdate or remove to use that
        // same database object.
        return com.galdetro.ffm.database.Database.open();
    }
}
