/*
 * Wires PhotoListActivity's views after the base bindings: photo_list and addButton are found as
 * required views of their types, and a debounced click listener on the add button calls addClick.
 * unbind clears those fields and the listener, and a second call throws IllegalStateException
 * before the base class unbinds again.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PhotoListActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PhotoListActivity target;

  private View view7f0a008d;

  public PhotoListActivity_ViewBinding(PhotoListActivity target) {
    // Uses the window's decor view as the root for finding views.
    this(target, target.getWindow().getDecorView());
  }

  public PhotoListActivity_ViewBinding(final PhotoListActivity target, View source) {
    super(target, source);

    this.target = target;

    target.photo_list = Utils.findRequiredViewAsType(source, R.id.photo_list, "field 'photo_list'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.addButton, "field 'addButton' and method 'addClick'");
    target.addButton = Utils.castView(view, R.id.addButton, "field 'addButton'", FloatingActionButton.class);
    view7f0a008d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addClick();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the check above.
    this.target = null;

    target.photo_list = null;
    target.addButton = null;

    view7f0a008d.setOnClickListener(null);
    view7f0a008d = null;

    super.unbind();
  }
}
