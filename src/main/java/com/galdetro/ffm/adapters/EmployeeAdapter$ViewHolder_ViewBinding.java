/*
 * Binds the five view fields of an employee row holder to views looked up by id in the row layout,
 * and sets them back to null on unbind.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class EmployeeAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EmployeeAdapter.ViewHolder target;

  /**
   * Each lookup throws if the id is absent or the view has another type, so the row layout must
   * contain all five views; the quoted string names the field in that error.
   */
  public EmployeeAdapter$ViewHolder_ViewBinding(EmployeeAdapter.ViewHolder target, View source) {
    this.target = target;

    target.item = Utils.findRequiredViewAsType(source, R.id.item, "field 'item'", LinearLayout.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    // Clearing the stored target first makes a second unbind throw IllegalStateException rather
    // than quietly nulling the fields again.
    EmployeeAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item = null;
    target.status = null;
    target.content = null;
    target.header = null;
    target.checkBox = null;
  }
}
