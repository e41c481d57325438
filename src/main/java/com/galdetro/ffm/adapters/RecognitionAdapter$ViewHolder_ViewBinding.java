/*
 * Connects a RecognitionAdapter.ViewHolder to its views in ButterKnife style. The constructor
 * looks up each view in source, stores it in the holder's fields, and attaches debounced click
 * listeners that call onDelete, onEdit or onReport. The status, content, delete and action views
 * are required, while edit and report may be missing from the layout. unbind reverses this once:
 * it nulls the holder's fields and detaches the listeners, using the views kept in this object's
 * own fields.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class RecognitionAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RecognitionAdapter.ViewHolder target;

  /**
   * Kept here so unbind can remove the click listener after the holder's field has been nulled.
   */
  private View actionDeleteView;

  private View editView;

  private View reportView;

  public RecognitionAdapter$ViewHolder_ViewBinding(final RecognitionAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    // findRequiredView fails when the view is missing, so the delete listener is always attached
    // and unbind can clear it without a null check.
    view = Utils.findRequiredView(source, R.id.action_delete, "field 'action_delete'");
    target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
    actionDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDelete();
      }
    });
    // Plain findViewById is used because the edit button is optional: a missing view leaves
    // target.edit null and attaches no listener.
    view = source.findViewById(R.id.edit);
    target.edit = Utils.castView(view, R.id.edit, "field 'edit'", AppCompatButton.class);
    if (view != null) {
      editView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEdit();
        }
      });
    }
    view = source.findViewById(R.id.report);
    target.report = Utils.castView(view, R.id.report, "field 'report'", AppCompatButton.class);
    if (view != null) {
      reportView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onReport();
        }
      });
    }
    target.action = Utils.findRequiredView(source, R.id.action, "field 'action'");
  }

  @Override
  public void unbind() {
    RecognitionAdapter.ViewHolder target = this.target;
    // A second call throws instead of silently doing nothing, because the first call nulled
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.status = null;
    target.content = null;
    target.action_delete = null;
    target.edit = null;
    target.report = null;
    target.action = null;

    actionDeleteView.setOnClickListener(null);
    actionDeleteView = null;
    // Only the optional views need null checks, since they stay null when the layout lacks them.
    if (editView != null) {
      editView.setOnClickListener(null);
      editView = null;
    }
    if (reportView != null) {
      reportView.setOnClickListener(null);
      reportView = null;
    }
  }
}
