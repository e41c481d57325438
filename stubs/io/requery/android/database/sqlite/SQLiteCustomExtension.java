// Stand-in for io.requery:sqlite-android (served by no registry here): a loadable SQLite extension
// named by path and entry point.
package io.requery.android.database.sqlite;

public final class SQLiteCustomExtension {
    public final String path;
    public final String entryPoint;

    public SQLiteCustomExtension(String path, String entryPoint) {
        this.path = path;
        this.entryPoint = entryPoint;
    }
}
