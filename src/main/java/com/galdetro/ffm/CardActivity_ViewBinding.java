/*
 * Binds CardActivity's cards list on top of the base binding and clears it again on unbind.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

/**
 * Binds the cards list after the base binds pageProgress; the list is required.
 */
public class CardActivity_ViewBinding extends BaseActivity_ViewBinding {
  private CardActivity target;

  public CardActivity_ViewBinding(CardActivity target) {
    // Uses the window's decor view, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public CardActivity_ViewBinding(CardActivity target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the layout has no cards view of type RecyclerView.
    target.cards = Utils.findRequiredViewAsType(source, R.id.cards, "field 'cards'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CardActivity target = this.target;
    // Nulling target before clearing the field makes any second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cards = null;

    // The base binding is released last.
    super.unbind();
  }
}
