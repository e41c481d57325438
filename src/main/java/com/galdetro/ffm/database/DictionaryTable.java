/*
 * Declares the Dictionary table of typed id and value lists and reads it back as DictionaryItem
 * objects. loadByType queries one DictionaryType through Database.query and closes the cursor
 * itself. findById then searches such a list by numeric id.
 */
package com.galdetro.ffm.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DictionaryTable extends Table {
    public static final String TABLE_NAME = "Dictionary";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "DictionaryType TEXT",
                "Id TEXT",
                "Value TEXT",
                "Flags INTEGER",
                "IsDefault INTEGER",
                "ItemOrder INTEGER",
        };
    }

    public static List<DictionaryItem> loadByType(String type) {
        List<DictionaryItem> result = new ArrayList<>();

        // Sorted by ItemOrder. An unknown type yields an empty list, and IsDefault is true only
        // when it equals 1.
        Cursor c = Database.query("SELECT Id, Value, Flags, IsDefault FROM " + TABLE_NAME + " WHERE DictionaryType = ? ORDER BY ItemOrder", type);
        if (c.moveToFirst()) {
            do {
                result.add(new DictionaryItem(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3) == 1));
            } while(c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Matches only on the parsed idInt, so id "A1" is never found while "007" matches 7. The first
     * match wins, and null means no match.
     */
    public static DictionaryItem findById(int id, List<DictionaryItem> list) {
        for (DictionaryItem item : list) {
            if (item.idInt != null && item.idInt == id) {
                return item;
            }
        }

        return null;
    }

    public static class DictionaryItem {
        public String id;
        public Integer idInt;
        public String value;
        public Integer flags;
        public boolean isDefault;

        public DictionaryItem(String id, String value, Integer flags, boolean isDefault) {
            this.id = id;
            // A non-numeric id such as "A1" leaves idInt null. A null id ends up here too, since
            // parseInt throws NumberFormatException for null.
            try {
                this.idInt = Integer.parseInt(id);
            } catch (NumberFormatException ignored) {
                this.idInt = null;
            }
            this.value = value;
            this.flags = flags;
            this.isDefault = isDefault;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
