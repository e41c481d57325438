/*
 * Lets the user draw, view, download or delete a signature for one item of a document. The item is
 * named by the DocumentID and ItemID extras, which also fix the image path under documents
 * storage. An existing signature comes from that file when present, else from the base64 Thumbnail
 * extra. Going back saves the image, when editable, and returns the IDs with a new thumbnail, or
 * null when the pad is empty. Pad events call invalidateOptionsMenu so onPrepareOptionsMenu can
 * recompute which menu items show.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Network;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.BaseScriptProxy;

import java.io.File;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.NativeObject;

public class SignatureActivity extends BaseActivity implements SignaturePad.OnSignedListener {
    /**
     * Set by ButterKnife.bind through SignatureActivity_ViewBinding; it stays null until bind runs
     * in onCreate.
     */
    @BindView(R.id.signature_pad)
    SignaturePad signature_pad;

    private String folderName;
    private String imageName;
    private File photoFile;
    /**
     * A non-null thumbnail means the item already has a signature; it decides whether one is
     * loaded and whether download is offered.
     */
    private String thumbnail;
    /**
     * Defaults to true when the caller passes no Editable extra.
     */
    private Boolean editable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        // Binding must follow setContentView, since the pad view is looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        // Настроить toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.MTK_SignatureActivity_Title);
        }

        // Получить параметры
        folderName = getIntent().getStringExtra("DocumentID");
        imageName = getIntent().getStringExtra("ItemID");
        photoFile = Storage.getDataStorageFile("documents/" + folderName + "/" + imageName + ".jpg");
        thumbnail = getIntent().getStringExtra("Thumbnail");
        editable = getIntent().getBooleanExtra("Editable", true);

        if (thumbnail != null) {
            // Загрузить изображение подписи из файла или миниатюры
            Bitmap bitmap = photoFile.exists() ? BitmapFactory.decodeFile(photoFile.getAbsolutePath()) : PhotoUtils.bitmapFromBase64(thumbnail);
            signature_pad.setSignatureBitmap(bitmap);
        }

        signature_pad.setOnSignedListener(this);
        // A read-only pad shows the signature but takes no strokes.
        signature_pad.setEnabled(editable);
    }

    @Override
    public void onBackPressed() {
        // Read-only mode leaves without a result, so the caller's data stays unchanged.
        if (!editable) {
            Utils.navigateUp(this);
            return;
        }

        Intent intent = new Intent()
                .putExtra("DocumentID", folderName)
                .putExtra("ItemID", imageName);

        // An empty pad, whether cleared or never signed, removes any saved image and sends a null
        // thumbnail so the caller drops the signature.
        if (signature_pad.isEmpty()) {
            if (photoFile.exists()) {
                photoFile.delete();
            }

            intent.putExtra("Thumbnail", (String) null);
        } else {
            // Получить растровое изображение
            Bitmap bitmap = signature_pad.getSignatureBitmap();

            // Сохранить файл и получить миниатюру
            PhotoUtils.saveBitmapToFile(photoFile, bitmap, Preferences.Current.getCameraPhotoQuality());
            PhotoUtils.saveFileToDocumentStorage(folderName, photoFile);
            // The thumbnail is made from the same bitmap, so recycle comes only after both the
            // file save and this call.
            String thumbnail = PhotoUtils.getBase64ThumbnailFromBitmap(bitmap, 500);
            bitmap.recycle();

            intent.putExtra("Thumbnail", thumbnail);
        }

        Utils.navigateUpResult(this, Activity.RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signature, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up navigation goes through onBackPressed, so it saves or clears the signature
                // the same way as back.
                onBackPressed();
                return true;

            case R.id.action_download:
                actionDownload();
                return true;

            case R.id.action_clear:
                // Clearing empties only the pad; the file is removed later by onBackPressed, when
                // the pad is still empty.
                signature_pad.clear();
                return true;

            case R.id.action_delete:
                // Delete skips the save path: it removes the file and returns a null thumbnail
                // whatever the pad shows.
                if (photoFile.exists()) {
                    photoFile.delete();
                }

                Utils.navigateUpResult(this, Activity.RESULT_OK, new Intent()
                        .putExtra("DocumentID", folderName)
                        .putExtra("ItemID", imageName)
                        .putExtra("Thumbnail", (String) null));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Download shows only when a signature exists but no local file does. Clear shows only
        // while editable with strokes on the pad, and delete whenever editable.
        menu.findItem(R.id.action_download).setVisible(thumbnail != null && !photoFile.exists());
        menu.findItem(R.id.action_clear).setVisible(editable && !signature_pad.isEmpty());
        menu.findItem(R.id.action_delete).setVisible(editable);
        return super.onPrepareOptionsMenu(menu);
    }

    public void actionDownload() {
        // The image is fetched by folder and item name, sending the current account token in a
        // Token header.
        Request request = new Request.Builder()
                .url(Preferences.Current.getUrl("photo/" + folderName + "/" + imageName, false))
                .addHeader("Token", Accounts.getCurrentToken())
                .build();
        OkHttpClient client = App.getOkHttpClient();

        Call call = client.newCall(request);
        // The request runs asynchronously; results arrive on the callback below.
        call.enqueue(new Network.Callback(this) {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Toast.makeText(SignatureActivity.this,  e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Response response) throws Exception {
                // The body is closed once its stream has been copied into photoFile, which
                // overwrites any earlier content.
                try (ResponseBody responseBody = response.body()) {
                    FileUtils.copyToFile(responseBody.byteStream(), photoFile);
                }

                // The bitmap is decoded on the callback thread; only setting it on the pad and
                // refreshing the menu run on the UI thread.
                Bitmap bitmap = PhotoUtils.getBitmapFromFile(photoFile);

                runOnUiThread(() -> {
                    signature_pad.setSignatureBitmap(bitmap);
                    // With the file now present, onPrepareOptionsMenu hides download, and clear
                    // may show.
                    invalidateOptionsMenu();
                });
            }
        });
    }

    @Override
    public void onStartSigning() {
    }

    @Override
    public void onSigned() {
        // Strokes make the pad non-empty, so the clear item may need to appear.
        invalidateOptionsMenu();
    }

    @Override
    public void onClear() {
        // An empty pad hides the clear item.
        invalidateOptionsMenu();
    }

    @Override
    public void startup(NativeObject obj) {

    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, BaseScriptProxy proxy) {

    }
}
