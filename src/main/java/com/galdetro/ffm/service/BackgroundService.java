/*
 * A bound and started service with one ongoing notification under a fixed id. onStartCommand puts
 * it in the foreground, hideNotification leaves the foreground and removes the notification, and
 * setNotificationText rebuilds the notification in place. The text is kept in a field, so every
 * rebuild, including a later showNotification, carries the last text set.
 */
package com.galdetro.ffm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galdetro.ffm.R;
import com.galdetro.ffm.SplashActivity;

/**
 * Keeps the app in the foreground while any of its screens exists, with a notification whose text
 * is the title of the active screen. App binds it and starts it.
 */
public class BackgroundService extends Service {
    private static final String CHANNEL = "isellmore.channel.background";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private CharSequence text;

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0. The channel is created in onCreate,
        // before any notification is built for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.MTK_App_Name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must enter the foreground at once.
        showNotification();
        // START_STICKY asks the system to recreate the service after killing it. The intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void showNotification() {
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void hideNotification() {
        // true also removes the notification.
        stopForeground(true);
    }

    public void setNotificationText(CharSequence text) {
        this.text = text;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the same id replaces the shown notification. After hideNotification this
        // posts it again as an ordinary notification.
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private android.app.Notification buildNotification() {
        // Tapping the notification opens SplashActivity. NEW_TASK is needed because the start
        // comes from outside an activity.
        Intent intent = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle(getString(R.string.MTK_App_Name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
