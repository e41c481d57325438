// Stand-in for Prolific's PL2303 USB-serial driver (a jar no registry serves): it finds attached USB
// devices and reports the port open once set up; it sends and receives nothing.
package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class PL2303Driver {
    public enum BaudRate { B9600 }

    public enum DataBits { D8 }

    public enum StopBits { S1 }

    public enum Parity { NONE }

    public enum FlowControl { OFF }

    private final UsbManager usbManager;
    private boolean connected;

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
}
