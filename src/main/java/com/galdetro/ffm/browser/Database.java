/*
 * Gives page JavaScript calls that run a SQL query and return the rows as JSON array text, read
 * saved preference values, and read a stored document file as text. query walks the returned
 * cursor row by row and builds one JSON object per row, keyed by column name.
 */
package com.galdetro.ffm.browser;

import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public class Database {
    @JavascriptInterface
    public String query(String sql) {
        Cursor cursor = com.galdetro.ffm.database.Database.query(sql);
        JsonArray array = new JsonArray();
        // If there are no rows, the array stays empty and "[]" is returned.
        if (cursor.moveToFirst()) {
            int count = cursor.getColumnCount();
            do {
                JsonObject obj = new JsonObject();
                for (int i = 0; i < count; i++) {
                    // Each value is stored by its column type. Floats are read with getFloat, so
                    // they are narrowed to float, and integers are read with getLong. Every other
                    // type, text included, is read with getString. If two columns share a name,
                    // the later one replaces the earlier in the object.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            obj.add(cursor.getColumnName(i), JsonNull.INSTANCE);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            obj.addProperty(cursor.getColumnName(i), cursor.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            obj.addProperty(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        default:
                            obj.addProperty(cursor.getColumnName(i), cursor.getString(i));
                            break;
                    }
                }
                array.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array.toString();
    }

    @JavascriptInterface
    public int getInt(String key) {
        // A missing key yields 0, so a stored 0 can't be told apart from an absent key.
        return Preferences.Current.getInt(key, 0);
    }

    @JavascriptInterface
    public String getString(String key) {
        // A missing key yields null.
        return Preferences.Current.getString(key, null);
    }

    @JavascriptInterface
    public String document(String docId) {
        // The file is "documents/<docId>.smd". Any read failure, including a missing file, returns
        // null instead of throwing.
        File file = Storage.getDataStorageFile("documents/" + docId + ".smd");
        try {
            return FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (Exception ex) {
            return null;
        }
    }
}
