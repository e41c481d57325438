// Stand-in for com.ashokvarma:sqlite-manager (served by no registry here): what its viewer asks of
// the app's database.
package com.ashokvarma.sqlitemanager;

import android.database.Cursor;

public interface SqliteDataRetriever {
    Cursor rawQuery(String query, String[] args);

    String getDatabaseName();

    void freeResources();
}
