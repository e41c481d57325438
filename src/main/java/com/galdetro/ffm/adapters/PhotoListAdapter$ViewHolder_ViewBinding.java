/*
 * Attaches PhotoListAdapter.ViewHolder fields to the row's views and wires the delete button to
 * onDelete. The photo view must exist. Content and the delete button may be absent from a layout,
 * and their fields are then left null. unbind clears the fields and removes the delete listener.
 */
package com.galdetro.ffm.adapters;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.RoundedImageView;

public class PhotoListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PhotoListAdapter.ViewHolder target;

  private View actionDeleteView;

  public PhotoListAdapter$ViewHolder_ViewBinding(final PhotoListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.photo = Utils.findRequiredViewAsType(source, R.id.photo, "field 'photo'", RoundedImageView.class);
    target.content = Utils.findOptionalViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    View view;
    view = source.findViewById(R.id.action_delete);
    // castView passes a null view through, so a layout without a delete button leaves the field
    // null.
    target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
    if (view != null) {
      // Kept so that unbind can remove the click listener it sets.
      actionDeleteView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDelete();
        }
      });
    }
  }

  @Override
  public void unbind() {
    PhotoListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photo = null;
    target.content = null;
    target.action_delete = null;

    if (actionDeleteView != null) {
      actionDeleteView.setOnClickListener(null);
      actionDeleteView = null;
    }
  }
}
