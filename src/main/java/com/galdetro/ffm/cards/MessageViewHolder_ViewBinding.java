/*
 * Binds a MessageViewHolder's message TextView from the source view, and throws if it is missing
 * or of another type. unbind clears it, then calls the base unbind.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class MessageViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  private MessageViewHolder target;

  public MessageViewHolder_ViewBinding(MessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
  }

  @Override
  public void unbind() {
    MessageViewHolder target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.message = null;

    super.unbind();
  }
}
