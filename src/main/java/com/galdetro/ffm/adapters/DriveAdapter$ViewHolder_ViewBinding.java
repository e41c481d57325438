/*
 * Looks up a drive row's container, file name, file size, status indicator and header views by id
 * and stores them in the DriveAdapter.ViewHolder fields through ButterKnife. unbind clears all
 * five fields and drops the target, so the holder no longer refers to the row views. Subclasses
 * that add bindings must call this unbind from their own.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.StatusIndicator;

public class DriveAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DriveAdapter.ViewHolder target;

  public DriveAdapter$ViewHolder_ViewBinding(DriveAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup also checks the view's type against the class given, and names the field in the
    // error raised when the view is missing or of the wrong type.
    target.item = Utils.findRequiredViewAsType(source, R.id.item, "field 'item'", LinearLayout.class);
    target.file_name = Utils.findRequiredViewAsType(source, R.id.file_name, "field 'file_name'", TextView.class);
    target.file_size = Utils.findRequiredViewAsType(source, R.id.file_size, "field 'file_size'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DriveAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind throw instead of silently running
    // twice.
    this.target = null;

    target.item = null;
    target.file_name = null;
    target.file_size = null;
    target.status = null;
    target.header = null;
  }
}
