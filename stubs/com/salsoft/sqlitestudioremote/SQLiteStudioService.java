// Stand-in for SQLiteStudio's remote-access service (served by no registry here): the desktop
// SQLiteStudio would reach the app's databases through it. The stand-in opens no port.
package com.salsoft.sqlitestudioremote;

import android.content.Context;

public final class SQLiteStudioService {
    private static final SQLiteStudioService INSTANCE = new SQLiteStudioService();

    private SQLiteStudioService() {
    }

    public static SQLiteStudioService instance() {
        return INSTANCE;
    }

    public void setPort(int port) {
    }

    public void start(Context context) {
    }

    public void stop() {
    }
}
