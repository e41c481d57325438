/*
 * Wires USBStatusActivity's annotated fields and click handlers to the views of its layout and
 * removes them again. The constructor looks each view up by id, stores it in the matching activity
 * field and attaches debounced click listeners that call onTest, onOk and onSettings; unbind
 * reverses all of it.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class USBStatusActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private USBStatusActivity target;

  /**
   * These three views are kept only so unbind can remove their click listeners: view7f0a00c5 holds
   * button_test, view7f0a00c3 button_ok and view7f0a00c4 button_settings.
   */
  private View view7f0a00c5;

  private View view7f0a00c3;

  private View view7f0a00c4;

  public USBStatusActivity_ViewBinding(USBStatusActivity target) {
    // Without an explicit source, views are searched in the window's decor view, so setContentView
    // must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public USBStatusActivity_ViewBinding(final USBStatusActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if an id is missing or the view has the wrong type, and the quoted
    // text names the field in that error.
    target.text_status = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'text_status'", TextView.class);
    target.toggle_connect = Utils.findRequiredViewAsType(source, R.id.toggle_connect, "field 'toggle_connect'", ToggleButton.class);
    target.text_log = Utils.findRequiredViewAsType(source, R.id.text_log, "field 'text_log'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_test, "field 'button_test' and method 'onTest'");
    target.button_test = Utils.castView(view, R.id.button_test, "field 'button_test'", Button.class);
    view7f0a00c5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTest();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_ok, "field 'button_ok' and method 'onOk'");
    target.button_ok = Utils.castView(view, R.id.button_ok, "field 'button_ok'", Button.class);
    view7f0a00c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_settings, "field 'button_settings' and method 'onSettings'");
    target.button_settings = Utils.castView(view, R.id.button_settings, "field 'button_settings'", Button.class);
    view7f0a00c4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSettings();
      }
    });
  }

  @Override
  public void unbind() {
    USBStatusActivity target = this.target;
    // Unbinding twice is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text_status = null;
    target.toggle_connect = null;
    target.text_log = null;
    target.button_test = null;
    target.button_ok = null;
    target.button_settings = null;

    // Removing the listeners drops the anonymous classes' references to the activity.
    view7f0a00c5.setOnClickListener(null);
    view7f0a00c5 = null;
    view7f0a00c3.setOnClickListener(null);
    view7f0a00c3 = null;
    view7f0a00c4.setOnClickListener(null);
    view7f0a00c4 = null;
  }
}
