package com.galdetro.ffm.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdetro.ffm.GridActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;

/**
 * Prints text for a grid screen on the printer named in the settings, and formats receipts. The
 * printer is whatever is on the other end of the connection: a USB or Bluetooth printer, a
 * network printer taking raw data on a TCP port, the system print service, or a folder the text
 * is written to as a file. With the ESC/POS protocol the text goes in code page PC866 between the
 * printer's init and cut commands; otherwise it goes as plain UTF-8 text.
 */
public class Printer {
    private static final int LINE_WIDTH = 32;
    private static final int TIMEOUT = 10000;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The print service's page is kept until it is handed to the print manager, so it is not
    // collected while it loads.
    private static WebView servicePage;

    private final GridActivity activity;

    private interface Sender {
        void send(byte[] data) throws Exception;
    }

    public Printer(GridActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends the content to the printer. connection names the printer connection as the PrinterType
     * setting does (USBInterface, BluetoothInterface, NetworkInterface, ServiceInterface,
     * FileInterface); empty or null takes the setting. The data is sent on a worker thread and
     * onDone then runs on the script thread; a failed send is shown on the screen. Throws when no
     * connection is set or the USB or Bluetooth printer is not there.
     */
    public void print(String connection, String content, Runnable onDone) throws Exception {
        String type = StringUtils.isEmpty(connection) ? Preferences.Common.getString("PrinterType", "") : connection;

        if (type.equals("ServiceInterface")) {
            printService(content, onDone);
            return;
        }

        Sender sender = getSender(type);
        byte[] data = encode(content);
        new Thread(() -> {
            try {
                sender.send(data);
                activity.runOnScriptThread(onDone);
            } catch (Exception e) {
                activity.showError(e);
            }
        }, "Printer").start();
    }

    /**
     * The receipt text for the product cards, LINE_WIDTH characters wide: the screen title and the
     * date, then per card its ProductName and "Quantity x Price" with their sum, then the total in
     * the account's currency. Sums are rounded to the currency precision before they are added up.
     */
    public String receipt(NativeArray cards) {
        int precision = Preferences.Current.getCurrencyPrecision();
        String separator = StringUtils.repeat('-', LINE_WIDTH) + "\n";

        StringBuilder receipt = new StringBuilder()
                .append(activity.getConfigTitle()).append("\n")
                .append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date())).append("\n")
                .append(separator);

        BigDecimal total = BigDecimal.ZERO;
        for (Object item : cards) {
            Map<?, ?> card = (Map<?, ?>) item;
            BigDecimal quantity = BigDecimal.valueOf(org.mozilla.javascript.Context.toNumber(card.get("Quantity")));
            BigDecimal price = BigDecimal.valueOf(org.mozilla.javascript.Context.toNumber(card.get("Price")));
            BigDecimal sum = quantity.multiply(price).setScale(precision, RoundingMode.HALF_UP);
            total = total.add(sum);

            receipt.append(card.get("ProductName")).append("\n")
                    .append(line(quantity.stripTrailingZeros().toPlainString() + " x " + price.setScale(precision, RoundingMode.HALF_UP).toPlainString(),
                            sum.toPlainString()));
        }

        return receipt.append(separator)
                .append(line(activity.getString(R.string.MTK_Printer_Total), total.setScale(precision, RoundingMode.HALF_UP).toPlainString() + " " + Preferences.Current.getCurrency()))
                .toString();
    }

    /**
     * left and right on one line, pushed to its two ends.
     */
    private static String line(String left, String right) {
        return left + StringUtils.repeat(' ', Math.max(1, LINE_WIDTH - left.length() - right.length())) + right + "\n";
    }

    private byte[] encode(String content) throws IOException {
        if (!"ESC/POS".equals(Preferences.Common.getString("PrinterProtocol", "")))
            return content.getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ESC @ resets the printer, ESC t 17 selects code page PC866.
        data.write(new byte[]{0x1B, 0x40, 0x1B, 0x74, 17});
        data.write(content.getBytes("cp866"));
        // GS V 66 0 feeds the paper to the cutter and cuts it.
        data.write(new byte[]{'\n', 0x1D, 0x56, 66, 0});
        return data.toByteArray();
    }

    private Sender getSender(String type) throws Exception {
        switch (type) {
            case "NetworkInterface": {
                String address = Preferences.Common.getString("PrinterAddress", "");
                // 9100 is the usual port of printers that take raw data.
                int port = Integer.parseInt(StringUtils.defaultIfEmpty(Preferences.Common.getString("PrinterPort", ""), "9100"));
                return data -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, port), TIMEOUT);
                        OutputStream out = socket.getOutputStream();
                        out.write(data);
                        out.flush();
                    }
                };
            }
            case "FileInterface": {
                File folder = new File(Preferences.Common.getString("PrinterFilePath", Storage.getRootFolder().getPath()));
                return data -> FileUtils.writeByteArrayToFile(new File(folder,
                        "print_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".prn"), data);
            }
            case "BluetoothInterface": {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                String address = Preferences.Common.getString("PrinterBtDevice", null);
                if (adapter == null || address == null)
                    throw new Exception(activity.getString(R.string.MTK_Printer_NotFound));
                BluetoothDevice device = adapter.getRemoteDevice(address);
                return data -> {
                    try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
                        socket.connect();
                        OutputStream out = socket.getOutputStream();
                        out.write(data);
                        out.flush();
                    }
                };
            }
            case "USBInterface": {
                UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                // The setting holds "vendorId|productId".
                String[] ids = StringUtils.split(Preferences.Common.getString("PrinterUsbDevice", ""), "|");
                for (UsbDevice device : manager.getDeviceList().values()) {
                    if (ids.length == 2 && device.getVendorId() == Integer.parseInt(ids[0]) && device.getProductId() == Integer.parseInt(ids[1]))
                        return data -> sendUsb(manager, device, data);
                }
                throw new Exception(activity.getString(R.string.MTK_Printer_NotFound));
            }
            default:
                throw new Exception(activity.getString(R.string.MTK_Printer_NotSet));
        }
    }

    /**
     * Writes the data to the device's first bulk OUT endpoint.
     */
    private void sendUsb(UsbManager manager, UsbDevice device, byte[] data) throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
                    continue;

                // Null without the USB permission the settings screen asks for.
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null)
                    throw new IOException(activity.getString(R.string.MTK_Printer_NotFound));
                try {
                    connection.claimInterface(usbInterface, true);
                    for (int offset = 0; offset < data.length; ) {
                        int sent = connection.bulkTransfer(endpoint, data, offset, Math.min(16384, data.length - offset), TIMEOUT);
                        if (sent < 0)
                            throw new IOException(activity.getString(R.string.MTK_Printer_NotFound));
                        offset += sent;
                    }
                    connection.releaseInterface(usbInterface);
                } finally {
                    connection.close();
                }
                return;
            }
        }
        throw new IOException(activity.getString(R.string.MTK_Printer_NotFound));
    }

    /**
     * Hands the content, as a preformatted page, to the system print service; onDone runs on the
     * script thread once the print job is started.
     */
    private void printService(String content, Runnable onDone) {
        activity.runOnUiThread(() -> {
            WebView page = new WebView(activity);
            page.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    String name = activity.getConfigTitle();
                    ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print(name, view.createPrintDocumentAdapter(name), null);
                    servicePage = null;
                    activity.runOnScriptThread(onDone);
                }
            });
            servicePage = page;
            page.loadDataWithBaseURL(null, "<pre>" + TextUtils.htmlEncode(content) + "</pre>", "text/html", "UTF-8", null);
        });
    }
}
