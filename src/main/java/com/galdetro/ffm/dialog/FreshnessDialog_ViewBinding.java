/*
 * Connects the layout to FreshnessDialog. The constructor fills the dialog's datePicker and
 * quantityInput fields, then sends taps on btnClear and btnSet to clear() and set() through
 * debounced listeners. unbind() undoes all of this and may run only once; a second call throws
 * IllegalStateException.
 */
package com.galdetro.ffm.dialog;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class FreshnessDialog_ViewBinding implements Unbinder {
  private FreshnessDialog target;

  /**
   * Held so that unbind() can remove the click listener from the Clear button.
   */
  private View view2131361977;

  /**
   * Held so that unbind() can remove the click listener from the Set button.
   */
  private View view2131361978;

  public FreshnessDialog_ViewBinding(FreshnessDialog target, View source) {
    this.target = target;

    View view;
    target.datePicker = Utils.findRequiredViewAsType(source, R.id.datePicker, "field 'datePicker'", DatePicker.class);
    target.quantityInput = Utils.findRequiredViewAsType(source, R.id.editText, "field 'quantityInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnClear, "method 'clear'");
    view2131361977 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clear();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSet, "method 'set'");
    view2131361978 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.set();
      }
    });
  }

  @Override
  public void unbind() {
    FreshnessDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind() call hit the IllegalStateException above.
    this.target = null;

    target.datePicker = null;
    target.quantityInput = null;

    view2131361977.setOnClickListener(null);
    view2131361977 = null;
    view2131361978.setOnClickListener(null);
    view2131361978 = null;
  }
}
