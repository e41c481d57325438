/*
 * Connects a Filter.RangeItem to the five views of its inflated range layout by id, and
 * disconnects them again when unbind runs.
 */
package com.galdetro.ffm.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.slider.RangeSlider;
import com.galdetro.ffm.R;

public class Filter$RangeItem_ViewBinding implements Unbinder {
  private Filter.RangeItem target;

  @UiThread
  public Filter$RangeItem_ViewBinding(Filter.RangeItem target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view has another type,
    // so every one of these ids must be in the layout passed in.
    target.editTextFrom = Utils.findRequiredViewAsType(source, R.id.editTextFrom, "field 'editTextFrom'", EditText.class);
    target.editTextTo = Utils.findRequiredViewAsType(source, R.id.editTextTo, "field 'editTextTo'", EditText.class);
    target.checkBoxEnabled = Utils.findRequiredViewAsType(source, R.id.checkBoxEnabled, "field 'checkBoxEnabled'", CheckBox.class);
    target.slider = Utils.findRequiredViewAsType(source, R.id.rangeSlider, "field 'slider'", RangeSlider.class);
    target.textViewCount = Utils.findRequiredViewAsType(source, R.id.textViewCount, "field 'textViewCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Filter.RangeItem target = this.target;
    // A second unbind throws instead of passing silently; target is cleared before the fields, so
    // the binding keeps no reference to the item afterwards.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextFrom = null;
    target.editTextTo = null;
    target.checkBoxEnabled = null;
    target.slider = null;
    target.textViewCount = null;
  }
}
