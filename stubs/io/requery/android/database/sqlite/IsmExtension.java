// Stand-in for the app's native SQLite extension libism.so (not in the sources): its two SQL
// functions, which keep a document's files inside DocumentStorage.Data.
//   store_document(rowid, file)   reads the file into Data of that DocumentStorage row;
//   restore_document(rowid, path) writes that row's Data to the file at path, making its folders.
// Each returns the number of bytes it moved.
package io.requery.android.database.sqlite;

import org.sqlite.Function;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class IsmExtension {
    private IsmExtension() {
    }

    static void register(Connection connection) throws SQLException {
        Function.create(connection, "store_document", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                try (PreparedStatement update = connection.prepareStatement("UPDATE DocumentStorage SET Data = ? WHERE rowid = ?")) {
                    byte[] data = Files.readAllBytes(new File(value_text(1)).toPath());
                    update.setBytes(1, data);
                    update.setLong(2, value_long(0));
                    update.executeUpdate();
                    result(data.length);
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            }
        });
        Function.create(connection, "restore_document", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                try (PreparedStatement select = connection.prepareStatement("SELECT Data FROM DocumentStorage WHERE rowid = ?")) {
                    select.setLong(1, value_long(0));
                    try (ResultSet rows = select.executeQuery()) {
                        byte[] data = rows.next() ? rows.getBytes(1) : null;
                        if (data == null) {
                            result(0);
                            return;
                        }
                        File file = new File(value_text(1));
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), data);
                        result(data.length);
                    }
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            }
        });
    }
}
