/*
 * Connects an AdditionalCustomerAdapter.ViewHolder to its views. The constructor looks up the
 * item, content and status views in the row and stores them in the holder's fields. unbind later
 * clears those fields so the holder no longer references the views.
 */
package com.galdetro.ffm.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class AdditionalCustomerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AdditionalCustomerAdapter.ViewHolder target;

  public AdditionalCustomerAdapter$ViewHolder_ViewBinding(AdditionalCustomerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.item = Utils.findRequiredView(source, R.id.item, "field 'item'");
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
  }

  @Override
  public void unbind() {
    AdditionalCustomerAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item = null;
    target.content = null;
    target.status = null;
  }
}
