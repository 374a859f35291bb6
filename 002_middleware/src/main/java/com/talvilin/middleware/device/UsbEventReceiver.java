/*
 * Handles Android USB broadcasts for a UsbHelper by writing its device, permission flag and
 * connection straight into that helper. UsbHelper registers one instance of this receiver for
 * detach, attach and permission results.
 */
package com.talvilin.middleware.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

class UsbEventReceiver extends BroadcastReceiver {
    final UsbHelper usbHelper;

    UsbEventReceiver(UsbHelper usbHelper) {
        this.usbHelper = usbHelper;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A detach is ignored only when both the tracked and the detached device are known and
            // they differ. In every other case the helper drops its device and disconnects.
            if (usbHelper.device != null && detachedDevice != null && !usbHelper.device.equals(detachedDevice)) {
                return;
            }
            usbHelper.logInfo("USB device deteched");
            synchronized (this) {
                usbHelper.device = null;
                usbHelper.disconnect(context);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            usbHelper.logInfo("Device attached");
            synchronized (this) {
                // The attached device replaces the tracked one. Endpoints are set up only when the
                // intent carried a device.
                usbHelper.device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbHelper.device != null) {
                    usbHelper.logInfo("Device not null");
                    usbHelper.setupEndpoints();
                }
                usbHelper.logInfo("USB Device null");
            }
        } else if ("com.android.example.USB_PERMISSION".equals(action)) {
            usbHelper.logError("Request Permission");
            synchronized (this) {
                usbHelper.device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a granted permission sets permissionGranted and starts endpoint setup. A
                // denial is just logged, and the device stored above is kept.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usbHelper.logError("Granted");
                    usbHelper.permissionGranted = true;
                    if (usbHelper.device != null) {
                        usbHelper.setupEndpoints();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    usbHelper.logError("Device Detatched");
                    if (usbHelper.device != null) {
                        usbHelper.disconnect(context);
                    }
                } else {
                    Log.d(usbHelper.tag, "permission denied for device " + usbHelper.device);
                }
            }
        }
    }
}
