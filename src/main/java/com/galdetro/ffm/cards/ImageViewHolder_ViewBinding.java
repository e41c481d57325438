/*
 * Binds an ImageViewHolder to its layout: it looks up the grid and make_photo views in the source
 * view and sends each debounced click on make_photo to the holder's makePhoto. unbind undoes this
 * in reverse. It clears the holder's fields, detaches the click listener, and then lets the base
 * binding unbind.
 */
package com.galdetro.ffm.cards;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class ImageViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  private ImageViewHolder target;

  /**
   * Holds the make_photo view so unbind can still reach it and remove its listener after the
   * holder's own field is set to null.
   */
  private View view7f0a01e3;

  public ImageViewHolder_ViewBinding(final ImageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.grid = Utils.findRequiredViewAsType(source, R.id.grid, "field 'grid'", GridLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.make_photo, "field 'make_photo' and method 'makePhoto'");
    target.make_photo = Utils.castView(view, R.id.make_photo, "field 'make_photo'", AppCompatButton.class);
    view7f0a01e3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.makePhoto();
      }
    });
  }

  @Override
  public void unbind() {
    ImageViewHolder target = this.target;
    // target is cleared on the first call, so calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.grid = null;
    target.make_photo = null;

    view7f0a01e3.setOnClickListener(null);
    view7f0a01e3 = null;

    super.unbind();
  }
}
