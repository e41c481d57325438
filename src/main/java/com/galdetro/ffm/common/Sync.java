/*
 * Runs a server synchronisation on an AsyncTask background thread. The action string passed to run
 * selects the steps. Those steps can upload pending documents and journal rows as a zip, send
 * recognition scenes per camera type, post a copy of the SQLite database, stream server table data
 * into the local database inside one transaction, unpack downloaded files from a zip, and prune
 * old local data. run creates the shared result Intent that every later step mutates. Each step
 * replaces currentProgress through startProgress, and its Progress publishes copies of that
 * Intent. onSync delivers them as broadcasts and as a direct call to the activity.
 */
package com.galdetro.ffm.common;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galdetro.ffm.App;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.database.Table;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unchecked", "RedundantSuppression"})
public class Sync extends AsyncTask<Object, Intent, Intent> {
    // Shared parser for the streamed "preferences" object and the "columns" set read inside
    // processTableData and readTable.
    private static final Gson gson = new Gson();
    // Held weakly so a running sync does not keep the activity alive. onSync and the error
    // branches check for null. startProgress and program call get() directly and need the activity
    // to still exist.
    private final WeakReference<BaseActivity<?>> context;
    // The one Intent built in run and reused for the whole task. Its action moves from START_SYNC
    // through PROGRESS_SYNC to STOP_SYNC or ERROR_SYNC, and extras accumulate on it.
    private Intent result;
    // Started and ended once per doInBackground run, keyed by the action name. It ends with null
    // on success or the exception text on failure.
    private TrafficCounter trafficCounter = App.getTrafficCounter();

    // Returns the string resources of the step titles the given intent's action will show, in the
    // order doAction runs them. For SYNC, PHOTO and any other action, the update step appears only
    // when update type 2 is set, which is the same condition doAction uses before calling program.
    // The intent must carry an "action" extra, because switching on a null string throws
    // NullPointerException.
    public static List<Integer> getStepsByIntent(Intent intent) {
        switch (intent.getStringExtra("action")) {
            case ACTION_DATABASE:
                return Collections.singletonList(R.string.MTK_Sync_database_Expect);
            case ACTION_UPLOAD:
                return Collections.singletonList(R.string.MTK_Sync_postDocument_SendingData);
            case ACTION_DRIVE:
                return Collections.singletonList(R.string.MTK_Sync_UploadingFiles);
            case ACTION_RESTORE:
                return Collections.singletonList(R.string.MTK_Sync_getFiles_DownloadDocuments);
            case ACTION_SYNC:
            default:
                if (Preferences.Current.getUpdateType() == 2) {
                    return Arrays.asList(
                            R.string.MTK_Sync_postDocument_SendingData,
                            R.string.MTK_Sync_DownloadUpdate,
                            R.string.MTK_Sync_getData_LoadingData,
                            R.string.MTK_Sync_UploadingFiles
                    );
                } else {
                    return Arrays.asList(
                            R.string.MTK_Sync_postDocument_SendingData,
                            R.string.MTK_Sync_getData_LoadingData,
                            R.string.MTK_Sync_UploadingFiles
                    );
                }
        }
    }

    public Sync(BaseActivity<?> context) {
        this.context = new WeakReference<>(context);
    }

    // Runs the steps for one action and returns the value stored as the "recreate" extra.
    // Single-purpose actions always return true. The full sync returns false, and skips the rest,
    // when an immediate update flow was started or when getData saved the response as a file.
    private boolean doAction(String action, String reqPar, boolean reserve) throws Throwable {
        // The last update timestamp and locale are appended only to the data and file URLs. The
        // database and package URLs are built without them.
        String extra_get = "?timestamp=" + Preferences.Current.getLastUpdate() + "&locale=" + Preferences.getLocale();
        switch (action) {
            case ACTION_DATABASE:
                postDatabase(getUrl("database", reserve));
                return true;
            case ACTION_UPLOAD:
                upload(true, reserve);
                return true;
            case ACTION_DRIVE:
                getDrive(getUrl("file" + extra_get, reserve), reqPar);
                return true;
            case ACTION_RESTORE:
                getDocuments(getUrl("file" + extra_get, reserve), reqPar);
                return true;
            default:
                upload(false, reserve);
                // Update type 2 enables the in-app update check. If an immediate update flow
                // starts, no data is downloaded in this run.
                if (Preferences.Current.getUpdateType() == 2 && program()) {
                    return false;
                }
                // getData returns true only when the response body was written to a file instead
                // of table JSON. In that case the file download and cleanup steps do not run.
                if (getData(getUrl("data" + extra_get, reserve), Preferences.Current.getSelectedEmployees())) {
                    return false;
                }
                getFile(getUrl("file" + extra_get, reserve));
                // Runs only after a full sync. It also stores the new last update time, which the
                // next run sends as the timestamp parameter.
                clearOldDocuments();
                return true;
        }
    }

    // The same path is resolved against either the main or the reserve server, depending on the
    // flag.
    private String getUrl(String urlPart, boolean reserve) {
        return Preferences.Current.getUrl(urlPart, reserve);
    }

