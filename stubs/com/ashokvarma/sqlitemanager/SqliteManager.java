// Stand-in for com.ashokvarma:sqlite-manager (served by no registry here): instead of its database
// browser, a dialog that lists the tables of the database.
package com.ashokvarma.sqlitemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class SqliteManager {
    private SqliteManager() {
    }

    public static void launchSqliteManager(Context context, SqliteDataRetriever retriever, String authority) {
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = retriever.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"})) {
            while (cursor.moveToNext())
                tables.add(cursor.getString(0));
        }
        retriever.freeResources();
        new AlertDialog.Builder(context)
                .setTitle(retriever.getDatabaseName())
                .setItems(tables.toArray(new String[0]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
