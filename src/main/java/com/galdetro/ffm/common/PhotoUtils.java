/*
 * Static helpers for camera preview setup, bitmap decoding, scaling and JPEG/Base64 encoding, and
 * for storing and sending photo files. The decoding helpers feed the thumbnail encoders.
 * parseRecognition uses both: it zips a folder through Storage, turns the first listed JPEG into a
 * Base64 thumbnail and collects each photo's JSON data into a script array. extractRecognition
 * goes the other way and unpacks a stored zip into a working folder. upload and
 * saveFileToDocumentStorage pass finished files to the background uploader or to the
 * DocumentStorage table.
 */
package com.galdetro.ffm.common;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.scriptable.NullCallable;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class PhotoUtils {
    /**
     * Converts the Surface rotation constant to degrees and subtracts it from the sensor
     * orientation of camera id 0, whichever camera is passed. Adding 360 before the modulo keeps
     * the result in 0..359: a sensor at 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
     * The applied degrees are also returned.
     */
    public static int setCameraDisplayOrientation (int type, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo ();
        Camera.getCameraInfo (0, info);
        int rotation = 0;
        switch (type) {
        case Surface.ROTATION_90:
            rotation = 90;
            break;
        case Surface.ROTATION_180:
            rotation = 180;
            break;
        case Surface.ROTATION_270:
            rotation = 270;
            break;
        }
        int result = (info.orientation - rotation + 360) % 360;
        camera.setDisplayOrientation (result);
        return result;
    }
    /**
     * Writes the bitmap as JPEG at the given quality (0-100). Failures are printed and not
     * rethrown, and the stream is closed in every case.
     */
    public static void saveBitmapToFile (File file, Bitmap bitmap, int quality) {
        FileOutputStream fileStream = null;
        try {
            try {
                fileStream = new FileOutputStream (file);
                bitmap.compress (Bitmap.CompressFormat.JPEG, quality, fileStream);
                fileStream.flush ();
            } catch (Exception e) {
                e.printStackTrace ();
            }
        } finally {
            IOUtils.closeQuietly (fileStream);
        }
    }
    /**
     * Stores the file with null params and IsDeleted 0.
     */
    public static void saveFileToDocumentStorage (String mobileId, File file) {
        saveFileToDocumentStorage (mobileId, file, null, 0);
    }
    public static void saveFileToDocumentStorage (String mobileId, File file, String params, int isDeleted) {
        SQLiteDatabase db = Database.open ();
        try {
            db.beginTransaction ();
            // The stored File path is mobileId/filename, for example 42/photo.jpg. The Data column
            // is created as a zero-filled blob of file.length() bytes.
            db.execSQL ("INSERT OR REPLACE INTO DocumentStorage (MobileID, File, TheDate, Data, Params, IsDeleted) VALUES (?, ?, ?, zeroblob(?), ?, ?)", new Object[] { mobileId, mobileId + "/" + file.getName (), Utils.getUnixTime (), file.length (), params, isDeleted });
            // Calls the store_document SQL function on the row just written, found again by the
            // same File path, and passes the File object as the second argument. The cursor is
            // used only for its count in the log.
            Cursor cursor = db.rawQuery ("SELECT store_document(rowid, ?1) FROM DocumentStorage WHERE File = ?2", new Object[] { file, mobileId + "/" + file.getName () });
            try {
                Log.i ("store_document", mobileId + "/" + file.getName () + "; result: " + cursor.getCount ());
            } finally {
                cursor.close ();
            }
            // Reached only when both statements succeed. Otherwise the exception is logged and
            // endTransaction leaves the transaction uncommitted.
            db.setTransactionSuccessful ();
        } catch (Exception e) {
            Log.w ("Exception:", e);
        } finally {
            db.endTransaction ();
        }
    }
    /**
     * Encodes the whole bitmap at its own size as JPEG at quality 50 and returns single-line
     * Base64, since NO_WRAP adds no line breaks.
     */
    public static String getBase64ThumbnailFromBitmap (Bitmap bitmap) {
        int quality = 50;
        ByteArrayOutputStream stream = new ByteArrayOutputStream ();
        bitmap.compress (Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] byteArray = stream.toByteArray ();
        String base64 = Base64.encodeToString (byteArray, Base64.NO_WRAP);
        IOUtils.closeQuietly (stream);
        return base64;
    }
    /**
     * Scales so that the longer side equals maxSize and keeps the aspect ratio. 400x200 with
     * maxSize 100 gives ratio 2, so 100x50; 200x400 gives ratio 0.5, so 50x100. Smaller bitmaps
     * are scaled up as well. The scaled copy is recycled after compression.
     */
    public static String getBase64ThumbnailFromBitmap (Bitmap bitmap, int maxSize) {
        float ratio = bitmap.getWidth () / (float)bitmap.getHeight ();
        float w = maxSize * ratio, h = maxSize;
        if (ratio > 1) {
            h = maxSize / ratio;
            w = maxSize;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream ();
        bitmap = Bitmap.createScaledBitmap (bitmap, (int)w, (int)h, false);
        bitmap.compress (Bitmap.CompressFormat.JPEG, 50, stream);
        bitmap.recycle ();
        byte[] byteArray = stream.toByteArray ();
        String base64 = Base64.encodeToString (byteArray, Base64.NO_WRAP);
        IOUtils.closeQuietly (stream);
        return base64;
    }
    /**
     * Decodes the whole file into a mutable bitmap. Returns null when the file cannot be opened.
     */
    public static Bitmap getBitmapFromFile (File file) {
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream (file);
            BitmapFactory.Options options = new BitmapFactory.Options ();
            options.inMutable = true;
            return BitmapFactory.decodeStream (fileStream, null, options);
        } catch (Exception e) {
            e.printStackTrace ();
            return null;
        } finally {
            IOUtils.closeQuietly (fileStream);
        }
    }
    /**
     * Chooses the size whose longer side is closest to size. Ties are broken by the smallest gap
     * between ratio and the size's short/long ratio, so ratio is expected in 0..1, for example
     * 0.5625 for 16:9. Returns null for an empty list.
     */
    public static Size getBestCameraSize (List<Size> sizes, double ratio, int size) {
        int sizeDiff = Integer.MAX_VALUE; // less difference better, any by default
        double ratioDiff = Double.MAX_VALUE; // less difference better, any by default
        Size current, result = null;
        for (Iterator iterator = sizes.iterator (); iterator.hasNext ();) {
            current = (Size) iterator.next ();

            int currentSize = Math.max (current.width, current.height);
            int currentSizeDiff = Math.abs (size - currentSize);
            if (currentSizeDiff > sizeDiff)
                continue;
            // A strictly closer size resets the best ratio gap, so ratios are only compared among
            // sizes with the same size difference.
            if (currentSizeDiff < sizeDiff)
                ratioDiff = Double.MAX_VALUE;
            sizeDiff = currentSizeDiff;

            double currentRatio = Math.min (current.height, current.width) / (double) Math.max (current.height, current.width);
            double currentRatioDiff = Math.abs (ratio - currentRatio);
            // When ratio gaps are equal, the earlier size is kept.
            if (currentRatioDiff >= ratioDiff)
                continue;
            ratioDiff = currentRatioDiff;
            result = current;
            // Example: size 1920 and ratio 0.5625 meet 1920x1080, both gaps are 0, and the scan
            // stops.
            if (sizeDiff == 0 && ratioDiff == 0) // break only if both perfect
                break;
        }
        return result;
    }
    /**
     * Returns the rounded ratio of the bounds to size on the axis with the smaller ratio, or 1
     * when neither side exceeds size. A 4000x3000 image with size 1000 gives heightRatio 3 and
     * widthRatio 4, so the result is 3. options must already hold bounds from an earlier decode.
     */
    public static int calculateInSampleSize (BitmapFactory.Options options, int size) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > size || width > size) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round ((float) height / (float) size);
            final int widthRatio = Math.round ((float) width / (float) size);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    /**
     * Decodes single-line Base64, the format the thumbnail encoders produce.
     */
    public static Bitmap bitmapFromBase64 (String binary) {
        byte[] bytes = Base64.decode (binary, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray (bytes, 0, bytes.length);
    }
    /**
     * Decodes the full stream in RGB_565, then shrinks it so the longer side is at most size.
     * Smaller images are copied at their own size and never enlarged.
     */
    public static Bitmap bitmapFromStream (InputStream stream, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = (Bitmap) BitmapFactory.decodeStream (stream, null, options);
        Matrix m = new Matrix ();
        float scale = size / (float) Math.max (options.outWidth, options.outHeight);
        if (scale < 1)
            m.postScale (scale, scale);
        bitmap = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth (), bitmap.getHeight (), m, false);
        return bitmap;
    }
    /**
     * Decodes in two passes. The first reads only the bounds to choose inSampleSize, and the
     * second decodes the subsampled pixels. The exact downscale and the EXIF rotation then share
     * one matrix in a single createBitmap call.
     */
    public static Bitmap bitmapFromFile (File file, int size) {
        Matrix m = new Matrix ();
        try {
            ExifInterface exif = new ExifInterface (file.getAbsolutePath ());
            int orientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                m.postRotate (90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                m.postRotate (180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                m.postRotate (270);
            }
        } catch (IOException ex) {
            ex.printStackTrace ();
        }
        BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        BitmapFactory.decodeFile (file.getAbsolutePath (), options);
        options.inSampleSize = calculateInSampleSize (options, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile (file.getAbsolutePath (), options);
        // After the second decode, outWidth and outHeight hold the subsampled size, so this scale
        // finishes the resize. For example, a decoded 1333x1000 with size 1000 gives scale 0.75
        // and a 1000x750 result.
        float scale = size / (float) Math.max (options.outWidth, options.outHeight);
        if (scale < 1)
            m.postScale (scale, scale);
        bitmap = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth (), bitmap.getHeight (), m, false);
        return bitmap;
    }
    /**
     * Zips every file of folder into destination. For each .jpg file it builds a script object
     * parsed from that photo's JSON file, adding a photo property with the image name. Returns the
     * 200 px Base64 thumbnail of the first listed JPEG together with the array. Returns null when
     * the folder cannot be listed, or after logging and a toast when any step throws.
     */
    public static Pair<String, NativeArray> parseRecognition (BaseActivity<?> activity, final File folder, File destination) {
        File files[] = folder.listFiles ();
        if (files == null)
            return null;
        NativeArray result;
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream (destination);) {
            // Level 0 stores entries without compression.
            zos.setLevel (0);
            String thumbnail = null;
            result = new NativeArray (0);
            for (File file : files) {
                // Every file, including the JSON ones, is archived before the extension filter
                // runs.
                Storage.putArchiveEntry (zos, file.getName (), file);
                String filename = file.getName ();
                String extension = FilenameUtils.getExtension (filename);
                // The check is case-sensitive, so .JPG files are archived but not parsed.
                if (!extension.equals ("jpg"))
                    continue;
                if (thumbnail == null) {
                    Bitmap bitmap = PhotoUtils.bitmapFromFile (file, 200);
                    thumbnail = PhotoUtils.getBase64ThumbnailFromBitmap (bitmap);
                    bitmap.recycle ();
                }
                // The JSON name is the photo name up to its first underscore, so shelf_1.jpg and
                // shelf_2.jpg both read shelf.json.
                String json = FileUtils.readFileToString (new File (folder, filename.split ("_")[0] + ".json"), Charset.defaultCharset ());
                // Parsing needs a current Rhino Context on this thread and uses the activity's
                // script proxy as the scope.
                NativeObject item = (NativeObject) NativeJSON.parse (Context.getCurrentContext (), activity.getScriptProxy (), json, new NullCallable ());
                item.put ("photo", item, filename);
                result.put (result.size (), result, item);
            }
            return new Pair<> (thumbnail, result);
        } catch (Exception e) {
            Exceptions.log (e);
            Toast.makeText (activity, e.getMessage (), Toast.LENGTH_LONG).show ();
            return null;
        }
    }
    /**
     * Unpacks documents/<mobileId>/<photo>.zip from data storage into the images subfolder of
     * SmartMerch/<mobileId>_<photo> under the root folder, which is emptied first. On any
     * IOException, including a missing archive, it logs, shows a toast and returns false.
     */
    public static boolean extractRecognition (android.content.Context context, String mobileId, String photo) {
        ZipFile file = null;
        try {
            File folder = new File (Storage.getRootFolder (), "SmartMerch/" + mobileId + "_" + photo);
            FileUtils.deleteQuietly (folder);
            // getDataStorageFile also creates the documents/<mobileId> folder if it is absent.
            file = new ZipFile (Storage.getDataStorageFile ("documents/" + mobileId + "/" + photo + ".zip"));
            Enumeration<ZipArchiveEntry> entries = file.getEntries ();
            File imagesFolder = new File (folder, "images");
            // The trailing separator makes the prefix test match only paths inside images, not a
            // sibling folder such as images2.
            String imagesPath = imagesFolder.getCanonicalPath () + File.separator;
            while (entries.hasMoreElements ()) {
                ZipArchiveEntry entry = entries.nextElement ();
                File target = new File (imagesFolder, entry.getName ());
                // An entry name such as ../x resolves outside images and stops extraction. Files
                // already written stay in place.
                if (!target.getCanonicalPath ().startsWith (imagesPath))
                    throw new IOException ("Invalid archive entry: " + entry.getName ());
                FileUtils.copyInputStreamToFile (file.getInputStream (entry), target);
            }
        } catch (IOException e) {
            Exceptions.log (e);
            Toast.makeText (context, e.getMessage (), Toast.LENGTH_LONG).show ();
            return false;
        } finally {
            IOUtils.closeQuietly (file);
        }
        return true;
    }
    /**
     * Does nothing unless background photo upload is enabled and the file exists. The id
     * mobileId/filename is also the uploaded file name, and any upload with that id is stopped
     * first. Retries are set to 0, and failures are only logged.
     */
    public static void upload (AppCompatActivity activity, String mobileId, File file) {
        if (!Preferences.Current.getBackgroundPhotoUpload () || !file.exists ())
            return;
        try {
            String filename = mobileId + "/" + file.getName ();
            UploadService.stopUpload (filename);
            new MultipartUploadRequest (activity, Preferences.Current.getUrl ("sync", false)).setMaxRetries (0).setUploadID (filename).addHeader ("Token", Accounts.getCurrentToken ()).addFileToUpload (file.getAbsolutePath (), "file", filename).startUpload ();
        } catch (Exception e) {
            Exceptions.log (e);
        }
    }
}
