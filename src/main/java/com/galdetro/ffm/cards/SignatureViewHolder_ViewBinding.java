/*
 * Binds the views of a signature card holder from its root view into the holder's fields, wires
 * two click actions, and undoes all of this in unbind. The constructor looks up each required view
 * by id and casts it to the field's type. For the status layout and the delete button it also
 * keeps the view, so their debounced click listeners can be removed later. A second unbind call
 * throws, because the first one clears the target reference.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

public class SignatureViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private SignatureViewHolder target;

  private View statusLayoutView;

  private View actionDeleteView;

  public SignatureViewHolder_ViewBinding(final SignatureViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    View view;
    // One view is both the status_layout field and the tap target that calls sign, so it is found
    // once and then cast.
    view = Utils.findRequiredView(source, R.id.status_layout, "field 'status_layout' and method 'sign'");
    target.status_layout = Utils.castView(view, R.id.status_layout, "field 'status_layout'", LinearLayout.class);
    statusLayoutView = view;
    // The debouncing listener collapses rapid repeated taps, so a burst of taps does not call sign
    // several times at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sign();
      }
    });
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    view = Utils.findRequiredView(source, R.id.action_delete, "field 'action_delete' and method 'delete'");
    target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
    actionDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delete();
      }
    });
    target.signature = Utils.findRequiredViewAsType(source, R.id.signature, "field 'signature'", ImageView.class);
  }

  @Override
  public void unbind() {
    SignatureViewHolder target = this.target;
    // A null target means unbind already ran, so a repeat call fails loudly instead of touching
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.status = null;
    target.status_layout = null;
    target.content = null;
    target.action_delete = null;
    target.signature = null;

    // Listeners are detached before the references are dropped, so the views no longer call back
    // into the released holder.
    statusLayoutView.setOnClickListener(null);
    statusLayoutView = null;
    actionDeleteView.setOnClickListener(null);
    actionDeleteView = null;

    // The parent's bindings are cleared last, after this level's fields and listeners.
    super.unbind();
  }
}
