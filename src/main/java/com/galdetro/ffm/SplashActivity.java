/*
 * Acts as the app's launch gate. It shows a bare text view, then decides where to send the user
 * once the view's queue runs the work deferred in onStart. When other activities are already alive
 * for a selected account, it only handles the incoming intent extras. Otherwise startMainActivity
 * walks a chain of gates (runtime permissions, Google Play services, the background service) and
 * re-enters itself from each asynchronous callback until every gate passes. The isOk array carries
 * progress between those re-entries, and the last step opens the account, notification or main
 * screen.
 */
package com.galdetro.ffm;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.database.DatabaseHelper;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.service.MessagingService;

import java.util.HashMap;

import org.mozilla.javascript.NativeObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SplashActivity extends BaseActivity implements App.OnBackgroundServiceStart {
    private TextView textVersion;
    /**
     * Progress flags shared across re-entrant calls of startMainActivity: index 1 is set once all
     * three permissions are granted, 2 once Play services report success, 3 once the background
     * service exists; index 0 is set by onActivityResult on result code 3.
     */
    private final boolean[] isOk = new boolean[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        // The version label is the whole layout, pinned to the bottom centre, so no XML layout is
        // inflated.
        textVersion = new TextView(this);
        textVersion.setText("1.84.1");
        textVersion.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setContentView(textVersion);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Deferred through the view's message queue so that routing runs after onStart has
        // returned; since onStart runs on every return to the foreground, this routing runs again
        // each time.
        textVersion.post(() -> {
            Intent intent = getIntent();
            boolean isRecovery = intent.getBooleanExtra("recovery", false);
            boolean fromStart = intent.getBooleanExtra("notification", false);

            // Fast path: another activity is open, an account is selected and this is not a
            // recovery launch, so only the intent's request is handled; any unrecognised intent
            // just finishes the splash.
            if(App.getActivityCount() > 0 && Preferences.Common.getCurrentAccount() != null && !isRecovery) {
                if(intent.getBooleanExtra("message", false)) //Message Notification
                    showNotificationRouteChange(intent.getStringExtra("RouteName"));
                else if(fromStart) {
                    // MessageId is read here as an int extra, while the Type notification path
                    // below reads it as a string and parses it.
                    NotificationActivity.start(this, intent.getIntExtra("MessageId", -1), false);
                }
                else if("notification".equals(intent.getStringExtra("Type"))) {
                    String instance = intent.getStringExtra("Instance");
                    Account account = Preferences.Common.getAccount(instance);

                    if(account != null) {
                        account.hasNotifications = true;
                        Preferences.Common.setAccount(account);
                        // Stored in the database of the notification's own instance, which may
                        // differ from the selected account.
                        MessagingService.addNotification(new DatabaseHelper(this, instance).getWritableDatabase(), new HashMap<String, String>() {{
                            put("MessageId", intent.getStringExtra("MessageId"));
                            put("Title", intent.getStringExtra("Title"));
                            put("Body", intent.getStringExtra("Body"));
                            put("DepartureDate", intent.getStringExtra("DepartureDate"));
                        }});

                        // getCurrentAccount cannot be null here because the fast-path condition
                        // checked it; for another instance the user only sees the dialog and the
                        // selected account stays unchanged.
                        if(Preferences.Common.getCurrentAccount().equals(instance)) //We are running on the same instance
                            NotificationActivity.start(this, Integer.parseInt(intent.getStringExtra("MessageId")), false);
                        else
                            showNotificationRouteChange(intent.getStringExtra("RouteName"));
                    }

                }
                else
                    finish();
            }
            else {
                // Cold start or recovery: a normal launch runs the gate chain, a recovery launch
                // calls restore instead.
                if(!isRecovery)
                    startMainActivity();
                else
                    restore();
            }
        });
    }

    public void showNotificationRouteChange(String routeName) {
        // Closing the dialog only finishes the splash; it does not switch accounts.
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.MTK_SplashActivity_NewNotification)
                .setMessage(getString(R.string.MTK_SplashActivity_NewNotificationMessage, routeName))
                .setPositiveButton(R.string.MTK_SplashActivity_NewNotificationClose, (di, i) -> finish()));
    }

    private void startMainActivity() {

        // All three permissions must be granted before anything else runs; if any is missing, the
        // request at the end answers through onRequestPermissionsResult, which calls back into
        // this method.
        if (ContextCompat.checkSelfPermission(SplashActivity.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(SplashActivity.this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(SplashActivity.this, CAMERA) == PackageManager.PERMISSION_GRANTED) {

            isOk[1] = true;

            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int code = apiAvailability.isGooglePlayServicesAvailable(this);
            // Any non-success code stops the chain here; Play services' own dialog is shown only
            // when the user can resolve the error, otherwise the splash simply stays up.
            if (code != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(code)) {
                    Dialog dialog = apiAvailability.getErrorDialog(this, code, 1);
                    dialog.show();
                }

                return;
            }

            isOk[2] = true;


            // On the first pass with no service, this activity is passed as the
            // App.OnBackgroundServiceStart; its onServiceStart sets isOk[3] and re-enters this
            // method, which then takes the else branch.
            if(App.getService() == null)
                App.getInstance().startBackgroundService(this);
            else {
                isOk[3] = true;

                if (isOk[1]) {

                    Intent intent = getIntent();
                    String requestType = intent.getStringExtra("Type");

                    // With no selected account the account screen opens before any notification or
                    // main screen.
                    if(Preferences.Common.getCurrentAccount() == null) {
                        AccountActivity.start(this, 0, null);
                    }
                    else if ("notification".equals(requestType)) {
                        String instance = intent.getStringExtra("Instance");
                        Account account = Preferences.Common.getAccount(instance);

                        if(account != null) {
                            account.hasNotifications = true;
                            Preferences.Common.setAccount(account);

                            // A notification for another instance switches the selected account
                            // and re-runs App.init before Database.open and the notification
                            // screen are reached.
                            if(!Preferences.Common.getCurrentAccount().equals(instance)) {
                                Preferences.Common.setCurrentAccount(instance);
                                App.init(this);
                            }

                            MessagingService.addNotification(Database.open(), new HashMap<String, String>() {{
                                put("MessageId", intent.getStringExtra("MessageId"));
                                put("Title", intent.getStringExtra("Title"));
                                put("Body", intent.getStringExtra("Body"));
                                put("DepartureDate", intent.getStringExtra("DepartureDate"));
                            }});

                            //Open the related notification
                            NotificationActivity.start(this, Integer.parseInt(intent.getStringExtra("MessageId")), true);
                        }
                        else
                            MainActivity.start(this); //The notification's account is not known
                    }
                    else
                        MainActivity.start(this);
                }
            }
        }
        else
            ActivityCompat.requestPermissions(SplashActivity.this, new String[] {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant counts only when exactly three results come back and all are granted; an empty
        // or shorter array counts as a refusal.
        isOk[1] = (grantResults.length == 3
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED);

        // On refusal the user can open settings or retry; retry calls startMainActivity, which
        // requests the permissions again.
        if(!isOk[1])
            new AlertDialog.Builder(SplashActivity.this)
                    .setIcon(R.drawable.error)
                    .setMessage(R.string.MTK_SplashActivity_PermissionMessage)
                    .setPositiveButton(R.string.MTK_SplashActivity_PermissionPositive, (dialog1, which) -> {
                        // The package URI opens this app's own details page in system settings,
                        // where the permissions can be granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.MTK_SplashActivity_PermissionNegative, (dialog, which) -> startMainActivity())
                    .show();

        else
            startMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result code 0 is Activity.RESULT_CANCELED; cancelling while no account exists finishes
        // the splash. Every other case, including code 3 which sets isOk[0], re-enters
        // startMainActivity.
        if (resultCode == 0) {
            if(Preferences.Common.getAccounts().size() == 0) {
                this.finish();
                return;
            }
        }
        else if (resultCode == 3)
            isOk[0] = true;

        startMainActivity();
    }

    @Override
    public void onServiceStart() {
        // Marks the service as running before re-entering, matching the branch that finds
        // App.getService() non-null.
        isOk[3] = true;
        startMainActivity();
    }

    @Override
    public void startup(NativeObject object) {
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);

        // A sync stop broadcast closes the splash after the base class has handled it; equals is
        // called on the action, so the intent is expected to carry one.
        if (intent.getAction().equals("com.galdetro.ffm.sync.stop"))
            this.finish();
    }

    @Override
    public void onScriptLoad(Bundle bundle, BaseScriptProxy scriptProxy) {}
}