    // Blocks on the Play Core update-info task, which is only possible because this runs off the
    // main thread. It starts an IMMEDIATE update flow with request code 0 on the activity. It
    // returns true only when an update is available and immediate updates are allowed.
    private boolean program() throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_DownloadUpdate);
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context.get());
        AppUpdateInfo appUpdateInfo = Tasks.await(appUpdateManager.getAppUpdateInfo());
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, context.get(), 0);
            return true;
        }
        return false;
    }

    // Recognition scenes are sent before the document package and are skipped in test mode.
    // withHistory adds "withResult=true" to the URL and makes postDocuments parse a full
    // table-data response.
    private void upload(boolean withHistory, boolean reserve) throws Throwable {
        if(!Preferences.Current.getIsTest()) {
            postRecognition();
        }
        postDocuments(getUrl("package?withResult=" + withHistory, reserve), withHistory);
    }

    // VACUUM compacts the database before it is copied. The upload then reads the copy in the root
    // folder rather than the live file, with progress reported from the request body.
    private void postDatabase(String url) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_database_Expect);

        Database.exec("VACUUM");

        File dbFile = Database.getPath(context.get());
        File tempDbFile = new File(Storage.getRootFolder(), dbFile.getName() + ".db");
        FileUtils.copyFile(dbFile, tempDbFile);

        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(MediaType.parse("application/vnd.sqlite3"), tempDbFile, currentProgress))
                .addHeader("FileName", dbFile.getName() + ".db")
                .addHeader("Token", Accounts.getCurrentToken())
                .build();

        // The temporary copy is deleted in finally, so it is removed whether checkResponse passes
        // or anything throws.
        try (Response response = App.getOkHttpClient().newCall(request).execute()) {
            Network.checkResponse(response);
        } finally {
            tempDbFile.delete();
        }
    }

    // AsyncTask calls this instead of onPostExecute after cancel. Routing both to onSync means the
    // final Intent always reaches the activity.
    @Override
    protected void onCancelled(Intent intent) {
        onSync(intent);
    }

    @Override
    protected void onPostExecute(Intent intent) {
        onSync(intent);
    }

    // Progress publishes one Intent per call, so only the first value is used.
    @Override
    protected void onProgressUpdate(Intent... values) {
        onSync(values[0]);
    }

    // Dropped silently when the activity is gone. Otherwise it is both broadcast and passed
    // directly to the activity.
    private void onSync(Intent intent) {
        BaseActivity<?> context = this.context.get();
        if (context == null) return;
        context.sendBroadcast(intent);
        context.onSync(intent);
    }

    // Entry point instead of calling execute directly, because it creates result before
    // doInBackground uses it. params[0] is the action, the optional params[1] is the filter or
    // parameter string, and the optional params[2] is a Bundle. The START_SYNC Intent is delivered
    // on the calling thread before the task starts, and AsyncTask allows execute only once per
    // instance.
    public void run(Object... params) {
        String action = (String) params[0];
        String reqPar = params.length > 1 ? (String) params[1] : null;
        Bundle bundle = params.length > 2 ? (Bundle) params[2] : null;
        onSync(result = new Intent().setAction(START_SYNC).putExtra("action", action).putExtra("param", reqPar).putExtra("bundle", bundle));
        execute(params);
    }

    // Replaced at the start of each step by startProgress. readTable, processTableData,
    // postRecognition and the network interceptors all report through whichever instance is
    // current.
    private Progress currentProgress;

    @Override
    protected Intent doInBackground(Object... params) {
        Thread.currentThread().setName("AsyncTask (Sync)");
        String action = (String) params[0];
        String reqPar = params.length > 1 ? (String) params[1] : null;

        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            App.getAnalytics().logEvent("sync", bundle);

            trafficCounter.start(context.get(), action);

            // The first attempt goes to the main server. On UnknownHostException the whole action
            // is repeated against the reserve server, including steps that completed before the
            // failure. The exception is rethrown when no reserve address is configured or it
            // equals the main one.
            try {
                result.putExtra("recreate", doAction(action, reqPar, false));
            } catch (UnknownHostException ex) {
                String srv = Preferences.Current.getServerReserveAddr();
                if (srv == null || Preferences.Current.getServerAddr().equals(srv)) throw ex;
                Exceptions.log(ex);
                result.putExtra("recreate", doAction(action, reqPar, true));
            }

            // Clears any message left on the shared Intent by the last progress update.
            result.setAction(STOP_SYNC).putExtra("message", (String) null);

            trafficCounter.end(action, null);
        } catch (Network.InvalidResponseCode ex) {
            result.setAction(ERROR_SYNC).putExtra("code", ex.getCode()).putExtra("error", ex.getLocalizedMessage(context.get()));

            trafficCounter.end(action, ex.toString());
            Exceptions.log(ex);
        } catch (InterruptedIOException | CancellationException ex) {
            BaseActivity<?> activity = context.get();
            result.setAction(ERROR_SYNC).putExtra("error", activity != null ? activity.getString(R.string.MTK_Sync_doInbackground_LoadingCanceled) : ex.toString());

            trafficCounter.end(action, ex.toString());
            Exceptions.log(ex);
        } catch (IOException ex) {
            BaseActivity<?> activity = context.get();
            // OkHttp reports a cancelled call as an IOException with the message "Canceled", so
            // that case is shown as a cancellation rather than as raw exception text.
            result.setAction(ERROR_SYNC).putExtra("error", "Canceled".equals(ex.getMessage()) && activity != null ? activity.getString(R.string.MTK_Sync_doInbackground_LoadingCanceled) : ex.toString());

            trafficCounter.end(action, ex.toString());
            Exceptions.log(ex);
        } catch (Throwable ex) {
            result.setAction(ERROR_SYNC).putExtra("error", ex.toString());

            trafficCounter.end(action, ex.toString());
            Exceptions.log(ex);
        }

        // Goes to onPostExecute, or to onCancelled if cancel was called, and always carries
        // STOP_SYNC or ERROR_SYNC.
        return result;
    }

    // Streams one JSON object and applies all of it in a single transaction, with synchronous
    // writes off for speed. Every top-level key must be one of the five handled here, because an
    // unlisted key leaves its value unread and the next nextName call fails. Any exception before
    // setTransactionSuccessful rolls back every table. The finally block always restores
    // synchronous FULL. A message with success false is thrown as a 500 only after the tables are
    // committed. A missing "success" key makes the method return false.
    private boolean processTableData(Reader readerData) throws IOException, ExecutionException {
        SQLiteDatabase db = Database.open();
        db.execSQL("PRAGMA synchronous = OFF");
        String message = null;
        boolean success = false;
        JsonReader reader = new JsonReader(readerData);
        try {
            db.beginTransaction();

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "preferences":
                        Preferences.Current.read(gson.fromJson(reader, JsonObject.class));
                        break;
                    case "count":
                        // Total is the number of tables, because readTable advances progress by
                        // one per table. For example, 40 tables means table 3 shows 300 / 40 = 7
                        // percent.
                        currentProgress.setTotal(reader.nextInt());
                        break;
                    case "tables":
                        reader.beginObject();
                        while (reader.hasNext()) readTable(reader.nextName(), db, reader);
                        reader.endObject();
                        break;
                    case "message":
                        message = reader.nextString();
                        break;
                    case "success":
                        success = reader.nextBoolean();
                        break;
                }
            }
            reader.endObject();

            db.setTransactionSuccessful();
        } finally {
            // The reader is closed before the transaction ends, so the response stream is released
            // even on failure.
            IOUtils.closeQuietly(reader);
            db.endTransaction();
            db.execSQL("PRAGMA synchronous = FULL");
        }

        if (message != null && !success) {
            throw new Network.InvalidResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR, message);
        }
        return success;
    }

    // Sends pending ".rec" scene files for documents with status below 20 to each camera type's
    // recognition service. Exceptions from the HTTP calls are caught and journaled, so a
    // recognition failure does not stop the package upload that follows. When no rows match, the
    // method returns before any progress is started.
    private void postRecognition() throws Throwable {
        Cursor cursor = Database.query("SELECT md.MobileID, ds.File, ds.Params FROM MobileDocuments md" +
                " INNER JOIN DocumentStorage ds ON ds.MobileID = md.MobileID AND ds.IsDeleted = 0" +
                " WHERE md.Status < ? AND ds.File LIKE '%.rec'", 20);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        currentProgress = startProgress(R.string.MTK_Sync_postDocument_SendingData);
        // The total counts every matching row, including rows whose camera type is not offline.
        // The progress therefore advances only for scenes accepted by the server.
        currentProgress.setTotal(cursor.getCount());
        JsonObject cameraTypes = Preferences.Current.getCameraTypeInfo();
        ContentValues cv = new ContentValues();
        // Applied to DocumentStorage for each scene the service accepts.
        cv.put("IsDeleted", 2);

        Map<String, List<JsonArray>> requests = new HashMap<>();
        do {
            // Params holds the camera type id, which must exist in the camera type info. Otherwise
            // get returns null and the next call throws.
            String cameraTypeID = cursor.getString(2);
            JsonObject ct = cameraTypes.get(cameraTypeID).getAsJsonObject();
            // Only offline camera types are batched. Rows of other camera types are skipped.
            if (ct.get("IsOffline").getAsBoolean()) {
                String fileName = cursor.getString(1);
                File file = Storage.getDataStorageFile("documents/" + fileName);
                // A missing or empty file is restored from storage first, so the checksum and the
                // upload use its content.
                if(!file.exists() || file.length() == 0) {
                    Document.restoreFromStorage(UUID.fromString(cursor.getString(0)));
                }

                List<JsonArray> request;
                if (requests.containsKey(cameraTypeID)) {
                    request = requests.get(cameraTypeID);
                } else {
                    request = new ArrayList<>();
                    requests.put(cameraTypeID, request);
                    // Every camera type starts with one empty batch, so the last-batch lookup
                    // below always finds one.
                    request.add(new JsonArray());
                }

                JsonArray record = request.get(request.size() - 1);
                // Batches are capped at NumberScenesInRequest. For example, a cap of 3 with 7
                // scenes gives batches of 3, 3 and 1.
                if (record.size() >= ct.get("NumberScenesInRequest").getAsInt()) {
                    record = new JsonArray();
                    request.add(record);
                }

                JsonObject o = new JsonObject();
                // The scene id is the file name without extension. Its ".rec" suffix is used later
                // to find the storage row again.
                o.addProperty("sceneID", FilenameUtils.removeExtension(file.getName()));
                o.addProperty("distributorID", Preferences.Current.getDatabaseID());
                o.addProperty("fileName", file.getName());
                o.addProperty("filePath", fileName);
                o.addProperty("documentRecognitionStatusCode", "NeedRecognition");
                o.addProperty("fileChecksum", Utils.getMD5(file));

                record.add(o);
            }
        } while (cursor.moveToNext());
        cursor.close();

        for (Map.Entry<String, List<JsonArray>> cameraType : requests.entrySet()) {
            JsonObject ct = cameraTypes.get(cameraType.getKey()).getAsJsonObject();

            Headers.Builder headers = new Headers.Builder();
            // Every header in the camera type's "Headers" object is sent with each of its batches.
            Set<Map.Entry<String, JsonElement>> set = ct.get("Headers").getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> item : set) {
                headers.add(item.getKey(), item.getValue().getAsString());
            }

            // Each batch becomes one multipart request. A "scenes" part holds the JSON array,
            // followed by one zip part per scene named by its scene id.
            for (JsonArray request : cameraType.getValue()) {
                JsonObject journal = new JsonObject();
                journal.addProperty("cameraTypeID", cameraType.getKey());
                journal.addProperty("requestDate", Utils.getUnixTime());
                journal.add("requestScenes", request);

                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("scenes", request.toString());

                for (JsonElement scene : request) {
                    String fileName = scene.getAsJsonObject().get("filePath").getAsString();
                    File file = Storage.getDataStorageFile("documents/" + fileName);
                    body.addFormDataPart(scene.getAsJsonObject().get("sceneID").getAsString(), scene.getAsJsonObject().get("fileName").getAsString(), RequestBody.create(file, MediaType.parse("application/zip")));
                }

                Request req = new Request.Builder()
                        .url(ct.get("RecognitionURL").getAsString())
                        .post(body.build())
                        .headers(headers.build())
                        .build();

                // A client derived from the shared one, with two-minute read and write timeouts
                // for large uploads.
                Call call = App.getOkHttpClient().newBuilder()
                        .writeTimeout(2, TimeUnit.MINUTES)
                        .readTimeout(2, TimeUnit.MINUTES)
                        .build()
                        .newCall(req);

                try (Response response = call.execute()) {
                    journal.addProperty("responseDate", Utils.getUnixTime());
                    journal.addProperty("responseStatus", response.code());
                    // 207 is the multi-status reply. Each scene entry with status 201 is marked
                    // IsDeleted 2, matched by a file name ending in its scene id plus ".rec".
                    if (response.code() == 207) {
                        JsonArray resp = (JsonArray) JsonParser.parseString(response.body().string());
                        journal.add("responseScenes", resp);
                        for (JsonElement respData : resp) {
                            if (respData.getAsJsonObject().get("responseStatus").getAsInt() == 201) {
                                currentProgress.setProgress(null, respData.getAsJsonObject().get("sceneID").getAsString());
                                Database.update("DocumentStorage", cv, "File LIKE '%' || ? || '.rec'", respData.getAsJsonObject().get("sceneID").getAsString());
                            }
                        }
                        Journal.write(16, journal);
                    } else {
                        journal.addProperty("responseDate", Utils.getUnixTime());
                        journal.addProperty("exception", response.body().string());
                        Journal.write(16, journal);
                        // Any other status ends the remaining batches of this camera type only.
                        // The outer loop continues with the next camera type.
                        break;
                    }
                } catch (Exception ex) {
                    journal.addProperty("responseDate", Utils.getUnixTime());
                    journal.addProperty("exception", ex.getMessage());
                    Journal.write(16, journal);
                    break;
                }
            }
        }
    }

    // Builds "package.tmp" as a zip of every unsent document's storage entries plus one ".smd"
    // entry of pending journal rows, then posts it. The status updates after a successful response
    // depend on docList and journalRowId collected while building.
    private void postDocuments(String url, boolean withHistory) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_postDocument_SendingData);
        HashSet<UUID> docList = new HashSet<>();
        long journalRowId = 0;

        File arc = Storage.getTempFile("package.tmp");
        Cursor cursor = null;
        try (ZipArchiveOutputStream ostream = new ZipArchiveOutputStream(arc)) {
            // Storage rows with IsDeleted 0 or 3 are included, ordered by ParentID and then by
            // file name descending.
            cursor = Database.query("SELECT md.MobileID, ds.Link, ds.File FROM MobileDocuments md INNER JOIN DocumentStorage ds ON ds.MobileID = md.MobileID AND (ds.IsDeleted = 0 OR ds.IsDeleted = 3) WHERE md.Status < ? ORDER BY md.ParentID, ds.File DESC", 20);
            boolean flag = cursor.moveToFirst();
            while (flag) {
                UUID mobileID = UUID.fromString(cursor.getString(0));
                String link = cursor.getString(1);
                String file = cursor.getString(2);
                docList.add(mobileID);
                if (link != null) {
                    // A row with a link is sent as a small ".lnk" entry holding the link text
                    // instead of the file.
                    Storage.putArchiveEntry(ostream,file + ".lnk", link);
                } else {
                    File f = Storage.getDataStorageFile("documents/" + file);
                    if(!f.exists() || f.length() == 0) {
                        Document.restoreFromStorage(mobileID);
                    }
                    Storage.putArchiveEntry(ostream,file, f);
                }
                flag = cursor.moveToNext();
            }
            cursor.close();
            cursor = Database.query("SELECT ROWID, TheDate, Type, Data FROM Journal WHERE Status = 1 ORDER BY ROWID");
            flag = cursor.moveToFirst();
            if (flag) {
                // Journal rows go into one entry under a random id. The id is added to docList, so
                // the status updates later also run for it.
                UUID mobileID = UUID.randomUUID();
                docList.add(mobileID);
                ostream.putArchiveEntry(new ZipArchiveEntry(mobileID + ".smd"));

                // The writer wraps the zip stream and is only flushed, never closed, because
                // closing it would close the archive before its end is written.
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(ostream));
                writer.beginObject()
                        .name("TheDate").value(Utils.getUnixTime())
                        .name("TimeOffset").value(Utils.getTimeZone())
                        .name("ElapsedRealtime").value(Utils.getElapsedRealtime())
                        .name("PocketDocumentTypeID").value(9)
                        .name("Logs").beginArray();

                // Groups Data by type for the "data" field. For example, two rows of type 5 and
                // one of type 7 give {"5":[d1,d2],"7":[d3]}. Each row is also written to "Logs"
                // with its id, type and date.
                JsonObject arrays = new JsonObject();
                while (flag) {
                    // Ends up holding the last ROWID included, so journal rows added during the
                    // upload keep status 1 for the next run.
                    journalRowId = cursor.getLong(0);
                    int type = cursor.getInt(2);
                    JsonArray array;
                    if (arrays.has(String.valueOf(type))) {
                        array = arrays.getAsJsonArray(String.valueOf(type));
                    } else {
                        arrays.add(String.valueOf(type), array = new JsonArray());
                    }
                    JsonElement data = JsonParser.parseString(cursor.getString(3));
                    array.add(data);

                    JsonObject log = new JsonObject();
                    log.addProperty("Id", cursor.getInt(0));
                    log.addProperty("Type", type);
                    log.addProperty("TheDate", cursor.getInt(1));
                    log.add("Data", data);
                    writer.jsonValue(log.toString());

                    flag = cursor.moveToNext();
                }
                writer.endArray()
                        .name("data").jsonValue(arrays.toString())
                        .endObject();
                writer.flush();
                ostream.closeArchiveEntry();
                ostream.flush();
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // With no documents and no journal rows, nothing is sent.
        if (docList.isEmpty()) return;

        // Set before the upload, and only on rows still below 20.
        ContentValues cv = new ContentValues();
        cv.put("Status", 18);
        for (UUID doc : docList) {
            Database.update("MobileDocuments", cv, "Status < ? AND MobileID = ?", 20, doc);
        }

        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(MediaType.parse("application/zip"), arc, currentProgress))
                .addHeader("Token", Accounts.getCurrentToken())
                .build();

        Call call = App.getOkHttpClient().newBuilder()
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
                .newCall(request);

        try (Response response = call.execute()) {
            if (Network.checkResponse(response)) {
                boolean success;
                // With history, the response is full table data applied to the database. Without
                // it, only "message" and "success" are read, and a message with success false is
                // thrown as a 500.
                if (withHistory) {
                    success = processTableData(response.body().charStream());
                } else {
                    String message = null;
                    success = false;
                    JsonReader reader = new JsonReader(response.body().charStream());
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "message":
                                message = reader.nextString();
                                break;
                            case "success":
                                success = reader.nextBoolean();
                                break;
                        }
                    }
                    reader.endObject();
                    reader.close();
                    if (message != null && !success) {
                        throw new Network.InvalidResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR, message);
                    }
                }

                // Also covers a table-data response that lacked "success" or had it false without
                // a message.
                if (!success) throw new Exception("Error posting documents. Try again.");

                ContentValues mob = new ContentValues();
                mob.put("Status", 20);

                ContentValues doc = new ContentValues();
                doc.put("IsDeleted", 2);

                for (UUID docId : docList) {
                    Database.delete("ExtraHistory", "DocumentID = ?", docId);
                    Database.update("MobileDocuments", mob, "Status < ? AND MobileID = ?", 20, docId);
                    Database.update("DocumentStorage", doc, "MobileID = ?", docId);
                }

                mob = new ContentValues();
                mob.put("Status", 2);
                // Matches only the rows packed into this upload. When there were none,
                // journalRowId stays 0 and no row matches, since SQLite ROWIDs are positive.
                Database.update("Journal", mob, "Status = 1 AND ROWID <= ?", journalRowId);
            }
        }
    }

    // Requests only the documents Checker reports for the filter, and sends no request when there
    // are none. Cleanup of document files that no longer belong to any MobileDocuments row runs in
    // either case.
    private void getDocuments(String url, String filter) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_getFiles_DownloadDocuments);
        JsonArray documents = Checker.checkDocumentsExists(null, filter, null);
        if (documents.size() != 0) {
            JsonObject request = new JsonObject();
            request.addProperty("scenarios", false);
            request.add("drive", new JsonArray());
            request.add("documents", documents);
            fileRequest(url, request);
        }
        clearFiles(Storage.getDataStorage("documents"), "SELECT MobileID FROM MobileDocuments");
    }

    // Posts the device system info and either applies returned table JSON or saves a non-JSON body
    // as a file. It returns true only in the file case. Each employee id must parse as an integer,
    // or NumberFormatException ends the sync.
    private boolean getData(String url, Set<String> loadEmployees) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_getData_LoadingData);
        JsonObject systemInfo = Preferences.getSystemInfo(context.get());
        if (loadEmployees != null) {
            JsonArray array = new JsonArray();
            for (String employee : loadEmployees) {
                array.add(Integer.parseInt(employee));
            }
            systemInfo.add("loadEmployees", array);
        }

        // Request today's additional customers
        if(Preferences.Current.getPartialSyncCustomers()) {
            JsonArray dataCustomers = new JsonArray();
            // Day holds unix seconds at local midnight, so this picks only rows added for today.
            Cursor cursorCustomerIds = Database.query("SELECT DISTINCT CustomerID FROM AdditionalCustomers WHERE Day = strftime('%s', 'now', 'localtime', 'start of day')");
            if (cursorCustomerIds.moveToFirst()) {
                do {
                    dataCustomers.add(cursorCustomerIds.getInt(0));
                } while (cursorCustomerIds.moveToNext());
            }
            cursorCustomerIds.close();

            systemInfo.add("loadCustomers", dataCustomers);
        }

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(systemInfo.toString(), MediaType.parse("application/json")))
                .addHeader("Token", Accounts.getCurrentToken())
                .build();

        // currentProgress is a network interceptor here. JSON bodies pass through unwrapped, and
        // their progress comes from the tables instead.
        Call call = App.getOkHttpClient().newBuilder()
                .readTimeout(2, TimeUnit.MINUTES)
                .addNetworkInterceptor(currentProgress)
                .build()
                .newCall(request);

        try (Response response = call.execute()) {
            if (!Network.checkResponse(response)) return false;

            // Only an exact "application/json" header is treated as table data. Any other value,
            // including one with a charset parameter, goes to the file branch.
            if (response.header("Content-Type").equals("application/json")) {
                processTableData(response.body().charStream());
                Accounts.updateAccount(Preferences.Current, false);
                return false;
            }

            String contentDisposition = response.header("Content-Disposition");

            // Takes the text after the last '=' and strips any directory part. For example,
            // "attachment; filename=dir/app.apk" becomes "app.apk".
            contentDisposition = FilenameUtils.getName(contentDisposition.substring(contentDisposition.lastIndexOf('=') + 1));

            File file = new File(Storage.getRootFolder(), contentDisposition);
            // An older file of the same name is removed first, and a partly written file is
            // removed if copying fails.
            file.delete();
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            } catch (Exception ex) {
                file.delete();
                throw ex;
            }
        }

        return true;
    }

    // Called only at the end of a full sync. Metadata, ExtraHistory and DebtDocuments are emptied
    // completely. Deleted storage rows and journal rows with status 2 or higher are removed once
    // older than the storage period; a period of 7 days puts the edge 604800 seconds before now.
    private void clearOldDocuments() {
        long historyEdge = Utils.getUnixTime() - Preferences.Current.getDocumentStoragePeriod() * 86400L;
        Database.delete("Metadata", null);
        Database.delete("ExtraHistory", null);
        Database.delete("DebtDocuments", null);
        Database.delete("DocumentStorage", "IsDeleted > 0 AND TheDate < ?", historyEdge);
        Database.delete("Journal", "Status >= 2 AND TheDate < ?", historyEdge);
        Database.delete("AutoLocations", "Day < strftime('%s', 'now', 'localtime', 'start of day')");
        // Keeps only today's additional customers that still exist in Customers.
        Database.delete("AdditionalCustomers", "Day < strftime('%s', 'now', 'localtime', 'start of day') OR CustomerID NOT IN (SELECT CustomerID FROM Customers)");
        // Adds today's customers that got a document through a visit with MobileDocumentTypeID 0,
        // are not on that employee's route today, and are not already listed. This is done both
        // for the visit's employee and for its sub-employee, and UNION removes duplicate rows.
        Database.exec("INSERT INTO AdditionalCustomers (EmployeeID, CustomerID, Day)\n" +
                "SELECT v.EmployeeID, mb.CustomerID, strftime('%s', 'now', 'localtime', 'start of day')\n" +
                "FROM MobileDocuments mb\n" +
                "INNER JOIN Visits v ON v.VisitID = mb.VisitID AND v.MobileDocumentTypeID = 0\n" +
                "LEFT JOIN AdditionalCustomers ac ON ac.EmployeeID = v.EmployeeID AND ac.CustomerID = mb.CustomerID AND ac.Day = strftime('%s', 'now', 'localtime', 'start of day')\n" +
                "LEFT JOIN Routes r ON r.CustomerID = mb.CustomerID AND r.VisitDate = strftime('%s', 'now', 'localtime', 'start of day') AND r.EmployeeID = v.EmployeeID\n" +
                "WHERE date(mb.TheDate, 'unixepoch', 'localtime') = date('now', 'localtime') AND ac.CustomerID IS NULL AND r.CustomerID IS NULL\n" +
                "UNION\n" +
                "SELECT v.SubEmployeeID, mb.CustomerID, strftime('%s', 'now', 'localtime', 'start of day')\n" +
                "FROM MobileDocuments mb\n" +
                "INNER JOIN Visits v ON v.VisitID = mb.VisitID AND v.MobileDocumentTypeID = 0\n" +
                "LEFT JOIN AdditionalCustomers ac ON ac.EmployeeID = v.SubEmployeeID AND ac.CustomerID = mb.CustomerID AND ac.Day = strftime('%s', 'now', 'localtime', 'start of day')\n" +
                "LEFT JOIN Routes r ON r.CustomerID = mb.CustomerID AND r.VisitDate = strftime('%s', 'now', 'localtime', 'start of day') AND r.EmployeeID = v.SubEmployeeID\n" +
                "WHERE date(mb.TheDate, 'unixepoch', 'localtime') = date('now', 'localtime') AND ac.CustomerID IS NULL AND r.CustomerID IS NULL");
        Preferences.Current.setLastUpdate();
    }

    // Applies one table description. "mode" must come before "columns", which builds the insert
    // statement, and "columns" must come before "data", which binds to it. Progress advances by
    // one per table. Indexes are created after all rows are inserted.
    private void readTable(String name, SQLiteDatabase db, JsonReader reader) throws IOException, ExecutionException {
        Table table = new Table(name);
        currentProgress.setProgress(null, name);
        String mode = null;
        SQLiteStatement stm = null;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "metadata":
                    String metadata = reader.nextString();
                    // An empty metadata string keeps the existing table. A non-empty one drops it
                    // and runs the returned DDL.
                    if (metadata.length() == 0) break;

                    table.drop(db);
                    // StringUtils.split skips empty tokens, so a trailing ';' does not produce an
                    // empty statement.
                    String[] sql = StringUtils.split(metadata, ";");
                    for (String item : sql) {
                        db.execSQL(item);
                    }
                    break;
                case "data":
                    int idx_row = 0;
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginArray();
                        // SQLite parameters are 1-based, so a row [a, null, true] binds a to 1,
                        // null to 2 and true to 3.
                        int idx_col = 1;
                        while (reader.hasNext()) {
                            JsonToken token = reader.peek();
                            if (token == JsonToken.NULL) {
                                stm.bindNull(idx_col);
                                reader.nextNull();
                            } else if (token == JsonToken.BOOLEAN) {
                                stm.bindObject(idx_col, reader.nextBoolean());
                            } else {
                                // Numbers are also read with nextString, which JsonReader allows.
                                // Nested arrays or objects in a cell are not accepted.
                                stm.bindString(idx_col, reader.nextString());
                            }
                            idx_col++;
                        }
                        stm.executeInsert();
                        reader.endArray();
                        idx_row++;
                    }
                    Log.d("Sync", name + ": " + idx_row);
                    reader.endArray();
                    break;
                case "mode":
                    mode = reader.nextString();
                    break;
                case "columns":
                    stm = table.compileStatementForInsert(db, mode, gson.fromJson(reader, Set.class));
                    break;
            }
        }
        // The statement may never have been compiled if "columns" was absent, hence the null
        // check.
        if (stm != null) stm.close();
        table.createIndex(db);
        reader.endObject();
    }

    // Starts a new step with an indeterminate progress value of -1 and the generic loading text.
    // The 100 ms pause lets the UI show the new step. If the task was already cancelled,
    // publishProgress throws CancellationException and the step never starts.
    private Progress startProgress(int title) throws ExecutionException {
        Progress progress = new Progress(title);
        progress.publishProgress(-1, context.get().getString(R.string.MTK_Loading));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return progress;
    }

    // The filter string is appended as the WHERE clause of a join with DriveFileRelations.
    // DISTINCT removes files repeated by that join. Only files whose local copy is not valid are
    // requested.
    private void getDrive(String url, String filter) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_UploadingFiles);
        JsonArray drive = new JsonArray();
        Cursor cursor = Database.query("SELECT DISTINCT df.* FROM DriveFiles df LEFT JOIN DriveFileRelations dfr ON dfr.FileType = df.FileType AND dfr.FileID = df.FileID WHERE " + filter);

        boolean flag = cursor.moveToFirst();
        while (flag) {
            DriveItemData file = DriveItemData.fromCursor(cursor);
            if (!file.isValid()) {
                JsonObject o = new JsonObject();
                o.addProperty("FileID", file.fileID);
                o.addProperty("FileType", file.fileType);
                o.addProperty("FileKey", file.fileKey);
                drive.add(o);
            }
            flag = cursor.moveToNext();
        }
        cursor.close();

        JsonObject request = new JsonObject();
        request.addProperty("scenarios", false);
        request.add("drive", drive);
        request.add("documents", new JsonArray());
        fileRequest(url, request);
        clearFiles(Storage.getDataStorage("drive"), "SELECT FileKey FROM DriveFiles");
    }

    // Requests scenarios, preload drive files that are not valid, and all documents Checker
    // reports. Both local folders are then trimmed to the ids still in the database.
    private void getFile(String url) throws Throwable {
        currentProgress = startProgress(R.string.MTK_Sync_UploadingFiles);
        JsonArray drive = new JsonArray();
        Cursor cursor = Database.query("SELECT * FROM DriveFiles WHERE Preload = ?", 1);

        boolean flag = cursor.moveToFirst();
        while (flag) {
            DriveItemData file = DriveItemData.fromCursor(cursor);
            if (!file.isValid()) {
                JsonObject o = new JsonObject();
                o.addProperty("FileID", file.fileID);
                o.addProperty("FileType", file.fileType);
                o.addProperty("FileKey", file.fileKey);
                drive.add(o);
            }
            flag = cursor.moveToNext();
        }
        cursor.close();

        JsonObject request = new JsonObject();
        request.addProperty("scenarios", true);
        request.add("drive", drive);
        request.add("documents", Checker.checkDocumentsExists(null, null, null));
        fileRequest(url, request);
        clearFiles(Storage.getDataStorage("drive"), "SELECT FileKey FROM DriveFiles");
        clearFiles(Storage.getDataStorage("documents"), "SELECT MobileID FROM MobileDocuments");
    }

    // Posts the JSON request and unpacks the zip response into data storage entry by entry.
    // Nothing is written when checkResponse returns false.
    private void fileRequest(String url, JsonObject request) throws Throwable {
        Request _request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(request.toString(), MediaType.parse("application/json")))
                .addHeader("Token", Accounts.getCurrentToken())
                .build();

        Call call = App.getOkHttpClient().newBuilder()
                .addNetworkInterceptor(currentProgress)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
                .newCall(_request);

        try (Response response = call.execute()) {
            if (Network.checkResponse(response)) {
                boolean scenarioDeleted = false;
                try (ZipArchiveInputStream istream = new ZipArchiveInputStream(response.body().byteStream())) {
                    ZipArchiveEntry ze;
                    while ((ze = istream.getNextZipEntry()) != null) {
                        String id = ze.getName();
                        // Rejects absolute names and names whose ".." segments climb above the
                        // storage root, so every entry stays inside data storage.
                        if (!isRelativeEntryName(id)) {
                            throw new IOException("Invalid entry name: " + id);
                        }
                        // The scenario folder is wiped once, at the first scenario entry, so the
                        // downloaded set replaces the old one completely.
                        if(!scenarioDeleted && id.startsWith("scenario")) {
                            FileUtils.deleteDirectory(Storage.getDataStorage("scenario"));
                            scenarioDeleted = true;
                        }
                        File file = Storage.getDataStorageFile(id);
                        // copyToFile leaves the zip stream open, so the loop can continue with the
                        // next entry.
                        FileUtils.copyToFile(istream, file);
                        // Drive files and ".rec" files get a ".md5" sidecar holding the checksum
                        // of what was just written.
                        if(id.startsWith("drive") || id.endsWith(".rec")) {
                            FileUtils.writeStringToFile(Storage.getDataStorageFile(id + ".md5"), Utils.getMD5(file), Charset.defaultCharset());
                        }
                    }
                }
            }
        }
    }

    // For example, "drive/a.png" passes, "../a.png" fails because normalize returns null, and
    // "/a.png" fails because it has a prefix.
    private static boolean isRelativeEntryName(String name) {
        String normalized = FilenameUtils.normalize(name);
        return normalized != null && FilenameUtils.getPrefixLength(normalized) == 0;
    }

    // Deletes every file or folder in the folder whose name, after Utils.removeAfterDot, is not
    // among the ids returned by the query. When the query returns no rows, nothing is deleted.
    private void clearFiles(File folder, String selectIds) throws Throwable {
        Cursor cursor = Database.query(selectIds);
        if (cursor.moveToFirst()) {
            HashSet<String> set = new HashSet<>();
            do {
                set.add(cursor.getString(0));
            } while (cursor.moveToNext());
            File[] files = folder.listFiles(pathname -> !set.contains(Utils.removeAfterDot(pathname.getName())));
            for (File item : files) {
                FileUtils.forceDelete(item);
            }
        }
        cursor.close();
    }

    // Intent actions used for every Intent this task delivers through onSync.
    public static final String START_SYNC = "com.galdetro.ffm.sync.start";
    public static final String PROGRESS_SYNC = "com.galdetro.ffm.sync.progress";
    public static final String ERROR_SYNC = "com.galdetro.ffm.sync.error";
    public static final String STOP_SYNC = "com.galdetro.ffm.sync.stop";

    public static final String ACTION_UPLOAD = "UPLOAD";
    public static final String ACTION_SYNC = "SYNC";
    public static final String ACTION_DRIVE = "DRIVE";
    public static final String ACTION_RESTORE = "RESTORE";
    public static final String ACTION_DATABASE = "DATABASE";
    // doAction has no case for this value, so it runs the default full sync.
    public static final String ACTION_PHOTO = "PHOTO";

    // Per-step progress state. The same object is the OkHttp network interceptor that wraps
    // download bodies and the listener those bodies and ProgressRequestBody report to. It is an
    // inner class because it publishes through the enclosing task's result and publishProgress.
    public class Progress implements Interceptor, ProgressListener {
        private long pos = 0;
        private long total = 0;
        /**
         * The last published percentage. A new value is published only when the computed
         * percentage differs from it.
         */
        private long progress = 0;
        /**
         * String resource of the step title, sent as the "target" extra.
         */
        private int target;

        public Progress(int target) {
            this.target = target;
        }

        public void setTotal(long total) {
            this.pos = 0;
            this.total = total;
        }

        /**
         * A null position advances by one item, either a table or a scene. Otherwise the position
         * is an absolute byte count. For example, pos 3 of 40 gives 300 / 40 = 7 percent by
         * integer division. A zero total throws ArithmeticException, which is caught, leaving 0.
         */
        public void setProgress(Long pos, String data) {
            if (pos == null) {
                this.pos++;
            } else {
                this.pos = pos;
            }

            int prog = 0;
            try {
                prog = Math.round(this.pos * 100L / total);
            } catch (Exception ignored) {
            }

            if (progress != prog) {
                progress = prog;
                publishProgress((int) progress, data);
            }
        }

        /**
         * Cancellation is detected here, and the thrown exception stops the background work at its
         * next progress report. The shared Intent is copied before publishing, so later changes do
         * not alter Intents already queued for the UI thread.
         */
        private void publishProgress(int progress, String title) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            if (progress == -1) pos = 0;
            result.setAction(PROGRESS_SYNC).putExtra("progress", progress).putExtra("target", target).putExtra("message", title);
            Sync.this.publishProgress(new Intent(result));
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            String contentType = response.header("Content-Type");
            // JSON responses and responses without a Content-Type are returned unwrapped.
            if (contentType == null || contentType.equals("application/json")) return response;

            return response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), this))
                    .build();
        }

        /**
         * Called by the request and response body wrappers with bytes so far and the total. A
         * total of -1 means the length is unknown, so only the byte count is shown. For example,
         * 1048576 of 4194304 bytes shows 25 percent and "1 MB / 4 MB".
         */
        @Override
        public void update(long pos, long total) {
            setTotal(total);
            if (total == -1) {
                publishProgress(-1, FileUtils.byteCountToDisplaySize(pos));
            } else {
                setProgress(pos, FileUtils.byteCountToDisplaySize(pos) + " / " + FileUtils.byteCountToDisplaySize(total));
            }
        }
    }

    // Cancels every call queued or running on the shared OkHttp dispatcher, which the derived
    // clients share as well. Running calls then fail with "Canceled". cancel(false) marks the task
    // without interrupting its thread, so the next progress report throws CancellationException.
    public void cancelAll() {
        App.getOkHttpClient().dispatcher().cancelAll();
        cancel(false);
    }
}
