/*
 * Static helpers shared by the app's screens. They open and close activities with fixed transition
 * animations and load JSON-described layouts as DynamicView objects, cached in App. They read
 * scenario files from app data storage or bundled assets, turn Unix seconds into local date and
 * time strings, and format numbers and currency amounts. They build HTML text with keyword
 * highlighting and with images rendered as barcodes, switch or fill in the locale, and wrap a
 * window's callback to capture screenshots of touches. Most methods are independent and keep no
 * state; the exceptions are the cached display density and the layout cache held by App.
 */
package com.galdetro.ffm.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.avocarrot.json2view.DynamicView;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.galdetro.ffm.App;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.SplashActivity;
import com.galdetro.ffm.scriptable.Journal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Utils {
    /**
     * overridePendingTransition is called right after the start call, so the animation pair
     * applies to that transition; the result comes back through the activity's onActivityResult
     * with requestCode.
     */
    public static void navigateForResult(final Activity activity, Intent intent, final int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.animation1, R.anim.animation2);
    }

    public static void navigate(final Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.animation1, R.anim.animation2);
    }

    /**
     * The result is set before finish so the calling activity receives it; the backward animation
     * pair differs from the one used when opening.
     */
    public static void navigateUpResult(final Activity activity, final int code, final Intent intent) {
        activity.setResult(code, intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.animation3, R.anim.animation4);
    }

    public static void navigateUpResult(final Activity activity, final int code) {
        activity.setResult(code);
        activity.finish();
        activity.overridePendingTransition(R.anim.animation3, R.anim.animation4);
    }

    public static void navigateUp(final Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.animation3, R.anim.animation4);
    }

    /**
     * The new view takes the old view's position and layout params, or the parent's defaults when
     * the old view has none. A view with no parent, or with a parent that is not a ViewGroup,
     * raises IllegalStateException and nothing changes.
     */
    public static void replaceView(View oldView, View newView) {
        final ViewParent viewParent = oldView.getParent();
        if (viewParent instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) viewParent;
            final int index = vg.indexOfChild(oldView);
            vg.removeViewInLayout(oldView);
            final ViewGroup.LayoutParams params = oldView.getLayoutParams();
            if (params != null) {
                vg.addView(newView, index, params);
            } else {
                vg.addView(newView, index);
            }
        } else {
            throw new IllegalStateException("DynamicLayout must have a non-null ViewGroup viewParent");
        }
    }

    /**
     * Physical horizontal pixels per inch, read lazily; 0 means it has not been read yet, so a
     * device reporting 0 is read again on every call.
     */
    private static float xdpi = 0;

    /**
     * Scales by the physical x dpi over the 160 dpi baseline, so results follow the real screen
     * rather than the density bucket. Example: xdpi 320 and 10 dp give 10 * 2 = 20 px.
     */
    public static int dpToPx(int dp) {
        if (xdpi == 0)
            xdpi = Resources.getSystem().getDisplayMetrics().xdpi;

        return Math.round(dp * (xdpi / 160));
    }

    /**
     * The DynamicView gets a null name and is not added to the layout cache.
     */
    public static DynamicView getLayoutFromJson(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        return new DynamicView(root, null);
    }

    /**
     * Returns the cached layout for a scenario file name, or parses it once and stores it. Because
     * the cache is a WeakHashMap, an entry can disappear once its key string is no longer strongly
     * reachable, and the file is then read and parsed again.
     */
    public static DynamicView getLayout(String name) throws Exception {
        WeakHashMap<String, DynamicView> layoutCache = App.getLayoutCache();

        if (layoutCache.containsKey(name))
            return layoutCache.get(name);

        String json = getScenarioString(name);
        JSONObject root = new JSONObject(json);
        DynamicView dynamicView = new DynamicView(root, name);
        layoutCache.put(name, dynamicView);
        Log.d("Cache", name);
        return dynamicView;
    }

    /**
     * Decodes the whole stream with the platform default charset.
     */
    public static String getScenarioString(String file) throws IOException {
        return IOUtils.toString(getScenario(file), Charset.defaultCharset());
    }

    /**
     * Uses the non-observer lookup, so a file copied into data storage under scenario/ overrides a
     * bundled asset of the same name.
     */
    public static InputStream getScenario(String file) throws IOException {
        return getScenario(file, false);
    }

    // Observer mode looks in the observer folder, then custom assets, plain assets and data storage.
    private static InputStream getScenario(String file, boolean fromObserver) throws IOException {
        // cache only records which source was chosen, for the debug log; the observer branch
        // returns null when no source has the file.
        InputStream inputStream = null;
        String cache = file;
        if (fromObserver) {
            File file1 = new File(Storage.getFileObserverFolder(), file);
            if (file1.exists()) {
                inputStream = FileUtils.openInputStream(file1);
                cache = file1.getAbsolutePath();
            } else {
                String scenarioFolder = Preferences.Current.getScenarioFolder();
                if (scenarioFolder != null) {
                    String path = "custom/" + scenarioFolder + "/" + file;
                    try {
                        inputStream = App.getInstance().getAssets().open(path);
                        cache = path;
                    } catch (Exception ignored) {
                    }
                }
                if (inputStream == null) {
                    try {
                        inputStream = App.getInstance().getAssets().open(file);
                        cache = file;
                    } catch (Exception ignored) {
                        File file2 = Storage.getDataStorageFile("scenario/" + file);
                        if (file2.exists()) {
                            inputStream = FileUtils.openInputStream(file2);
                            cache = file2.getAbsolutePath();
                        }
                    }
                }
            }

            Log.d("Use scenario", cache);
            return inputStream;
        }

        // Outside observer mode, a missing file in both data storage and assets makes the assets
        // open call throw an IOException.
        File file1 = Storage.getDataStorageFile("scenario/" + file);
        if (file1.exists())
            inputStream = FileUtils.openInputStream(file1);
        else inputStream = App.getInstance().getAssets().open(file);
        return inputStream;
    }

    /**
     * Shows the dialog on the UI thread with the exception message. Dismissing it in any way
     * restarts SplashActivity with the recovery extra and finishes the current activity.
     */
    public static void startRestore(BaseActivity baseActivity, FileNotFoundException e) {
        baseActivity.runOnUiThread(() -> baseActivity.showDialog(new AlertDialog.Builder(baseActivity)
                .setTitle(R.string.MTK_Utils_startRestore_DataWarehouse)
                .setMessage(baseActivity.getString(R.string.MTK_Utils_startRestore_FileNotFind_Restore, e.getMessage()))
                .setPositiveButton("OK", null)
                .setOnDismissListener(dialog -> {
                    Intent intent = new Intent(baseActivity, SplashActivity.class)
                            .putExtra("recovery", true);
                    baseActivity.startActivity(intent);
                    baseActivity.finish();
                })
        ));
    }

    /**
     * Whole seconds since the epoch, truncated; the formatters below expect this unit and multiply
     * by 1000.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * A five-character offset gets a colon before its last two digits; for example "+0300" becomes
     * "+03:00". Output of any other length is returned unchanged.
     */
    public static String getTimeZone() {
        SimpleDateFormat format = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
        String z = format.format(new Date());
        if (z.length() == 5) {
            StringBuilder sb = new StringBuilder(z);
            sb.insert(z.length() - 2, ":");
            z = sb.toString();
        }
        return z;
    }

    /**
     * Formats in the device's default time zone and locale; the same applies to getDate and
     * getDateTime.
     */
    public static String getTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(time * 1000L));
    }

    public static String getDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(new Date(time * 1000L));
    }

    public static String getDateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(time * 1000L));
    }

    /**
     * Commons IO rounds down to whole units, so 1536 bytes shows as "1 KB".
     */
    public static String byteCountToDisplaySize(long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }

    /**
     * Seconds since boot, including deep sleep; unaffected by wall-clock changes, so it suits
     * measuring intervals.
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime() / 1000L;
    }

    /**
     * Compares the masked screen-size bits, so both LARGE and XLARGE layouts count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tablets keep the status bar and tint it with color from Lollipop on; older tablets are left
     * as they are. Phones hide the status bar.
     */
    public static void useFullScreen(Activity activity, int color) {
        Window window = activity.getWindow();
        if (Utils.isTablet(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        } else
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void disableDeathOnFileUriExposure() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");
        // Commons IO reads the file through this Checksum adapter, which passes each block read
        // into the MD5 digest; the adapter's own value is not used.
        FileUtils.checksum(file, new Checksum() {
            @Override
            public void update(int b) {

            }

            @Override
            public void update(byte[] b, int off, int len) {
                md5Digest.update(b, off, len);
            }

            @Override
            public long getValue() {
                return 0;
            }

            @Override
            public void reset() {

            }
        });

        // Signum 1 keeps the digest positive, and the %032X padding restores leading zero bytes
        // that BigInteger drops, giving 32 uppercase hex digits.
        return String.format("%032X", new BigInteger(1, md5Digest.digest()));
    }

    // Wraps the window callback to capture screenshots on touch down/up when recording is enabled.
    public static void overrideCallback(Activity activity, Window window) {
        // Does nothing unless recording is enabled, so the window keeps its original callback.
        if (!Preferences.Current.getRecordUserActions())
            return;
        // The original callback is kept so the wrapper can pass events on to it; calling this
        // twice on one window wraps it twice and captures each touch twice.
        Window.Callback callback = window.getCallback();
        window.setCallback(new Window.Callback() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return callback.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return callback.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // The Down frame is captured before the original handles the press and the Up
                // frame after the release is handled, so the pair shows the screen before and
                // after the touch.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    App.takeScreenshotFrame(activity, event, "Down");
                boolean result = callback.dispatchTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    App.takeScreenshotFrame(activity, event, "Up");
                return result;
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return callback.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return callback.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return callback.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return callback.onCreatePanelView(featureId);
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return callback.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return callback.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return callback.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return callback.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                callback.onWindowAttributesChanged(attrs);
            }

            @Override
            public void onContentChanged() {
                callback.onContentChanged();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                callback.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onAttachedToWindow() {
                callback.onAttachedToWindow();
            }

            @Override
            public void onPointerCaptureChanged(boolean hasCapture) {
            }

            @Override
            public void onDetachedFromWindow() {
                callback.onDetachedFromWindow();
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                callback.onPanelClosed(featureId, menu);
            }

            @Override
            public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            }

            @Override
            public boolean onSearchRequested() {
                return callback.onSearchRequested();
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                return callback.onSearchRequested();
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return null;
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                return null;
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                callback.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                callback.onActionModeFinished(mode);
            }
        });
    }

    /**
     * Legacy mode separates block-level elements with blank lines.
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Each img src is drawn as a barcode: all digits with 12 or 13 characters as EAN-13, 7 or 8 as
     * EAN-8, and anything else as a square QR code. An encoding failure is printed and the image
     * getter returns null.
     */
    public static Spanned fromHtmlWithImage(String html) {
        return HtmlCompat.fromHtml(
                html,
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                source -> {
                    try {
                        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                        int minSize = Math.min(metrics.heightPixels, metrics.widthPixels);
                        // The size follows the shorter screen side: above 1500 px it is capped at
                        // 1500, otherwise a fifth is removed. Example: 1080 x 2340 gives 1080 -
                        // 216 = 864, so an EAN is 864 x 432 and a QR is 864 x 864.
                        if (minSize > 1500)
                            minSize = 1500;
                        else minSize -= minSize / 5;
                        BitMatrix result;
                        if (StringUtils.isNumeric(source) && (source.length() == 12 || source.length() == 13))
                            result = new MultiFormatWriter().encode(source, BarcodeFormat.EAN_13, minSize, minSize / 2);
                        else if (StringUtils.isNumeric(source) && (source.length() == 7 || source.length() == 8))
                            result = new MultiFormatWriter().encode(source, BarcodeFormat.EAN_8, minSize, minSize / 2);
                        else
                            result = new MultiFormatWriter().encode(source, BarcodeFormat.QR_CODE, minSize, minSize);

                        int w = result.getWidth();
                        int h = result.getHeight();
                        int[] pixels = new int[w * h];

                        // Fills the pixels row by row, offset y * w, with black for set modules
                        // and white elsewhere.
                        for (int y = 0; y < h; y++) {
                            int offset = y * w;
                            for (int x = 0; x < w; x++) {
                                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                            }
                        }
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                        Drawable drawable = new BitmapDrawable(App.getInstance().getResources(), bitmap);
                        // Bounds equal the bitmap size, so the image is laid out at its pixel
                        // size.
                        drawable.setBounds(0, 0, w, h);
                        return drawable;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                },
                null);
    }

    /**
     * Wraps each non-overlapping case-insensitive match in a highlighted bold span, keeping the
     * original casing. A null or empty keyword returns the text unchanged. Match positions from the
     * lowercased copy are used on the original text.
     */
    public static String mark(String text, String keyword) {
        if (keyword != null && !keyword.isEmpty()) {
            String lowerText = text.toLowerCase();
            String lowerKeyword = keyword.toLowerCase();
            int keywordLength = lowerKeyword.length();
            int lastIndex = 0;
            int index = lowerText.indexOf(lowerKeyword, lastIndex);

            if (index != -1) {
                StringBuilder textBuilder = new StringBuilder();
                // text must be non-null here. Example: "Apple apple" with "APP" wraps "App" at
                // index 0, copies "le " between the matches, wraps "app" at index 6, then appends
                // the tail "le".
                while (index != -1) {
                    textBuilder.append(text, lastIndex, index);
                    lastIndex = index + keywordLength;
                    textBuilder.append("<span style='background-color: #ffff00;'><b>")
                            .append(text.substring(index, lastIndex))
                            .append("</b></span>");
                    index = lowerText.indexOf(lowerKeyword, lastIndex);
                }
                text = textBuilder.append(text, lastIndex, text.length()).toString();
            }
        }
        return text;
    }

    public static Spanned fromHtmlMark(String text, String keyword) {
        text = mark(text, keyword);
        return fromHtml(text);
    }

    public static String getCurrencyString(float amount, boolean vat) {
        // VAT is added only when both the argument and the common setting ask for it. Example: 100
        // at a rate of 20 becomes 120, then it is formatted with the currency precision and
        // trailing zeros kept.
        float finalAmount = vat && Preferences.Common.getAddVATRate() ? amount + Preferences.Current.getVATRate() * amount / 100.0f : amount;
        return formatNumber(finalAmount, Preferences.Current.getCurrencyPrecision(), false) + " " + Preferences.Current.getCurrency();
    }

    /**
     * Defaults to three decimals with trailing zeros and a bare decimal point removed.
     */
    public static String formatNumber(Number value) {
        return formatNumber(value, 3, true);
    }

    public static String formatNumber(Number value, int precision, boolean hideRegularFloats) {
        if (value == null) return "";

        // Whole values, judged on the float value, print as grouped integers when
        // hideRegularFloats is set; for example 12.0 gives "12".
        boolean isRegular = value.floatValue() % 1 == 0;

        if (isRegular && hideRegularFloats) return String.format(Locale.FRANCE, "%,d", value.intValue());
        else {
            // The French locale groups with a space character and uses a comma for decimals, which
            // the replace turns into a dot. Example: 1234.5 with precision 3 gives "1 234,500",
            // then "1 234.500", then "1 234.5" after stripping.
            String str = String.format(Locale.FRANCE, "%,." + precision + "f", value.floatValue()).replace(",", ".");
            if (hideRegularFloats) {
                // Zeros are stripped only when there are decimals, so a precision of 0 cannot turn
                // "50" into "5". A rounded value such as 4.9999 at precision 3 becomes "5.000",
                // then "5.", then "5".
                if (precision != 0) str = StringUtils.stripEnd(str, "0");
                if (str.charAt(str.length() - 1) == '.') str = str.substring(0, str.length() - 1);
            }
            return str;
        }
    }

    /**
     * Reads Toolbar's private title view by reflection. If the field is missing or not yet
     * created, the exception is printed and no listener is set.
     */
    public static void registerToolbarTitleClick(Toolbar toolbar, View.OnClickListener clickListener) {
        try {
            Field f = Toolbar.class.getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView mTitleTextView = (TextView) f.get(toolbar);
            mTitleTextView.setOnClickListener(clickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the text before the first dot, for example "12.50" becomes "12"; text without a
     * dot is returned as is.
     */
    public static String removeAfterDot(String value) {
        int index = value.indexOf('.');
        if (index != -1) value = value.substring(0, index);
        return value;
    }

    public static void openExternalMap(Context context, double latitude, double longitude, String label) {
        // Locale.ENGLISH keeps a dot as the decimal separator on every device; for example 55.75,
        // 37.62 gives "geo:55.750000,37.620000?q=55.750000,37.620000(label)".
        String uriString = String.format(Locale.ENGLISH, "geo:%1$f,%2$f?q=%1$f,%2$f(%3$s)", latitude, longitude, label);
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is journaled and launched only when some app can handle it; otherwise a toast
        // asks the user to install a map app.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Journal.writeIntent(null, null, intent);
            context.startActivity(intent);
        } else
            Toast.makeText(context, R.string.MTK_Utils_InstallMap, Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches also change the JVM default locale. From Nougat on, a new configuration
     * context is returned; before that, the given context's resources are updated in place and
     * that same context is returned, so callers must use the return value.
     */
    public static Context setLocale(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return updateResources(context, language);
        else return updateResourcesLegacy(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= 17)
            configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * A locale already in the configuration is kept; only an empty configuration gets the given
     * language, and the default locale changes only in that case.
     */
    public static Configuration updateConfigurationIfSupported(Configuration configuration, String language) {
        boolean isSet;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            isSet = !configuration.getLocales().isEmpty();
        else // noinspection deprecation
            isSet = configuration.locale != null;
        if (!isSet) {
            Locale.setDefault(new Locale(language));
            if (Build.VERSION.SDK_INT >= 17)
                configuration.setLocale(new Locale(language));
            else // noinspection deprecation
                configuration.locale = new Locale(language);
        }
        return configuration;
    }

    /**
     * For content URIs, the provider's display name is used when it has one. Other schemes, or a
     * missing name, fall back to the last path segment. The URI must have a scheme and a path.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content"))
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    public static CalendarConstraints getDefaultCalendarConstraints() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The calendar goes back three months for the start, then forward six for the end, so the
        // range spans three months either side of now in UTC. The validator disables days before
        // today within that range.
        calendar.add(Calendar.MONTH, -3);

        CalendarConstraints.Builder builder = new CalendarConstraints.Builder()
                .setValidator(DateValidatorPointForward.now())
                .setStart(calendar.getTimeInMillis());

        calendar.add(Calendar.MONTH, 6);
        long last = calendar.getTimeInMillis();
        builder.setEnd(last);

        return builder.build();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new view that is not attached to any window supplies the token,
        // so the call still goes ahead.
        if (view == null)
            view = new View(activity);
        hideKeyboardFrom(activity, view);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
