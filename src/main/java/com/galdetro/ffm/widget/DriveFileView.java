/*
 * Shows one drive file described by a script object. When the file is already stored locally, the
 * view displays it and opens it in another app on click, writing a journal entry first. Otherwise
 * it shows a download icon, and a click opens a dialog with three download choices whose sizes are
 * read from the database. load reports which of the two cases applied. Only the single-argument
 * constructor caps the image size.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.JsonObject;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Journal;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.NativeObject;

public class DriveFileView extends AppCompatImageView {
    public DriveFileView(Context context) {
        super(context);

        setScaleType(ScaleType.CENTER_INSIDE);

        // System display metrics describe the whole screen rather than this view's window. Taking
        // the shorter side keeps the image within a square that fits in either orientation, e.g.
        // 1080x2340 gives 1080.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int size = Math.min(dm.heightPixels, dm.widthPixels);

        setAdjustViewBounds(true);
        setMaxHeight(size);
        setMaxWidth(size);
    }

    public DriveFileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DriveFileView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public boolean load(NativeObject resource) {
        Context context = getContext();
        // Unwraps at most one ContextWrapper level, so the context must be a BaseActivity or wrap
        // one directly.
        BaseActivity baseActivity = context instanceof BaseActivity ? (BaseActivity)context : (BaseActivity)((ContextWrapper)context).getBaseContext();
        // Rhino hands script numbers over as Number objects, often Double, so intValue is needed
        // to get the integer id and type.
        int id = ((Number)resource.get("FileID", resource)).intValue();
        int type =((Number)resource.get("FileType", resource)).intValue();
        String file = resource.get("FileKey", resource).toString();
        String ext =  resource.get("FileExt", resource).toString();
        String checksum = resource.get("FileChecksum", resource).toString();
        String desc = (String)resource.get("FileDescription", resource);
        // FileLink is optional and becomes null when the script object has no such property.
        String link = resource.has("FileLink", resource) ? (String)resource.get("FileLink", resource) : null;

        if (DriveItemData.isValid(file, ext, checksum)) {
            // The intent is built once here and captured by the click listener, so every click
            // reuses it.
            Intent intent = DriveItemData.getIntent(baseActivity, id, file, ext, link, desc);

            // The local copy lives at drive/<key>.<ext> in data storage, e.g. key "a1" with ext
            // "jpg" gives drive/a1.jpg.
            setImageURI(Uri.fromFile(Storage.getDataStorageFile("drive/" + file + "." + ext)));
            setOnClickListener(v -> {
                // Checks for a handling activity before logging, so no journal entry is written
                // when nothing can open the file. In that case a toast naming the extension asks
                // the user to set up a viewer.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    JsonObject data = new JsonObject();
                    data.addProperty("date", Utils.getUnixTime());
                    data.addProperty("action", "open");
                    data.addProperty("fileId", id);
                    data.addProperty("fileType", type);
                    Journal.write(12, data);
                    Journal.writeIntent(null, null, intent);
                    Utils.navigate(baseActivity, intent);
                } else {
                    Toast.makeText(baseActivity, baseActivity.getString(R.string.MTK_Common_SetupFileViewer, ext), Toast.LENGTH_LONG).show();
                }
            });
            return true;
        } else {
            // File is not downloaded yet: offer to download it, its block or all files of its type
            setImageResource(R.drawable.ic_cloud_download_red_48dp);
            setOnClickListener(v -> {
                // The three slots hold the total size of all files of this type, the size of this
                // file, and the size of this type's files linked to the same ItemID. They stay 0
                // if the query returns no row.
                long[] info = new long[3];
                // Runs on every click, so the sizes shown reflect the table at that moment. ?1
                // binds the type and is reused by all three subqueries.
                Cursor cursor = Database.query("SELECT (SELECT SUM(FileSize) FROM DriveFiles WHERE FileType = ?1), (SELECT FileSize FROM DriveFiles WHERE FileID = ?2 AND FileType = ?1), (SELECT SUM(df.FileSize) FROM DriveFiles df INNER JOIN DriveFileRelations dfr ON dfr.FileType = df.FileType AND dfr.FileID = df.FileID WHERE dfr.ItemID = ?3 AND df.FileType = ?1)", type, id, resource.get("ItemID", resource));
                if (cursor.moveToFirst()) {
                    info[0] = cursor.getLong(0);
                    info[1] = cursor.getLong(1);
                    info[2] = cursor.getLong(2);
                }
                cursor.close();

                // The neutral button downloads every file of this type, the positive button this
                // file only, and the negative button the block for this item. The filter strings
                // use the df and dfr aliases, matching the query above.
                baseActivity.showDialog(new AlertDialog.Builder(baseActivity).setTitle(R.string.MTK_DriveFileView_ImageDownload).setMessage(R.string.MTK_DriveFileView_DownloadRequired).setNeutralButton(baseActivity.getString(R.string.MTK_DriveFileView_DownloadAll, FileUtils.byteCountToDisplaySize(info[0])), (dialog, which) -> {
                    baseActivity.drive("df.FileType = " + type);
                }).setPositiveButton(baseActivity.getString(R.string.MTK_DriveFileView_DownloadCurrent, FileUtils.byteCountToDisplaySize(info[1])), (dialog, which) -> {
                    baseActivity.drive("df.FileID = " + id + " AND df.FileType = " + type);
                }).setNegativeButton(baseActivity.getString(R.string.MTK_DriveFileView_DownloadBlock, FileUtils.byteCountToDisplaySize(info[2])), (dialog, which) -> {
                    baseActivity.drive("dfr.ItemID = " + resource.get("ItemID", resource) + " AND df.FileType = " + type);
                }));
            });
            // False tells the caller that only the placeholder is shown and no file was displayed.
            return false;
        }
    }
}
