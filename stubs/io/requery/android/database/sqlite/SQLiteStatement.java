// Stand-in for io.requery:sqlite-android (served by no registry here): a compiled statement whose
// bindings stay until they are bound again. Like requery's, it holds no running statement between
// executions (sqlite-jdbc's would keep VACUUM from running): each execution prepares, binds and
// closes one.
package io.requery.android.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteStatement {
    private final SQLiteDatabase database;
    private final String sql;
    private final List<Object> bindings = new ArrayList<>();

    SQLiteStatement(SQLiteDatabase database, String sql) {
        this.database = database;
        this.sql = sql;
    }

    public void bindNull(int index) {
        bindObject(index, null);
    }

    public void bindLong(int index, long value) {
        bindObject(index, value);
    }

    public void bindString(int index, String value) {
        bindObject(index, value);
    }

    public void bindObject(int index, Object value) {
        while (bindings.size() < index)
            bindings.add(null);
        bindings.set(index - 1, value);
    }

    public void execute() {
        database.lock.lock();
        try (PreparedStatement statement = database.prepare(sql, bindings.toArray())) {
            statement.execute();
        } catch (SQLException e) {
            throw SQLiteDatabase.wrap(e);
        } finally {
            database.lock.unlock();
        }
    }

    public long executeInsert() {
        database.lock.lock();
        try (PreparedStatement statement = database.prepare(sql, bindings.toArray())) {
            statement.executeUpdate();
            return database.lastInsertRowId();
        } catch (SQLException e) {
            throw SQLiteDatabase.wrap(e);
        } finally {
            database.lock.unlock();
        }
    }

    public void close() {
        bindings.clear();
    }
}
