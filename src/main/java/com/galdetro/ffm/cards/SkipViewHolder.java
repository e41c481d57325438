/*
 * Card holder that inflates an empty card layout and, on load, marks itself as skipped, rechecks
 * the card state and reports zero items.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.R;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class SkipViewHolder extends CardViewHolder {
    public SkipViewHolder(NativeArray cards, int index, int type, String title, boolean readOnly, View root) {
        super(cards, index, type, title, readOnly, root);
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_null, parent, false);
    }

    @Override
    public int load(NativeObject parameters) {
        // The base load result is discarded; this card always returns 0, so callers treat it as
        // empty.
        super.load(parameters);
        setSkip(true);
        checkCardState();
        return 0;
    }
}
