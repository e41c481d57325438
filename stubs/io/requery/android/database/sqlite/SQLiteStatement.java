// Stand-in for io.requery:sqlite-android (served by no registry here): a compiled statement whose
// bindings stay until they are bound again.
package io.requery.android.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SQLiteStatement {
    private final SQLiteDatabase database;
    private final PreparedStatement statement;

    SQLiteStatement(SQLiteDatabase database, PreparedStatement statement) {
        this.database = database;
        this.statement = statement;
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
        try {
            SQLiteDatabase.bind(statement, index, value);
        } catch (SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public void execute() {
        database.lock.lock();
        try {
            statement.execute();
        } catch (SQLException e) {
            throw SQLiteDatabase.wrap(e);
        } finally {
            database.lock.unlock();
        }
    }

    public long executeInsert() {
        database.lock.lock();
        try {
            statement.executeUpdate();
            return database.lastInsertRowId();
        } catch (SQLException e) {
            throw SQLiteDatabase.wrap(e);
        } finally {
            database.lock.unlock();
        }
    }
}
