/*
 * Gives page JavaScript calls backed by the activity passed to the constructor. They read one
 * entry from a document band's zip-format recognition archive, check or open a drive item looked
 * up by id, read a document file, and show a product dialog. The activity is used for intents,
 * toasts, string resources and posting work to the UI thread.
 */
package com.galdetro.ffm.browser;

import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.preference.CustomPreference;

import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.dialog.ProductDialog;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Journal;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class JavascriptInterfaceISM {
    private final BaseActivity<?> activity;

    public JavascriptInterfaceISM(BaseActivity<?> activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String recognition(String docId, String bandName, String elementName) {
        // The archive is "documents/<docId>/<bandName>.rec" and try-with-resources closes it. A
        // missing archive, a missing entry or a read error all end in a null return.
        try (ZipFile zipFile = new ZipFile(Storage.getDataStorageFile("documents/" + docId + "/" + bandName  + ".rec"))) {
            ZipArchiveEntry entry = zipFile.getEntry(elementName);
            if (entry != null) {
                // images are returned as Base64 text
                if (elementName.endsWith(".jpg")) {
                    // NO_WRAP makes the Base64 text a single line with no newlines.
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                         Base64OutputStream os = new Base64OutputStream(baos, Base64.NO_WRAP)) {
                        IOUtils.copy(zipFile.getInputStream(entry), os);
                        // The explicit close flushes the final partial Base64 group into baos
                        // before it is read. Without it, the tail of the encoding could be
                        // missing.
                        os.close();
                        return baos.toString(Charset.defaultCharset());
                    }
                }
                // Entries that are not .jpg are decoded as text with the platform default charset.
                return IOUtils.toString(zipFile.getInputStream(entry), Charset.defaultCharset());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public boolean isValidDriveFile(String id) {
        // Only the first matching row is used. If no row matches, the result is false.
        Cursor cursor = DriveItemData.getCursor(id);
        DriveItemData item = null;
        if (cursor.moveToFirst())
            item = DriveItemData.fromCursor(cursor);
        cursor.close();
        if (item != null) {
            return item.isValid();
        }
        return false;
    }

    @JavascriptInterface
    public boolean openDriveFile(String id) {
        Cursor cursor = DriveItemData.getCursor(id);
        DriveItemData item = null;
        if (cursor.moveToFirst())
            item = DriveItemData.fromCursor(cursor);
        cursor.close();
        if (item != null) {
            // If this check fails, the method returns false and does nothing more here.
            if (Checker.checkDriveFileValid(activity, item)) {
                Intent intent = item.getIntent(activity);
                // A null resolve result means no installed app handles the intent. A toast then
                // names the file extension and the result is false.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    Journal.writeIntent(null, null, intent);
                    // The intent is recorded in the journal first, then launched for a result with
                    // the FILE request code. True means only that the launch was started.
                    Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.FILE.value);
                    return true;
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.MTK_Common_SetupFileViewer,
                                    item.fileExt), Toast.LENGTH_LONG).show();
                }
            }
        }
        return false;
    }

    @JavascriptInterface
    public String document(String docId) {
        // The file path follows the same "documents/<docId>.smd" scheme as the other browser
        // bridge.
        File file = Storage.getDataStorageFile("documents/" + docId + ".smd");
        try {
            return FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (Exception ex) {
            return null;
        }
    }

    @JavascriptInterface
    public void openProductDialog(String id) {
        // JavaScript interface calls arrive off the UI thread, so the dialog is posted there. The
        // method returns before the dialog is shown.
        activity.runOnUiThread(() -> new ProductDialog(activity.getScriptProxy(), id).show(activity));
    }
}
