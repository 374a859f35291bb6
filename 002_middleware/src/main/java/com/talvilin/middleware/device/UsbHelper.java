/*
 * Finds a USB terminal, asks for permission to use it, and handles bulk transfers with it over its
 * CDC data interface. findDevice picks the device and registers a shared UsbEventReceiver. That
 * receiver calls setupEndpoints, which posts the result to the MessageHandler. The first sendBytes
 * opens the connection and starts a UsbSendThread, which sends and then keeps reading. Each read
 * is added to receivedChunks, and processReceived puts length-prefixed messages back together
 * before passing them to the handler. disconnect stops the thread, closes the connection and
 * unregisters the receiver.
 */
package com.talvilin.middleware.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import com.talvilin.middleware.struct.HexDump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

class UsbHelper extends ErrorHandler {
    final String tag = UsbHelper.class.getSimpleName();

    private UsbManager usbManager;

    /**
     * Set by findDevice and by the receiver, and cleared on detach. sendBytes returns -1 while it
     * is null.
     */
    UsbDevice device;

    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint, outEndpoint;
    private Thread sendThread;
    /**
     * The read loop in UsbSendThread runs while this is true. receiveBytes sets it to false when
     * there is no connection.
     */
    boolean running = true;
    int status = 0;
    TransactionListener listener;

    private final String permissionAction = "com.android.example.USB_PERMISSION";
    boolean permissionGranted = false;
    private PendingIntent permissionIntent;

    // buffer for reading received data
    byte[] readBuffer = new byte[2048];

    private MessageHandler handler;

    /* variables needed for message parsing */
    ArrayList receivedChunks = new ArrayList();

    private BroadcastReceiver receiver;

    private boolean connected = false;

    // construct a driver with the required dependencies
    public UsbHelper(MessageHandler handler, TransactionListener listener) {
        // cache the dependencies
        this.handler = handler;
        this.listener = listener;
    }

