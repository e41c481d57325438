/*
 * Connects NotificationActivity's notification list and filter board fields to required views
 * after the base binding. On unbind it clears its own target first, then those fields, then the
 * base binding; a second unbind throws.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.galdetro.ffm.widget.Filter;

public class NotificationActivity_ViewBinding extends BaseActivity_ViewBinding {
  private NotificationActivity target;

  public NotificationActivity_ViewBinding(NotificationActivity target) {
    // Searches the window's decor view, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public NotificationActivity_ViewBinding(NotificationActivity target, View source) {
    super(target, source);

    this.target = target;

    target.notification = Utils.findRequiredViewAsType(source, R.id.notification, "field 'notification'", RecyclerView.class);
    target.filterBoard = Utils.findRequiredViewAsType(source, R.id.filterBoard, "field 'filterBoard'", Filter.class);
  }

  @Override
  public void unbind() {
    NotificationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notification = null;
    target.filterBoard = null;

    super.unbind();
  }
}
