// Stand-in for io.requery:sqlite-android (served by no registry here, and its native code would not
// load on the JVM). It hands every call on to SQLite through org.xerial:sqlite-jdbc and returns
// android.database.Cursor. Like requery's, a transaction belongs to the thread that began it: other
// threads wait until it ends.
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLiteDatabase {
    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;
    static final int CREATE_IF_NECESSARY = 0x10000000;
    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    final ReentrantLock lock = new ReentrantLock();
    private final Connection connection;
    /** One entry a nested transaction: whether it was marked successful. */
    private final Deque<Boolean> transactions = new ArrayDeque<>();
    private boolean failed;

    /**
     * Of the custom extensions, only one whose path is libism.so takes effect, by registering
     * IsmExtension on the connection. Other paths and every entry point are ignored, whereas
     * requery loads each named extension. The open flags are never read.
     */
    SQLiteDatabase(SQLiteDatabaseConfiguration configuration) {
        try {
            // Not through DriverManager: it hides a driver loaded by another class loader
            connection = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + configuration.path, new java.util.Properties());
            if (configuration.customExtensions != null) {
                for (SQLiteCustomExtension extension : configuration.customExtensions) {
                    if ("libism.so".equals(extension.path)) {
                        IsmExtension.register(connection);
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    static SQLiteException wrap(SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    static void bind(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof Boolean) {
            statement.setLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            statement.setDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.setLong(index, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else {
            statement.setString(index, value.toString());
        }
    }

    PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            bind(statement, i + 1, args[i]);
        }
        return statement;
    }

    public void execSQL(String sql) {
        lock.lock();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    public void execSQL(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            statement.execute();
        } catch (SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    /** Runs the query to its end and returns its rows. */
    public Cursor rawQuery(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args); ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    private int change(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * nullColumnHack is ignored, so empty values build an INSERT with no columns, which SQLite
     * rejects; requery instead inserts NULL into that column. When CONFLICT_IGNORE skips the row,
     * this returns the row id of an earlier insert, while requery returns -1.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        List<String> columns = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            columns.add(value.getKey());
            args.add(value.getValue());
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        lock.lock();
        try {
            change("INSERT" + CONFLICT_VALUES[conflictAlgorithm] + " INTO " + table + " (" + String.join(",", columns)
                    + ") VALUES (" + marks + ")", args.toArray());
            return lastInsertRowId();
        } finally {
            lock.unlock();
        }
    }

    /** Like the framework's insert: an error gives -1. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLiteException e) {
            return -1;
        }
    }

    public int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs) {
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            sets.add(value.getKey() + "=?");
            args.add(value.getValue());
        }
        if (whereArgs != null) {
            args.addAll(java.util.Arrays.asList(whereArgs));
        }
        return change("UPDATE" + CONFLICT_VALUES[conflictAlgorithm] + " " + table + " SET " + String.join(",", sets)
                + (whereClause == null ? "" : " WHERE " + whereClause), args.toArray());
    }

    public int delete(String table, String whereClause, Object[] whereArgs) {
        return change("DELETE FROM " + table + (whereClause == null ? "" : " WHERE " + whereClause), whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        lock.lock();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return new SQLiteStatement(this, sql);
        } catch (SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    long lastInsertRowId() {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("SELECT last_insert_rowid()")) {
            return rows.next() ? rows.getLong(1) : -1;
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /** The lock stays held by this thread until the matching endTransaction. */
    public void beginTransaction() {
        lock.lock();
        if (transactions.isEmpty()) {
            failed = false;
            execSQL("BEGIN EXCLUSIVE");
        }
        transactions.push(false);
    }

    /**
     * Requery throws IllegalStateException when no transaction is open or it is already marked.
     * Here the deque is popped instead: with none open this throws NoSuchElementException, and a
     * second mark passes silently.
     */
    public void setTransactionSuccessful() {
        transactions.pop();
        transactions.push(true);
    }

    /** A nested transaction that was not marked successful rolls back the outermost one. */
    public void endTransaction() {
        try {
            failed |= !transactions.pop();
            if (transactions.isEmpty()) {
                execSQL(failed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            lock.unlock();
        }
    }

    int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        return version;
    }

    void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw wrap(e);
        }
    }
}
