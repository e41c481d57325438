// Stand-in for Prolific's PL2303 USB-serial driver (a jar no registry serves): it finds attached USB
// devices and reports the port open once set up. It also plays the cash register on the cable:
// each written frame (STX text ETX check, the check being the XOR of the text and ETX) is answered
// with ACK and a frame "0;message" ("0;Ready" to STATUS; "1;Unknown command X" to others than
// STATUS, LOGIN, TEST), or with NAK when the frame is damaged; read hands the answer back.
package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PL2303Driver {
    public enum BaudRate { B9600, B57600 }

    public enum DataBits { D8 }

    public enum StopBits { S1 }

    public enum Parity { NONE }

    public enum FlowControl { OFF }

    private static final Charset CHARSET = Charset.forName("windows-1251");

    private final UsbManager usbManager;
    private boolean connected;
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();

    public PL2303Driver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
    }

    public boolean enumerate() {
        return !usbManager.getDeviceList().isEmpty();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean InitByPortSetting(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
        connected = true;
        return true;
    }

    public boolean PL2303Device_IsHasPermission() {
        return true;
    }

    public boolean PL2303Device_IsSupportChip() {
        return true;
    }

    public void setRTS(boolean state) {
    }

    public void setDTR(boolean state) {
    }

    public void end() {
        connected = false;
    }

    /**
     * Sends bytes to the device; -1 when the port is not open.
     */
    public int write(byte[] buffer) {
        if (!connected)
            return -1;
        int end = 1;
        while (end < buffer.length && buffer[end] != 0x03)
            end++;
        byte check = 0x03;
        for (int i = 1; i < end; i++)
            check ^= buffer[i];
        if (buffer[0] != 0x02 || end + 1 >= buffer.length || buffer[end + 1] != check) {
            answers.write(0x15);
            return buffer.length;
        }
        String command = new String(buffer, 1, end - 1, CHARSET).split(";")[0];
        String reply = command.equals("STATUS") ? "0;Ready" : command.equals("LOGIN") || command.equals("TEST") ? "0;" : "1;Unknown command " + command;
        byte[] text = reply.getBytes(CHARSET);
        check = 0x03;
        for (byte b : text)
            check ^= b;
        answers.write(0x06);
        answers.write(0x02);
        answers.write(text, 0, text.length);
        answers.write(0x03);
        answers.write(check);
        return buffer.length;
    }

    /**
     * Takes what the device sent, at most the buffer's length; 0 when nothing came, -1 when the
     * port is not open.
     */
    public int read(byte[] buffer) {
        if (!connected)
            return -1;
        byte[] pending = answers.toByteArray();
        int count = Math.min(pending.length, buffer.length);
        System.arraycopy(pending, 0, buffer, 0, count);
        answers.reset();
        answers.write(pending, count, pending.length - count);
        return count;
    }
}
