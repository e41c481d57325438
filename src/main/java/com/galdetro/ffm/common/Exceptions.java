/*
 * Reports errors to the app's server and to Firebase Crashlytics. collectData builds a JSON record
 * with the app's own stack frames, the session, the thread and a fatal flag. It attaches a screen
 * recording when one can be saved and posts everything as a multipart form with the current token.
 * Fatal reports are sent synchronously, non-fatal ones are queued, and the success and failure
 * paths write the record to the journal. init installs a process-wide handler once; that handler
 * reports the crash and then passes it to the previous handler.
 */
package com.galdetro.ffm.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.galdetro.ffm.App;
import com.galdetro.ffm.scriptable.Journal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Exceptions {

    /**
     * The handler that was installed before init; it stays null until init runs, and
     * getCurrentSessionId also passes it to the reflective call.
     */
    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public static void collectData(Thread th, Throwable ex, boolean exit)
    {
        StringBuilder stackTrace = new StringBuilder();
        StackTraceElement[] stack = ex.getStackTrace();
        for (StackTraceElement stackTraceElement : stack) {
            String className = stackTraceElement.getClassName();
            // Frames from other packages are dropped to keep the report short.
            if (className.startsWith("com.galdetro.ffm")) {
                stackTrace.append(stackTraceElement.toString()).append(System.getProperty("line.separator"));
            }
        }
        JsonObject exception = new JsonObject();
        exception.addProperty("time", Utils.getUnixTime());
        exception.addProperty("exception", ex.toString());
        exception.addProperty("session", getCurrentSessionId());
        exception.addProperty("thread", th.getName());
        exception.addProperty("stack", stackTrace.toString());
        exception.addProperty("fatal", exit);

        Activity activity = App.getActiveActivity();
        Account account = Accounts.getCurrentAccount();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String fileName = UUID.randomUUID().toString();
        File video = new File(Storage.getRootFolder(), fileName + ".mp4");
        // Asks App to capture a frame of the active activity, labelled with its class name, before
        // the recording is saved.
        if (activity != null) {
            App.takeScreenshotFrame(activity, null, "Exception: " + activity.getLocalClassName());
        }
        // The video part and its file name in the record are added only when the save succeeds.
        if (App.saveVideo(video)) {
            exception.addProperty("screenshot", fileName);
            builder.addFormDataPart("screenshot", video.getName(),
                    RequestBody.create(video, MediaType.parse("video/mp4")));
        }

        if (account != null) {
            exception.addProperty("token", account.token);
        }

        builder.addFormDataPart("exception", exception.toString());

        try {
            // The thread policy is loosened so that StrictMode does not block a synchronous
            // network call on this thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            Request rq = new Request.Builder()
                    .url(Preferences.Current.getUrl("error", false))
                    .addHeader("Token", Accounts.getCurrentToken())
                    .post(builder.build()).build();
            Call call = App.getOkHttpClient().newCall(rq);
            // On a fatal crash the request runs on the crashing thread, so the report is sent
            // before the previous handler takes over.
            if (exit) {
                Response response = call.execute();
                handleResponse(response, video, exception);
            } else {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // When delivery fails, the record is still kept in the journal, without a
                        // server reply.
                        Journal.write(10, exception);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response, video, exception);
                    }
                });
            }

        } catch (Exception e){
            // Any failure while building or sending the request, including a synchronous I/O
            // error, stores the record locally.
            Journal.write(10, exception);
            e.printStackTrace();
        }
    }

    /**
     * Reads the server reply, deletes the local video, stores the reply in the record under
     * "error", writes the record to the journal and logs the reply to Crashlytics. The response
     * body is closed by try-with-resources.
     */
    private static void handleResponse(Response response, File video, JsonObject exception) throws IOException {
        try (ResponseBody body = response.body()) {
            String responseString = body.string();
            video.delete();
            exception.addProperty("error", responseString);
            Journal.write(10, exception);
            FirebaseCrashlytics.getInstance().log("Error record number: " + responseString);
        }
    }

    public static void log(Throwable e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
        // Reporting runs 500 ms later on the main thread. Thread.currentThread() is evaluated when
        // the runnable runs, so the main thread's name is the one recorded.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> collectData(Thread.currentThread(), e, false), 500);
    }

    public static void init(Context context, Map<String, ?> attributes, Account account) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        if (account != null) {
            FirebaseCrashlytics.getInstance().setUserId(account.routeName);
        }
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                // Each attribute becomes a Crashlytics custom key holding the value's string form.
                FirebaseCrashlytics.getInstance().setCustomKey(key, attributes.get(key).toString());
            }
        }
        // The null check stops repeated init calls from chaining the handler onto itself.
        if (defaultUncaughtExceptionHandler == null) {
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
                collectData(th, ex, true);
                defaultUncaughtExceptionHandler.uncaughtException(th, ex);
            });
        }
    }

    /**
     * Looks up a session id by reflection; any failure, such as a missing class or method, returns
     * null.
     */
    public static String getCurrentSessionId() {
        try {
            Class<?> clazz = Class.forName("com.crashlytics.android.core.CrashlyticsUncaughtExceptionHandler");
            Method method = clazz.getDeclaredMethod("getCurrentSessionId");
            method.setAccessible(true);
            return (String) method.invoke(defaultUncaughtExceptionHandler);
        } catch (Throwable e) {
            return null;
        }
    }
}
