/*
 * Manages a USB link to one device. connect picks the device, registers one broadcast receiver for
 * attach, detach and permission events, and requests permission; the receiver then calls
 * setupEndpoints, which finds bulk endpoints and tells the handler whether both exist. The first
 * send2 opens the device and starts a SendThread that sends and then reads in a loop, while later
 * sends use the open connection directly. Reads are queued as chunks, and processReceived joins or
 * splits them into messages framed by a two-byte length prefix, posting each complete one to the
 * handler. disconnect stops the thread, closes the connection and unregisters the receiver.
 */
package com.talvilin.middleware.gateway;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.struct.HexDump;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import lombok.SneakyThrows;

class UsbHelper extends ErrorHandler {

    private final String tag = UsbHelper.class.getSimpleName();
    /**
     * Custom action for the permission-result broadcast; the same string is used for the
     * PendingIntent and for the receiver's filter.
     */
    private final String permissionAction = "com.android.example.USB_PERMISSION";
    private boolean permissionGranted = false;
    /**
     * Set by connect's device scan and replaced by attach and permission broadcasts; while it is
     * null, send2 returns -1.
     */
    private UsbDevice usbDevice;
    /**
     * Only assigned in requestPermission; send2 opens the device through this field, not through
     * connect's local manager.
     */
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private BroadcastReceiver usbReceiver;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private DeviceHandler handler;
    /**
     * Keeps SendThread's read loop running; receiveBytes clears it when the connection is gone.
     */
    private boolean reading = true;
    private boolean connected = false;
    private Thread sendThread;
    private LogHelper logger3;
    private TransactionListener errorReporter;
    int pendingCount = 0;
    /**
     * Each bulk read fills at most these 2048 bytes, which are copied out before the next read
     * zeroes them.
     */
    private byte[] readBuffer = new byte[2048];
    /**
     * Received chunks not yet framed into complete messages; the head chunk starts the next
     * message.
     */
    private ArrayList<byte[]> receiveQueue = new ArrayList<>();

    public UsbHelper(DeviceHandler handler, TransactionListener errorReporter) {
        this.handler = handler;
        this.errorReporter = errorReporter;
    }

    /**
     * Must be called before send2, since it selects the device, registers the receiver and starts
     * the permission request whose broadcast triggers endpoint setup.
     */
    void connect(Context context) {
        logInfo("Getting device list");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        logInfo("device list size = " + deviceList.size());

        String test = "";
        // Matches devices by the product-name text in UsbDevice.toString(). The break leaves only
        // the inner loop, so when several devices match, the last one iterated is kept.
        Iterator<String> deviceIterator = deviceList.keySet().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = (UsbDevice) deviceList
                    .get((String) deviceIterator.next());
            String deviceString = device.toString();
            String[] params = deviceString.split(",");

            String deviceName = "";
            for (String string : params) {
                if (string.contains("mProductName")) {
                    String[] productName = string.split("=");
                    if (productName.length > 0) {
                        if (productName[1].contains("EFT-POS")) {
                            usbDevice = device;
                            break;
                        }
                    }
                }
            }
        }

