/*
 * Keeps the app's settings in two SharedPreferences files: one named "Common" for settings shared
 * by every account, and one named after the current account's instance (or "Default"). They are
 * reached through the static fields Common and Current. init must run before anything else here:
 * it caches device services, snapshots the installed packages, creates both stores and starts an
 * asynchronous Firebase token request whose result getSystemInfo later reports. Most getters read
 * one key with a fixed default, but some combine both stores, letting a set Common value win over
 * the per-account one. PreferencesInternal commits every write at once and can bulk-load a JSON
 * object through read.
 */
package com.galdetro.ffm.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.galdetro.ffm.AccountActivity;
import com.galdetro.ffm.AdditionalCustomerActivity;
import com.galdetro.ffm.AdditionalLegalActivity;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.CustomerActivity;
import com.galdetro.ffm.EmployeeActivity;
import com.galdetro.ffm.LegalActivity;
import com.galdetro.ffm.SplashActivity;
import com.galdetro.ffm.database.Database;
import com.scottyab.rootbeer.RootBeer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, and every method that touches the cached services or the two stores
 * depends on init having run.
 */
public class Preferences
{
    /**
     * Settings shared across accounts, backed by the SharedPreferences file "Common".
     */
    public static PreferencesCommon Common;
    /**
     * Settings for the active account, backed by a file named after that account's instance.
     */
    public static PreferencesCurrent Current;

    private static RootBeer rootBeer;
    private static DisplayMetrics displayMetrics;
    private static PackageManager packageManager;
    /**
     * Built once in init, so packages installed or removed afterwards are not reflected in
     * getSystemInfo.
     */
    private static JsonObject packages;
    private static ConnectivityManager connectivityService;
    /**
     * Stays null until the token listener in init fires; getSystemInfo called earlier sends a null
     * firebaseId.
     */
    private static String firebaseId;
    private static String androidId;

    public static void init(Context context)
    {
        rootBeer = new RootBeer(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        packageManager = context.getPackageManager();
        // getPackages reads packageManager, so the assignment on the previous line must come
        // first.
        packages = getPackages();
        connectivityService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Common = new PreferencesCommon(context, "Common");
        Account currentAccount = Accounts.getCurrentAccount();

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without a current account the per-account store falls back to a file named "Default".
        Current = new PreferencesCurrent(context, currentAccount == null ? "Default" : currentAccount.instance);

        // The token arrives asynchronously and only the success path is handled, so on failure
        // firebaseId keeps its previous value.
        FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token ->
        {
            firebaseId = token;
            Log.d("Preferences", "Firebase Instance Id received");
        });
    }

    /**
     * Returns null when there is no active network.
     */
    public static String networkTypeName()
    {
        NetworkInfo info = connectivityService.getActiveNetworkInfo();
        return info != null ? info.getTypeName() : null;
    }

