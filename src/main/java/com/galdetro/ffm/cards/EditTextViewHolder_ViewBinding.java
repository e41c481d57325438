/*
 * Binds EditTextViewHolder's view fields to the views in its inflated layout and wires its click
 * handlers, after CardViewHolder_ViewBinding has bound the shared ones. The constructor looks up
 * each required view and casts it into the holder's field. For each clickable view it also keeps a
 * reference and attaches a debouncing listener that calls the holder's handler. unbind undoes this
 * by nulling the fields, detaching and dropping the listeners, and then letting the superclass
 * unbind.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.StatusIndicator;

public class EditTextViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  /**
   * Becomes null after unbind, which is how a second unbind is detected.
   */
  private EditTextViewHolder target;

  /**
   * These views are kept only so unbind can detach the listeners set on them.
   */
  private View view7f0a007a;

  private View view7f0a0052;

  private View view7f0a0059;

  private View view7f0a0363;

  private View view7f0a0322;

  public EditTextViewHolder_ViewBinding(final EditTextViewHolder target, View source) {
    // The superclass binds the shared card views before this class binds its own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails with the given description when the layout lacks the view, so every
    // field here must exist in the card layout.
    view = Utils.findRequiredView(source, R.id.action_save, "field 'action_save' and method 'saveText'");
    target.action_save = Utils.castView(view, R.id.action_save, "field 'action_save'", AppCompatButton.class);
    view7f0a007a = view;
    // The debouncing listener drops rapid repeat taps before calling saveText.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveText();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_cancel, "field 'action_cancel' and method 'cancelText'");
    target.action_cancel = Utils.castView(view, R.id.action_cancel, "field 'action_cancel'", AppCompatButton.class);
    view7f0a0052 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelText();
      }
    });
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    view = Utils.findRequiredView(source, R.id.action_delete, "field 'action_delete' and method 'deleteText'");
    target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
    view7f0a0059 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteText();
      }
    });
    target.text_edit = Utils.findRequiredViewAsType(source, R.id.text_edit, "field 'text_edit'", EditText.class);
    // Both text_view and status_layout route to clickText, so tapping either one enters edit mode.
    view = Utils.findRequiredView(source, R.id.text_view, "field 'text_view' and method 'clickText'");
    target.text_view = Utils.castView(view, R.id.text_view, "field 'text_view'", TextView.class);
    view7f0a0363 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickText();
      }
    });
    view = Utils.findRequiredView(source, R.id.status_layout, "field 'status_layout' and method 'clickText'");
    target.status_layout = Utils.castView(view, R.id.status_layout, "field 'status_layout'", LinearLayout.class);
    view7f0a0322 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickText();
      }
    });
  }

  @Override
  public void unbind() {
    EditTextViewHolder target = this.target;
    // Calling unbind a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.action_save = null;
    target.action_cancel = null;
    target.status = null;
    target.action_delete = null;
    target.text_edit = null;
    target.text_view = null;
    target.status_layout = null;

    // Listeners are cleared so the views no longer reference the holder through their anonymous
    // listeners.
    view7f0a007a.setOnClickListener(null);
    view7f0a007a = null;
    view7f0a0052.setOnClickListener(null);
    view7f0a0052 = null;
    view7f0a0059.setOnClickListener(null);
    view7f0a0059 = null;
    view7f0a0363.setOnClickListener(null);
    view7f0a0363 = null;
    view7f0a0322.setOnClickListener(null);
    view7f0a0322 = null;

    // The superclass unbinds last, after this class has released its own views.
    super.unbind();
  }
}
