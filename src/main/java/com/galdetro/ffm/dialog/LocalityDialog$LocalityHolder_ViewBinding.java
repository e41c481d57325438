/*
 * Wires a locality tree row's three views into its holder and releases them again. The constructor
 * finds each view by id in the inflated row and casts it to the field's type, throwing with the
 * field name in the message if a view is missing. unbind nulls the fields and works once; a second
 * call throws.
 */
package com.galdetro.ffm.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class LocalityDialog$LocalityHolder_ViewBinding implements Unbinder {
  private LocalityDialog.LocalityHolder target;

  public LocalityDialog$LocalityHolder_ViewBinding(LocalityDialog.LocalityHolder target,
      View source) {
    this.target = target;

    target.tvValue = Utils.findRequiredViewAsType(source, R.id.node_value, "field 'tvValue'", TextView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.arrow_icon, "field 'arrowView'", TextView.class);
    target.nodeSelector = Utils.findRequiredViewAsType(source, R.id.node_selector, "field 'nodeSelector'", CheckBox.class);
  }

  @Override
  public void unbind() {
    LocalityDialog.LocalityHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvValue = null;
    target.arrowView = null;
    target.nodeSelector = null;
  }
}
