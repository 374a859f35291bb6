// Stands in for: the Android side of the MP200 connection — the USB host stack (device list, permission
// dialog, bulk transfers) and the Bluetooth stack (bonded device, SPP socket). Robolectric shadows route
// them to Mp200Reader, so the middleware's own UsbHelper and BluetoothConnection run unchanged.
package com.talvilin.stubs;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shadows the Android USB and Bluetooth classes so the middleware's connections reach Mp200Reader
 * through ReaderLink threads; attach starts the USB link, and each Bluetooth link starts when its
 * socket connects.
 */
public final class ReaderShadows {

    static final String USB_DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final Set<BluetoothSocket> readerSockets = Collections.synchronizedSet(new HashSet<>());
    private static final List<ReaderLink> links = Collections.synchronizedList(new ArrayList<>());
    private static volatile ReaderLink.Usb usbLink;
    private static UsbDevice usbDevice;

    private ReaderShadows() {
    }

    /** Pair the reader over Bluetooth and plug it in over USB. */
    static void attach(Mp200Reader reader) {
        Mp200Reader.current = reader;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(reader.bluetoothAddress);
        shadowOf(device).setName(reader.bluetoothName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "MP200", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        usbDevice = new UsbDevice.Builder(USB_DEVICE_NAME, 0x4D50, 0x0200, UsbConstants.USB_CLASS_PER_INTERFACE,
                0, 0, "Stand-in", reader.usbProductName, "1.00", new UsbConfiguration[]{configuration},
                reader.serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The package name is ignored and the serial returned with no permission
                        // check, unlike the system, which withholds it from an app lacking USB
                        // permission.
                        return reader.serial;
                    }
                });
        plugUsb(reader, false);
    }

    /** USB plugged in: the device list holds it (no permission yet) and its pipes are served. */
    private static void plugUsb(Mp200Reader reader, boolean announce) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, false);
        usbLink = new ReaderLink.Usb(reader, () -> {
            // the reader restarted: the device drops off the bus and comes back
            Context context = RuntimeEnvironment.getApplication();
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
            plugUsb(reader, true);
        });
        start(usbLink);
        if (announce) {
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        }
    }

    static void detach() {
        Mp200Reader.current = null;
        synchronized (links) {
            for (ReaderLink link : links) {
                link.stopped = true;
            }
            links.clear();
        }
        readerSockets.clear();
        usbLink = null;
    }

    private static void start(ReaderLink link) {
        links.add(link);
        link.start();
    }

    /** The system's permission dialog, answered "allow": permission granted and the PendingIntent sent. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // No dialog is shown: permission is granted at once and the PendingIntent reports it
            // granted, whereas on a device the user decides.
            grantPermission(device);
            Intent result = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Bulk transfers go by endpoint direction: OUT to the reader, IN from it (the stock shadow pipes both out). */
    @Implements(UsbDeviceConnection.class)
    public static class UsbConnectionShadow extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            ReaderLink.Usb link = usbLink;
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            if (link == null || device == null || !USB_DEVICE_NAME.equals(device.getDeviceName())) {
                return -1;
            }
            // The timeout only reaches IN reads; an OUT write returns at once with the full
            // length, while a device's transfer can block up to the timeout.
            return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                    ? link.hostWrite(buffer, offset, length)
                    : link.hostRead(buffer, offset, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** A new RFCOMM socket per call, as on a device; sockets to the reader's address are served by it. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothDeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // The uuid is ignored, so any socket to the reader's address is served, whereas a
            // device must match the service record.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Mp200Reader reader = Mp200Reader.current;
            if (reader != null && reader.bluetoothAddress.equals(device.getAddress())) {
                readerSockets.add(socket);
            }
            return socket;
        }
    }

    /** Once the middleware's socket to the reader connects, the reader serves its streams. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothSocketShadow extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            Mp200Reader reader = Mp200Reader.current;
            if (reader != null && readerSockets.contains(socket)) {
                start(new ReaderLink.Bluetooth(reader, socket));
            }
        }
    }
}
