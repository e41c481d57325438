/*
 * Receives push messages and push-token refreshes for the app's stored accounts. A message is
 * acted on only when its Instance names a stored account whose token matches the message's Token.
 * A matching message is either handed to SystemMessages or saved to that account's database and
 * shown as a notification that opens SplashActivity. When the push id changes, the new id and the
 * tokens of all accounts are posted to the current account's server. onCreate sets up the
 * notification channel that onMessageReceived posts to.
 */
package com.galdetro.ffm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.ffm.App;
import com.galdetro.ffm.MainActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.SplashActivity;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.DatabaseHelper;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.server.SystemMessages;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MessagingService extends FirebaseMessagingService {

    private NotificationManager mNotificationManager;
    /**
     * Id of the channel built in onCreate; every notification here is posted to it, so both places
     * must use this one value.
     */
    private String channelId = "isellmore.channel.notification";

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager is kept for onMessageReceived. Channels exist only from Android O, and below
        // that NotificationCompat ignores the channel id given to the builder.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.MTK_MessagingService_Notification),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            channel.enableLights(true);
            mNotificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Token and Instance are both required; a message lacking either is dropped with no
        // effect.
        Map<String, String> data = remoteMessage.getData();
        String token = data.get("Token");
        String instance = data.get("Instance");
        if(token!=null && instance!=null) {
            Preferences.PreferencesCommon common = new Preferences.PreferencesCommon(this, "Common");

            Account account = common.getAccount(instance);
            boolean isCurrentInstance = false;
            Preferences.PreferencesCurrent prefCurrent = null;
            DatabaseHelper databaseHelper = null;
            // The incoming token is upper-cased before the comparison, so the sender may use any
            // case, but the stored token must be upper case to match. An unknown instance or a
            // wrong token leaves prefCurrent null, which ends the method below.
            if(account!=null && account.token.equals(token.toUpperCase())) {
                prefCurrent = new Preferences.PreferencesCurrent(this, instance);
                databaseHelper = new DatabaseHelper(this, instance);
                // True only when the message's account is the one currently selected; it decides
                // the intent extras below and whether the open screen is refreshed.
                isCurrentInstance = account.instance.equals(common.getCurrentAccount());
                // The flag is saved on the account before the message is processed, so it stays
                // set even if storing or showing the notification fails later.
                if("notification".equals(data.get("Type"))) {
                    account.hasNotifications = true;
                    common.setAccount(account);
                }

            }
            if(prefCurrent==null) return;

            if("system".equals(data.get("Type"))) {
                try {
                    // The Token passed here has already matched the account. Any exception is
                    // logged and swallowed, so one bad system message does not stop the service.
                    new SystemMessages(getApplicationContext(), prefCurrent, databaseHelper).message(data.get("Token"), data.get("Id"), data.get("Message"));
                }
                catch(Exception e) {
                    Exceptions.log(e);
                }
            }
            else if ("notification".equals(data.get("Type"))) {

                // The row is stored before the notification is posted. MessageId must be a decimal
                // int: parseInt throws on a missing or non-numeric value, and nothing here catches
                // it.
                addNotification(databaseHelper.getWritableDatabase(), data);
                int messageId = Integer.parseInt(data.get("MessageId"));

                Intent activityIntent = new Intent(this, SplashActivity.class);
                // For the current account the splash screen gets the id of the message to open;
                // for another account it gets only a flag and the route name.
                if(isCurrentInstance) {
                    activityIntent.putExtra("notification", true);
                    activityIntent.putExtra("MessageId", messageId);
                }
                else {
                    activityIntent.putExtra("message", true);
                    activityIntent.putExtra("RouteName", data.get("RouteName"));
                }
                // MessageId is the request code, so each message keeps its own PendingIntent and
                // extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, messageId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_baseline_notifications_active_white_24dp)
                        .setContentTitle(data.get("Title"))
                        .setContentText(data.get("Body"))
                        .setSubText(data.get("RouteName"))
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{500,500,500,500,500})
                        .setLights(Color.BLUE, 1, 1)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);
                // Because MessageId is also the notification id, a repeated id replaces the
                // earlier notification instead of adding another.
                mNotificationManager.notify(messageId, mBuilder.build());

                // When MainActivity is in front for the same account, its options menu is rebuilt
                // so it reflects the new message.
                if(isCurrentInstance && App.getActiveActivity() instanceof MainActivity)
                    App.getActiveActivity().invalidateOptionsMenu();

            }

        }
    }

    /**
     * Public and static so it can be called with any account's database. Saves the message as
     * unread and records a delivered entry in the journal under its MessageId.
     */
    public static void addNotification(SQLiteDatabase database, Map<String, String> data) {

        int messageId = Integer.parseInt(data.get("MessageId"));

        ContentValues cv = new ContentValues();
        cv.put("PushNotificationID", messageId);
        cv.put("PushNotificationCaption", data.get("Title"));
        cv.put("PushNotificationText", data.get("Body"));
        cv.put("DepartureDate", data.get("DepartureDate"));
        cv.put("IsReaded", false);

        // CONFLICT_IGNORE skips the row, rather than throwing, when it breaks a table constraint
        // such as a repeated key; the journal entry below is written either way.
        database.insertWithOnConflict("PushNotifications", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        JsonObject journal = new JsonObject();
        // The entry carries the current Unix time, the action and the message id, and it goes
        // through a statement taken from the same database.
        journal.addProperty("date", Utils.getUnixTime());
        journal.addProperty("action", "delivered");
        journal.addProperty("notificationId", messageId);
        Journal.write(Journal.getStatement(database), 15, journal);

    }

    @Override
    public void onNewToken(String token) {
        // One request tells the current account's server the new push id together with the token
        // of every stored account.
        Log.d("MessagingService", "Refreshed token");

        JsonArray tokens = new JsonArray();
        Preferences.PreferencesCommon common = new Preferences.PreferencesCommon(this, "Common");
        String currentInstance = common.getCurrentAccount();
        Preferences.PreferencesCurrent prefCurrent = null;
        // Every account's token is collected. prefCurrent is built only if the current instance is
        // among the stored accounts, and without it nothing is sent.
        for(String instance : common.getAccounts()) {
            Account account = common.getAccount(instance);
            tokens.add(account.token);
            if(account.instance.equals(currentInstance))
                prefCurrent = new Preferences.PreferencesCurrent(this, currentInstance);
        }
        if(prefCurrent!=null) {
            JsonObject firebase = new JsonObject();
            firebase.addProperty("firebaseId", token);
            firebase.add("tokens", tokens);

            try {
                Request request = new Request.Builder()
                        .url(prefCurrent.getUrl("firebase", false))
                        .post(RequestBody.create(firebase.toString(), MediaType.parse("application/json")))
                        .build();
                // The call runs synchronously and its response is closed unread; any network or
                // URL error is logged, and the new id is not retried here.
                App.getOkHttpClient().newCall(request).execute().close();
            } catch (Exception e) {
                Exceptions.log(e);
            }
        }

    }

}
