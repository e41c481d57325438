/*
 * Declares the Prices table with a composite primary key and lists the distinct prices for one
 * product. loadPriceNames runs a query, copies each row into a PriceName, and flags the one
 * matching a given price ID. PriceName compares by id alone, so instances built from only an id
 * can stand for full ones in collections.
 */
package com.galdetro.ffm.database;

import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PriceTable extends Table {

    public static final String TABLE_NAME = "Prices";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "PriceHeaderID INTEGER", "PriceName TEXT", "ProductID INTEGER", "Price REAL" };
    }

    @Override
    public Table create(SQLiteDatabase db) {
        // The primary key on (PriceHeaderID, ProductID) is added after the columns, so each price
        // list holds at most one price per product.
        return create(db, "PRIMARY KEY (PriceHeaderID, ProductID)");
    }

    public static List<PriceName> loadPriceNames(String currentPriceId, String currentProductId) {
        List<PriceName> priceNames = new ArrayList<PriceName>();
        // The product ID is bound as a query argument, and rows come back sorted by PriceName.
        // DISTINCT collapses repeated header and name pairs.
        Cursor cursor = Database.query("SELECT DISTINCT PriceHeaderID AS PriceID, PriceName FROM Prices WHERE ProductID = ? ORDER BY PriceName", currentProductId);
        if (cursor.moveToFirst())
            do
                priceNames.add(new PriceName(cursor.getString(0), cursor.getString(1), cursor.getString(0).equals(currentPriceId)));
            while (cursor.moveToNext());
        // The cursor is closed once all rows are copied. An empty result returns an empty list.
        cursor.close();
        return priceNames;
    }

    /**
     * One price list entry. mark is true when its id matched the currentPriceId passed to
     * loadPriceNames.
     */
    public static class PriceName {
        public String id;
        public String name;
        public boolean mark;

        /**
         * Leaves name null and mark false. Because equals and hashCode read only id, this instance
         * matches any full PriceName with the same id.
         */
        public PriceName(String id) {
            this.id = id;
        }

        public PriceName(String id, String name, boolean mark) {
            this.id = id;
            this.name = name;
            this.mark = mark;
        }

        @Override
        public String toString() {
            // The name is returned, so a list or adapter that uses toString shows the price name.
            return name;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Two null ids count as equal, and hashCode returns 0 for a null id, which keeps the
            // two methods consistent.
            return (id == null && ((PriceName)obj).id == null) || (id != null && id.equals(((PriceName)obj).id));
        }
    }
}
