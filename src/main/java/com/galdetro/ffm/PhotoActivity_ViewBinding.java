/*
 * Connects PhotoActivity's camera preview, comment field, result image, status texts and buttons
 * to required views, and attaches debounced click listeners that call the activity's handlers.
 * Each clickable view is also kept in a private field so unbind can remove its listener. The
 * anonymous listeners hold the activity, so removing them lets the views stop referring to it.
 * Unbind nulls the target first, then the activity's fields, then the listeners, and finally runs
 * the base unbind; a second unbind throws.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;
import com.galdetro.ffm.widget.PreviewSurfaceView;

public class PhotoActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PhotoActivity target;

  /**
   * Views given a click listener here. Unbind needs them to detach each listener, so they must
   * stay set until then.
   */
  private View acceptPhotoView;
  private View deletePhotoView;
  private View cancelPhotoView;
  private View sharePhotoView;
  private View switchCameraView;
  private View takePhotoRightView;
  private View takePhotoBottomView;
  private View downloadPhotoBottomView;
  private View downloadPhotoRightView;

  public PhotoActivity_ViewBinding(PhotoActivity target) {
    // Searches the window's decor view, so every id below must already exist in the layout set on
    // the activity.
    this(target, target.getWindow().getDecorView());
  }

  public PhotoActivity_ViewBinding(PhotoActivity target, View source) {
    super(target, source);

    this.target = target;

    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", PreviewSurfaceView.class);
    target.commentField = Utils.findRequiredViewAsType(source, R.id.photoComment, "field 'commentField'", EditText.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.photo_parent, "field 'layout'", ConstraintLayout.class);
    target.photoResult = Utils.findRequiredViewAsType(source, R.id.photoResult, "field 'photoResult'", PhotoView.class);
    // One local holds each looked-up view in turn, and it is reassigned before every listener is
    // attached.
    View view;
    // The description names both the field and the method, so a missing view's error says what
    // needed it.
    view = Utils.findRequiredView(source, R.id.accept_photo, "field 'accept_photo' and method 'onAcceptPhoto'");
    target.accept_photo = Utils.castView(view, R.id.accept_photo, "field 'accept_photo'", ImageView.class);
    acceptPhotoView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap does not run
    // onAcceptPhoto twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_photo, "field 'delete_photo' and method 'onDeletePhoto'");
    target.delete_photo = Utils.castView(view, R.id.delete_photo, "field 'delete_photo'", ImageView.class);
    deletePhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeletePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_photo, "field 'cancel_photo' and method 'onCancelPhoto'");
    target.cancel_photo = Utils.castView(view, R.id.cancel_photo, "field 'cancel_photo'", ImageView.class);
    cancelPhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_photo, "field 'share_photo' and method 'onSharePhoto'");
    target.share_photo = Utils.castView(view, R.id.share_photo, "field 'share_photo'", ImageView.class);
    sharePhotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSharePhoto();
      }
    });
    // These views get fields only and no listeners, so unbind has nothing to detach for them.
    target.photoOverlay = Utils.findRequiredViewAsType(source, R.id.photoOverlay, "field 'photoOverlay'", TextView.class);
    target.multiPhotoCount = Utils.findRequiredViewAsType(source, R.id.multiPhotoCount, "field 'multiPhotoCount'", TextView.class);
    target.barcodeStatus = Utils.findRequiredViewAsType(source, R.id.barcodeStatus, "field 'barcodeStatus'", TextView.class);
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.switch_camera, "field 'switch_camera' and method 'onSwitchCamera'");
    target.switch_camera = Utils.castView(view, R.id.switch_camera, "field 'switch_camera'", ImageView.class);
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchCamera();
      }
    });
    // The right and bottom take-photo buttons both call onTakePhoto. Neither is stored alone on
    // the activity, only in the take_photo list below.
    view = Utils.findRequiredView(source, R.id.take_photo_right, "method 'onTakePhoto'");
    takePhotoRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTakePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.take_photo_bottom, "method 'onTakePhoto'");
    takePhotoBottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTakePhoto();
      }
    });
    // The two download buttons likewise share onActionDownload and appear on the activity only
    // through the download_photo list.
    view = Utils.findRequiredView(source, R.id.download_photo_right, "method 'onActionDownload'");
    downloadPhotoRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionDownload();
      }
    });
    view = Utils.findRequiredView(source, R.id.download_photo_bottom, "method 'onActionDownload'");
    downloadPhotoBottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionDownload();
      }
    });
    // Each list holds the bottom view first, then the right one. The required lookups fail rather
    // than return null, so the null filter keeps both entries.
    target.download_photo = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.download_photo_bottom, "field 'download_photo'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.download_photo_right, "field 'download_photo'", ImageView.class));
    target.take_photo = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.take_photo_bottom, "field 'take_photo'", ImageView.class), Utils.findRequiredViewAsType(source, R.id.take_photo_right, "field 'take_photo'", ImageView.class));
  }

  @Override
  public void unbind() {
    PhotoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so any later unbind call fails at the check above.
    this.target = null;

    target.surfaceView = null;
    target.commentField = null;
    target.layout = null;
    target.photoResult = null;
    target.accept_photo = null;
    target.delete_photo = null;
    target.cancel_photo = null;
    target.share_photo = null;
    target.photoOverlay = null;
    target.multiPhotoCount = null;
    target.barcodeStatus = null;
    target.progress_bar = null;
    target.switch_camera = null;
    target.download_photo = null;
    target.take_photo = null;

    // Detaching through the saved views also reaches the take-photo and download buttons, which
    // the activity keeps only in lists that were just set to null.
    acceptPhotoView.setOnClickListener(null);
    acceptPhotoView = null;
    deletePhotoView.setOnClickListener(null);
    deletePhotoView = null;
    cancelPhotoView.setOnClickListener(null);
    cancelPhotoView = null;
    sharePhotoView.setOnClickListener(null);
    sharePhotoView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    takePhotoRightView.setOnClickListener(null);
    takePhotoRightView = null;
    takePhotoBottomView.setOnClickListener(null);
    takePhotoBottomView = null;
    downloadPhotoRightView.setOnClickListener(null);
    downloadPhotoRightView = null;
    downloadPhotoBottomView.setOnClickListener(null);
    downloadPhotoBottomView = null;

    // The base unbind runs last, after this class's fields and listeners are cleared.
    super.unbind();
  }
}
