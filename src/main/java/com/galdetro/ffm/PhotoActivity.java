/*
 * Runs one photo slot of a document: it captures, reviews, shares, downloads or deletes a single
 * JPEG and can scan barcodes from live camera frames. onCreate reads the slot from Intent extras.
 * Depending on the camera type, the photo comes from the system camera app through a temporary
 * file, from android.hardware.Camera pictures, or from a preview frame in which ML Kit found a
 * barcode. Each capture writes the file documents/<DocumentID>/<ItemID>.jpg and a Base64
 * thumbnail. setMode turns the fields correct and thumbnail, plus the camera type, into the set of
 * visible buttons. setResultAndExit returns thumbnail, comment, barcode and size to the caller.
 * The camera is opened in onResume and released in onPause, and surface callbacks drive the
 * preview in between.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.CameraSound;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Network;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.TrafficCounter;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.PhotoScriptProxy;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.PreviewSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.NativeObject;

import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

public class PhotoActivity extends BaseActivity<PhotoScriptProxy> implements SurfaceHolder.Callback {
    @BindView(R.id.photo_parent)
    ConstraintLayout layout;

    @BindView(R.id.progress_bar)
    ProgressBar progress_bar;
    @BindView(R.id.photoResult)
    PhotoView photoResult;
    @BindView(R.id.photoComment)
    EditText commentField;
    @BindView(R.id.barcodeStatus)
    TextView barcodeStatus;
    @BindView(R.id.accept_photo)
    ImageView accept_photo;
    @BindView(R.id.share_photo)
    ImageView share_photo;
    @BindView(R.id.cancel_photo)
    ImageView cancel_photo;
    @BindView(R.id.delete_photo)
    ImageView delete_photo;
    @BindView(R.id.switch_camera)
    ImageView switch_camera;
    @BindViews({R.id.take_photo_bottom, R.id.take_photo_right})
    List<ImageView> take_photo;
    @BindViews({R.id.download_photo_bottom, R.id.download_photo_right})
    List<ImageView> download_photo;
    @BindView(R.id.multiPhotoCount)
    TextView multiPhotoCount;
    @BindView(R.id.surfaceView)
    PreviewSurfaceView surfaceView;
    @BindView(R.id.photoOverlay)
    TextView photoOverlay;

    private String folderName;
    private int employeeId;
    private int customerId;
    private int taskId;
    /**
     * Chooses how a photo is obtained. EXTERNAL hands capture to another app through tempFile.
     * INTERNAL takes pictures with the device camera. BARCODE and BARCODE_PHOTO run the
     * preview-frame scanner; only BARCODE_PHOTO also writes photoFile.
     */
    private CameraType cameraType;
    private String imageName;
    private boolean validateBarcode;
    private String comment;
    private long date;
    private String barcode;
    private String barcodeDescription;
    private Rect barcodeBox;
    private boolean disableComment;
    private int flags;
    private boolean editable;
    /**
     * True exactly when the activity was started with a Thumbnail extra. In that case the camera
     * is never opened, and the existing file or thumbnail is shown for review.
     */
    private boolean correct;
    /**
     * Base64 thumbnail of the current result. Non-null means a photo or barcode frame is held.
     * Captures set it, cancel and delete clear it, and it survives recreation through the
     * saved-state bundle.
     */
    private String thumbnail;
    /**
     * -1 hides the counter and selects the animated exit transition. Any other value is shown in
     * multiPhotoCount and makes the exit use no animation.
     */
    private int multiPhoto;
    private boolean withoutConfirmation;
    /**
     * Barcode values that already exist. These are drawn green and are never accepted again by the
     * scanner.
     */
    private List<String> existBarcodes;
    /**
     * Counts, per trimmed barcode value, the scanned frames that contained it. Nothing here clears
     * it, so counts keep growing while the activity lives, across camera switches too.
     */
    private Map<String, Integer> acceptBarcodes = new HashMap<>();
    private Camera camera;
    // The barcode scan's one frame buffer; a frame in another buffer is not handed back.
    private byte[] previewBuffer;
    private Display display;
    /**
     * Set by a download that leaves too little free storage; onDestroy then deletes photoFile.
     */
    private boolean needDelete = false;
    private TrafficCounter trafficCounter = App.getTrafficCounter();
    private File photoFile;
    /**
     * File in the public Pictures directory. The external camera app writes into it, and sharing
     * writes the watermarked copy into it.
     */
    private File tempFile;
    /**
     * Camera index passed to Camera.open. onSwitchCamera toggles it between 0 and 1.
     * updateRotation uses one angle table for 0 and a second table for every other id.
     */
    private int cameraId = 0;
    /**
     * Clockwise degrees that turn camera output upright. Captured bitmaps and barcode InputImages
     * are rotated by this value.
     */
    private int rotation;
    private CameraSound cameraSound;
    private BarcodeScanner barcodeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        display = getWindowManager().getDefaultDisplay();
        cameraSound = new CameraSound(this);

        Intent intent = getIntent();
        folderName = intent.getStringExtra("DocumentID");
        employeeId = intent.getIntExtra("EmployeeID", 0);
        customerId = intent.getIntExtra("CustomerID", 0);
        taskId = intent.getIntExtra("TaskID", 0);
        // The int overload of valueOf is the enum's own lookup, not Enum.valueOf(String). A number
        // with no matching constant yields null.
        cameraType = CameraType.valueOf(intent.getIntExtra("CameraType", Preferences.getCameraType()));
        flags = intent.getIntExtra("Flags", 0);
        imageName = intent.getStringExtra("ItemID");
        validateBarcode = intent.getBooleanExtra("ValidateBarcode", false);
        comment = intent.getStringExtra("Comment");
        date = intent.getLongExtra("Date", Utils.getUnixTime());
        barcode = intent.getStringExtra("Barcode");
        barcodeDescription = intent.getStringExtra("BarcodeDescription");
        barcodeBox = intent.getParcelableExtra("BarcodeBox");
        thumbnail = intent.getStringExtra("Thumbnail");
        // Computed from the Intent before saved state is read, so a thumbnail restored after
        // recreation does not switch the activity into review mode.
        correct = thumbnail != null;
        editable = intent.getBooleanExtra("Editable", true);
        disableComment = intent.getBooleanExtra("DisableComment", false);
        multiPhoto = intent.getIntExtra("MultiPhoto", -1);
        withoutConfirmation = intent.getBooleanExtra("WithoutConfirmation", false);
        // An absent list becomes empty, so the scanner's contains check needs no null test.
        if ((existBarcodes = intent.getStringArrayListExtra("ExistBarcodes")) == null) {
            existBarcodes = new ArrayList<>();
        }

        setContentView(R.layout.activity_photo);
        // Binding must follow setContentView, because the annotated view fields are found in that
        // layout.
        ButterKnife.bind(this);
        loadScriptModule(PhotoScriptProxy.class, "photo.js", savedInstanceState);

        barcodeDetector = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Preferences.Current.getSupportBarcodeTypes())
                .build());
        photoFile = Storage.getDataStorageFile("documents/" + folderName + "/" + imageName + ".jpg");
        // When reviewing an item whose file is not on disk, a restore of the document storage is
        // tried. A failure is only printed; setMode then offers the download button or the
        // thumbnail falls back.
        if (correct && !photoFile.exists()) {
            try {
                Document.restoreFromStorage(UUID.fromString(folderName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageName + ".jpg");

        surfaceView.setListener(this);
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setKeepScreenOn(true);

        if (barcodeDescription != null) {
            barcodeStatus.setText(Utils.fromHtml(barcodeDescription));
            barcodeStatus.setVisibility(View.VISIBLE);
        } else {
            barcodeStatus.setVisibility(View.GONE);
        }

        if (multiPhoto != -1) {
            multiPhotoCount.setVisibility(View.VISIBLE);
            multiPhotoCount.setText(String.valueOf(multiPhoto));
        } else {
            multiPhotoCount.setVisibility(View.GONE);
        }

        // Restored values override the Intent's comment and thumbnail, so a typed comment and a
        // captured photo survive a rotation.
        if (savedInstanceState != null) {
            comment = savedInstanceState.getString("PhotoComment");
            thumbnail = savedInstanceState.getString("Thumbnail");
        }

        // Launches the camera app immediately only for a fresh external capture. After recreation
        // with the file already written, or in review mode, it is skipped.
        if (cameraType == CameraType.EXTERNAL && !photoFile.exists() && !correct) {
            openCamera();
        }
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, PhotoScriptProxy script) {
        // Passes the numeric camera type (0 to 3) rather than the enum to the script.
        script.init(folderName, employeeId, customerId, taskId, cameraType.getValue(), imageName, validateBarcode, comment, editable);
    }

    @Override
    public void startup(NativeObject nativeObject) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputing the rotation only matters with an open camera. setMode must rerun because
        // visibilitySetter picks the bottom or right button from the display rotation.
        if (camera != null) {
            updateRotation();
        }
        setMode();
    }

    private void showOverlay(boolean show) {
        // Hidden first, so a null script proxy or a null overlay() result leaves nothing stale on
        // screen.
        photoOverlay.setVisibility(View.GONE);
        if (show) {
            String message = null;
            PhotoScriptProxy scriptProxy = getScriptProxy();
            if (scriptProxy != null) {
                message = scriptProxy.overlay();
            }
            if (message != null) {
                photoOverlay.setText(Utils.fromHtml(message));
                photoOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks one of three states. Review mode applies when correct is true, captured mode when a
     * thumbnail is held, and otherwise the live camera is shown. Every control is first reset to
     * GONE, so each branch only switches on what it needs.
     */
    public void setMode() {
        commentField.setVisibility(View.GONE);
        accept_photo.setVisibility(View.GONE);
        delete_photo.setVisibility(View.GONE);
        cancel_photo.setVisibility(View.GONE);
        share_photo.setVisibility(View.GONE);
        switch_camera.setVisibility(View.GONE);
        ViewCollections.set(take_photo, visibilitySetter, View.GONE);
        ViewCollections.set(download_photo, visibilitySetter, View.GONE);
        if (correct) {
            surfaceView.setVisibility(View.GONE);
            photoResult.setVisibility(View.VISIBLE);
            accept_photo.setVisibility(View.VISIBLE);
            showOverlay(true);
            // Editable items can be deleted. Read-only items show their comment disabled, and only
            // when it is non-empty.
            if (editable) {
                delete_photo.setVisibility(View.VISIBLE);
                if (!disableComment) {
                    commentField.setVisibility(View.VISIBLE);
                }
            } else {
                if (comment != null && comment.length() > 0) {
                    if (!disableComment) {
                        commentField.setVisibility(View.VISIBLE);
                    }
                    commentField.setEnabled(false);
                }
            }
            if (photoFile.exists()) {
                share_photo.setVisibility(View.VISIBLE);
            } else if (cameraType != CameraType.BARCODE && cameraType != CameraType.BARCODE_PHOTO) {
                ViewCollections.set(download_photo, visibilitySetter, View.VISIBLE);
                commentField.setEnabled(false);
            }
        } else if (thumbnail != null) {
            cancel_photo.setVisibility(View.VISIBLE);
            accept_photo.setVisibility(View.VISIBLE);
            if (!disableComment) {
                commentField.setVisibility(View.VISIBLE);
            }
            if (photoFile.exists()) {
                share_photo.setVisibility(View.VISIBLE);
            }
            surfaceView.setVisibility(View.GONE);
            photoResult.setVisibility(View.VISIBLE);
            showOverlay(true);
        } else {
            // The external mode shows only cancel here, because capture happens in the other app.
            if (cameraType == CameraType.INTERNAL) {
                ViewCollections.set(take_photo, visibilitySetter, View.VISIBLE);
            }
            if (cameraType == CameraType.INTERNAL || cameraType == CameraType.BARCODE || cameraType == CameraType.BARCODE_PHOTO) {
                switch_camera.setVisibility(View.VISIBLE);
            }
            cancel_photo.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
            photoResult.setVisibility(View.GONE);
            showOverlay(false);
        }
    }

    void acceptPhoto() {
        // Uploads photoFile through PhotoUtils.upload before returning the held thumbnail to the
        // caller.
        PhotoUtils.upload(this, folderName, photoFile);
        setResultAndExit(thumbnail, null);
    }

    /**
     * The comment comes from the text field, not the comment field, so edits are returned. Size is
     * null when no file exists, as after a BARCODE scan, which writes no file.
     */
    public void setResultAndExit(String thumbnail, String error) {
        Intent result = new Intent()
                .putExtra("DocumentID", folderName)
                .putExtra("ItemID", imageName)
                .putExtra("MultiPhoto", multiPhoto)
                .putExtra("Thumbnail", thumbnail)
                .putExtra("Comment", commentField.getText().toString())
                .putExtra("Date", date)
                .putExtra("Barcode", barcode)
                .putExtra("BarcodeBox", barcodeBox)
                .putExtra("Size", photoFile.exists() ? photoFile.length() : null)
                .putExtra("Flags", flags);
        if (error != null) {
            result.putExtra("Error", error);
        }
        navigateUpResult(Activity.RESULT_OK, result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened only outside review mode. It is opened before setMode, which reads
        // no camera state but hides the surface when a result is shown.
        if (!correct) {
            initCamera(cameraId);
        }
        if (correct) {
            // Review mode prefers the full file, scaled by the resize preference, and falls back
            // to decoding the thumbnail. Outside review, an existing file means a capture from
            // before recreation or from the camera app.
            showResult(photoFile.exists() ? PhotoUtils.bitmapFromFile(photoFile, Preferences.Current.getCameraPhotoResize()) : PhotoUtils.bitmapFromBase64(thumbnail), comment);
        } else if (photoFile.exists()) {
            showResult(PhotoUtils.bitmapFromFile(photoFile, Preferences.Current.getCameraPhotoResize()), comment);
        }
        setMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the device camera. onResume reopens it with the same cameraId.
        releaseCamera();
    }

    /**
     * Both rectangles must be in the camera's -1000..1000 area space, which is what the inverted
     * matrix built in startPreview produces. 1000 is the largest allowed weight. Switching to auto
     * focus replaces the continuous mode chosen in initCamera until the camera is opened again.
     * Any exception, including one from a null camera, is printed and ignored.
     */
    public void doTouchFocus(final Rect tfocusRect, final Rect meteringRect) {
        try {
            List<Camera.Area> focusList = new ArrayList<>();
            focusList.add(new Camera.Area(tfocusRect, 1000));
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));

            Camera.Parameters param = camera.getParameters();
            param.setFocusMode(FOCUS_MODE_AUTO);
            param.setFocusAreas(focusList);
            // Metering areas are set only when the camera reports support for at least one, since
            // setting them otherwise makes setParameters fail.
            if (param.getMaxNumMeteringAreas() > 0)
                param.setMeteringAreas(meteringAreas);
            camera.setParameters(param);
            camera.autoFocus((focusSuccess, camera) -> {
                if (focusSuccess) {
                    cameraSound.play(1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recycle() {
        // Assumes the view holds a BitmapDrawable. The old bitmap is recycled before showResult
        // replaces it and when the activity is destroyed.
        BitmapDrawable drawable = (BitmapDrawable) photoResult.getDrawable();
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycle();
        // Deletes only a download that was flagged for low storage in onActionDownload.
        if (needDelete && photoFile.exists()) {
            photoFile.delete();
        }
        cameraSound.release();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
            date = Utils.getUnixTime();

            // The camera app's full-size output is scaled by the resize preference. It then
            // becomes a 200 thumbnail and is written to photoFile at the configured quality before
            // the temp file is removed.
            Bitmap bitmap = PhotoUtils.bitmapFromFile(tempFile, Preferences.Current.getCameraPhotoResize());
            thumbnail = PhotoUtils.getBase64ThumbnailFromBitmap(bitmap, 200);
            PhotoUtils.saveBitmapToFile(photoFile, bitmap, Preferences.Current.getCameraPhotoQuality());
            PhotoUtils.saveFileToDocumentStorage(folderName, photoFile);

            bitmap.recycle();
            tempFile.delete();
            // Auto-accept mode uploads and returns at once; otherwise onResume and setMode present
            // the result.
            if (withoutConfirmation) {
                acceptPhoto();
            }
        } else {
            // A cancelled or failed external capture closes the activity without setting a result.
            navigateUp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("PhotoComment", commentField.getText().toString());
        savedInstanceState.putString("Thumbnail", thumbnail);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void showError() {
        Toast.makeText(this, R.string.MTK_PhotoActivity_showError_FailedCreatePhoto, Toast.LENGTH_LONG).show();
    }

    private void showResult(Bitmap bitmap, String photoComment) {
        // Recycles the previously shown bitmap first, so the caller must pass a new bitmap, not
        // the one on screen.
        recycle();
        photoResult.setImageBitmap(bitmap);
        commentField.setText(photoComment);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers a camera opened before the surface existed. startPreview attaches the holder
        // again anyway.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Exceptions.log(e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview with the new surface size, so the touch-focus matrix matches the
        // view's dimensions.
        startPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops frames but keeps the camera open. Releasing it is left to onPause.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            // Nulling the buffer makes any frame still inside ML Kit fail the identity check, so
            // it is never queued on a released camera.
            previewBuffer = null;
        }
    }

    private void openCamera() {
        // Called before a file Uri for tempFile is handed to another app.
        Utils.disableDeathOnFileUriExposure();
        // The camera type's number doubles as the request code seen in onActivityResult.
        Utils.navigateForResult(this, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), cameraType.getValue());
    }

    /**
     * The previous camera is released first, because Camera.open fails while this process still
     * holds a camera. Any failure is logged and shown in a dialog telling the user the camera is
     * unavailable.
     */
    private void initCamera(final int cameraId) {
        if (cameraType == CameraType.EXTERNAL) {
            return;
        }
        try {
            releaseCamera();
            this.cameraId = cameraId;
            camera = Camera.open(cameraId);
            camera.enableShutterSound(true);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            int h = size.y;
            // Short side over long side of the screen, for example 1080 / 2340 ≈ 0.4615. The best
            // picture and preview sizes are matched to this ratio and to the resize preference.
            double role = (double) Math.min(h, w) / (double) Math.max(h, w);
            int photoResize = Preferences.Current.getCameraPhotoResize();
            Camera.Size pictureSize = PhotoUtils.getBestCameraSize(parameters.getSupportedPictureSizes(), role, photoResize);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            Camera.Size previewSize = PhotoUtils.getBestCameraSize(parameters.getSupportedPreviewSizes(), role, photoResize);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // NV21 is required by the scanner, which builds a YuvImage in NV21 from the raw frame
            // bytes.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            updateRotation();
            startPreview(w, h);
        } catch (Exception e) {
            Exceptions.log(e);
            showDialog(new AlertDialog.Builder(this).setTitle(R.string.MTK_PhotoActivity_initCamera_CameraNotAvailable).setMessage(R.string.MTK_PhotoActivity_initCamera_TryReloaddevice));
        }
    }

    private void updateRotation() {
        // Camera 0 uses display rotation 0→90, 90→0, 180→270, 270→180. Other cameras use 0→270,
        // 90→0, 180→90, 270→180. For example, a back camera on an upright phone gives 90.
        if (cameraId == 0) {
            if (display.getRotation() == Surface.ROTATION_0)
                rotation = 90;
            else if (display.getRotation() == Surface.ROTATION_180)
                rotation = 270;
            else if (display.getRotation() == Surface.ROTATION_270)
                rotation = 180;
            else
                rotation = 0;
        } else {
            if (display.getRotation() == Surface.ROTATION_0)
                rotation = 270;
            else if (display.getRotation() == Surface.ROTATION_180)
                rotation = 90;
            else if (display.getRotation() == Surface.ROTATION_270)
                rotation = 180;
            else
                rotation = 0;
        }
    }

    @SuppressWarnings("deprecation")
    public void startPreview(int surfaceWidth, int surfaceHeight) {
        if (camera != null) {
            try {
                // Set on every start, so a restart after initCamera or a surface change always
                // targets the current holder.
                camera.setPreviewDisplay(surfaceView.getHolder());
                if (cameraType == CameraType.BARCODE || cameraType == CameraType.BARCODE_PHOTO) {
                    // The script proxy and preview parameters are captured once per start. A
                    // camera switch or a size change takes effect only through a new startPreview
                    // call.
                    PhotoScriptProxy scriptProxy = getScriptProxy();
                    surfaceView.setBarcodes(new ArrayList<>());
                    Camera.Parameters params = camera.getParameters();
                    int width = params.getPreviewSize().width;
                    int height = params.getPreviewSize().height;
                    // Only this one buffer is ever queued, and preview frames arrive only while a
                    // queued buffer is free. Every path that wants more frames must hand it back
                    // with addCallbackBuffer. NV21 uses 12 bits per pixel, so a 1280x720 preview
                    // needs 1280 * 720 * 12 / 8 = 1,382,400 bytes. Clearing the callback drops a
                    // buffer that an earlier start queued.
                    int size = (int) (height * width * (ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8.0));
                    camera.setPreviewCallbackWithBuffer(null);
                    previewBuffer = new byte[size];
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer((bytes, camera) -> {
                        InputImage image = InputImage.fromByteArray(bytes, width, height, rotation, params.getPreviewFormat());
                        // Listeners added without an executor run on the main thread, which is why
                        // views and fields are touched directly inside them.
                        barcodeDetector.process(image)
                                .addOnSuccessListener(barcodes -> {
                                    if (barcodes.size() == 0) {
                                        surfaceView.setBarcodes(new ArrayList<>());
                                        if (bytes == previewBuffer) camera.addCallbackBuffer(bytes);
                                        return;
                                    }
                                    // Map preview-frame coordinates onto the surface view
                                    float scaleX;
                                    float scaleY;
                                    Configuration mConfiguration = getResources().getConfiguration();
                                    // In portrait the preview frame is still landscape, so width
                                    // and height swap. For example, a 1280x720 preview on a
                                    // 1080x1920 view gives scaleX = 1080 / 720 = 1.5 and scaleY =
                                    // 1920 / 1280 = 1.5.
                                    if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        scaleX = (float) surfaceView.getMeasuredWidth() / height;
                                        scaleY = (float) surfaceView.getMeasuredHeight() / width;
                                    } else {
                                        scaleX = (float) surfaceView.getMeasuredWidth() / width;
                                        scaleY = (float) surfaceView.getMeasuredHeight() / height;
                                    }
                                    List<Pair<RectF, Integer>> list = new ArrayList<>();
                                    boolean success = false;
                                    for (Barcode barcode : barcodes) {
                                        String value = barcode.getRawValue().trim();
                                        Rect box = barcode.getBoundingBox();
                                        // Yellow: candidate, green: already captured, red: rejected, blue: accepted
                                        int color = Color.YELLOW;
                                        if (acceptBarcodes.containsKey(value)) {
                                            acceptBarcodes.put(value, acceptBarcodes.get(value) + 1);
                                        } else {
                                            acceptBarcodes.put(value, 1);
                                        }
                                        if (existBarcodes.contains(value)) {
                                            color = Color.GREEN;
                                        } else if (validateBarcode) {
                                            // A false result marks the value red with the value
                                            // itself as the message. A String result marks it red
                                            // with that string as the message. A true or null
                                            // result keeps it yellow.
                                            Object result = scriptProxy.live(value);
                                            if (result != null) {
                                                if (result instanceof Boolean) {
                                                    if (!(Boolean) result) {
                                                        color = Color.RED;
                                                        barcodeDescription = "<font color=red>" + value + "</font>";
                                                    }
                                                } else if (result instanceof String) {
                                                    color = Color.RED;
                                                    barcodeDescription = "<font color=red>" + result + "</font>";
                                                }
                                            }
                                        }
                                        // A rejection is shown only after the value has appeared
                                        // in more than 30 frames, so a misread in a single frame
                                        // does not flash an error.
                                        if (color == Color.RED && acceptBarcodes.get(value) > 30) {
                                            barcodeStatus.setText(Utils.fromHtml(barcodeDescription));
                                            barcodeStatus.setVisibility(View.VISIBLE);
                                        }
                                        // A barcode is accepted once it was seen in more than three frames
                                        if (!success && color == Color.YELLOW && acceptBarcodes.get(value) > 3) {
                                            this.barcode = value;
                                            barcodeBox = box;
                                            color = Color.BLUE;
                                            success = true;
                                            cameraSound.play(0);
                                            barcodeDescription = this.barcode;
                                            barcodeStatus.setText(this.barcode);
                                            barcodeStatus.setVisibility(View.VISIBLE);
                                        }
                                        list.add(new Pair<>(new RectF(box.left * scaleX, box.top * scaleY, box.right * scaleX, box.bottom * scaleY), color));
                                    }
                                    surfaceView.setBarcodes(list);
                                    // On success the buffer is deliberately not queued again, so
                                    // frames stop and the accepted frame's bytes stay intact for
                                    // the JPEG conversion posted below.
                                    if (success) {
                                        surfaceView.post(() -> {
                                            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            // The NV21 frame is encoded to JPEG and decoded as a
                                            // mutable bitmap. It is then rotated upright, and
                                            // drawRect outlines the barcode on it. The thumbnail
                                            // uses 400 here, against 200 for ordinary photos.
                                            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), Preferences.Current.getCameraPhotoQuality(), byteArrayOutputStream);
                                            byte[] jpegByteArray = byteArrayOutputStream.toByteArray();
                                            IOUtils.closeQuietly(byteArrayOutputStream);
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inMutable = true;
                                            Bitmap bm = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length, options);
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(rotation);
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
                                            bm.recycle();
                                            drawRect(rotatedBitmap);
                                            thumbnail = PhotoUtils.getBase64ThumbnailFromBitmap(rotatedBitmap, 400);
                                            if (cameraType == CameraType.BARCODE_PHOTO) {
                                                PhotoUtils.saveBitmapToFile(photoFile, rotatedBitmap, Preferences.Current.getCameraPhotoQuality());
                                                PhotoUtils.saveFileToDocumentStorage(folderName, photoFile);
                                            }
                                            if (withoutConfirmation) {
                                                rotatedBitmap.recycle();
                                                acceptPhoto();
                                            } else {
                                                showResult(rotatedBitmap, null);
                                                setMode();
                                            }
                                        });
                                    } else {
                                        // No barcode was accepted in this frame, so the buffer is
                                        // queued for the next one, unless the camera was closed or
                                        // its preview started again meanwhile.
                                        if (bytes == previewBuffer) camera.addCallbackBuffer(bytes);
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    // The buffer is not queued again on failure, so no further
                                    // frames arrive until the preview is restarted.
                                    Toast.makeText(PhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    Exceptions.log(e);
                                });
                    });
                }
                camera.startPreview();
                // Matrix from view coordinates to the camera's -1000..1000 focus area space
                Matrix matrix = new Matrix();
                // Maps the camera's area space to view pixels, and the inverse goes into
                // surfaceView.matrix for touch focus. Ignoring rotation on a 1080x1920 surface,
                // camera point (0,0) maps to (540,960) and (1000,1000) maps to (1080,1920).
                matrix.postRotate(PhotoUtils.setCameraDisplayOrientation(display.getRotation(), camera));
                matrix.postScale((float) surfaceWidth / 2000f, (float) surfaceHeight / 2000f);
                matrix.postTranslate((float) surfaceWidth / 2f, (float) surfaceHeight / 2f);
                matrix.invert(surfaceView.matrix);
            } catch (Exception e) {
                Exceptions.log(e);
            }
        }
    }

    void drawRect(Bitmap bm) {
        // Draws a 4-pixel green outline at barcodeBox in the bitmap's own pixels. Canvas throws
        // IllegalStateException for an immutable bitmap, which is logged and leaves the image
        // unmarked.
        if (barcodeBox != null) {
            try {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.GREEN);
                Canvas canvas = new Canvas(bm);
                canvas.drawRect(barcodeBox, paint);
                canvas.save();
            } catch (IllegalStateException e) {
                Exceptions.log(e);
            }
        }
    }

    void drawWatermark(Bitmap bm) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(150, 255, 255, 255));
        paint.setTextSize(Utils.dpToPx(10));
        paint.setShadowLayer(10f, 0f, 0f, Color.BLACK);
        Paint paintImg = new Paint();
        paintImg.setAlpha(150);

        // Layout derives from one text line height. For example, a height of 30 gives a margin of
        // 15, a logo of 60, and text starting at x = 90 with its first baseline at 45 minus the
        // descent.
        float textHeight = (paint.descent() - paint.ascent());
        float margin = textHeight / 2f;
        float logoSize = margin * 4;
        float textY = logoSize / 2f + margin - paint.descent();
        float textX = textHeight + logoSize;

        Canvas canvas = new Canvas(bm);
        // Rotating 90° about (height + margin, height + margin) runs the logo and the two text
        // lines down one edge of the image.
        canvas.rotate(90f, textHeight + margin, textHeight + margin);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        RectF imgrec = new RectF(margin, margin, margin + logoSize, margin + logoSize);

        canvas.drawBitmap(icon, null, imgrec, paintImg);
        icon.recycle();
        // The first line holds the photo date and the customer code looked up by customerId. The
        // second holds the route and sales rep names from preferences.
        canvas.drawText(Utils.getDateTime(date) + " " + Database.single("SELECT CustomerCode FROM Customers WHERE CustomerID = ?", customerId), textX, textY, paint);
        canvas.drawText(Preferences.Current.getRouteName() + " " + Preferences.Current.getSalesRepFullName(), textX, textY + textHeight, paint);
        canvas.save();
    }

    @Override
    public void onBackPressed() {
        // A reviewed photo closes without changing the result; every other case behaves like the
        // cancel button.
        if (thumbnail != null && correct) {
            navigateUp();
        } else {
            onCancelPhoto();
        }
    }

    public void navigateUp() {
        finish();
        // Single-photo slots leave with the custom animation pair. Multi-photo sequences use no
        // animation.
        if (multiPhoto == -1) {
            overridePendingTransition(R.anim.animation3, R.anim.animation4);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    public void navigateUpResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        if (multiPhoto == -1) {
            overridePendingTransition(R.anim.animation3, R.anim.animation4);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Starts a BARCODE scan that accepts the first qualifying value without confirmation. The
     * caller receives the Barcode, BarcodeBox and Thumbnail extras from setResultAndExit.
     */
    public static void startBarcodeActivity(Activity activity, int requestCode) {
        Utils.navigateForResult(activity, new Intent(activity, PhotoActivity.class)
                .putExtra("WithoutConfirmation", true)
                .putExtra("CameraType", CameraType.BARCODE.getValue()), requestCode);
    }

    @OnClick({R.id.take_photo_right, R.id.take_photo_bottom})
    public void onTakePhoto() {
        if (camera != null) {
            try {
                // Disabling both buttons stops a second takePicture while one is pending. They are
                // re-enabled after the JPEG callback, whether it succeeded or failed, and also
                // when takePicture throws.
                ViewCollections.set(take_photo, enabledSetter, false);
                camera.cancelAutoFocus();
                camera.takePicture(null, null, (data, camera) -> {
                    date = Utils.getUnixTime();
                    try {
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // The picture is rotated by the same angle as the preview, giving a 200
                        // thumbnail, and the file is written at the configured quality and then
                        // copied into document storage.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
                        thumbnail = PhotoUtils.getBase64ThumbnailFromBitmap(rotatedBitmap, 200);
                        PhotoUtils.saveBitmapToFile(photoFile, rotatedBitmap, Preferences.Current.getCameraPhotoQuality());
                        PhotoUtils.saveFileToDocumentStorage(folderName, photoFile);
                        if (withoutConfirmation) {
                            rotatedBitmap.recycle();
                            acceptPhoto();
                        } else {
                            showResult(rotatedBitmap, null);
                            setMode();
                        }
                    } catch (Exception e) {
                        Exceptions.log(e);
                        showError();
                    }
                    ViewCollections.set(take_photo, enabledSetter, true);
                });
            } catch (RuntimeException e) {
                Exceptions.log(e);
                showError();
                ViewCollections.set(take_photo, enabledSetter, true);
            }
        }
    }

    @OnClick(R.id.switch_camera)
    public void onSwitchCamera() {
        // Toggles between camera ids 0 and 1, updating the icon before reopening. Any id other
        // than 1 switches to 1.
        if (cameraId == 1) {
            switch_camera.setImageResource(R.drawable.ic_camera_front_white_24dp);
            initCamera(0);
        } else {
            switch_camera.setImageResource(R.drawable.ic_camera_rear_white_24dp);
            initCamera(1);
        }
    }

    @OnClick(R.id.cancel_photo)
    public void onCancelPhoto() {
        if (cameraType == CameraType.EXTERNAL) {
            // Discarding an external capture removes its file and immediately reopens the camera
            // app.
            if (thumbnail != null) {
                thumbnail = null;
                photoFile.delete();
                openCamera();
            } else {
                navigateUp();
            }
        } else {
            // Discarding an in-app capture returns to the live view, where making the surface
            // visible again leads surfaceChanged to restart the preview. Without a capture, the
            // activity closes with no result.
            if (thumbnail != null) {
                thumbnail = null;
                photoFile.delete();
                setMode();
            } else {
                navigateUp();
            }
        }
    }

    @OnClick(R.id.accept_photo)
    public void onAcceptPhoto() {
        // Read-only items and empty slots just close without a result.
        if (thumbnail != null && editable) {
            acceptPhoto();
        } else {
            navigateUp();
        }
    }


    @OnClick(R.id.delete_photo)
    public void onDeletePhoto() {
        // The dialog opens only when preventDoubleClick lets this click through.
        if (preventDoubleClick()) {
            showDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.MTK_PhotoActivity_PhotoDeleting)
                    .setMessage(R.string.MTK_PhotoActivity_DeletePhoto)
                    .setIcon(R.drawable.ic_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.MTK_String_Delete, (dialog, which) -> {
                        // A capture taken in this session goes back to live capture, restarting
                        // the preview or reopening the camera. Otherwise the file is removed and
                        // the caller gets RESULT_OK with the ids and MultiPhoto but no Thumbnail.
                        if (photoResult.getDrawable() != null && !correct) {
                            if (camera != null) {
                                camera.startPreview();
                            } else {
                                initCamera(cameraId);
                            }
                            commentField.setText("");
                            thumbnail = null;
                            photoFile.delete();
                            setMode();
                        } else {
                            thumbnail = null;
                            photoFile.delete();
                            navigateUpResult(Activity.RESULT_OK,
                                    new Intent()
                                            .putExtra("DocumentID", folderName)
                                            .putExtra("ItemID", imageName)
                                            .putExtra("MultiPhoto", multiPhoto));
                        }
                    })
                    .setNegativeButton(R.string.MTK_String_Cancel, null));
        }
    }

    @OnClick(R.id.share_photo)
    public void onSharePhoto() {
        Uri uri;
        // With watermarking on, the photo is decoded, stamped and saved into tempFile, and that
        // copy is shared, leaving photoFile unchanged. Otherwise photoFile is shared directly.
        // Both go through the package's FileProvider authority.
        if (Preferences.Current.getPhotoWaterMark()) {
            Bitmap bitmap = PhotoUtils.getBitmapFromFile(photoFile);
            drawWatermark(bitmap);
            PhotoUtils.saveBitmapToFile(tempFile, bitmap, Preferences.Current.getCameraPhotoQuality());
            uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile);
            tempFile.deleteOnExit();
        } else {
            uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
        }
        startActivity(Intent.createChooser(new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri), null));
    }

    @OnClick({R.id.download_photo_right, R.id.download_photo_bottom})
    public void onActionDownload() {
        // Fetches photo/<DocumentID>/<ItemID> with the account token header. The PHOTO traffic
        // counter is started here and ended on both the error and the success path.
        String url = Preferences.Current.getUrl("photo/" + folderName + "/" + imageName, false);
        trafficCounter.start(this, "PHOTO");
        progress_bar.setVisibility(View.VISIBLE);
        progress_bar.setIndeterminate(true);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Token", Accounts.getCurrentToken())
                .build();
        App.getOkHttpClient().newCall(request).enqueue(new Network.Callback(this) {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                trafficCounter.end("PHOTO", e.getMessage());
                progress_bar.setVisibility(View.GONE);
                if (e instanceof Network.InvalidResponseCode) {
                    Toast.makeText(PhotoActivity.this, ((Network.InvalidResponseCode) e).getLocalizedMessage(PhotoActivity.this), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(Response response) throws Exception {
                try (ResponseBody body = response.body()) {
                    FileUtils.copyToFile(body.byteStream(), photoFile);
                }
                // Keep the downloaded file only while enough storage remains free
                float size = Preferences.Current.getMinSpaceAvailable() + photoFile.length();
                if (Storage.getFreeSpace() < size) {
                    needDelete = true;
                }
                trafficCounter.end("PHOTO", null);
                // The bitmap is decoded off the UI thread. Only the view updates are posted to it.
                Bitmap bitmap = PhotoUtils.getBitmapFromFile(photoFile);
                runOnUiThread(() -> {
                    progress_bar.setVisibility(View.GONE);
                    showResult(bitmap, comment);
                    setMode();
                });
            }
        });
    }

    // Shows only the button whose index matches the current display orientation
    private final Setter<View, Integer> visibilitySetter = ((view, value, index) -> {
        if (value == View.VISIBLE) {
            int rotation = display.getRotation();
            if (rotation > 1) {
                rotation -= 2;
            }
            view.setVisibility(index == rotation ? View.VISIBLE : View.GONE);
        } else {
            view.setVisibility(View.GONE);
        }
    });

    private final Setter<View, Boolean> enabledSetter = ((view, value, index) -> view.setEnabled(value));

    /**
     * Numeric codes exchanged through the CameraType extra, the script init call and the request
     * code of the external camera launch.
     */
    enum CameraType {
        INTERNAL(0),
        EXTERNAL(1),
        BARCODE_PHOTO(2),
        BARCODE(3);

        /**
         * Declared before the static block so the map exists when the block fills it. Enum
         * constants are created before either runs.
         */
        private static SparseArray<CameraType> map = new SparseArray<>();
        private int value;

        CameraType(int i) {
            value = i;
        }

        static {
            for (CameraType cameraType : CameraType.values()) {
                map.put(cameraType.value, cameraType);
            }
        }

        /**
         * Looks up the constant for a numeric code and returns null for any number outside 0 to 3.
         */
        public static CameraType valueOf(int cameraType) {
            return (CameraType) map.get(cameraType);
        }

        public int getValue() {
            return value;
        }
    }
}
