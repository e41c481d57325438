/*
 * Binds a LocationViewHolder to its layout. It assigns twenty view fields on the holder and
 * attaches debounced click listeners to twelve of them, each of which calls a handler on the
 * holder. Four views, detect, start, end and status_layout, all call the same detect handler.
 * unbind runs the steps in reverse: it nulls all twenty holder fields, removes each of the twelve
 * listeners through its saved view, then calls the base unbind. Because the base constructor runs
 * first and the base unbind runs last, the parent binding wraps this one.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.MapView;
import com.galdetro.ffm.widget.RoundedImageView;
import com.galdetro.ffm.widget.StatusIndicator;

public class LocationViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
  private LocationViewHolder target;

  /**
   * Each of the twelve View fields here holds one clicked view. This lets unbind detach its
   * listener after the holder's field is already null. Match each field to its view by the
   * assignment that follows the findRequiredView call.
   */
  private View view7f0a0125;

  private View view7f0a01e3;

  private View view7f0a0396;

  private View view7f0a01de;

  private View view7f0a02a5;

  private View view7f0a031b;

  private View view7f0a0154;

  private View view7f0a0059;

  private View view7f0a0322;

  private View view7f0a00d5;

  private View view7f0a00d7;

  private View view7f0a00d8;

  /**
   * Each clickable view is found once and then cast, so the instance stored on the holder is the
   * same one that gets the listener.
   */
  public LocationViewHolder_ViewBinding(final LocationViewHolder target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.detect, "field 'detect' and method 'detect'");
    target.detect = Utils.castView(view, R.id.detect, "field 'detect'", AppCompatButton.class);
    view7f0a0125 = view;
    // The debouncing listener drops a repeat tap that arrives right after an accepted one, so a
    // quick double tap does not run detect twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.detect();
      }
    });
    view = Utils.findRequiredView(source, R.id.make_photo, "field 'make_photo' and method 'makePhoto'");
    target.make_photo = Utils.castView(view, R.id.make_photo, "field 'make_photo'", AppCompatButton.class);
    view7f0a01e3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.makePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.visit_cancel, "field 'visit_cancel' and method 'visitCancel'");
    target.visit_cancel = Utils.castView(view, R.id.visit_cancel, "field 'visit_cancel'", AppCompatButton.class);
    view7f0a0396 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.visitCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.location_reason, "field 'location_reason' and method 'locationReason'");
    target.location_reason = Utils.castView(view, R.id.location_reason, "field 'location_reason'", AppCompatButton.class);
    view7f0a01de = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.locationReason();
      }
    });
    view = Utils.findRequiredView(source, R.id.rewrite, "field 'rewrite' and method 'rewrite'");
    target.rewrite = Utils.castView(view, R.id.rewrite, "field 'rewrite'", AppCompatButton.class);
    view7f0a02a5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rewrite();
      }
    });
    // start, end and status_layout also call detect. Changing detect therefore changes what all
    // four views do.
    view = Utils.findRequiredView(source, R.id.start, "field 'start' and method 'detect'");
    target.start = Utils.castView(view, R.id.start, "field 'start'", AppCompatButton.class);
    view7f0a031b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.detect();
      }
    });
    view = Utils.findRequiredView(source, R.id.end, "field 'end' and method 'detect'");
    target.end = Utils.castView(view, R.id.end, "field 'end'", AppCompatButton.class);
    view7f0a0154 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.detect();
      }
    });
    // These views have no click handler, so the holder's field is their only reference.
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", Chronometer.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progressText, "field 'progressText'", TextView.class);
    target.photo = Utils.findRequiredViewAsType(source, R.id.photo, "field 'photo'", RoundedImageView.class);
    // The delete icon is wired to deleteLocation, not to detect.
    view = Utils.findRequiredView(source, R.id.action_delete, "field 'action_delete' and method 'deleteLocation'");
    target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
    view7f0a0059 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.status_layout, "field 'status_layout' and method 'detect'");
    target.status_layout = Utils.castView(view, R.id.status_layout, "field 'status_layout'", LinearLayout.class);
    view7f0a0322 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.detect();
      }
    });
    // change_mode_bar itself takes no clicks. Only its three buttons, bound below, have handlers.
    target.change_mode_bar = Utils.findRequiredViewAsType(source, R.id.change_mode_bar, "field 'change_mode_bar'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.change_mode, "field 'change_mode' and method 'changeModeClick'");
    target.change_mode = Utils.castView(view, R.id.change_mode, "field 'change_mode'", ImageButton.class);
    view7f0a00d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeModeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_mode_minus, "field 'change_mode_minus' and method 'changeModeMinus'");
    target.change_mode_minus = Utils.castView(view, R.id.change_mode_minus, "field 'change_mode_minus'", ImageButton.class);
    view7f0a00d7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeModeMinus();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_mode_plus, "field 'change_mode_plus' and method 'changeModePlus'");
    target.change_mode_plus = Utils.castView(view, R.id.change_mode_plus, "field 'change_mode_plus'", ImageButton.class);
    view7f0a00d8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeModePlus();
      }
    });
    target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", MapView.class);
    // map_ph is kept as a plain View with no type check. Only its presence is required.
    target.map_ph = Utils.findRequiredView(source, R.id.map_ph, "field 'map_ph'");
  }

  @Override
  public void unbind() {
    LocationViewHolder target = this.target;
    // The target is nulled on the first call, so a second unbind throws before any field is
    // touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.detect = null;
    target.make_photo = null;
    target.visit_cancel = null;
    target.location_reason = null;
    target.rewrite = null;
    target.start = null;
    target.end = null;
    target.status = null;
    target.content = null;
    target.progress = null;
    target.progressText = null;
    target.photo = null;
    target.action_delete = null;
    target.status_layout = null;
    target.change_mode_bar = null;
    target.change_mode = null;
    target.change_mode_minus = null;
    target.change_mode_plus = null;
    target.location = null;
    target.map_ph = null;

    // Removing the listeners drops the anonymous classes that capture target. Without it, the
    // views would keep the holder reachable after unbinding.
    view7f0a0125.setOnClickListener(null);
    view7f0a0125 = null;
    view7f0a01e3.setOnClickListener(null);
    view7f0a01e3 = null;
    view7f0a0396.setOnClickListener(null);
    view7f0a0396 = null;
    view7f0a01de.setOnClickListener(null);
    view7f0a01de = null;
    view7f0a02a5.setOnClickListener(null);
    view7f0a02a5 = null;
    view7f0a031b.setOnClickListener(null);
    view7f0a031b = null;
    view7f0a0154.setOnClickListener(null);
    view7f0a0154 = null;
    view7f0a0059.setOnClickListener(null);
    view7f0a0059 = null;
    view7f0a0322.setOnClickListener(null);
    view7f0a0322 = null;
    view7f0a00d5.setOnClickListener(null);
    view7f0a00d5 = null;
    view7f0a00d7.setOnClickListener(null);
    view7f0a00d7 = null;
    view7f0a00d8.setOnClickListener(null);
    view7f0a00d8 = null;

    // The base binding is released last, mirroring the constructor, which bound it first.
    super.unbind();
  }
}
