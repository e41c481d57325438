/*
 * Points the locality filter at the LegalEntities table and its LegalEntitiesLocality table, which
 * LocalityFilter hands to its dialog.
 */
package com.galdetro.ffm.widget;

import android.content.Context;

public class LegalEntitiesLocalityFilter extends LocalityFilter {
    public LegalEntitiesLocalityFilter(Context context) {
        super(context);
    }

    @Override
    String getFilterTable() {
        return "LegalEntities";
    }

    @Override
    String getLocalityTable() {
        return "LegalEntitiesLocality";
    }
}