    // get a list of all the devices attached
    void findDevice(Context context) {
        logInfo("Getting device list");
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Each device's toString is split on commas to find its product name. The break ends only
        // the inner loop, so the last matching device in map order is the one kept.
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        logInfo("device list size = " + list.size());
        Iterator it = list.keySet().iterator();
        //Checks the product name of each attached device
        String manufacturer = "";
        while (it.hasNext()) {
            String key = (String) it.next();
            //get the device
            UsbDevice devicetemp = list.get(key);
            String[] details = devicetemp.toString().split(",");
            manufacturer = "";
            for (String str : details) {
                if (str.contains("mProductName")) {
                    String[] mNameComps = str.split("=");
                    if (mNameComps.length > 0) {
                        if (mNameComps[1].contains("EFT-POS")) {
                            device = devicetemp;
                            break;
                        }
                    }
                }

            }
        }
        logInfo("No More Devices");
        // The same receiver instance is registered for detach and for attach, and later for
        // permission results, so disconnect can remove all of these filters with one unregister
        // call.
        context.registerReceiver(getBroadcastReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        context.registerReceiver(getBroadcastReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        connected = true;
        // The outcome arrives asynchronously in the receiver's permission branch. With no device,
        // the listener gets NO_DEVICES_FOUND at once.
        requestDevicePermission(context);
    }

    private void requestDevicePermission(Context context) {
        logError("requestConnectDevice");
        if (device != null) {
            logInfo("Device Found");
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter(permissionAction);
            context.registerReceiver(getBroadcastReceiver(), filter);
            // Uses request code 0 and no flags. The broadcast action must match the one
            // UsbEventReceiver checks for.
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0);
            logError("Requesting Permission");
            usbManager.requestPermission(device, permissionIntent);
        } else {
            logInfo("Device Not Found");
            listener.onFailure(new ErrorCodeException(UpdateError.NO_DEVICES_FOUND, "No USB Device Found"));
        }
    }

    private BroadcastReceiver getBroadcastReceiver() {
        logError("getBroadcastReceiver");
        // Creates the receiver lazily and reuses it, so every registration shares one instance.
        // disconnect sets this field to null, so the next call builds a fresh receiver.
        if (receiver == null) {
            receiver = new UsbEventReceiver(this);
        }
        return receiver;
    }

    // notify the user of the application
    @Override
    protected void logInfo(String message) {
        // log the data
        Log.d("USBHelper", message);

        // Besides Logcat, each message goes to the SDK log listener when one is set.
        if (SdkState.getInstance().getLogListener() != null) {
            SdkState.getInstance().getLogListener().onLogTrace(message);
        }
    }

    private TraceLogger logger3;

    // notify the developer of data logging info
    @Override
    protected void logError(String message) {

        // The TraceLogger is built once, using the listener current at the first call, so a
        // listener set later is not picked up.
        if (logger3 == null) {
            logger3 = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger3.logTrace(UsbHelper.class.getSimpleName(), message);

    }

    // send a chunk of raw byte data
    int sendBytes(byte[] messageData) throws ErrorCodeException {
        int bytes = 0;
        try {
            logError("Sending USB: " + messageData.length + " Bytes");
            logError("Sending USB: " + HexDump.bytesToHex(messageData));

            // Needs usbManager from findDevice, plus the interface and endpoints from
            // setupEndpoints. Returns -1 without a device.
            if (device == null) {
                logInfo("USBDevice is null, check connection");
                return -1;
            }
            // return if no data is found
            if (messageData.equals("")) {
                return 0;
            }
            // if no connection exists, allocate one
        /* if we already have one, re-use it */
            synchronized (this) {
                // Later sends go straight to bulkSend. The first send opens and claims the
                // interface, then hands the data to a new UsbSendThread and returns 0 without
                // waiting for it.
                if (connection != null) {
                    bytes = bulkSend(messageData);
                } else {
                    connection = usbManager.openDevice(device);
                    boolean forceClaim = true;
                    connection.claimInterface(usbInterface, forceClaim);
                    sendThread = new UsbSendThread(this, outEndpoint, messageData);
                    sendThread.start();
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface or endpoint, is reported as
            // GENERAL_IO_EXCEPTION.
            throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught in send()");
        }
        return bytes;
    }


    /**
     * @param messageData data to be sent
     * @return the number of bytes transferred, or -99 without a connection
     */
    int bulkSend(byte[] messageData) {
        // The timeout is 4000 ms for each outgoing bulk transfer.
        final int TIMEOUT = 4 * 1000;  // time out used for bus transfers

        int bytes = -99;

        if (connection != null) {
            // bulkTransfer returns the number of bytes sent, or a negative value on failure or
            // timeout.
            bytes = connection.bulkTransfer(outEndpoint, messageData, messageData.length, TIMEOUT);
            logInfo("sendbytes - bulkTransfer Returned: " + bytes);
        }

        return bytes;
    }


    /**
     * Called after each read. Joins the received chunks and sends each
     * complete message to the handler.
     */
    final void processReceived() throws IOException {
        logInfo("Processing Bytes");
        // Joins the first two chunks while the first is shorter than the two length bytes, so the
        // header can be read whole. If only a short chunk is left, it returns and waits for more
        // data.
        while (((byte[]) receivedChunks.get(0)).length < 2 && receivedChunks.size() > 1) {
            ArrayList head = new ArrayList();
            head.add(receivedChunks.remove(0));
            head.add(receivedChunks.remove(0));
            receivedChunks.add(0, HexUtils.concatBytes(head));
        }
        if (((byte[]) receivedChunks.get(0)).length < 2) {
            return;
        }
        int count = 0;
        int size = 0;
        // the first two bytes hold the message length
        byte[] len = {((byte[]) receivedChunks.get(0))[0], ((byte[]) receivedChunks.get(0))[1]};
        String si = HexDump.bytesToHex(len);
        // The two header bytes give the payload length, and 2 is added for the header itself.
        int lenBytesExpected = HexDump.hexToInt(si) + 2;
        ArrayList chunks = new ArrayList();
        int chunkCount = 0;
        boolean readd = false;
        byte[] partialChunk = {};
        logError("lenBytesExpected" + lenBytesExpected);
        // For example, with an expected length of 7 and chunks of 4 and 6 bytes, the first chunk
        // fits (count 4), while the second pushes count to 10. It is then cut at end = 7 - 4 = 3:
        // three bytes join the message and the other three become partialChunk.
        for (byte[] bs : (ArrayList<byte[]>) receivedChunks) {
            size = bs.length;
            count += size;
            if (lenBytesExpected >= count) {
                chunks.add(bs);
                chunkCount++;
            } else {
                int start = count - size;
                int end = lenBytesExpected - start;
                logError("End = " + end);
                byte[] tmp = Arrays.copyOfRange(bs, 0, end);
                partialChunk = Arrays.copyOfRange(bs, end, bs.length);
                chunks.add(tmp);
                chunkCount++;
                readd = true;
                break;
            }
        }

        // Chunks are removed only when a whole message is present. If only 4 of 7 bytes have
        // arrived, nothing is removed, msg has length 4, nothing is sent, and the chunks wait for
        // the next read.
        if (count >= lenBytesExpected) {
            for (int i = 0; i < chunkCount; i++) {
                receivedChunks.remove(0);
            }
        }
        if (readd && partialChunk.length > 0) {
            // The split-off tail is put back at the front, where it starts the next message.
            receivedChunks.add(0, partialChunk);
        }
        byte[] msg = HexUtils.concatBytes(chunks);

        if (lenBytesExpected == msg.length) {
            Message m = handler.obtainMessage();
            m.arg1 = msg.length;
            m.obj = msg;
            // Complete messages go to the handler with what = 2 and arg1 set to the full length,
            // header included. Any remaining chunks are processed at once by recursion.
            m.what = 2;
            handler.sendMessage(m);
            logError("Messages Left in queue = " + receivedChunks.size());
            if (receivedChunks.size() > 0) {
                processReceived();
            }
        }

    }

    /**
     * Receive up to readBuffer.length bytes from the usb device and store them in the readbuffer.
     *
     * @return number of bytes received, or a negative value on failure
     */
    final int receiveBytes() {
        // The timeout is 40000 ms, so one read can block the send thread for up to 40 seconds.
        int timeout = 16 * 2500;
        int chunks = 0;
        Arrays.fill(readBuffer, (byte) 0);
        if (connection == null) {
            // A missing connection also stops the UsbSendThread loop through running, and the loop
            // then reports the -99 as a closed connection.
            running = false;
            logInfo("Connection is null, terminating thread, please reconnect");
            return -99;
        }
        // Returns the number of bytes read into readBuffer, or a negative value on error or
        // timeout.
        chunks = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, timeout);
        logInfo("receive bytes - bulkTransfer returned: " + chunks);
        if (chunks == 0) {
            logInfo("Got some data and size is 0..: " + chunks);
        }
        if (chunks >= 0) {
            logInfo("Got some data: " + chunks);
        } else {
            logInfo("-----USB---------Did not get any data: " + chunks);
        }

        return chunks;
    }


    final void setupEndpoints() {
        logError("Setting up connection");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            logInfo("Selecting Interface: " + i);

        /* We are looking for the "CDC DATA" interface class */
            if (device.getInterface(i).getInterfaceClass() == 0x0A /*USB_CLASS_CDC_DATA*/) {
                logInfo("Selecting Interface: CDC DATA");
                usbInterface = device.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    // the last bulk endpoint found in each direction is used
                    logInfo("Finding Endpoint");
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT &&
                            usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        logInfo("Output Found");
                        outEndpoint = usbInterface.getEndpoint(j);
                    }
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN &&
                            usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        logInfo("Input Found");
                        // This is a bulk input and is satisfactory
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

        // Posts what = 1 to the handler. arg1 is -2 when both bulk endpoints were found and -3
        // when either is missing.
        int msgWhat = 1;
        int arg1 = -99;

        if (inEndpoint != null && outEndpoint != null) {
            arg1 = -2;
        } else {
            arg1 = -3;
        }
        Message message = handler.obtainMessage();
        message.what = msgWhat;
        message.arg1 = arg1;
        handler.sendMessage(message);

    }


    /**
     * Disconnect from the USB connection.
     *
     * @param context used to unregister the broadcast receiver.
     *                Without a context the receiver stays registered and is only dropped.
     */
    void disconnect(Context context) {
        logInfo("Disconnect USB called with context " + context);
        // The send thread is stopped and the connection closed before the receiver is removed. The
        // interrupt ends the thread's sleep between reads.
        if (sendThread != null && sendThread.isAlive()) {
            sendThread.interrupt();
            sendThread = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (context != null && receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered. The finally block still clears the field in that case, but connected
                // keeps its old value.
                context.unregisterReceiver(receiver);
                connected = false;
                receiver = null;
            } catch (IllegalArgumentException e) {
                // the receiver was not registered
                return;
            } finally {
                receiver = null;
            }
        } else if (context == null && receiver != null) {
            logError("disconnecting with null context but mUsbReceiver still set!?");
            receiver = null;
        }
    }

}
