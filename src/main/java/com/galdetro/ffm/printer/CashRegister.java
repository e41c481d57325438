package com.galdetro.ffm.printer;

import android.text.TextUtils;

import com.galdetro.ffm.common.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * A fiscal cash register on the PL2303 USB-serial cable. getCashRegister sets the port settings
 * (the static fields) for the model; USBStatusActivity opens the port with them.
 *
 * A command is a frame: STX, the command and its fields joined by ';' (windows-1251), ETX, and a
 * check byte, the XOR of the text and ETX. The register acknowledges a frame with ACK followed by
 * its answer, a frame with the text "code;message" (code 0: done), or refuses a damaged frame
 * with NAK.
 */
public class CashRegister {
    public static final String MINI500ME = "Mini500ME";

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final long TIMEOUT = 1000;
    private static final Charset CHARSET = Charset.forName("windows-1251");

    public static PL2303Driver.BaudRate mBaudrate = PL2303Driver.BaudRate.B9600;
    public static PL2303Driver.DataBits mDataBits = PL2303Driver.DataBits.D8;
    public static PL2303Driver.StopBits mStopBits = PL2303Driver.StopBits.S1;
    public static PL2303Driver.Parity mParity = PL2303Driver.Parity.NONE;
    public static PL2303Driver.FlowControl mFlowControl = PL2303Driver.FlowControl.OFF;

    private final PL2303Driver serial;
    private final String model;

    private CashRegister(PL2303Driver serial, String model) {
        this.serial = serial;
        this.model = model;
    }

    /**
     * Mini500ME is set to 9600 baud (the setup hint in the settings); the other registers work at
     * 57600.
     */
    public static CashRegister getCashRegister(PL2303Driver serial, String model) {
        mBaudrate = MINI500ME.equals(model) ? PL2303Driver.BaudRate.B9600 : PL2303Driver.BaudRate.B57600;
        return new CashRegister(serial, model);
    }

    public String getModel() {
        return model;
    }

    /**
     * Asks the register for its status; a register other than Mini500ME then logs the cashier in
     * with the password, cashier and division of the settings. Returns the status text, or null
     * when the port is not open or the register does not answer. A register's refusal throws with
     * its message.
     */
    public String init() throws Exception {
        if (!serial.isConnected())
            return null;
        String status = command("STATUS");
        if (status != null && !MINI500ME.equals(model)
                && command("LOGIN", Preferences.Common.getCashRegisterPassword(), Preferences.Common.getCashRegisterCashier(), Preferences.Common.getCashRegisterDivision()) == null)
            return null;
        return status;
    }

    /**
     * Prints the register's test receipt.
     */
    public void test() throws Exception {
        if (command("TEST") == null)
            throw new Exception("The cash register did not answer.");
    }

    /**
     * Sends one command and returns the message of the answer, or null when none came in time.
     */
    private String command(String... fields) throws Exception {
        byte[] text = TextUtils.join(";", fields).getBytes(CHARSET);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(text, 0, text.length);
        frame.write(ETX);
        frame.write(check(text, 0, text.length));
        if (serial.write(frame.toByteArray()) < 0)
            throw new IOException("The port is not open.");

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < deadline) {
            int count = serial.read(buffer);
            if (count < 0)
                throw new IOException("The port is not open.");
            if (count == 0) {
                Thread.sleep(10);
                continue;
            }
            answer.write(buffer, 0, count);
            byte[] bytes = answer.toByteArray();
            if (bytes[0] == NAK)
                throw new Exception("The cash register refused the command " + fields[0] + ".");
            // The answer is whole once the check byte after ETX has come.
            int end = indexOf(bytes, ETX);
            if (end < 0 || end + 1 >= bytes.length)
                continue;
            if (bytes[0] != ACK || bytes[1] != STX || bytes[end + 1] != check(bytes, 2, end))
                throw new Exception("The answer of the cash register is damaged.");
            String[] reply = new String(bytes, 2, end - 2, CHARSET).split(";", 2);
            String message = reply.length > 1 ? reply[1] : "";
            if (!reply[0].equals("0"))
                throw new Exception(message);
            return message;
        }
        return null;
    }

    /**
     * The XOR of bytes from..to-1 and ETX.
     */
    private static byte check(byte[] bytes, int from, int to) {
        byte check = ETX;
        for (int i = from; i < to; i++)
            check ^= bytes[i];
        return check;
    }

    private static int indexOf(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++)
            if (bytes[i] == value)
                return i;
        return -1;
    }
}
