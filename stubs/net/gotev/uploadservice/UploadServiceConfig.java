// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): the settings App makes at
// start. Uploads go through the HTTP stack set here; the stand-in shows no notifications, so the
// notification settings are taken and not used.
package net.gotev.uploadservice;

import android.app.Application;
import android.content.Context;

import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.okhttp.OkHttpStackRequest;

public final class UploadServiceConfig {
    static Context context;
    static HttpStack httpStack;

    public interface HttpStack {
        OkHttpStackRequest newRequest(Context context, String serverUrl, String httpMethod);
    }

    public interface NotificationConfigFactory {
        UploadNotificationConfig create(Context context, String uploadId);
    }

    private UploadServiceConfig() {
    }

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
    }

    public static void setHttpStack(HttpStack httpStack) {
        UploadServiceConfig.httpStack = httpStack;
    }

    public static void setNotificationConfigFactory(NotificationConfigFactory factory) {
    }
}
