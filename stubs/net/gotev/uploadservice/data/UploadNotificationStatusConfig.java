// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): how one state of an upload
// would be notified. The stand-in shows no notifications.
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class UploadNotificationStatusConfig {
    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
                                          Bitmap largeIcon, PendingIntent clickIntent, ArrayList<?> actions,
                                          boolean clearOnAction, boolean autoClear) {
    }
}
