package usbstub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB massage device (vendor 0x258a, product 0x1004) on Robolectric, which stands
 * in for the phone. It is no device: plugIn puts one on the USB bus, the permission request is
 * granted at once with the broadcast the phone's dialog would send, and every control transfer
 * sent to it is kept in {@link #COMMANDS}. Use it with
 * {@code @Config(shadows = {MassageDevice.UsbManagerShadow.class, MassageDevice.ConnectionShadow.class})}.
 */
public class MassageDevice {
    public static final int VENDOR_ID = 0x258a;
    public static final int PRODUCT_ID = 0x1004;
    /** The commands the device received, oldest first. */
    public static final List<byte[]> COMMANDS = new ArrayList<byte[]>();

    private static UsbDevice sDevice;

    /** Attaches the device, without permission yet, and forgets earlier commands. */
    public static UsbDevice plugIn(Context context) {
        UsbInterface intf = new UsbInterface(0, 0, "massage", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, "massage", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{intf});
        sDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "stub", "massage device", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        COMMANDS.clear();
        usbShadow(context).addOrUpdateUsbDevice(sDevice, false);
        return sDevice;
    }

    /** Detaches the device and sends the phone's detach broadcast. */
    public static void unplug(Context context) {
        usbShadow(context).removeUsbDevice(sDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, sDevice));
    }

    private static ShadowUsbManager usbShadow(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /** Prints a command as the app logs it, e.g. "05 76 02 14 02 01". */
    public static String hex(byte[] command) {
        StringBuilder text = new StringBuilder();
        for (byte b : command) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        /** Answers as the user tapping OK in the phone's permission dialog. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            grantPermission(device);
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            pi.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                                      byte[] buffer, int length, int timeout) {
            COMMANDS.add(Arrays.copyOf(buffer, length));
            return length;
        }
    }
}
