/*
 * Binds the card, title and group views of a CardViewHolder from its item view by id, and clears
 * them again on unbind. ButterKnife's findRequiredView calls throw if a view is missing, and a
 * second unbind throws IllegalStateException.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class CardViewHolder_ViewBinding implements Unbinder {
    private CardViewHolder target;

    public CardViewHolder_ViewBinding(CardViewHolder target, View source) {
        this.target = target;

        target.card = Utils.findRequiredViewAsType(source, R.id.card, "field 'card'", CardView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.group = Utils.findRequiredView(source, R.id.group, "field 'group'");
    }

    @Override
    public void unbind() {
        CardViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing the fields makes any later unbind fail at the check
        // above.
        this.target = null;

        target.card = null;
        target.title = null;
        target.group = null;
    }
}
