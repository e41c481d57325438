/*
 * A card holder with no content or behaviour of its own beyond the base holder. It supplies the
 * card_null layout through getView.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.R;

import org.mozilla.javascript.NativeArray;

public class NullViewHolder extends CardViewHolder {

    public NullViewHolder(NativeArray config, int employeeId, int customerId, String cardId, boolean readOnly, View view) {
        super(config, employeeId, customerId, cardId, readOnly, view);
    }

    /**
     * The layout is inflated with parent for its layout params but left unattached for the caller
     * to add.
     */
    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_null, parent, false);
    }
}
