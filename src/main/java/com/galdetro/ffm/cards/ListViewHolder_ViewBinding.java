/*
 * Binds a ListViewHolder's listView and create views from the source view. findRequiredViewAsType
 * throws if either view is missing or has the wrong type. unbind clears both views before the base
 * binding unbinds.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class ListViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  private ListViewHolder target;

  public ListViewHolder_ViewBinding(ListViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", LinearLayout.class);
    target.create = Utils.findRequiredViewAsType(source, R.id.create, "field 'create'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    ListViewHolder target = this.target;
    // A repeated unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.create = null;

    super.unbind();
  }
}
