/*
 * A location card that overrides only getVisitParam, returning -1 where LocationInViewHolder
 * returns 1.
 */
package com.galdetro.ffm.cards;

import android.view.View;

import org.mozilla.javascript.NativeArray;

public class LocationOutViewHolder extends LocationViewHolder {

    public LocationOutViewHolder(NativeArray config, int employeeId, int customerId, String cardId, boolean readOnly, View view) {
        super(config, employeeId, customerId, cardId, readOnly, view);
    }

    @Override
    public int getVisitParam() {
        return -1;
    }

}
