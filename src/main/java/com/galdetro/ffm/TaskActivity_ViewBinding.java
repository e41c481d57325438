/*
 * Sets TaskActivity's toolbar after the base binding has bound its views, and clears it on unbind
 * before the superclass clears the rest.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

/**
 * Binds the toolbar after the superclass binds its own views.
 */
public class TaskActivity_ViewBinding extends BaseActivity_ViewBinding {
  private TaskActivity target;

  public TaskActivity_ViewBinding(TaskActivity target) {
    // Binds against the window's decor view, so the toolbar is searched for in the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public TaskActivity_ViewBinding(TaskActivity target, View source) {
    super(target, source);

    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    TaskActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here makes any second unbind throw at the check above.
    this.target = null;

    target.toolbar = null;

    super.unbind();
  }
}
