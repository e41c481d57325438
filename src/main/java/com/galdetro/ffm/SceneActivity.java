/*
 * Simulates a scene-capture screen. It loads a JSON scene from scene.json in a temp folder named
 * by the SceneID extra, or builds a new one when that file is missing or unreadable. It shows
 * every intent extra, and lets the user pick status codes and add or remove generated noise
 * photos. Click listeners change the in-memory document through the metaData, photos and report
 * fields that point into it. The exit button writes the document back to scene.json and returns a
 * result intent with the SceneID and photo count.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class SceneActivity extends AppCompatActivity {
    /**
     * Timestamp pattern for sceneDate, photoDate and reportDate: year-month-day, 24-hour time and
     * a numeric zone offset.
     */
    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Root of the scene JSON. The next three fields point at its child objects, so changes made
     * through them show up in the document that is saved on exit.
     */
    JsonObject document;
    JsonObject metaData;
    JsonArray photos;
    JsonObject report;
    /**
     * Noise image built once by createImage, shared by every added photo, and recycled in
     * onDestroy.
     */
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        // One folder per scene under temp storage. mkdirs makes sure photo files and scene.json
        // can be written later; a missing SceneID extra gives the folder name "null".
        File sceneDir = Storage.getTempFile("scene/" + getIntent().getStringExtra("SceneID"));
        sceneDir.mkdirs();
        File sceneJsonFile = new File(sceneDir, "scene.json");

        if (sceneJsonFile.exists()) {
            try {
                // The cast throws if the root is not an object, and bad JSON throws while parsing.
                // Both land in the catch below.
                document = (JsonObject) JsonParser.parseString(FileUtils.readFileToString(sceneJsonFile));
                metaData = document.getAsJsonObject("metaData");
                photos = document.getAsJsonArray("photos");
                report = document.getAsJsonObject("report");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                // Dropping the half-read document sends control into the block below, which
                // rebuilds all four fields from scratch.
                document = null;
            }
        }

        // A scene file that can't be read as a scene is replaced by a new scene.
        if (document == null) {

            // A new scene takes its ID and type from the intent. It starts as "Success" and
            // "RecognizedWithErrors" with an estimatedTime of 300, which both dialogs can change
            // later.
            document = new JsonObject();
            document.addProperty("sceneID", getIntent().getStringExtra("SceneID"));
            document.addProperty("status", "Success");
            document.addProperty("sceneTypeCode", getIntent().getStringExtra("SceneTypeCode"));
            document.addProperty("documentRecognitionStatusCode", "RecognizedWithErrors");
            document.addProperty("estimatedTime", 300);
            document.addProperty("sceneDate", formater.format(new Date()));

            // Both counters start at 0; photosCounter is then kept equal to the photos array size
            // by the add and delete handlers.
            metaData = new JsonObject();
            metaData.addProperty("photosCounter", 0);
            metaData.addProperty("notRecognizePhotosCounter", 0);
            document.add("metaData", metaData);

            photos = new JsonArray();
            document.add("photos", photos);

            report = new JsonObject();
            document.add("report", report);
        }

        // These extras are only read to be shown in the params view below; none of them changes
        // the scene.
        var Method = getIntent().getStringExtra("Method");
        var Login = getIntent().getStringExtra("Login");
        var Password = getIntent().getStringExtra("Password");
        var IsTest = getIntent().getBooleanExtra("IsTest", false);
        var Locale = getIntent().getStringExtra("Locale");
        var TimeOfLocalVisitClose = getIntent().getIntExtra("TimeOfLocalVisitClose", 0);
        var ExitWithoutRecognition = getIntent().getBooleanExtra("ExitWithoutRecognition", false);
        var DistributorID = getIntent().getStringExtra("DistributorID");
        var CustomerID = getIntent().getStringExtra("CustomerID");
        var EmployeeID = getIntent().getStringExtra("EmployeeID");
        var VisitID = getIntent().getStringExtra("VisitID");
        var SceneID = getIntent().getStringExtra("SceneID");
        var SceneTypeCode = getIntent().getStringExtra("SceneTypeCode");
        var IsOnline = getIntent().getBooleanExtra("IsOnline", false);
        var DocumentStoragePeriod = getIntent().getIntExtra("DocumentStoragePeriod", 0);
        var App = getIntent().getStringExtra("App");
        var AppVersion = getIntent().getStringExtra("AppVersion");

        TextView params = findViewById(R.id.params);
        // Values are put into the HTML as they are, so a missing string extra shows as the text
        // "null".
        params.setText(HtmlCompat.fromHtml(
                "Method <b>" + Method + "</b>" +
                        "<br>Login <b>" + Login + "</b>" +
                        "<br>Password <b>" + Password + "</b>" +
                        "<br>IsTest <b>" + IsTest + "</b>" +
                        "<br>Locale <b>" + Locale + "</b>" +
                        "<br>TimeOfLocalVisitClose <b>" + TimeOfLocalVisitClose + "</b>" +
                        "<br>ExitWithoutRecognition <b>" + ExitWithoutRecognition + "</b>" +
                        "<br>DistributorID <b>" + DistributorID + "</b>" +
                        "<br>CustomerID <b>" + CustomerID + "</b>" +
                        "<br>EmployeeID <b>" + EmployeeID + "</b>" +
                        "<br>VisitID <b>" + VisitID + "</b>" +
                        "<br>SceneID <b>" + SceneID + "</b>" +
                        "<br>SceneTypeCode <b>" + SceneTypeCode + "</b>" +
                        "<br>IsOnline <b>" + IsOnline + "</b>" +
                        "<br>DocumentStoragePeriod <b>" + DocumentStoragePeriod + "</b>" +
                        "<br>App <b>" + App + "</b>" +
                        "<br>AppVersion <b>" + AppVersion + "</b>",
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        TextView photoCount = findViewById(R.id.photoCount);
        // The count is taken from the loaded or new photos array, so a reopened scene shows the
        // photos it already has.
        photoCount.setText("" + photos.size());
        Button sceneStatus = findViewById(R.id.sceneStatus);
        sceneStatus.setText(document.get("status").getAsString());
        // The status picked here changes only the in-memory document; it reaches scene.json when
        // the exit button is pressed.
        findViewById(R.id.sceneStatus).setOnClickListener(view -> {
            CharSequence[] items = new CharSequence[]{"Success", "NoConnection", "Error"};
            new MaterialAlertDialogBuilder(this)
                    .setTitle("status")
                    .setItems(items, (dialog, which) -> {
                        document.addProperty("status", items[which].toString());
                        Button status = findViewById(R.id.sceneStatus);
                        status.setText(items[which]);
                    })
                    .show();
        });

        Button documentRecognitionStatusCode = findViewById(R.id.documentRecognitionStatusCode);
        documentRecognitionStatusCode.setText(document.get("documentRecognitionStatusCode").getAsString());
        findViewById(R.id.documentRecognitionStatusCode).setOnClickListener(view -> {
            CharSequence[] items = new CharSequence[]{"NeedRecognition", "RecognizedOk", "RecognizedWithErrors", "NotRecognized"};
            new MaterialAlertDialogBuilder(this)
                    .setTitle("documentRecognitionStatusCode")
                    .setItems(items, (dialog, which) -> {
                        document.addProperty("documentRecognitionStatusCode", items[which].toString());
                        Button dRSC = findViewById(R.id.documentRecognitionStatusCode);
                        dRSC.setText(items[which]);

                        // Index 3 is "NotRecognized", the last entry in items. That choice removes
                        // the report from the document, while the report field keeps its old
                        // object.
                        if (which == 3) //NotRecognized
                        {
                            document.remove("report");
                        } else {
                            // Any other choice parses a fixed sample report anew, stamps it with
                            // reportDate and puts it back, replacing any earlier report.
                            report = (JsonObject) JsonParser.parseString("{\"mergedPhoto\":{\"photoKey\":\"0\",\"photoAngle\":\"90\"},\"errors\":{\"errorCode1\":\"true\",\"errorCode2\":\"true\"},\"additionalFields\":{\"FieldName1\":\"FieldValue\",\"FieldName2\":\"FieldValue\"},\"shelfs\":[{\"shelfNum\":0,\"mergedPhotoCoord\":[954.62,67.92,368.64,197.42],\"additionalFields\":{\"FieldName1\":\"FieldValue\",\"FieldName2\":\"FieldValue\"},\"places\":[{\"placeNum\":0,\"mergedPhotoCoord\":[954.62,67.92,368.64,197.42],\"products\":[{\"clientProductID\":1,\"productNumber\":0,\"productPlaceNum\":0,\"mergedPhotoCoord\":[954.62,67.92,368.64,197.42],\"additionalFields\":{\"FieldName1\":\"FieldValue\",\"FieldName2\":\"FieldValue\"},\"tags\":[{\"tagTypeCode\":1,\"tagPrice\":150.26,\"mergedPhotoCoord\":[954.62,67.92,368.64,197.42]}]}]}]}]}");
                            report.addProperty("reportDate", formater.format(new Date()));
                            document.add("report", report);
                        }
                    })
                    .show();
        });

        //photo delPhoto
        findViewById(R.id.delPhoto).setOnClickListener(view -> {
            // An empty scene has no file or entry to remove.
            if (photos.size() == 0)
                return;

            // Photo files are named by their 1-based position. With 3 photos the last file is
            // "3.jpg", so its name is built before the array entry is removed.
            var file = new File(sceneDir, photos.size() + ".jpg");
            file.delete();
            photos.remove(photos.size() - 1);
            // After the removal the counter follows the array, e.g. 3 becomes 2.
            metaData.addProperty("photosCounter", photos.size());
            TextView photoCount1 = findViewById(R.id.photoCount);
            photoCount1.setText("" + photos.size());
        });
        findViewById(R.id.addPhoto).setOnClickListener(view -> {
            var photo = new JsonObject();
            // The entry is added first, so size() already counts it. With 2 photos this gives 3,
            // the file "3.jpg" and photoKey 3, matching the naming used by delete.
            photos.add(photo);
            var file = new File(sceneDir, photos.size() + ".jpg");
            // The first click builds the noise image and later clicks reuse the cached one, so
            // every photo has the same pixels.
            var bitmap = createImage();
            PhotoUtils.saveBitmapToFile(file, bitmap, Preferences.Current.getCameraPhotoQuality());

            photo.addProperty("photoKey", photos.size());
            photo.addProperty("photoAngle", "90");
            photo.addProperty("photoUrl", "https://recognitionserver.com/1.jpg");
            photo.addProperty("photoFile", photos.size() + ".jpg");
            photo.addProperty("photoDate", formater.format(new Date()));
            metaData.addProperty("photosCounter", photos.size());
            TextView photoCount1 = findViewById(R.id.photoCount);
            photoCount1.setText("" + photos.size());
        });
        findViewById(R.id.exit).setOnClickListener(view -> {
            try {
                // Only this handler writes the document to scene.json. If the write or navigation
                // throws, a toast shows the message and the screen stays open.
                FileUtils.write(sceneJsonFile, document.toString());
                var intent = new Intent();
                intent.setData(Uri.parse("content://test.recognition.provider/scene/" + getIntent().getStringExtra("SceneID")));
                intent.putExtra("SceneID", getIntent().getStringExtra("SceneID"));
                // The result carries the number of photos in the saved document.
                intent.putExtra("Count", photos.size());
                Utils.navigateUpResult(this, Activity.RESULT_OK, intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it fills a 1920x1080 ARGB bitmap one
     * pixel at a time, 2,073,600 drawPoint calls, on the calling thread; the add-photo click makes
     * that the UI thread.
     */
    public Bitmap createImage() {
        if (bitmap != null)
            return bitmap;

        bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Random random = new Random();
        for (int x = 0; x < 1920; x++) {
            for (int y = 0; y < 1080; y++) {
                // nextInt(256) gives 0 to 255 for each channel, and alpha is fixed at 255, so
                // every pixel is opaque.
                int r = random.nextInt(256 - 0) + 0;
                int g = random.nextInt(256 - 0) + 0;
                int b = random.nextInt(256 - 0) + 0;
                paint.setARGB(255, r, g, b);
                canvas.drawPoint(x, y, paint);  // draw random colored point
            }
        }

        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The bitmap exists only if a photo was added, so recycle only then to free its pixel
        // memory.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
