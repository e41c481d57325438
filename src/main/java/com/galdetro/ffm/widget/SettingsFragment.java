/*
 * Builds the settings screen stored in the shared preferences file "Common", hiding sections whose
 * feature is off and filling list entries at runtime from the database, the storage folder, paired
 * Bluetooth devices and attached USB devices. onCreatePreferences passes each shown preference to
 * bindPreferenceSummaryToValue, which writes the current summary through setSummary and attaches
 * one shared change listener. That listener handles database restore and USB permission requests
 * before calling setSummary again. setSummary also shows or hides the printer and cash-register
 * fields that depend on the chosen type. A USB permission receiver is registered only when the
 * printer section is built, and onDestroy unregisters it.
 */
package com.galdetro.ffm.widget;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.galdetro.ffm.App;
import com.galdetro.ffm.EmployeeActivity;
import com.galdetro.ffm.LegalActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.SettingActivity;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.printer.CashRegister;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Action of the broadcast used as the reply to USB permission requests; both the PendingIntent
     * and the receiver's filter use it, so the reply reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.galdetro.ffm.USB_PERMISSION";
    /**
     * Assigned only when the printer section is built; the change listener reads it when a
     * PrinterUsbDevice value is chosen.
     */
    private UsbManager usbManager;
    /**
     * Non-null only after the printer section has registered mUsbReceiver; onDestroy checks it to
     * decide whether to unregister.
     */
    private PendingIntent mPermissionIntent;

    /**
     * Acts only on a refused permission: the saved USB printer is cleared, while a granted reply
     * changes nothing.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Putting null removes the key, so later reads of PrinterUsbDevice fall back
                    // to their default.
                    putString("PrinterUsbDevice", null);
                }
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before the preferences are inflated so they read and write the "Common" file;
        // getString and putString below use the same file.
        getPreferenceManager().setSharedPreferencesName("Common");
        addPreferencesFromResource(R.xml.setting);

        // Hidden preferences are never bound, so they get neither a summary nor the change
        // listener.
        if (Preferences.Current.getShowCameraSettings())
            bindPreferenceSummaryToValue(findPreference("CameraType"));
        else
            findPreference("CameraType").setVisible(false);

        if (Preferences.Current.isUseActivity(EmployeeActivity.class))
            bindPreferenceSummaryToValue(findPreference("EmployeeFields"));
        else
            findPreference("EmployeeFields").setVisible(false);

        if (Preferences.Current.isUseActivity(LegalActivity.class))
            bindPreferenceSummaryToValue(findPreference("LegalFields"));
        else
            findPreference("LegalFields").setVisible(false);

        // These preferences are always shown and bound unconditionally.
        bindPreferenceSummaryToValue(findPreference("CustomerFields"));
        bindPreferenceSummaryToValue((findPreference("UseOldFilters")));
        bindPreferenceSummaryToValue(findPreference("TextSize"));
        bindPreferenceSummaryToValue(findPreference("IncreaseFontSize"));
        bindPreferenceSummaryToValue(findPreference("PhysisExchange"));
        bindPreferenceSummaryToValue(findPreference("AddVATRate"));
        ((SeekBarPreference)findPreference("DeliveryOrderShift")).setMax(Preferences.Current.getInt("DeliveryOrderPeriod", 3));
        // The maximum set just above comes from DeliveryOrderPeriod with default 3, and binding
        // comes after so the summary reflects the stored value.
        bindPreferenceSummaryToValue((findPreference("DeliveryOrderShift")));
        ((SeekBarPreference)findPreference("DeliveryReturnShift")).setMax(Preferences.Current.getInt("DeliveryReturnPeriod", 3));
        bindPreferenceSummaryToValue((findPreference("DeliveryReturnShift")));
        {
            //Заменяем размеры шрифта примером текста в соответствующем размере
            CharSequence[] textSize = getContext().getResources().getTextArray(R.array.textSizeValue);
            // Requests as many random product names as there are size values, so each size can be
            // previewed with a different real name.
            Cursor productCursor = Database.query("SELECT ProductName FROM Products ORDER BY RANDOM() LIMIT " + textSize.length);

            for (int i = 0; i < textSize.length; i++) {
                // Each entry value must be an integer size in dp; a non-numeric entry would throw
                // here.
                int size = Integer.parseInt(textSize[i].toString());
                String sentence = textSize[i] + " - ";

                // When there are fewer products than sizes, the remaining sizes fall back to the
                // fixed English pangram.
                if (productCursor.moveToNext()) {
                    sentence += productCursor.getString(0);
                } else {
                    sentence += "The quick brown fox jumps over the lazy dog";
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder(sentence);
                // The span covers the whole sentence, so for a value of 16 the line "16 - name" is
                // drawn at 16 dp converted to pixels by Utils.dpToPx.
                ssb.setSpan(new AbsoluteSizeSpan(Utils.dpToPx(size)), 0, sentence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Only the displayed entries are replaced; the stored values of TextSize are not
                // touched here.
                textSize[i] = ssb;
            }

            // Closed after the loop, since the loop reads at most one row per size.
            productCursor.close();
            ((ListPreference) findPreference("TextSize")).setEntries(textSize);
        }

        {
            List<String> values = new ArrayList<>();
            List<String> entries = new ArrayList<>();

            MultiSelectListPreference customerDetailsFields = (MultiSelectListPreference) findPreference("CustomerDetailsFields");
            // Each row's translation becomes the visible entry and its name becomes the stored
            // value.
            Cursor cursor = Database.query("SELECT CustomerDetailsName, CustomerDetailsNameTranslation FROM CustomerDetailsFields");

            // An empty table hides the preference and leaves it unbound.
            if (cursor.moveToFirst()) {
                do {
                    entries.add(cursor.getString(1));
                    values.add(cursor.getString(0));
                } while (cursor.moveToNext());

                customerDetailsFields.setEntries(entries.toArray(new String[0]));
                customerDetailsFields.setEntryValues(values.toArray(new String[0]));

                bindPreferenceSummaryToValue(customerDetailsFields);

                customerDetailsFields.setVisible(true);
            } else {
                customerDetailsFields.setVisible(false);
            }
            cursor.close();
        }

        List<String> files = new ArrayList<>();
        List<String> files2 = new ArrayList<>();

        ListPreference localePreference = (ListPreference) findPreference("Locale");
        // The engineer menu adds an extra "zu" locale and offers the .db files in the storage root
        // for database recovery.
        if (Preferences.Common.getEngineerMenu()) {
            localePreference.setEntries(ArrayUtils.add(localePreference.getEntries(), "Zulu"));
            localePreference.setEntryValues(ArrayUtils.add(localePreference.getEntryValues(), "zu"));

            // Only names ending in .db are listed, and the same name is used as both entry and
            // value, so the listener can find the backup file and derive the target database from
            // it.
            for (File file : Storage.getRootFolder().listFiles((dir, name) -> name.endsWith(".db"))) {
                files.add(file.getName());
                files2.add(file.getName());
            }

            ListPreference databaseRecovery = ((ListPreference) findPreference("DatabaseRecovery"));
            databaseRecovery.setEntries(files.toArray(new String[0]));
            databaseRecovery.setEntryValues(files2.toArray(new String[0]));
            // The listener is attached directly rather than through bindPreferenceSummaryToValue,
            // so no summary is written until a file is picked.
            databaseRecovery.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            findPreference("EngineerMenu").setVisible(true);
            databaseRecovery.setVisible(true);
        } else {
            findPreference("EngineerMenu").setVisible(false);
            findPreference("DatabaseRecovery").setVisible(false);
        }
        // Bound in both branches, after the extra locale entry may have been appended.
        bindPreferenceSummaryToValue(localePreference);

        if (Preferences.Current.getIsUsePrinter()) {
            {//Список bluetooth устройств
                List<String> bluetoothDeviceName = new ArrayList<>();
                List<String> bluetoothDeviceAddress = new ArrayList<>();
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Without a Bluetooth adapter the list keeps its resource entries; otherwise
                // bonded devices are shown by name and stored by address.
                if (mBluetoothAdapter != null) {
                    for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                        bluetoothDeviceName.add(bt.getName());
                        bluetoothDeviceAddress.add(bt.getAddress());
                    }

                    ListPreference devicesName = ((ListPreference) findPreference("PrinterBtDevice"));
                    devicesName.setEntries(bluetoothDeviceName.toArray(new String[0]));
                    devicesName.setEntryValues(bluetoothDeviceAddress.toArray(new String[0]));
                }
            }

            {//Список usb устройств

                List<String> deviceName = new ArrayList<>();
                List<String> deviceModel = new ArrayList<>();
                usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    // API 21 and newer show manufacturer and product name; older versions show the
                    // device path name.
                    if (Build.VERSION.SDK_INT >= 21)
                        deviceName.add(device.getManufacturerName() + " " + device.getProductName());
                    else
                        deviceName.add(device.getDeviceName());

                    // The stored value has the form "vendor|product", for example vendor 1659 and
                    // product 8963 give "1659|8963", which the change listener splits back into
                    // the two ids.
                    deviceModel.add(device.getVendorId() + "|" + device.getProductId());
                }

                //Добавляем используемый принтер в список
                String specifyPrinter = getString("PrinterUsbDevice", null);
                // A saved printer that is not currently attached is still listed under its saved
                // name (default "Unknown"), so the stored value keeps a matching entry.
                if (specifyPrinter != null && !deviceModel.contains(specifyPrinter)) {
                    deviceName.add(getString("PrinterUsbDeviceName", "Unknown"));
                    deviceModel.add(specifyPrinter);
                }

                ListPreference devicesName = ((ListPreference) findPreference("PrinterUsbDevice"));
                devicesName.setEntries(deviceName.toArray(new String[0]));
                devicesName.setEntryValues(deviceModel.toArray(new String[0]));
            }

            {
                List<String> typeName = new ArrayList<>();
                List<String> typeValue = new ArrayList<>();

                // The empty value comes first and stands for no printer; it shows no dependent
                // fields in setSummary.
                typeValue.add("");
                typeName.add(getContext().getString(R.string.MTK_SettingsFragment_NotUse));

                typeValue.add("USBInterface");
                typeName.add("USB");

                typeValue.add("BluetoothInterface");
                typeName.add("Bluetooth");

                typeValue.add("NetworkInterface");
                typeName.add("Network");

                // The print service option is offered only on API 19 and newer.
                if (Build.VERSION.SDK_INT >= 19) {
                    typeValue.add("ServiceInterface");
                    typeName.add("Print Service");
                }

                typeValue.add("FileInterface");
                typeName.add("File");

                ListPreference printerType = ((ListPreference) findPreference("PrinterType"));
                printerType.setEntries(typeName.toArray(new String[0]));
                printerType.setEntryValues(typeValue.toArray(new String[0]));
            }

            // This intent is passed to requestPermission, and the receiver registered right after
            // listens for the same action.
            mPermissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            getContext().registerReceiver(mUsbReceiver, filter);

            ((EditTextPreference) findPreference("PrinterFilePath")).setText(getString("PrinterFilePath", Storage.getRootFolder().getPath()));

            // PrinterType is bound first; its setSummary call hides all dependent printer fields
            // and then shows those for the stored type.
            bindPreferenceSummaryToValue(findPreference("PrinterType"));
            bindPreferenceSummaryToValue((findPreference("PrinterBtDevice")));
            bindPreferenceSummaryToValue((findPreference("PrinterUsbDevice")));
            bindPreferenceSummaryToValue((findPreference("PrinterAddress")));
            bindPreferenceSummaryToValue((findPreference("PrinterPort")));
            bindPreferenceSummaryToValue((findPreference("PrinterFilePath")));
            bindPreferenceSummaryToValue((findPreference("PrinterProtocol")));
        } else {
            // With the printer section hidden, the receiver is never registered and
            // mPermissionIntent stays null.
            findPreference("PrinterCategory").setVisible(false);
        }

        if (Preferences.Current.getIsUseCashRegister()) {
            bindPreferenceSummaryToValue(findPreference("CashRegisterType"));
            bindPreferenceSummaryToValue((findPreference("CashRegisterPassword")));
            bindPreferenceSummaryToValue((findPreference("CashRegisterCashier")));
            bindPreferenceSummaryToValue((findPreference("CashRegisterDivision")));

            // The test takes the serial driver from the App, builds a CashRegister for the
            // selected type, initializes it and runs its test; any exception's message is shown in
            // an alert dialog.
            findPreference("CashRegisterTest").setOnPreferenceClickListener(preference -> {
                try {
                    PL2303Driver serial = ((App)getActivity().getApplication()).getSerial();
                    // A missing serial driver is reported through the same dialog as every other
                    // failure.
                    if (serial == null)
                        throw new Exception("Кабель не подключен.");

                    CashRegister cashRegister = CashRegister.getCashRegister(serial, ((ListPreference) findPreference("CashRegisterType")).getValue());

                    // A null result from init counts as a failed connection.
                    if (cashRegister.init() == null)
                        throw new Exception("Неверная инициализация устройства или устройство не включено.");

                    cashRegister.test();
                } catch (Exception e) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Тест связи")
                            .setMessage(e.getMessage())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("ОК", null)
                            .show();
                }
                // Returns false, so the click is not reported as handled.
                return false;
            });
        } else {
            findPreference("CashRegisterCategory").setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver was registered only when mPermissionIntent was created, so unregistering is
        // guarded by the same condition.
        if (mPermissionIntent != null)
            getContext().unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    /**
     * Turns value into a summary according to the preference type and then, for the PrinterType
     * and CashRegisterType keys, updates which dependent fields are visible; both binding and the
     * change listener call it.
     */
    public void setSummary(Preference preference, Object value) {
        if (value != null) {
            // A list summary of "%s" lets the ListPreference show its current entry; TextSize is
            // excluded because its entries are size-styled spans, so it shows the raw number
            // instead.
            if (preference instanceof ListPreference && !preference.getKey().equals("TextSize")) {
                preference.setSummary("%s");
            } else if (preference instanceof MultiSelectListPreference) {
                // The value is a set of selected entry values, taken either from getValues or from
                // the change.
                HashSet<String> selectionEntries = (HashSet<String>) value;
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                StringBuilder stringBuilder = new StringBuilder();

                for (String selection : selectionEntries) {
                    // Values without a matching entry are skipped.
                    int index = multiSelectListPreference.findIndexOfValue(selection);

                    if (index >= 0) stringBuilder
                            .append(multiSelectListPreference.getEntries()[index])
                            .append("; ");
                }

                // The trailing "; " is removed, so selections A and B give "A; B" and an empty
                // selection gives an empty summary; the order follows the set's iteration order.
                preference.setSummary((stringBuilder.length() > 0 ? stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length()) : stringBuilder).toString());
            } else if (preference instanceof SeekBarPreference) {
                // The value -1 is shown as a string resource instead of a number.
                if ((int) value == -1)
                    preference.setSummary(getString(R.string.MTK_Settings_Route));
                else
                    preference.setSummary(value.toString());
            } else {
                preference.setSummary(value.toString());
            }
        } else {
            // A null value clears the summary, for example for a checkbox whose key is not stored
            // yet.
            preference.setSummary(null);
        }

        // All six dependent fields are hidden first and only those for the chosen type are shown
        // again, so "" and "ServiceInterface" leave all of them hidden.
        if (preference.getKey().equals("PrinterType")) {
            String printerType = value.toString();

            findPreference("PrinterBtDevice").setVisible(false);
            findPreference("PrinterUsbDevice").setVisible(false);
            findPreference("PrinterAddress").setVisible(false);
            findPreference("PrinterPort").setVisible(false);
            findPreference("PrinterProtocol").setVisible(false);
            findPreference("PrinterFilePath").setVisible(false);

            switch (printerType) {
                case "BluetoothInterface":
                    findPreference("PrinterBtDevice").setVisible(true);
                    findPreference("PrinterProtocol").setVisible(true);
                    break;
                case "USBInterface":
                    findPreference("PrinterUsbDevice").setVisible(true);
                    findPreference("PrinterProtocol").setVisible(true);
                    break;
                case "NetworkInterface":
                    findPreference("PrinterAddress").setVisible(true);
                    findPreference("PrinterPort").setVisible(true);
                    findPreference("PrinterProtocol").setVisible(true);
                    break;
                case "FileInterface":
                    findPreference("PrinterFilePath").setVisible(true);
                    findPreference("PrinterProtocol").setVisible(true);
                    break;
            }
        }

        if (preference.getKey().equals("CashRegisterType")) {
            String cashRegisterType = value.toString();

            // Mini500ME hides the password, cashier and division fields and gets an HTML summary
            // on the test button; every other type shows those fields and gets a plain summary.
            if (cashRegisterType.equals("Mini500ME")) {
                findPreference("CashRegisterPassword").setVisible(false);
                findPreference("CashRegisterCashier").setVisible(false);
                findPreference("CashRegisterDivision").setVisible(false);
                findPreference("CashRegisterTest").setSummary(Html.fromHtml("Установите скорость порта 9600 командой: <b>618[ПС]12321[ПС]2[ПС]40[ПС]</b><br/>Переведите устройство в режим подключения к ПК: <b>204[ПС][ПС]</b>"));
            } else {
                findPreference("CashRegisterPassword").setVisible(true);
                findPreference("CashRegisterCashier").setVisible(true);
                findPreference("CashRegisterDivision").setVisible(true);
                findPreference("CashRegisterTest").setSummary("Установите скорость порта 57600");
            }
        }
    }

    // A preference value change listener that updates the preference's summary to reflect its new value
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returns true so the new value is stored, or false after a failed database restore so the
        // change is rejected; special handling runs before setSummary.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value skips the special handling and goes straight to setSummary.
            if (value != null) {
                // The last three characters (".db") are dropped to name the app database, so
                // "backup.db" replaces the database "backup". The backup is copied beside the old
                // file first, which is then replaced, and the activity navigates up with result 3.
                if (preference.getKey().equals("DatabaseRecovery")) {
                    try {
                        String fileName = (String) value;
                        File currentDb = getContext().getDatabasePath(fileName.substring(0, fileName.length() - 3));
                        File restoredDb = new File(currentDb.getPath() + ".tmp");
                        FileUtils.copyFile(new File(Storage.getRootFolder(), fileName), restoredDb);
                        // The old database is deleted only after the copy succeeds, so a failed
                        // copy leaves it in place.
                        FileUtils.deleteQuietly(currentDb);
                        FileUtils.moveFile(restoredDb, currentDb);
                        Utils.navigateUpResult(((SettingActivity)getContext()), 3);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rejecting the change leaves DatabaseRecovery at its previous value.
                        return false;
                    }
                }

                if (preference.getKey().equals("PrinterUsbDevice")) {
                    ListPreference list = ((ListPreference) preference);
                    // The current entry label is saved under PrinterUsbDeviceName so that
                    // onCreatePreferences can still list the printer by name when it is not
                    // attached.
                    CharSequence titleDeviceName = list.getEntry();

                    UsbDevice device;
                    putString("PrinterUsbDeviceName", titleDeviceName == null ? null : titleDeviceName.toString());

                    // Splits a value such as "1659|8963" into vendor 1659 and product 8963.
                    int printerVid = Integer.parseInt(StringUtils.split(value.toString(), "|")[0]);
                    int printerPid = Integer.parseInt(StringUtils.split(value.toString(), "|")[1]);

                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                    // Stops at the first attached device matching both ids and requests permission
                    // only if it is not already held; the reply arrives at mUsbReceiver. If no
                    // device matches, nothing is requested.
                    while (deviceIterator.hasNext()) {
                        device = deviceIterator.next();
                        if (device.getVendorId() == printerVid && device.getProductId() == printerPid) {
                            if (!usbManager.hasPermission(device))
                                usbManager.requestPermission(device, mPermissionIntent);

                            break;
                        }
                    }
                }
            }

            setSummary(preference, value);
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when this preference's value is changed, its summary (line of text below the preference title) is updated to reflect the value. The summary is also immediately updated upon calling this method. The exact display format is dependent on the type of preference.
     *
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // The summary for TextSize is the first space-separated token of the stored value.
        if (preference instanceof ListPreference && preference.getKey().equals("TextSize")) {
            setSummary(preference, ((ListPreference) preference).getValue().split(" ")[0]);
        } else if (preference instanceof CheckBoxPreference) {
            // A checkbox with no stored key gets a null summary, which clears it.
            setSummary(preference, preference.getSharedPreferences().contains(((CheckBoxPreference) preference).getKey()) ? ((CheckBoxPreference) preference).isChecked() : null);
        } else if (preference instanceof ListPreference) {
            setSummary(preference, ((ListPreference) preference).getValue());
        } else if (preference instanceof EditTextPreference) {
            setSummary(preference, ((EditTextPreference) preference).getText());
        } else if (preference instanceof MultiSelectListPreference) {
            setSummary(preference, ((MultiSelectListPreference) preference).getValues());
        } else if (preference instanceof SeekBarPreference) {
            // The int is boxed here, and setSummary unboxes it to compare with -1.
            setSummary(preference, ((SeekBarPreference) preference).getValue());
        }

        // Keep the summary updated on later value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
    }

    /**
     * Reads from the "Common" file set in onCreatePreferences and returns value when the key is
     * missing.
     */
    public String getString(String key, String value) {
        return getPreferenceManager().getSharedPreferences().getString(key, value);
    }

    /**
     * commit writes synchronously, so the change is saved before this method returns.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor preferences = getPreferenceManager().getSharedPreferences().edit();
        preferences.putString(key, value);
        preferences.commit();
    }
}
