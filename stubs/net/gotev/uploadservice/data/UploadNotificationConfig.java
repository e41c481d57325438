// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): notification settings of
// an upload (channel, ringtone, and the progress, success, error and cancelled states). The
// stand-in shows no notifications.
package net.gotev.uploadservice.data;

public class UploadNotificationConfig {
    public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
                                    UploadNotificationStatusConfig progress, UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error, UploadNotificationStatusConfig cancelled) {
    }
}
