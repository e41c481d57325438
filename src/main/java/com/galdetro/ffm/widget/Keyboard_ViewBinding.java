/*
 * Connects a Keyboard's fifteen key views to its fields and to its keyPress method, and later
 * disconnects them. The constructor finds each key by id under source and stores keyDot, keyEnter
 * and keyScan on the keyboard. It keeps every key view in a private field and gives each one a
 * click listener that forwards the clicked view to keyPress. Finally it fills the keyboard's keys
 * list with all fifteen views. unbind reverses this once: it clears the keyboard's fields and
 * every listener, and a second call throws.
 */
package com.galdetro.ffm.widget;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

/**
 * Implements ButterKnife's Unbinder; one instance is bound to one Keyboard, and unbind releases
 * it.
 */
public class Keyboard_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value is how unbind detects a second call.
   */
  private Keyboard target;

  /**
   * Each keyXView field holds the looked-up view only so unbind can remove the click listener
   * attached to it.
   */
  private View keyDotView;

  private View keyEnterView;

  private View keyScanView;

  private View key1View;

  private View key2View;

  private View key3View;

  private View key4View;

  private View key5View;

  private View key6View;

  private View key7View;

  private View key8View;

  private View key9View;

  private View key0View;

  private View keyBackView;

  private View keySelectView;

  /**
   * Binds against the keyboard itself, so every key id is searched for inside the Keyboard view.
   */
  @UiThread
  public Keyboard_ViewBinding(Keyboard target) {
    this(target, target);
  }

  @UiThread
  public Keyboard_ViewBinding(final Keyboard target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException naming the given description when the id is
    // absent from source, so a layout missing any key fails here instead of later with a null
    // field.
    view = Utils.findRequiredView(source, R.id.keyDot, "field 'keyDot' and method 'keyPress'");
    target.keyDot = view;
    keyDotView = view;
    // DebouncingOnClickListener drops clicks that follow one another too quickly and otherwise
    // calls doClick, which hands the pressed view to keyPress; every key shares this one handler,
    // so keyPress must tell keys apart from the view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keyEnter, "field 'keyEnter' and method 'keyPress'");
    // castView throws if keyEnter is not an AppCompatImageButton; keyDot, by contrast, is stored
    // as a plain View.
    target.keyEnter = Utils.castView(view, R.id.keyEnter, "field 'keyEnter'", AppCompatImageButton.class);
    keyEnterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keyScan, "field 'keyScan' and method 'keyPress'");
    target.keyScan = Utils.castView(view, R.id.keyScan, "field 'keyScan'", AppCompatImageButton.class);
    keyScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    // The digit, back and select keys get only a listener here; they reach the Keyboard solely
    // through the keys list built at the end.
    view = Utils.findRequiredView(source, R.id.key1, "method 'keyPress'");
    key1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key2, "method 'keyPress'");
    key2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key3, "method 'keyPress'");
    key3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key4, "method 'keyPress'");
    key4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key5, "method 'keyPress'");
    key5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key6, "method 'keyPress'");
    key6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key7, "method 'keyPress'");
    key7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key8, "method 'keyPress'");
    key8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key9, "method 'keyPress'");
    key9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key0, "method 'keyPress'");
    key0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keyBack, "method 'keyPress'");
    keyBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keySelect, "method 'keyPress'");
    keySelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyPress(p0);
      }
    });
    // Lookups repeat for all fifteen ids; since findRequiredView never yields null, the filtering
    // keeps every entry and the list order is fixed: index 0 is key1, index 8 is key9, index 9 is
    // key0, then back, enter, dot, scan and select at 10 to 14.
    target.keys = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.key1, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key2, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key3, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key4, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key5, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key6, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key7, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key8, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key9, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.key0, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.keyBack, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.keyEnter, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.keyDot, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.keyScan, "field 'keys'"), 
        Utils.findRequiredView(source, R.id.keySelect, "field 'keys'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    Keyboard target = this.target;
    // Clearing target first makes any later unbind throw here rather than null out fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.keyDot = null;
    target.keyEnter = null;
    target.keyScan = null;
    target.keys = null;

    // Removing the listeners drops the views' references to the anonymous listeners, which hold
    // the keyboard.
    keyDotView.setOnClickListener(null);
    keyDotView = null;
    keyEnterView.setOnClickListener(null);
    keyEnterView = null;
    keyScanView.setOnClickListener(null);
    keyScanView = null;
    key1View.setOnClickListener(null);
    key1View = null;
    key2View.setOnClickListener(null);
    key2View = null;
    key3View.setOnClickListener(null);
    key3View = null;
    key4View.setOnClickListener(null);
    key4View = null;
    key5View.setOnClickListener(null);
    key5View = null;
    key6View.setOnClickListener(null);
    key6View = null;
    key7View.setOnClickListener(null);
    key7View = null;
    key8View.setOnClickListener(null);
    key8View = null;
    key9View.setOnClickListener(null);
    key9View = null;
    key0View.setOnClickListener(null);
    key0View = null;
    keyBackView.setOnClickListener(null);
    keyBackView = null;
    keySelectView.setOnClickListener(null);
    keySelectView = null;
  }
}