        logInfo("No More Devices");
        // getReceiver returns one cached receiver, so both registrations deliver to the same
        // object.
        context.registerReceiver(getReceiver(), new IntentFilter(
                UsbManager.ACTION_USB_DEVICE_DETACHED));
        context.registerReceiver(getReceiver(), new IntentFilter(
                UsbManager.ACTION_USB_DEVICE_ATTACHED));
        connected = true;
        requestPermission(context);
    }

    /**
     * With no matched device, the failure goes to errorReporter and nothing is registered for the
     * permission action. Otherwise the answer arrives later as a broadcast handled in getReceiver.
     */
    private void requestPermission(Context context) {
        logDebug("requestConnectDevice");
        if (usbDevice != null) {
            logInfo("Device Found");
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter(permissionAction);
            context.registerReceiver(getReceiver(), filter);
            int flag = 0;
            // The system adds the device and grant extras to this broadcast, and the receiver
            // reads them.
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(permissionAction), flag);
            logDebug("Requesting Permission");
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            logInfo("Device Not Found");
            errorReporter.onFailure(new MiddlewareException2(
                    ErrorCode.NO_DEVICES_FOUND, "No USB Device Found"));
        }
    }

    /**
     * Creates the receiver once and caches it until disconnect clears it, so every registration
     * shares one instance.
     */
    private BroadcastReceiver getReceiver() {
        logDebug("getBroadcastReceiver");
        if (usbReceiver == null) {
            usbReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A detach of some other device is ignored. A detach where either device
                        // is unknown still tears down the link.
                        if (usbDevice != null && detachedDevice != null && !usbDevice.equals(detachedDevice)) {
                            return;
                        }
                        logInfo("USB device deteched");
                        synchronized (this) {
                            usbDevice = null;
                            disconnect(context);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED
                            .equals(action)) {
                        logInfo("Device attached");
                        synchronized (this) {
                            // The device from the broadcast replaces the current one, and its
                            // endpoints are scanned at once.
                            usbDevice = (UsbDevice) intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (usbDevice != null) {
                                logInfo("Device not null");
                                setupEndpoints();
                            }
                            logInfo("USB Device null");
                        }
                    } else if (permissionAction.equals(action)) {
                        logDebug("Request Permission");
                        synchronized (this) {
                            usbDevice = (UsbDevice) intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // Only a granted permission with a device in the extra leads to
                            // endpoint setup; a denial is only logged.
                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                logDebug("Granted");
                                permissionGranted = true;
                                if (usbDevice != null) {
                                    setupEndpoints();
                                }
                            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED
                                    .equals(action)) {
                                logDebug("Device Detatched");
                                if (usbDevice != null) {
                                    disconnect(context);
                                }
                            } else {
                                Log.d(tag, "permission denied for device "
                                        + usbDevice);
                            }
                        }
                    }
                }
            };
        }
        return usbReceiver;
    }

    /**
     * Logs to Logcat under a fixed tag and also forwards to the log listener's trace callback when
     * one is set.
     */
    @Override
    protected void logInfo(String string) {
        Log.d("USBHelper", string);
        if (MiddlewareState.getInstance().getLogListener() != null)
            MiddlewareState.getInstance().getLogListener().onLogTrace(string);
    }

    @Override
    protected void logDebug(String string) {
        // LogHelper is built lazily from the listener present on first use.
        if (logger3 == null)
            logger3 = new LogHelper(MiddlewareState.getInstance().getLogListener());
        logger3.logDebug(UsbHelper.class.getSimpleName(), string);
    }

    /**
     * Returns -1 with no device, and 0 on the first call, because the real send then happens on
     * the new SendThread. Otherwise it returns bulkTransfer's result: the byte count or a negative
     * failure code. Any exception inside is rethrown as a MiddlewareException2 with
     * GENERAL_IO_EXCEPTION.
     */
    @SneakyThrows
    int send2(byte[] bytes) throws MiddlewareException2 {
        try {
            logDebug("Sending USB: " + bytes.length + " Bytes");
            logDebug("Sending USB: " + HexDump.bytesToHex(bytes));

            if (usbDevice == null) {
                logInfo("USBDevice is null, check connection");
                return -1;
            }

            if (bytes.equals("")) {
                return 0;
            }

            int success;
            synchronized (this) {
                if (usbConnection == null) {
                    // The first send opens the device and claims the interface found by
                    // setupEndpoints, detaching any kernel driver. The connection stays open until
                    // disconnect, and while it exists later sends go to bulkSend.
                    usbConnection = usbManager.openDevice(usbDevice);
                    usbConnection.claimInterface(usbInterface, true);

                    // Only this branch starts a reader thread, so reading begins with the first
                    // send.
                    sendThread = new SendThread(outEndpoint, bytes);
                    sendThread.start();

                    success = 0;
                } else {
                    success = bulkSend(bytes);
                }
            }

            return success;

        } catch (Exception ex) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught in send()");
        }
    }

    /**
     * Blocks for up to 4000 ms; -99 means there is no open connection.
     */
    private int bulkSend(byte[] bytes) {
        int success = -99;
        if (usbConnection != null) {
            success = usbConnection.bulkTransfer(outEndpoint, bytes,
                    bytes.length, 4000);
            logInfo("sendbytes - bulkTransfer Returned: " + success);
        }
        return success;
    }

    /**
     * Runs with a non-empty queue, both from SendThread and recursively. Merges leading chunks
     * until the head holds the two length bytes, and returns to wait if it still doesn't.
     * Otherwise it collects exactly the expected number of bytes, splitting a chunk that runs past
     * the end.
     */
    private void processReceived() {
        logInfo("Processing Bytes");

        while (receiveQueue.get(0).length < 2 && receiveQueue.size() > 1) {
            ArrayList<byte[]> head = new ArrayList<>();
            head.add(receiveQueue.remove(0));
            head.add(receiveQueue.remove(0));
            receiveQueue.add(0, HexUtils.concatBytes(head));
        }
        if (receiveQueue.get(0).length < 2) {
            return;
        }
        // The first two bytes of a message hold its length, excluding themselves
        byte[] lenBytes = new byte[]{receiveQueue.get(0)[0], receiveQueue.get(0)[1]};
        String hex = HexDump.bytesToHex(lenBytes);
        // Example: a prefix giving 10 with queued chunks of 8 and 7 bytes expects 12. The 8-byte
        // chunk is taken whole, the 7-byte chunk is cut at 12 - 8 = 4, and its last 3 bytes stay
        // at the head of the queue.
        int lenBytesExpected = HexDump.hexToInt(hex) + 2;
        int end = 0;
        int summedTotal = 0;
        int messagesToRemove = 0;
        boolean removedPartial = false;
        byte[] remainingBytes = new byte[]{};
        ArrayList<byte[]> all = new ArrayList<>();

        logDebug("lenBytesExpected" + lenBytesExpected);


        for (byte[] next : receiveQueue) {
            int nextLength = next.length;
            summedTotal += nextLength;

            // Whole chunks are taken while the running total stays within the expected size.
            if (lenBytesExpected >= summedTotal) {
                all.add(next);
                messagesToRemove++;
            } else {
                // end is how many bytes of this chunk still belong to the message: the expected
                // size minus the bytes before this chunk.
                end = summedTotal - nextLength;
                end = lenBytesExpected - end;

                logDebug("End = " + end);

                byte[] head = Arrays.copyOfRange(next, 0, end);
                remainingBytes = Arrays.copyOfRange(next, end, next.length);
                all.add(head);

                removedPartial = true;
                break;
            }
        }

        // Taken chunks are removed only once enough bytes have arrived. Otherwise the queue stays
        // intact, and the short concatenation below is not posted.
        if (summedTotal >= lenBytesExpected) {
            for (int i = 0; i < messagesToRemove; i++) {
                receiveQueue.remove(0);
            }
        }

        if (removedPartial && remainingBytes.length > 0) {
            // After the removals the partly used chunk sits at index 0, so replacing it makes its
            // leftover bytes the head of the next message.
            receiveQueue.set(0, remainingBytes);
        }

        byte[] completeMessage = HexUtils.concatBytes(all);

        // Only an exact-length message is posted, as what 2 with the length in arg1 and the bytes
        // in obj. The call then repeats for leftover chunks, so a read holding several messages
        // yields several posts.
        if (lenBytesExpected == completeMessage.length) {
            Message msg = handler.obtainMessage();
            msg.arg1 = completeMessage.length;
            msg.obj = completeMessage;
            msg.what = 2;
            handler.sendMessage(msg);

            logDebug("Messages Left in queue = " + receiveQueue.size());

            if (receiveQueue.size() > 0) {
                processReceived();
            }
        }
    }

    /**
     * Sends the first payload, then reads until the connection is gone, the thread is interrupted,
     * or a read returns a negative value. If that first send fails, no reads start.
     */
    private class SendThread extends Thread {
        private UsbEndpoint endpoint;
        private byte[] data;

        public SendThread(UsbEndpoint endpoint, byte[] data) {
            this.endpoint = endpoint;
            this.data = data;
        }

        @Override
        public void run() {
            int sent = bulkSend(data);
            String message = Integer.toString(sent);
            logInfo("Sent = " + message);
            int received = -98;

            reading = true;
            if (sent >= 0) {
                while (reading) {
                    received = receiveBytes();

                    try {
                        // The 10 ms pause is where disconnect's interrupt takes effect; an
                        // interrupt here ends the thread in both branches.
                        sleep(10);
                    } catch (InterruptedException e) {
                        if (Thread.interrupted()) {
                            return;
                        } else {
                            logInfo("USB connection thread interrupted");
                            return;
                        }
                    }

                    // A negative read is reported through onError as a closed connection and ends
                    // the thread.
                    if (received < 0) {
                        logInfo("!!!!!Received negative bytes in UBSHelper!!!!! = " + received);
                        errorReporter.onError(new MiddlewareException2(ErrorCode.USB_CONNECTION_CLOSED,
                                "USB Device closed, cannot send data"), true);
                        return;
                    }

                    if (received >= 0) {
                        logDebug("RCV BYTES1 = " + received);
                        // Copies only the bytes read, because readBuffer is reused and zeroed
                        // before the next read.
                        byte[] out = Arrays.copyOfRange(readBuffer, 0, received);
                        logDebug("Done waiting");
                        logDebug("RCV BYTES2 = " + out);
                        logDebug("readBytes Length = " + out.length);
                        receiveQueue.add(out);

                        processReceived();
                    }
                }
            }
        }
    }

    private int receiveBytes() {
        // Zeroes the buffer and does a bulk read with timeout 0, which waits until data arrives.
        // Returns the byte count, or -99 after stopping the loop when there is no connection.
        Arrays.fill(readBuffer, (byte) 0);
        if (usbConnection == null) {
            reading = false;
            logInfo("Connection is null, terminating thread, please reconnect");
            return -99;
        }
        int received;
        received = usbConnection.bulkTransfer(inEndpoint, readBuffer,
                readBuffer.length, 0);
        logInfo("receive bytes - bulkTransfer returned: " + received);

        if (received == 0) {
            logInfo("Got some data and size is 0..: " + received);
        }

        if (received >= 0) {
            logInfo("Got some data: " + received);
            return received;
        }
        logInfo("-----USB---------Did not get any data: " + received);
        return received;
    }

    private void setupEndpoints() {
        logDebug("Setting up connection");
        // Takes interfaces of class 10, CDC data, and from them the bulk OUT (direction 0) and
        // bulk IN (direction 128) endpoints. A later matching interface overwrites earlier picks.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            logInfo("Selecting Interface: " + i);
            if (usbDevice.getInterface(i).getInterfaceClass() == 10) {
                logInfo("Selecting Interface: CDC DATA");
                usbInterface = usbDevice.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    logInfo("Finding Endpoint");
                    if (usbInterface.getEndpoint(j).getDirection() == 0
                            && usbInterface.getEndpoint(j).getType() == 2) {
                        logInfo("Output Found");
                        outEndpoint = usbInterface.getEndpoint(j);
                    }
                    if (usbInterface.getEndpoint(j).getDirection() == 128
                            && usbInterface.getEndpoint(j).getType() == 2) {
                        logInfo("Input Found");
                        inEndpoint = usbInterface.getEndpoint(j);
                    }
                }
            }
        }
        if (inEndpoint != null) {
            logInfo("Input found");
        } else {
            logInfo("Input Not found");
        }
        if (outEndpoint != null) {
            logInfo("Output found");
        } else {
            logInfo("Output Not found");
        }

        // Reports the outcome to the handler as what 1: arg1 is -2 when both endpoints were found
        // and -3 otherwise.
        int error = -99;
        int what = 1;

        if (inEndpoint != null && outEndpoint != null) {
            error = -2;
        } else {
            error = -3;
        }
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    /**
     * Stops the reader thread, closes the connection so the next send2 reopens it, and unregisters
     * the receiver. The receiver field is cleared in every case, so getReceiver builds a new one
     * afterwards.
     */
    void disconnect(Context context) {
        logInfo("Disconnect USB called with context " + context);

        if (sendThread != null && sendThread.isAlive()) {
            // The thread ends when the interrupt reaches its sleep between reads.
            sendThread.interrupt();
            sendThread = null;
        }

        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }

        try {
            if (context != null && usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                connected = false;
                usbReceiver = null;
            } else if (context == null && usbReceiver != null) {
                logDebug("disconnecting with null context but mUsbReceiver still set!?");
                usbReceiver = null;
            }
        } catch (IllegalArgumentException ex) {
            // receiver was not registered
        } finally {
            // Cleared even when unregistering throws IllegalArgumentException, which is swallowed.
            usbReceiver = null;
        }
    }
}
