/*
 * Attaches the views of a LegalAdapter.ViewHolder by looking up the item, status and content IDs
 * in the row view and casting each one to its field type, and detaches them again in unbind.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class LegalAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LegalAdapter.ViewHolder target;

  public LegalAdapter$ViewHolder_ViewBinding(LegalAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws when its ID is missing from the row view, naming the field in the
    // message.
    target.item = Utils.findRequiredViewAsType(source, R.id.item, "field 'item'", LinearLayout.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
  }

  @Override
  public void unbind() {
    LegalAdapter.ViewHolder target = this.target;
    // A second unbind fails, because the target reference is dropped just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item = null;
    target.status = null;
    target.content = null;
  }
}
