/*
 * Connects ChangePricePage's fields to their views by id in the page's root view, and fails with a
 * descriptive error when a view is missing or has the wrong type. Clicks on the positive button
 * reach onPositive through a debouncing listener. unbind clears every reference and the click
 * listener so the page no longer holds the views, and it can run only once.
 */
package com.galdetro.ffm.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.galdetro.ffm.R;

public class ChangePricePage_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private ChangePricePage target;

  /**
   * Kept only so that unbind can remove the click listener it installed.
   */
  private View view7f0a028e;

  public ChangePricePage_ViewBinding(ChangePricePage target, View source) {
    this.target = target;

    target.spinnerPrice = Utils.findRequiredViewAsType(source, R.id.spinnerPrice, "field 'spinnerPrice'", Spinner.class);
    target.editTextPrice = Utils.findRequiredViewAsType(source, R.id.editTextPrice, "field 'editTextPrice'", EditText.class);
    target.editTextPriceVAT = Utils.findRequiredViewAsType(source, R.id.editTextPriceVAT, "field 'editTextPriceVAT'", EditText.class);
    target.editTextDiscountUnique = Utils.findRequiredViewAsType(source, R.id.editTextDiscountUnique, "field 'editTextDiscountUnique'", EditText.class);
    target.spinnerDiscountType = Utils.findRequiredViewAsType(source, R.id.spinnerDiscountType, "field 'spinnerDiscountType'", Spinner.class);
    target.editTextPriceTitle = Utils.findRequiredViewAsType(source, R.id.editTextPriceTitle, "field 'editTextPriceTitle'", TextView.class);
    target.editTextPriceVATTitle = Utils.findRequiredViewAsType(source, R.id.editTextPriceVATTitle, "field 'editTextPriceVATTitle'", TextView.class);
    target.editTextDiscountUniqueTitle = Utils.findRequiredViewAsType(source, R.id.editTextDiscountUniqueTitle, "field 'editTextDiscountUniqueTitle'", TextView.class);
    target.editTextDiscountTypeTitle = Utils.findRequiredViewAsType(source, R.id.editTextDiscountTypeTitle, "field 'editTextDiscountTypeTitle'", TextView.class);
    // One lookup serves both the field and the click handler, and the description names both for
    // the error message.
    View view = Utils.findRequiredView(source, R.id.positive, "field 'positive' and method 'onPositive'");
    target.positive = Utils.castView(view, R.id.positive, "field 'positive'", MaterialButton.class);
    view7f0a028e = view;
    // Drops further clicks that arrive before the next frame, so a double tap cannot confirm the
    // dialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPositive();
      }
    });
  }

  @Override
  public void unbind() {
    ChangePricePage target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinnerPrice = null;
    target.editTextPrice = null;
    target.editTextPriceVAT = null;
    target.editTextDiscountUnique = null;
    target.spinnerDiscountType = null;
    target.editTextPriceTitle = null;
    target.editTextPriceVATTitle = null;
    target.editTextDiscountUniqueTitle = null;
    target.editTextDiscountTypeTitle = null;
    target.positive = null;

    // Removing the listener stops the button from keeping the page reachable.
    view7f0a028e.setOnClickListener(null);
    view7f0a028e = null;
  }
}
