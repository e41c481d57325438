/*
 * Binds the three view fields of a goal row holder to views looked up by id in the row layout, and
 * sets them back to null on unbind.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.StatusIndicator;

public class GoalAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GoalAdapter.ViewHolder target;

  /**
   * Each lookup throws if the id is absent or the view has another type, so the goal row layout
   * must contain all three views.
   */
  public GoalAdapter$ViewHolder_ViewBinding(GoalAdapter.ViewHolder target, View source) {
    this.target = target;

    target.item = Utils.findRequiredViewAsType(source, R.id.item, "field 'item'", LinearLayout.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
  }

  @Override
  public void unbind() {
    // Clearing the stored target first makes a second unbind throw IllegalStateException.
    GoalAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item = null;
    target.status = null;
    target.content = null;
  }
}
