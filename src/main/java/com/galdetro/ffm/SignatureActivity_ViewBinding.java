/*
 * Binds SignatureActivity's signature_pad to the view with id signature_pad inside the given
 * source view, after the base class bindings. unbind nulls that field and can run only once; a
 * second call throws.
 */
package com.galdetro.ffm;

import android.view.View;

import butterknife.internal.Utils;

import com.github.gcacace.signaturepad.views.SignaturePad;

public class SignatureActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SignatureActivity target;

  public SignatureActivity_ViewBinding(SignatureActivity target) {
    // Uses the window's decor view as the root when no source view is given.
    this(target, target.getWindow().getDecorView());
  }

  public SignatureActivity_ViewBinding(SignatureActivity target, View source) {
    super(target, source);

    this.target = target;

    target.signature_pad = Utils.findRequiredViewAsType(source, R.id.signature_pad, "field 'signature_pad'", SignaturePad.class);
  }

  @Override
  public void unbind() {
    SignatureActivity target = this.target;
    // target is nulled on the first unbind, so a later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signature_pad = null;

    super.unbind();
  }
}
