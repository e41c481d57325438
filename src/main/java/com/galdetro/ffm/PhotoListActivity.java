/*
 * Shows the photos attached to one document as a grid or a list, backed by the photo_list.js
 * script, which PhotoListScriptProxy loads and which holds the document and its items. New items
 * come from PhotoActivity, which openCamera starts and onActivityResultLock answers, or from
 * barcodes typed into a dialog or sent as digit key events; saveBarcode turns each barcode into a
 * QR thumbnail. Each add or remove goes through the script proxy first, then the add button
 * visibility is refreshed and the adapter notified. Intent extras read in onCreate control adding:
 * a read-only flag, the camera type, a maximum count and barcode validation. back() lets the
 * script judge validity and returns the item count, the first thumbnail and the document metadata
 * to the caller.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galdetro.ffm.adapters.PhotoListAdapter;
import com.galdetro.ffm.common.CameraSound;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.GridSpacingItemDecoration;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.PhotoListScriptProxy;
import com.galdetro.ffm.scriptable.Document;
import com.snatik.storage.app.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class PhotoListActivity extends BaseActivity<PhotoListScriptProxy> {
  @BindView(R.id.photo_list) public RecyclerView photo_list;
  @BindView(R.id.addButton) FloatingActionButton addButton;

  /**
   * Bundle key for the script proxy state, written in onSaveInstanceState and read back in
   * onScriptLoad.
   */
  protected final String DATA_STATE = "data_state";

  /**
   * Taken from the ReadOnly extra; when set, startup does not show the add button, the barcode
   * menu item is hidden, key events pass straight through and PhotoActivity receives Editable
   * false.
   */
  public boolean readOnly;
  private boolean validateBarcode;
  private boolean gridMode;
  /**
   * Item limit, where 0 means unlimited; it is checked in addClick, startup, updateAddButton and
   * before chaining the next camera shot.
   */
  private int maximumCount;
  /**
   * Defaults to Preferences.getCameraType(); the BARCODE and BARCODE_PHOTO values enable manual
   * and key-event barcode entry.
   */
  private int cameraType;
  private CameraSound cameraSound;

  /**
   * Returns -1 when the caller supplied no CustomerId extra.
   */
  public int getCustomerId() {
    return getIntent().getIntExtra("CustomerId", -1);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_list);
    ButterKnife.bind(this);

    // Passes savedInstanceState along so a recreated activity can restore its item data.
    loadScriptModule(PhotoListScriptProxy.class, "photo_list.js", savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.MTK_PhotoListActivity_Title);
    }

    cameraSound = new CameraSound(this);

    Intent newIntent = getIntent();
    readOnly = newIntent.getBooleanExtra("ReadOnly", false);
    cameraType = newIntent.getIntExtra("CameraType", Preferences.getCameraType());
    maximumCount = newIntent.getIntExtra("MaximumCount", 0);
    validateBarcode = newIntent.getBooleanExtra("ValidateBarcode", false);

    // Camera types below 2 open in grid mode and all others open as a list.
    setMode(cameraType < 2);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The sound is released after the base teardown, because saveBarcode uses it for the whole
    // lifetime of the activity.
    cameraSound.release();
  }

  @OnClick(R.id.addButton)
  public void addClick() {
    // Taps are ignored once the adapter holds maximumCount items, unless the limit is 0.
    if (maximumCount == 0 || getAdapter().getItemCount() < maximumCount) {
      // The new id is one past the adapter's last id, so a last id of 4 gives "5"; the null
      // thumbnail marks a new photo rather than an edit.
      openCamera(String.valueOf(getAdapter().getLastId() + 1), null, null, null, null, null, 2, addButton);
    }
  }

  /**
   * Starts PhotoActivity under request code 0 for the item with the given id; a null thumb means a
   * new photo, and anim picks the transition.
   */
  public void openCamera(String id, String thumb, String comment, String barcode, String barcodeDescription, Rect barcodeBox, int anim, View button) {
    // Gathers the barcodes of every current item so PhotoActivity receives them as ExistBarcodes.
    ArrayList<String> barcodes = new ArrayList<>();
    for (NativeObject item: getAdapter().getData()) {
      if (item.get("barcode") != null) {
        barcodes.add(item.get("barcode").toString());
      }
    }

    // MultiPhoto carries the current item count only for new photos and -1 when editing, and
    // WithoutConfirmation holds only for new photos whose caller asked for it;
    // onActivityResultLock reads MultiPhoto back to decide whether to chain the next shot.
    Intent intent = new Intent(PhotoListActivity.this, PhotoActivity.class)
            .putExtra("EmployeeID", getEmployeeId())
            .putExtra("CustomerID", getCustomerId())
            .putExtra("DocumentID", getScriptProxy().getDocument().getDocumentID())
            .putExtra("ItemID", id)
            .putExtra("Thumbnail", thumb)
            .putExtra("Flags", 1)
            .putExtra("CameraType", cameraType)
            .putExtra("MultiPhoto", thumb == null ? getAdapter().getItemCount() : -1)
            .putExtra("WithoutConfirmation", thumb == null && getIntent().getBooleanExtra("WithoutConfirmation", false))
            .putExtra("Barcode", barcode)
            .putExtra("BarcodeDescription", barcodeDescription)
            .putExtra("BarcodeBox", barcodeBox)
            .putExtra("Comment", comment)
            .putExtra("Editable", !readOnly)
            .putExtra("ExistBarcodes", barcodes)
            .putExtra("ValidateBarcode", validateBarcode)
            .putExtra("DisableComment", getIntent().getBooleanExtra("DisableComment", false));
    // anim 0 turns the transition off, which onActivityResultLock uses when it reopens the camera
    // right after a shot; any other value plays animation1 and animation2.
    if (anim == 0) {
      startActivityForResult(intent, 0);
      overridePendingTransition(0, 0);
    } else {
      startActivityForResult(intent, 0);
      overridePendingTransition(R.anim.animation1, R.anim.animation2);
    }
  }

  /**
   * Removes the item from the script document, deletes its JPEG at
   * documents/<DocumentID>/<id>.jpg, and marks the matching DocumentStorage row with IsDeleted = 1
   * rather than deleting the row.
   */
  public void removeImage(int id) {
    getScriptProxy().removeImage(id);

    String path = getScriptProxy().getDocument().getDocumentID() + "/" + id + ".jpg";
    Storage.getDataStorageFile("documents/" + path).delete();
    ContentValues params = new ContentValues();
    params.put("IsDeleted", 1);
    Database.update("DocumentStorage", params, "File = ?", path);

    // The count may now be below maximumCount, so the button can reappear.
    updateAddButton();
    getAdapter().notifyDataSetChanged();
  }

  @Override
  public void startup(NativeObject data) {
    // Counts items from the document content's data list rather than the adapter, and shows the
    // button after 400 ms only when the list is editable and under the limit.
    if (!readOnly && (maximumCount == 0 || ((List) getScriptProxy().getDocument().getContent().get("data")).size() < maximumCount)) {
      addButton.postDelayed(() -> {
       addButton.show();
      }, 400);
    }
  }

  @Override
  public void onScriptLoad(Bundle savedInstanceState, PhotoListScriptProxy scriptProxy) {
    // A fresh start initialises the script with null, and a recreation passes the state saved
    // under DATA_STATE.
    if (savedInstanceState == null) {
      scriptProxy.init(null);
    } else {
      scriptProxy.init(scriptProxy.getState(savedInstanceState, DATA_STATE));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    PhotoListScriptProxy scriptProxy = getScriptProxy();
    // The proxy may still be null if state is saved before the script has loaded.
    if (scriptProxy != null) {
      scriptProxy.putState(state, DATA_STATE);
    }
    super.onSaveInstanceState(state);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;

      case R.id.action_view_grid:
        // Each mode switch rebuilds the layout manager, refreshes the menu so the opposite toggle
        // appears, and asks the script to render again.
        setMode(true);
        invalidateOptionsMenu();
        getScriptProxy().render(null);
        return true;

      case R.id.action_view_list:
        setMode(false);
        invalidateOptionsMenu();
        getScriptProxy().render(null);
        return true;

      case R.id.action_add_barcode:
        // Manual barcode entry uses a numeric field; its positive button calls saveBarcode with
        // source "manual", and a validation or encoding failure is logged and shown as a toast.
        final EditText editText = new EditText(this);
        editText.setPadding(50, 0, 50, 0);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.MTK_PhotoListActivity_BarcodeAdd)
                .setView(editText)
                .setNegativeButton(R.string.MTK_PhotoListActivity_BarcodeNegative, null)
                .setPositiveButton(R.string.MTK_PhotoListActivity_BarcodePositive, (dialog, which) -> {
                  try {
                    saveBarcode(editText.getText().toString(), "manual");
                  } catch (Exception e) {
                    Exceptions.log(e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                  }
                }));
        return true;

      case R.id.action_document:
        // Opens the document file documents/<id>.smd, with the id read from the saved script
        // state; this case has no return and falls to the final return true.
        Helper.openFileSafely(this, Storage.getDataStorageFile("documents/" + getScriptProxy().saveState().get("id") + ".smd"));
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_list, menu);

    MenuItem item = menu.findItem(R.id.action_document);
    // The document item appears only when the engineer menu preference is on.
    item.setVisible(Preferences.Common.getEngineerMenu());

    menu.findItem(R.id.action_add_barcode).setVisible(
            !readOnly && (cameraType == PhotoActivity.CameraType.BARCODE_PHOTO.getValue() || cameraType == PhotoActivity.CameraType.BARCODE.getValue())
    );

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Only the toggle leading away from the current mode is shown.
    menu.findItem(R.id.action_view_list).setVisible(gridMode);
    menu.findItem(R.id.action_view_grid).setVisible(!gridMode);

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Digits collected from key events until ENTER arrives.
   */
  private String barcodeBuf = "";

  /**
   * In editable barcode modes, digit key-downs are appended to barcodeBuf and consumed, and an
   * ENTER key-up with a non-empty buffer saves it as "scanner". While digits are buffered every
   * other key is consumed too, so 1, 2, 3 then ENTER saves "123" without other views reacting.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (!readOnly && (cameraType == PhotoActivity.CameraType.BARCODE_PHOTO.getValue() || cameraType == PhotoActivity.CameraType.BARCODE.getValue())) {
      if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN) {
        barcodeBuf += Character.toString((char) event.getUnicodeChar());
        return true;
      }

      if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcodeBuf.length() > 0 && event.getAction() == KeyEvent.ACTION_UP) {
        try {
          saveBarcode(barcodeBuf, "scanner");
        } catch (Exception e) {
          Exceptions.log(e);
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Cleared even when saving failed, so the next code starts from an empty buffer.
        barcodeBuf = "";

        return true;
      }

      if (barcodeBuf.length() > 0) {
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * Refuses the barcode with a toast when the script validator returns an error, or when an item
   * already has the barcode, in which case that item is scrolled to and blinked. Otherwise it adds
   * a new item with a QR thumbnail, an empty Rect and the given source.
   */
  private void saveBarcode(String barcode, String source) throws WriterException {
    if (validateBarcode) {
      String resultError = getScriptProxy().validate(barcode);

      if (resultError != null) {
        Toast.makeText(this, resultError, Toast.LENGTH_LONG).show();
        return;
      }
    }

    for (NativeObject item: getAdapter().getData()) {
      if (item.get("barcode") != null && item.get("barcode").toString().equals(barcode)) {
        scrollAndBlink(barcode);

        Toast.makeText(this, getString(R.string.MTK_PhotoListActivity_BarcodeExists, barcode), Toast.LENGTH_LONG).show();
        return;
      }
    }

    cameraSound.play(0);

    Bitmap barcodeBitmap = encodeAsBitmap(barcode);
    String thumb = PhotoUtils.getBase64ThumbnailFromBitmap(barcodeBitmap);
    // The bitmap is needed only to build the Base64 thumbnail, so its pixels are freed at once.
    barcodeBitmap.recycle();

    getScriptProxy().addImage(getAdapter().getLastId() + 1, thumb, null, barcode, new Rect(), source);

    updateAddButton();
    getAdapter().notifyDataSetChanged();

    // Targets the last position, item count minus one, so 3 items give position 2.
    scrollAndBlink(getAdapter().getItemCount() - 1);
  }

  /**
   * Encodes the value as a 200 by 200 QR BitMatrix and copies it row by row into pixels[y * w +
   * x], black for set modules and white otherwise.
   */
  private Bitmap encodeAsBitmap(String barcode) throws WriterException {
    BitMatrix result = new MultiFormatWriter().encode(barcode, BarcodeFormat.QR_CODE, 200, 200, null);
    int w = result.getWidth();
    int h = result.getHeight();
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++) {
      int offset = y * w;
      for (int x = 0; x < w; x++) {
        pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, 200, 0, 0, w, h);
    return bitmap;
  }

  @Override
  public void onBackPressed() {
    back();
  }

  /**
   * preventDoubleClick gates repeated presses; the script judges validity in its BackHandler, and
   * the result echoes the caller's ItemId along with the current item count.
   */
  public void back() {
    if (preventDoubleClick()) {
      PhotoListScriptProxy scriptProxy = getScriptProxy();
      if (scriptProxy != null) {
        scriptProxy.back(new BaseScriptProxy.BackHandler() {
          @Override
          public void back(boolean isValid) {
            Document document = scriptProxy.getDocument();
            Intent returnIntent = new Intent()
                    .putExtra("ItemId", getIntent().getStringExtra("ItemId"))
                    .putExtra("Count", getAdapter().getItemCount());
            // Metadata is sent only for an existing document, as a JSON string built with the
            // current Rhino context.
            if (document.exists()) {
              NativeObject metadata = document.getMetadata();
              returnIntent.putExtra("DocumentId", document.getDocumentID())
                  .putExtra("Metadata", NativeJSON.stringify(org.mozilla.javascript.Context.getCurrentContext(), metadata, metadata, null, null).toString());
            }

            // first photo is returned as the thumbnail
            if (getAdapter().getItemCount() > 0) {
              NativeObject item = getAdapter().getItem(0);
              returnIntent.putExtra("Thumbnail", item.get("photo").toString());
            }

            // A valid result returns RESULT_OK and any other returns RESULT_CANCELED, with the
            // same extras either way.
            Utils.navigateUpResult(PhotoListActivity.this, isValid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
          }
        });
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The display width can change here, so the grid column count is recomputed.
    setMode(gridMode);
  }

  public void setMode(boolean useGrid) {
    gridMode = useGrid;

    // Only one decoration is kept: the old one is dropped before the grid spacing or the list
    // divider is added.
    if (photo_list.getItemDecorationCount() > 0) photo_list.removeItemDecorationAt(0);
    RecyclerView.LayoutManager layoutManager;
    if (useGrid) {
      // Columns are the display width minus 32dp, divided by 80dp; if dpToPx(32) is 64 and
      // dpToPx(80) is 160, a 704 px wide display gives 640 / 160 = 4 columns.
      int columns = (int) Math.ceil((Resources.getSystem().getDisplayMetrics().widthPixels - Utils.dpToPx(32)) / Utils.dpToPx(80));
      layoutManager = new GridLayoutManager(this, columns);

      if (photo_list.getItemDecorationCount() == 0) photo_list.addItemDecoration(new GridSpacingItemDecoration(columns, Utils.dpToPx(8), true));
    } else {
      layoutManager = new LinearLayoutManager(this);

      if (photo_list.getItemDecorationCount() == 0) photo_list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    photo_list.setLayoutManager(layoutManager);
  }

  private PhotoListAdapter getAdapter() {
    // Casts whatever adapter photo_list holds to PhotoListAdapter.
    return (PhotoListAdapter) photo_list.getAdapter();
  }

  @Override
  protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
    // Only request 0 with RESULT_OK is handled: a returned thumbnail adds the item through the
    // script, and a null thumbnail removes the item with that id.
    if (requestCode == 0 && resultCode == RESULT_OK) {
      // ItemID comes back as a string and must parse as an int, or parseInt throws.
      int itemID = Integer.parseInt(data.getStringExtra("ItemID"));
      String thumbnail = data.getStringExtra("Thumbnail");
      String comment = data.getStringExtra("Comment");
      int multiPhoto = data.getIntExtra("MultiPhoto", -1);
      String barcode = data.getStringExtra("Barcode");
      Rect barcodeBox = data.getParcelableExtra("BarcodeBox");

      if (thumbnail != null) {
        NativeObject addResult = getScriptProxy().addImage(itemID, thumbnail, comment, barcode, barcodeBox, "camera");

        // Continuous shooting happens when PhotoActivity ran as a multi-photo capture, the caller
        // asked for no confirmation and the limit is not reached. The camera then reopens at once
        // for the next id with no animation, carrying this item's barcode description. The return
        // skips the button refresh, the list refresh and the super call.
        if (multiPhoto != -1 && getIntent().getBooleanExtra("WithoutConfirmation", false) && (maximumCount == 0 || getAdapter().getItemCount() < maximumCount)) {
          openCamera(String.valueOf(getAdapter().getLastId() + 1), null, null, null, getScriptProxy().getBarcodeDescription(addResult), null, 0, null);
          return;
        }

        updateAddButton();
        getAdapter().notifyDataSetChanged();
      } else {
        removeImage(itemID);
      }
    }
    super.onActivityResultLock(requestCode, resultCode, data);
  }

  public void updateAddButton() {
    // After 400 ms it compares the adapter count at that moment with maximumCount, showing the
    // button below the limit and hiding it at or above.
    addButton.postDelayed(() -> {
      if (maximumCount == 0 || getAdapter().getItemCount() < maximumCount) {
        addButton.show();
      } else {
        addButton.hide();
      }
    }, 400);
  }

  /**
   * Scrolls first, then waits 200 ms so the row can be laid out before its view holder is looked
   * up; if it is still off screen, nothing blinks.
   */
  private void scrollAndBlink(int position) {
    photo_list.scrollToPosition(position);

    photo_list.postDelayed(() -> {
      PhotoListAdapter.ViewHolder viewHolder = (PhotoListAdapter.ViewHolder) photo_list.findViewHolderForAdapterPosition(position);
      if (viewHolder != null) {
        viewHolder.blink();
      }
    }, 200);
  }

  private void scrollAndBlink(String barcode) {
    // The adapter searches for a row whose barcode field matches; -1 means none was found and
    // nothing happens.
    int position = getAdapter().findPosition(new HashMap<String, String>() {{
      put("barcode", barcode);
    }});
    if (position != -1) {
      scrollAndBlink(position);
    }
  }

  /**
   * Copies only the keys present in the script object into extras, ids as ints or strings, then
   * starts the activity for a result. Numeric keys must hold a Number and flags a Boolean, or the
   * casts throw ClassCastException.
   */
  public static void start(Activity activity, NativeObject data, int requestCode) {
    Intent intent = new Intent(activity, PhotoListActivity.class);
    if (data.has("EmployeeId", data)) intent.putExtra("EmployeeId", ((Number)data.get("EmployeeId", data)).intValue());
    if (data.has("CustomerId", data)) intent.putExtra("CustomerId", ((Number)data.get("CustomerId", data)).intValue());
    if (data.has("WorkflowId", data)) intent.putExtra("WorkflowId", ((Number)data.get("WorkflowId", data)).intValue());
    if (data.has("CardId", data)) intent.putExtra("CardId", ((Number)data.get("CardId", data)).intValue());
    if (data.has("VisitId", data)) intent.putExtra("VisitId", data.get("VisitId", data).toString());
    if (data.has("ParentId", data)) intent.putExtra("ParentId", data.get("ParentId", data).toString());
    if (data.has("ParentDocumentTypeId", data)) intent.putExtra("ParentDocumentTypeId", ((Number)data.get("ParentDocumentTypeId", data)).intValue());
    if (data.has("ReadOnly", data)) intent.putExtra("ReadOnly", (Boolean)data.get("ReadOnly", data));
    if (data.has("ValidateBarcode", data)) intent.putExtra("ValidateBarcode", (Boolean)data.get("ValidateBarcode", data));
    if (data.has("TaskId", data)) intent.putExtra("TaskId", ((Number)data.get("TaskId", data)).intValue());
    if (data.has("ItemId", data)) intent.putExtra("ItemId", data.get("ItemId", data).toString());
    // DocumentId is skipped when the key is present but null.
    if (data.has("DocumentId", data) && data.get("DocumentId", data) != null) intent.putExtra("DocumentId", data.get("DocumentId", data).toString());

    if (data.has("CameraType", data)) intent.putExtra("CameraType", ((Number)data.get("CameraType", data)).intValue());
    if (data.has("WithoutConfirmation", data)) intent.putExtra("WithoutConfirmation", (Boolean)data.get("WithoutConfirmation", data));
    
    Utils.navigateForResult(activity, intent, requestCode);
  }
}
