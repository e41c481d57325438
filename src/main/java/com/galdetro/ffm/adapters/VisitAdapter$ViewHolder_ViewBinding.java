/*
 * Binds a VisitAdapter.ViewHolder's fields to the views of one visit row. Taps on both the row and
 * its status indicator go to the holder's onClick through debounced listeners. All six views are
 * required, so binding fails if the layout lacks any of them. unbind clears the holder's fields
 * and both listeners, and may be called only once.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class VisitAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VisitAdapter.ViewHolder target;

  /**
   * Holds the R.id.item view so unbind can remove its click listener after the holder's field is
   * nulled.
   */
  private View itemView;

  private View statusView;

  public VisitAdapter$ViewHolder_ViewBinding(final VisitAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.item, "field 'item' and method 'onClick'");
    target.item = Utils.castView(view, R.id.item, "field 'item'", LinearLayout.class);
    itemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    // The status indicator gets its own listener calling the same onClick, so tapping either the
    // row or the icon triggers the same action.
    view = Utils.findRequiredView(source, R.id.status, "field 'status' and method 'onClick'");
    target.status = Utils.castView(view, R.id.status, "field 'status'", StatusIndicator.class);
    statusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    target.lock = Utils.findRequiredViewAsType(source, R.id.lock, "field 'lock'", ImageView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    VisitAdapter.ViewHolder target = this.target;
    // Throws on a second call, when target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item = null;
    target.status = null;
    target.content = null;
    target.lock = null;
    target.header = null;
    target.progress = null;

    itemView.setOnClickListener(null);
    itemView = null;
    statusView.setOnClickListener(null);
    statusView = null;
  }
}
