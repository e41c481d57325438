/*
 * Sets DriveActivity's drive list after the base binding and, on unbind, clears it before the base
 * releases its own fields.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

/**
 * Binds the required drive list.
 */
public class DriveActivity_ViewBinding extends BaseActivity_ViewBinding {
  private DriveActivity target;

  public DriveActivity_ViewBinding(DriveActivity target) {
    // Binds against the decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public DriveActivity_ViewBinding(DriveActivity target, View source) {
    super(target, source);

    this.target = target;

    // Throws if the layout lacks a RecyclerView with the drive id.
    target.drive = Utils.findRequiredViewAsType(source, R.id.drive, "field 'drive'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DriveActivity target = this.target;
    // A repeated unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drive = null;

    super.unbind();
  }
}
