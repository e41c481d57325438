/*
 * Points the LocalityFilter at the Customers table and its CustomersLocality table.
 */
package com.galdetro.ffm.widget;

import android.content.Context;

public class CustomersLocalityFilter extends LocalityFilter {

    public CustomersLocalityFilter(Context context) {
        super(context);
    }

    @Override
    String getFilterTable() {
        return "Customers";
    }

    @Override
    String getLocalityTable() {
        return "CustomersLocality";
    }

}
