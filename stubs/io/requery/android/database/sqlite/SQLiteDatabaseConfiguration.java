// Stand-in for io.requery:sqlite-android (served by no registry here): how a database is opened.
package io.requery.android.database.sqlite;

import java.util.List;

public final class SQLiteDatabaseConfiguration {
    public final String path;
    public final int openFlags;
    public final List<SQLiteCustomExtension> customExtensions;

    public SQLiteDatabaseConfiguration(String path, int openFlags, List<?> customFunctions,
                                       List<?> functions, List<SQLiteCustomExtension> customExtensions) {
        this.path = path;
        this.openFlags = openFlags;
        this.customExtensions = customExtensions;
    }
}