    /**
     * Counts a connecting network as available, and returns false when there is no active network
     * at all.
     */
    public static boolean checkConnection()
    {
        NetworkInfo info = connectivityService.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static String getAndroidId()
    {
        return androidId;
    }

    public static RootBeer getRootBeer()
    {
        return rootBeer;
    }

    /**
     * Builds the device report as one JSON object: fixed build values, device and OS fields, free
     * space, the Firebase token, and the database size when the database is open. It also adds a
     * display block, a "root" block holding the result of each RootBeer check (run again on every
     * call), and the package snapshot taken at init.
     */
    public static JsonObject getSystemInfo(Context context)
    {
        JsonObject values = new JsonObject();
        values.addProperty("platform", "android");

        // The "build" field is omitted entirely while the shared SkipUpdate flag is set.
        if(!Common.getSkipUpdate())
            values.addProperty("build", 4080);

        values.addProperty("manufacturer", Build.MANUFACTURER);
        values.addProperty("model", Build.MODEL);
        values.addProperty("verApp", 1841);
        values.addProperty("verRel", Build.VERSION.RELEASE);
        values.addProperty("verSdk", Build.VERSION.SDK_INT);
        values.addProperty("androidId", getAndroidId());
        values.addProperty("freeSpace", Storage.getFreeSpace());
        values.addProperty("firebaseId", firebaseId);
        // Without this guard databaseSize would be read before the database exists; when skipped,
        // the key is simply absent.
        if(Database.isInitialized())
            values.addProperty("databaseSize", Database.getPath(context).length());

        JsonObject display = new JsonObject();
        display.addProperty("width", displayMetrics.widthPixels);
        display.addProperty("height", displayMetrics.heightPixels);
        display.addProperty("density", displayMetrics.densityDpi);
        values.add("display", display);

        JsonObject root = new JsonObject();
        root.addProperty("rootManagement", rootBeer.detectRootManagementApps());
        root.addProperty("potentiallyDangerousApps", rootBeer.detectPotentiallyDangerousApps());
        root.addProperty("suBinary", rootBeer.checkForBinary("su"));
        root.addProperty("busyboxBinary", rootBeer.checkForBinary("busybox"));
        root.addProperty("dangerousProps", rootBeer.checkForDangerousProps());
        root.addProperty("rwSystem", rootBeer.checkForRWPaths());
        root.addProperty("testKeys", rootBeer.detectTestKeys());
        root.addProperty("testSuExists", rootBeer.checkSuExists());
        root.addProperty("testRootNative", rootBeer.checkForRootNative());

        values.add("root", root);
        values.add("packages", packages);

        return values;
    }

    /**
     * Maps each installed package name to its label, a system flag and firstInstallTime in epoch
     * milliseconds. JsonObject.add replaces an existing key, so each package name appears once.
     */
    public static JsonObject getPackages()
    {
        JsonObject apps = new JsonObject();
        for(PackageInfo packageInfo: packageManager.getInstalledPackages(PackageManager.GET_META_DATA))
        {
            JsonObject app = new JsonObject();
            app.addProperty("name", packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
            // Tests the FLAG_SYSTEM bit alone, so other flag bits set alongside it do not affect
            // the result.
            app.addProperty("system", (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
            app.addProperty("install", packageInfo.firstInstallTime);
            apps.add(packageInfo.packageName, app);
        }
        return apps;
    }

    /**
     * A non-empty shared locale wins; otherwise the per-account value is used, defaulting to "ru".
     * For example, Common "" with nothing stored per account gives "ru".
     */
    public static String getLocale()
    {
        return Common.getString("Locale", "").length() > 0 ? Common.getString("Locale", "") : Current.getString("Locale", "ru");
    }

    /**
     * Writes only to the shared store, so the value overrides the per-account locale for every
     * account.
     */
    public static void setLocale(String value)
    {
        Common.putString("Locale", value);
    }

    /**
     * The shared camera type is stored as a string and parsed, and is used only when non-empty and
     * the account allows camera settings (default true). Otherwise the per-account int is used,
     * defaulting to 0. For example, Common "2" with ShowCameraSettings true gives 2; with it
     * false, the per-account value is returned.
     */
    public static int getCameraType()
    {
        return (Common.getString("CameraType", "").length() > 0 && Current.getShowCameraSettings()) ? Integer.parseInt(Common.getString("CameraType", null)) : Current.getInt("CameraType", 0);
    }

    public static String getVersion()
    {
        return "1.84.1 (4080)";
    }

    /**
     * Store shared by all accounts; the only exception is the key "CustomerDetailsFields", which
     * is routed to the per-account store.
     */
    public static class PreferencesCommon extends PreferencesInternal
    {
        public PreferencesCommon(Context context, String name)
        {
            super(context, name);
        }

        @Override
        public Editor putStringSet(String key, Set<String> value)
        {
            // Redirects this key to Current so it is stored per account even when written through
            // Common; Current must already be initialised.
            return key.equals("CustomerDetailsFields") ? Preferences.Current.putStringSet(key, value) : super.putStringSet(key, value);
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defValue)
        {
            // Reads the same key from Current, matching the redirect in putStringSet.
            return key.equals("CustomerDetailsFields") ? Preferences.Current.getStringSet(key, defValue) : super.getStringSet(key, defValue);
        }

        /**
         * Picks the activation host from the numeric range of the code unless an override is
         * stored. For example, 250000 falls in [200000, 300000) and selects the second host, while
         * 50000 or 400000 fall through to the last one. The path always carries the constant 1841
         * after "api/v".
         */
        public String getActivationUrl(int code, String method)
        {
            // A base URL set in "ActivationServer" (ending in "/") replaces the fixed hosts below.
            String server = getString("ActivationServer", null);
            if(server != null)
                return server + "api/v"+1841+"/mobile/activation/"+method;
            if(code >= 100000 && code < 200000)
                server = "test.vendor.example";
            else if(code >= 200000 && code < 300000)
                server = "dev.vendor.example";
            else if(code >= 300000 && code < 400000)
                server = "release.vendor.example";
            else
                server = "vendor.example";

            return "https://"+server + "/api/v"+1841+"/mobile/activation/"+method;
        }

        public void setCurrentAccount(String value)
        {
            putString("CurrentAccount", value);
        }

        public String getCurrentAccount()
        {
            return getString("CurrentAccount", null);
        }

        /**
         * Stores the account as Gson JSON under its instance name as the key, so instance names
         * share the key space with every other Common key.
         */
        public void setAccount(Account account)
        {
            putString(account.instance, new Gson().toJson(account));
        }

        /**
         * Text size is stored as a string and parsed here; the default "12" gives 12.
         */
        public int getTextSize()
        {
            return Integer.parseInt(getString("TextSize", "12"));
        }

        public boolean getPhysisExchange()
        {
            return getBoolean("PhysisExchange", false);
        }

        public boolean getAddVATRate()
        {
            return getBoolean("AddVATRate", true);
        }

        public boolean getUseOldFilters()
        {
            return getBoolean("UseOldFilters", false);
        }

        public boolean getIncreaseFontSize()
        {
            return getBoolean("IncreaseFontSize", true);
        }

        /**
         * Reverses setAccount by deserialising the JSON stored under the instance key, and returns
         * null when the key is absent.
         */
        public Account getAccount(String instance)
        {
            return contains(instance) ? new Gson().fromJson(getString(instance, null), Account.class) : null;
        }

        /**
         * The returned set is a copy (see PreferencesInternal.getStringSet), so changes to it
         * persist only if written back with putStringSet.
         */
        public Set<String> getAccounts()
        {
            return getStringSet("Accounts", new HashSet<String>());
        }

        public void setEngineerMenu(boolean value)
        {
            putBoolean("EngineerMenu", value);
        }

        public boolean getEngineerMenu()
        {
            return getBoolean("EngineerMenu", false);
        }

        public void setIsVersionChange(boolean value)
        {
            // Marking a version change also clears SkipUpdate, so getSystemInfo reports "build"
            // again.
            putBoolean("IsVersionChange", value);
            if(value) setSkipUpdate(false);
        }

        public void setSkipUpdate(boolean value)
        {
            putBoolean("SkipUpdate", value);
        }

        public boolean getSkipUpdate()
        {
            return getBoolean("SkipUpdate", false);
        }

        /**
         * Each call creates a fresh default set holding one field id, which is used only when the
         * key is absent.
         */
        public Set<String> getEmployeeFields()
        {
            return getStringSet("EmployeeFields", new HashSet<String>() {{ add("15"); }});
        }

        public Set<String> getLegalFields()
        {
            return getStringSet("LegalFields", new HashSet<String>() {{ add("1"); }});
        }

        public Set<String> getCustomerFields()
        {
            return getStringSet("CustomerFields", new HashSet<String>() {{ add("1"); }});
        }

        public boolean getShowMyLocationButton()
        {
            // The button is shown when distance-based blocking is active (range > 0) or the
            // customer field set contains "3".
            return Preferences.Current.getBlockCustomersByDistanceRange() > 0 || getCustomerFields().contains("3");
        }

        public String getCashRegisterType()
        {
            return getString("CashRegisterType", "Mini500ME");
        }

        public String getCashRegisterPassword()
        {
            return getString("CashRegisterPassword", "1111111111");
        }
        public String getCashRegisterCashier()
        {
            return getString("CashRegisterCashier", "Кас 1");
        }
        public String getCashRegisterDivision()
        {
            return getString("CashRegisterDivision", "Осн");
        }
    }

    /**
     * Per-account store; besides its own keys, some getters fall back to or defer to values in
     * Common.
     */
    public static class PreferencesCurrent extends PreferencesInternal
    {
        public PreferencesCurrent(Context context, String instance)
        {
            super(context, instance);
        }

        public int getLastUpdate()
        {
            return getInt("LastUpdate", 0);
        }

        public int getTimestamp()
        {
            return getInt("Timestamp", 0);
        }

        /**
         * Copies the server Timestamp into LastUpdate and, on the first update of a calendar day,
         * clears SkipUpdate. It then records today's date and the constant 1841, clears
         * IsVersionChange and lets Accounts refresh the account.
         */
        public void setLastUpdate()
        {
            putInt("LastUpdate", getTimestamp());

            // Must run before UpdateDate is overwritten below, or isNeedUpdate would always
            // compare against today and return false.
            if(isNeedUpdate())
                Common.setSkipUpdate(false);

            putString("UpdateDate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            putInt("LastUpdateAppVer", 1841);
            Common.setIsVersionChange(false);
            Accounts.updateAccount(this, false);
        }

        /**
         * Returns null when partial employee sync is off; otherwise the stored set, or a set
         * holding only this account's own EmployeeID as text.
         */
        public Set<String> getSelectedEmployees()
        {
            return getPartialSyncEmployee() ? getStringSet("SelectedEmployees", new HashSet<String>() {{ add(String.valueOf(getEmployeeID())); }}) : null;
        }

        public boolean getPartialSyncEmployee()
        {
            return getBoolean("PartialSyncEmployee", false);
        }

        public boolean getPartialSyncCustomers()
        {
            return getBoolean("PartialSyncCustomers", true);
        }

        /**
         * True whenever today's local date, as "yyyy-MM-dd", differs from the stored UpdateDate,
         * including when none has been stored yet.
         */
        public boolean isNeedUpdate()
        {
            return !new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()).equals(getString("UpdateDate", null));
        }

        public boolean getIsVersionChange()
        {
            // True if the shared flag is set or the last recorded update was made under a value
            // other than 1841; an account that was never updated stores 0, so this returns true.
            return Common.getBoolean("IsVersionChange", false) || getInt("LastUpdateAppVer", 0) != 1841;
        }

        public String getSalesRepFullName()
        {
            return getString("SalesRepFullName", null);
        }

        public int getRouteID()
        {
            return getInt("RouteID", 0);
        }

        public String getRouteName()
        {
            return getString("RouteName", null);
        }

        public String getServerAddr()
        {
            return getString("Server", null);
        }

        public String getServerReserveAddr()
        {
            return getString("ServerReserve", null);
        }

        /**
         * Only 0 maps to "Visit"; any other value, including negatives, maps to "Questionnaire".
         * The limit keys below are built from this, for example 0 gives "CustomerVisitLimit" and 1
         * gives "CustomerQuestionnaireLimit".
         */
        public String getVisitTypeName(int visitType)
        {
            return visitType == 0 ? "Visit" : "Questionnaire";
        }

        public int getCustomerVisitLimit(int visitType)
        {
            return getInt("Customer" + getVisitTypeName(visitType) + "Limit", 0);
        }

        public int getOpenVisitLimit(int visitType)
        {
            return getInt("Open" + getVisitTypeName(visitType) + "Limit", 0);
        }

        public int getNotSyncVisitLimit(int visitType)
        {
            return getInt("NotSync" + getVisitTypeName(visitType) + "Limit", 0);
        }

        public int getNotSyncOpenVisitLimit(int visitType)
        {
            return getInt("NotSyncOpen" + getVisitTypeName(visitType) + "Limit", 0);
        }

        public int getVisitUploadWhenClosed(int visitType)
        {
            return getInt(getVisitTypeName(visitType) + "UploadWhenClosed", 0);
        }

        public int getTimeOfLocalVisitClose(int visitType)
        {
            // The stored value is multiplied by 60, so a stored 5 yields 300.
            return getInt("TimeOfLocal" + getVisitTypeName(visitType) + "Close", 0) * 60;
        }

        public int getServerTime()
        {
            // With no ServerTime stored, this falls back to Utils.getUnixTime() narrowed to int.
            return getInt("ServerTime", (int)Utils.getUnixTime());
        }

        public String getScenarioFolder()
        {
            return getString("ScenarioFolder", null);
        }

        public long getMinSpaceAvailable()
        {
            // Converts the stored megabytes to bytes with a long multiplier so large values do not
            // overflow int; the default 100 gives 104857600.
            return getInt("MinSpaceAvailable", 100) * 1048576L;
        }

        public boolean getReadOnly()
        {
            return getBoolean("ReadOnly", false);
        }

        public boolean getAllowMockLocation()
        {
            return getBoolean("AllowMockLocation", false);
        }

        public boolean getUseBarcodeScanner()
        {
            return getBoolean("UseBarcodeScanner", false);
        }

        public int getDistanceLimit()
        {
            return getInt("DistanceLimit", 200);
        }

        public boolean getVisitNeedUpdate()
        {
            return getBoolean("VisitNeedUpdate", false);
        }

        public boolean getIsRootAllowed()
        {
            return getBoolean("IsRootAllowed", true);
        }

        public boolean getParentRoutingType()
        {
            return getBoolean("ParentRoutingType", false);
        }

        public int getCustomPrice()
        {
            return getInt("CustomPrice", 0);
        }

        public boolean getRequiredGpsEnable()
        {
            return getBoolean("RequiredGpsEnable", false);
        }

        public int getAutoLocationDistanceLimit()
        {
            return getInt("AutoLocationDistanceLimit", 100);
        }

        public int getAutoLocationType()
        {
            return getInt("AutoLocationType", 3);
        }

        public boolean getAddNewCustomersButton()
        {
            return getBoolean("AddNewCustomersButton", false);
        }

        public boolean getShowCameraSettings()
        {
            return getBoolean("ShowCameraSettings", true);
        }

        public boolean getShowPhotoMapWatermark()
        {
            return getBoolean("ShowPhotoMapWatermark", false);
        }

        public int getDocumentStoragePeriod()
        {
            return getInt("DocumentStoragePeriod", 2);
        }

        public boolean getIsHoliday()
        {
            return getBoolean("IsHoliday", false);
        }

        public boolean getIsTest()
        {
            return getBoolean("IsTest", false);
        }

        public boolean getBlockIfTimeCheckOffline()
        {
            return getBoolean("BlockIfTimeCheckOffline", true);
        }

        public String getHolidayMessage()
        {
            return getString("HolidayMessage", "");
        }

        public int getLocationTimeout()
        {
            return getInt("LocationTimeout", 60);
        }

        public String getCurrency()
        {
            return getString("Currency", "UAH");
        }

        public int getVATRate()
        {
            return getInt("VATRate", 0);
        }

        public int getCurrencyPrecision()
        {
            return getInt("CurrencyPrecision", 2);
        }

        public String getUrl(String method, boolean useReserveServer)
        {
            return (useReserveServer ? getServerReserveAddr() : getServerAddr()) + "api/v" + 1841 + "/" + "mobile/" + method;
        }

        public String[] getTimeZone()
        {
            // StringUtils.split drops empty tokens, so "a;;b" yields two entries.
            return StringUtils.split(getString("TimeZone", Utils.getTimeZone()), ";");
        }

        public long getElapsedRealtime()
        {
            return getLong("ElapsedRealtime", Utils.getElapsedRealtime());
        }

        public int getTimeTolerance()
        {
            return getInt("TimeTolerance", 0);
        }

        public int getLocationGetPeriod()
        {
            // The stored seconds are turned into milliseconds; the default 300 gives 300000.
            return getInt("LocationGetPeriod", 300) * 1000;
        }

        public boolean getIsUsePrinter()
        {
            return getBoolean("IsUsePrinter", false);
        }

        public boolean getIsUseCashRegister()
        {
            return getBoolean("IsUseCashRegister", true);
        }

        public String getSupportPhoneNumbers()
        {
            return getString("SupportPhoneNumbers", "");
        }

        public boolean getUseEmployeeActivity()
        {
            return getBoolean("UseEmployeeActivity", false);
        }

        public int getCameraPhotoResize()
        {
            return getInt("CameraPhotoResize", 1280);
        }

        public int getCameraPhotoQuality()
        {
            return getInt("CameraPhotoQuality", 80);
        }

        public boolean getUseCustomerItemTotals()
        {
            return getBoolean("UseCustomerItemTotals", false);
        }

        public String getRecognitionIRTechLogin()
        {
            return getString("RecognitionIRTechLogin", "demo.login");
        }

        public String getRecognitionIRTechPass()
        {
            return getString("RecognitionIRTechPass", "YOUR_RECOGNITION_PASSWORD");
        }

        public String getRecognitionCamera()
        {
            return getString("RecognitionCamera", null);
        }

        public String getEmployeeCode()
        {
            return getString("EmployeeCode", null);
        }

        public int getUpdateType()
        {
            return getInt("UpdateType", 1);
        }

        public int getEmployeeID()
        {
            return getInt("EmployeeID", 0);
        }

        public int getDatabaseID()
        {
            return getInt("DatabaseID", 0);
        }

        public boolean getRecordUserActions()
        {
            return getBoolean("RecordUserActions", false);
        }

        public boolean getShowAllVisitsToClient()
        {
            return getBoolean("ShowAllVisitsToClient", false);
        }

        public boolean getOverwriteCoordinates()
        {
            return getBoolean("OverwriteCoordinates", false);
        }

        public boolean getFollowOrderOfVisits()
        {
            return getBoolean("FollowOrderOfVisits", false);
        }

        public boolean getMinVisitDurationBlocking()
        {
            return getBoolean("MinVisitDurationBlocking", false);
        }

        public String[] getForbiddenApps()
        {
            return StringUtils.split(getString("ForbiddenApps", ""), ";");
        }

        /**
         * Returns null when the activity is already its own entry point, so there is nothing to go
         * back to.
         */
        public Class getPrevActivity(BaseActivity activity)
        {
            Class entryPoint = activity.getEntryPoint();
            return activity.getClass().equals(entryPoint) ? null : entryPoint;
        }

        /**
         * After splash, account selection or a null activity, EmployeeActivity is preferred, then
         * LegalActivity, if enabled. EmployeeActivity moves on to LegalActivity if enabled, and
         * AdditionalLegalActivity always leads to AdditionalCustomerActivity. Every other case, or
         * a fall-through, opens the configured MainActivity. For example, from SplashActivity with
         * UsedActivities "LegalActivity;CustomerActivity", the result is LegalActivity.
         */
        public Class getNextActivity(Activity activity)
        {
            if(activity == null || activity instanceof SplashActivity || activity instanceof AccountActivity)
            {
                if(Preferences.Current.isUseActivity(EmployeeActivity.class))
                    return EmployeeActivity.class;

                if(Preferences.Current.isUseActivity(LegalActivity.class))
                    return LegalActivity.class;
            }

            if(activity instanceof EmployeeActivity)
            {
                if(Preferences.Current.isUseActivity(LegalActivity.class))
                    return LegalActivity.class;
            }

            if(activity instanceof AdditionalLegalActivity)
                return AdditionalCustomerActivity.class;

            try
            {
                // The stored simple name is resolved inside the app package; a name with no
                // matching class falls back to CustomerActivity.
                return Class.forName("com.galdetro.ffm." + getString("MainActivity", "CustomerActivity"));
            }
            catch(ClassNotFoundException ignored)
            {
                return CustomerActivity.class;
            }
        }

        public String[] getUsedActivities()
        {
            // An empty or unset list becomes just "CustomerActivity". EmployeeActivity is then
            // appended when its flag is on, even if already listed; for example "" with the flag
            // gives CustomerActivity and EmployeeActivity.
            String[] activities = StringUtils.split(getString("UsedActivities", ""), ";");
            if(activities.length == 0)
                activities = ArrayUtils.add(activities, "CustomerActivity");

            if(getUseEmployeeActivity())
                activities = ArrayUtils.add(activities, "EmployeeActivity");

            return activities;
        }

        public <T extends BaseActivity> boolean isUseActivity(Class<T> clazz)
        {
            // Matches on the class's simple name against the list built by getUsedActivities.
            return ArrayUtils.contains(getUsedActivities(), clazz.getSimpleName());
        }

        public int getBlockCustomersByDistanceRange()
        {
            return getInt("BlockCustomersByDistanceRange", 0);
        }

        public boolean getDumpHprofData()
        {
            return getBoolean("DumpHprofData", false);
        }

        public int getShowCustomersByDistanceRange()
        {
            return getInt("ShowCustomersByDistanceRange", 0);
        }

        public boolean getOtherDaysRoutesReadOnly()
        {
            return getBoolean("OtherDaysRoutesReadOnly", false);
        }

        public String getRouteFilterDateFormat()
        {
            return getString("RouteFilterDateFormat", "DD MMMM (dd)");
        }

        public boolean getChangeRouteWithoutSync()
        {
            return getBoolean("ChangeRouteWithoutSync", false);
        }

        public boolean getVisitCancelWithPhoto()
        {
            return getBoolean("VisitCancelWithPhoto", false);
        }

        public boolean getBackgroundPhotoUpload()
        {
            return getBoolean("BackgroundPhotoUpload", false);
        }

        public Set<String> getCustomerDetailsFields()
        {
            return getStringSet("CustomerDetailsFields", new HashSet<String>());
        }

        public int getSupportBarcodeTypes()
        {
            return getInt("SupportBarcodeTypes", 0);
        }

        public boolean getPhotoWaterMark()
        {
            return getBoolean("PhotoWaterMark", true);
        }

        public int getDeliveryOrderShift()
        {
            // -1 in Common means unset; any other shared value, including 0, overrides the
            // per-account shift.
            int value = Common.getInt("DeliveryOrderShift", -1);
            return value == -1 ? getInt("DeliveryOrderShift", 0) : value;
        }

        public int getDeliveryReturnShift()
        {
            int value = Common.getInt("DeliveryReturnShift", -1);
            return value == -1 ? getInt("DeliveryReturnShift", 0) : value;
        }

        public JsonObject getCameraTypeInfo()
        {
            // A stored value that parses to anything but a JSON object makes the cast throw
            // ClassCastException; the default "{}" gives an empty object.
            return (JsonObject)JsonParser.parseString(getString("CameraTypeInfo", "{}"));
        }
    }

    /**
     * Wraps one SharedPreferences file and serves as both reader and editor. A single Editor is
     * created in the constructor and reused, and each put or remove commits synchronously before
     * returning this for chaining.
     */
    private static class PreferencesInternal implements SharedPreferences, SharedPreferences.Editor
    {
        private Editor editor;
        private SharedPreferences preferences;

        public PreferencesInternal(Context context, String name)
        {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            editor = preferences.edit();
        }

        public String getString(String key, String defValue)
        {
            return preferences.getString(key, defValue);
        }

        public int getInt(String key, int defValue)
        {
            return preferences.getInt(key, defValue);
        }

        public long getLong(String key, long defValue)
        {
            return preferences.getLong(key, defValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue)
        {
            return preferences.getBoolean(key, defValue);
        }

        @Override
        public float getFloat(String key, float defValue)
        {
            return preferences.getFloat(key, defValue);
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defValues)
        {
            Set<String> strings = preferences.getStringSet(key, defValues);
            // Returns a copy so callers can change the set without touching the stored one; a null
            // default for a missing key passes through as null.
            return strings != null ? new HashSet<>(strings) : null;
        }

        @Override
        public boolean contains(String key)
        {
            return preferences.contains(key);
        }

        @Override
        public Map<String, ?> getAll()
        {
            return preferences.getAll();
        }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {

        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {

        }

        @Override
        public Editor clear()
        {
            editor.clear();
            editor.commit();
            return this;
        }

        @Override
        public Editor putString(String key, String value)
        {
            editor.putString(key, value);
            editor.commit();
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values)
        {
            editor.putStringSet(key, values);
            editor.commit();
            return this;
        }

        public Editor putInt(String key, int value)
        {
            editor.putInt(key, value);
            editor.commit();
            return this;
        }

        public Editor putLong(String key, long value)
        {
            editor.putLong(key, value);
            editor.commit();
            return this;
        }

        @Override
        public Editor putFloat(String key, float value)
        {
            editor.putFloat(key, value);
            editor.commit();
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value)
        {
            editor.putBoolean(key, value);
            editor.commit();
            return this;
        }

        @Override
        public Editor remove(String key)
        {
            editor.remove(key);
            editor.commit();
            return this;
        }

        @Override
        public Editor edit()
        {
            // Returns itself, so writes made through the Editor interface still commit one by one.
            return this;
        }

        @Override
        public void apply()
        {

        }

        @Override
        public boolean commit()
        {
            return false;
        }

        /**
         * Loads a server JSON object into this store. Nulls remove their key, booleans become
         * booleans, and numbers that fit exactly in an int become ints. Other numbers are stored
         * as the raw long bits of their double, and the remaining primitives become strings;
         * arrays and nested objects are skipped. For example, 5 is stored as int 5, while 2.5 or
         * 3000000000 is stored as a long that Double.longBitsToDouble turns back into the number.
         */
        public void read(JsonObject values)
        {
            // The stamp is staged first, so an ElapsedRealtime key inside the JSON overwrites it.
            editor.putLong("ElapsedRealtime", Utils.getElapsedRealtime());
            for(Map.Entry<String, JsonElement> entry: values.entrySet())
            {
                String key = entry.getKey();

                JsonElement jsonElement = entry.getValue();
                if(jsonElement.isJsonNull())
                {
                    editor.remove(key);
                }
                else if(jsonElement.isJsonPrimitive())
                {
                    JsonPrimitive elem = jsonElement.getAsJsonPrimitive();
                    if(elem.isBoolean())
                    {
                        editor.putBoolean(key, elem.getAsBoolean());
                    }
                    else if(elem.isNumber())
                    {
                        try
                        {
                            editor.putInt(key, elem.getAsBigDecimal().intValueExact());
                        }
                        catch(ArithmeticException | NumberFormatException ignored)
                        {
                            // numbers that are not ints are kept as the raw bits of the double
                            editor.putLong(key, Double.doubleToRawLongBits(elem.getAsDouble()));
                        }
                    }
                    else
                    {
                        editor.putString(key, elem.getAsString());
                    }
                }
            }
            // All staged changes are written by this one commit rather than one commit per key.
            editor.commit();
        }
    }
}
