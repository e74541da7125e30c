/*
 * Started service that sends a fixed six-byte command to a matching attached USB device when the
 * app's task is swiped out of recents, and then stops. onTaskRemoved fills commandBytes before
 * calling sendCloseCommand, which reads it, so that order has to stay. START_NOT_STICKY means the
 * system does not recreate the service after killing it.
 */
package com.developer.cd432rs.eMassage;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

public class OnClearFromRecentService extends Service {

    /**
     * Stays null until sendCloseCommand opens a device, so the checks in onStartCommand and
     * onDestroy see null before that.
     */
    private UsbDeviceConnection connection;
    private byte[] commandBytes;

    String closeAction = "APP_CLOSE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        if(connection != null){
            System.out.println("cssssss---11111");

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(connection != null){
            System.out.println("cssssss--222222");

        }

        Log.d("ClearFromRecentService", "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if(connection != null){
            System.out.println("cssssss---3333");
        }

        Log.e("ClearFromRecentService", "END");

        // command that closes the device
        commandBytes = new byte[6];
        commandBytes[0] = 5;
        commandBytes[1] = 118;
        commandBytes[2] = 1;
        commandBytes[3] = 0;
        commandBytes[4] = 5;
        commandBytes[5] = 3;

        sendCloseCommand();

        stopSelf();
    }

    private void sendCloseCommand(){
        // The massage device (vendor 0x258a, product 0x1004) is opened with the permission the app
        // was granted.
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // Every attached device is checked; if several match, the connection opened last is the
        // one used.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Opening is attempted only for a device the app already holds USB permission for; no
            // permission request is made here.
            if (device.getVendorId() == 0x258a && device.getProductId() == 0x1004 && usbManager.hasPermission(device)) {
                connection = usbManager.openDevice(device);
            }
        }
        if(connection != null){
            // The whole commandBytes array is sent as the data stage, and a timeout of 0 waits
            // without limit. The connection is closed right after sending.
            connection.controlTransfer(33, 9, 769, 256, commandBytes, commandBytes.length, 0);
            connection.close();
        }
        else{
            // With no matching device nothing is sent; only a marker is printed.
            System.out.println("!!!!!!!!!!!");
        }
    }
}
