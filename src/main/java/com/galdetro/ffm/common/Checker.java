package com.galdetro.ffm.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.gson.JsonArray;
import com.galdetro.ffm.AccountActivity;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.entity.DriveItemData;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The checks the screens run before they let the user go on. Each check that stops the user says
 * why in a dialog.
 */
public class Checker {
    /**
     * The day (yyyy-MM-dd) on which checkRecent last offered a sync; it offers it once a day.
     */
    private static String recentOfferedDay;

    /**
     * The server refused the account's token (HTTP 402): the route is activated again.
     */
    public static void checkActivation(BaseActivity<?> activity, int requestCode) {
        AccountActivity.start(activity, requestCode, activity.getString(R.string.MTK_AccountActivity_check_account_InvalidActivation));
    }

    /**
     * When the data was not updated today and the user has not put the update off, offers a sync;
     * "Later" puts it off until the next day's first update.
     */
    public static void checkUpdate(BaseActivity<?> activity) {
        if (!Preferences.Current.isNeedUpdate() || Preferences.Common.getSkipUpdate())
            return;
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_Checker_checkNewVisit_Sync2)
                .setMessage("The data was not updated today. Synchronize now?")
                .setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> activity.sync())
                .setNegativeButton("Later", (dialog, which) -> Preferences.Common.setSkipUpdate(true)));
    }

    /**
     * Offers a sync, once a day, when the data is not from today.
     */
    public static void checkRecent(BaseActivity<?> activity) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!Preferences.Current.isNeedUpdate() || today.equals(recentOfferedDay))
            return;
        recentOfferedDay = today;
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_Checker_checkNewVisit_Sync2)
                .setMessage("The route data is not from today. Synchronize?")
                .setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> activity.sync())
                .setNegativeButton(R.string.MTK_CustomerAdapter_Cancel, null));
    }

    /**
     * True when the work must stop: the device is rooted while the account forbids it, or an app
     * the account forbids is installed. The dialog then closes the app.
     */
    public static boolean checkRoot(BaseActivity<?> activity) {
        String reason = null;
        if (!Preferences.Current.getIsRootAllowed() && Preferences.getRootBeer().isRooted())
            reason = "The device is rooted. Work on it is not allowed for this route.";
        else {
            for (String app : Preferences.Current.getForbiddenApps()) {
                try {
                    activity.getPackageManager().getPackageInfo(app, 0);
                    reason = "Remove the application " + app + ": it is not allowed for this route.";
                    break;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        if (reason == null)
            return false;
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(reason)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finishAffinity()));
        return true;
    }

    /**
     * When the account requires GPS and it is off, asks to turn it on.
     */
    public static void checkAutoLocation(BaseActivity<?> activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!Preferences.Current.getRequiredGpsEnable() || locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return;
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Turn on GPS: this route requires it.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
    }

    /**
     * Whether the precise location permission is granted.
     */
    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs onOk once the device's location settings satisfy the request; otherwise asks Play
     * services to let the user change them.
     */
    public static void checkLocationSettings(Activity activity, LocationRequest request, Runnable onOk) {
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build())
                .addOnSuccessListener(activity, response -> onOk.run())
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(activity, 0);
                        } catch (Exception ignored) {
                        }
                    } else
                        Toast.makeText(activity, R.string.MTK_Common_LocationError, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * True (and a message) for a location from a mock provider when the account does not allow
     * them.
     */
    public static boolean checkMockLocation(Context context, Location location) {
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider();
        if (!mock || Preferences.Current.getAllowMockLocation())
            return false;
        Toast.makeText(context, "Mock locations are not allowed: turn them off.", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Whether the recognition app can take the intent; if not, says so.
     */
    public static boolean checkRecognition(Activity activity, Intent intent) {
        if (intent != null && intent.resolveActivity(activity.getPackageManager()) != null)
            return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.MTK_RecognitionPreference_RecognitionCameraError)
                .setPositiveButton(android.R.string.ok, null);
        if (activity instanceof BaseActivity)
            ((BaseActivity<?>) activity).showDialog(builder);
        else
            builder.show();
        return false;
    }

    /**
     * Whether the drive file is here and intact; if not, offers to download it.
     */
    public static boolean checkDriveFileValid(BaseActivity<?> activity, DriveItemData item) {
        if (item.isValid())
            return true;
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_DriverAdapter_ViewHolder_setTitle)
                .setMessage(R.string.MTK_DriverAdapter_ViewHolder_MissingFile)
                .setPositiveButton(R.string.MTK_DriverAdapter_ViewHolder_Load, (dialog, which) -> activity.drive("df.FileID = " + item.fileID + " AND df.FileType = " + item.fileType))
                .setNegativeButton(R.string.MTK_String_Cancel, null));
        return false;
    }

    /**
     * The MobileIDs of the documents (of the visit, when given) whose file documents/ID.smd is
     * missing. Given a screen, a non-empty result also offers to restore them.
     */
    public static JsonArray checkDocumentsExists(BaseActivity<?> activity, String visitId, Bundle extras) {
        JsonArray missing = new JsonArray();
        Cursor cursor = visitId == null
                ? Database.query("SELECT MobileID FROM MobileDocuments")
                : Database.query("SELECT MobileID FROM MobileDocuments WHERE VisitID = ?", visitId);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            if (!Storage.getDataStorageFile("documents/" + id + ".smd").exists())
                missing.add(id);
        }
        cursor.close();
        if (activity != null && missing.size() > 0)
            Utils.startRestore(activity, new FileNotFoundException(missing.toString()));
        return missing;
    }

    /**
     * Whether a new visit (document type 0) or questionnaire (any other type) may start for the
     * customer: not on a holiday, with enough free space, with today's data when the account
     * requires it, and within the account's visit limits (0 = no limit).
     */
    public static boolean checkNewVisit(BaseActivity<?> activity, int customerId, int documentTypeId) {
        Preferences.PreferencesCurrent current = Preferences.Current;
        String message = null;
        boolean offerSync = false;
        // Questionnaires are the visits with CustomerID 0.
        int questionnaire = documentTypeId != 0 ? 1 : 0;
        String kind = "SELECT COUNT(*) FROM VisitsView WHERE (CustomerID = 0) = ?";
        String open = " AND IFNULL(IsCompletedEx, 0) = 0";
        String notSync = " AND VisitID IN (SELECT VisitID FROM MobileDocuments WHERE Status < ?)";
        String today = " AND strftime('%s', VisitStartTime, 'unixepoch', 'localtime', 'start of day') = strftime('%s', 'now', 'localtime', 'start of day')";

        if (current.getIsHoliday())
            message = current.getHolidayMessage();
        else if (Storage.getFreeSpace() < current.getMinSpaceAvailable())
            message = "Not enough free space: " + Utils.byteCountToDisplaySize(current.getMinSpaceAvailable()) + " is needed.";
        else if (current.getVisitNeedUpdate() && current.isNeedUpdate()) {
            message = activity.getString(R.string.MTK_CustomerAdapter_CustomerViewHolder_StartVisitAfterSync);
            offerSync = true;
        } else if (overLimit(current.getCustomerVisitLimit(documentTypeId), kind + " AND CustomerID = ?" + today, questionnaire, customerId))
            message = "The limit of visits to this customer is reached.";
        else if (overLimit(current.getOpenVisitLimit(documentTypeId), kind + open, questionnaire))
            message = "The limit of open visits is reached: close a visit first.";
        else if (overLimit(current.getNotSyncOpenVisitLimit(documentTypeId), kind + open + notSync, questionnaire, DocumentStatus.SENT)) {
            message = "The limit of open unsent visits is reached.";
            offerSync = true;
        } else if (overLimit(current.getNotSyncVisitLimit(documentTypeId), kind + notSync, questionnaire, DocumentStatus.SENT)) {
            message = "The limit of unsent visits is reached.";
            offerSync = true;
        }

        if (message == null)
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(offerSync ? R.string.MTK_Checker_checkNewVisit_Sync2 : android.R.string.dialog_alert_title)
                .setMessage(message);
        if (offerSync && !Preferences.checkConnection())
            builder.setMessage(message + "\n" + activity.getString(R.string.MTK_Checker_checkNewVisit_CheckConnection))
                    .setPositiveButton(android.R.string.ok, null);
        else if (offerSync)
            builder.setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> activity.sync())
                    .setNegativeButton(R.string.MTK_CustomerAdapter_Cancel, null);
        else
            builder.setPositiveButton(android.R.string.ok, null);
        activity.showDialog(builder);
        return false;
    }

    private static boolean overLimit(int limit, String countSql, Object... args) {
        return limit > 0 && Database.oneInt(countSql, args) >= limit;
    }

    /**
     * Runs the action when the route has no unsent documents, or when the account lets routes
     * change without a sync; otherwise offers the sync instead.
     */
    public static void checkRouteContainsUnsent(Activity activity, String message, Runnable action) {
        int unsent = Database.isInitialized() ? Database.oneInt("SELECT COUNT(*) FROM MobileDocuments WHERE Status < ?", DocumentStatus.SENT) : 0;
        if (unsent == 0 || Preferences.Current.getChangeRouteWithoutSync()) {
            action.run();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(message)
                .setMessage("The route has unsent documents: " + unsent + ". Send them first.")
                .setNegativeButton(R.string.MTK_CustomerAdapter_Cancel, null);
        if (activity instanceof BaseActivity) {
            builder.setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> ((BaseActivity<?>) activity).sync());
            ((BaseActivity<?>) activity).showDialog(builder);
        } else
            builder.show();
    }

    /**
     * When customers added to today's route are not loaded yet, offers a sync before the action;
     * otherwise runs it.
     */
    public static void checkSyncForCustomers(BaseActivity<?> activity, Runnable action) {
        int notLoaded = Database.oneInt("SELECT COUNT(*) FROM AdditionalCustomers ac INNER JOIN Customers c ON c.CustomerID = ac.CustomerID " +
                "WHERE ac.Day = strftime('%s', 'now', 'localtime', 'start of day') AND IFNULL(c.CustomerLoaded, 1) = 0");
        if (notLoaded == 0) {
            action.run();
            return;
        }
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_Checker_checkNewVisit_Sync2)
                .setMessage("Customers added to the route are loaded by a sync: " + notLoaded + ". Synchronize now?")
                .setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> activity.sync())
                .setNegativeButton(R.string.MTK_CustomerAdapter_Cancel, (dialog, which) -> action.run()));
    }

    /**
     * Checks the device clock against the server time of the last sync, carried forward by the
     * time since boot. Null when the clock is right (or the account sets no tolerance); otherwise
     * the reason. After a reboot the reference is lost, and the clock fails only when the account
     * says so.
     */
    public static Object checkTimeInternal(Context context) {
        int tolerance = Preferences.Current.getTimeTolerance();
        if (tolerance <= 0)
            return null;
        long elapsed = Utils.getElapsedRealtime();
        long syncElapsed = Preferences.Current.getElapsedRealtime();
        if (elapsed < syncElapsed)
            return Preferences.Current.getBlockIfTimeCheckOffline() ? "The device was restarted since the last sync: the time cannot be checked." : null;
        long expected = Preferences.Current.getServerTime() + (elapsed - syncElapsed);
        long difference = Math.abs(Utils.getUnixTime() - expected);
        return difference > tolerance ? "The device time differs from the server time by " + difference + " s." : null;
    }
}
