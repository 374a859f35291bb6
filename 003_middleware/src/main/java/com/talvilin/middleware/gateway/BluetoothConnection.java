/*
 * Keeps one serial-port (SPP UUID) RFCOMM link to a bonded device whose name contains "MP200" and
 * reports to a Handler with message codes: 1 state change, 2 data received, 3 bytes sent, 4 device
 * connected, 6 connect failed, 7 connection lost. connect() finds the device and calls
 * connectToDevice(), which starts a ConnectThread. On success that thread hands its socket to
 * onSocketConnected(), which starts a ConnectedThread and moves the state from -1 (connecting) to
 * -2 (connected). The ConnectedThread blocks on reads, queues each chunk in receivedPackets and
 * cuts length-prefixed messages out with extractMessage(). write() sends only in state -2, and
 * stop() closes both threads and returns the state to 0.
 */
package com.talvilin.middleware.gateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with a
 * device, and a thread for performing data transmissions when connected.
 */
class BluetoothConnection {
    // Debugging
    private final String tag = BluetoothConnection.class.getSimpleName();
    // Member fields
    private final BluetoothAdapter adapter;
    /**
     * Source for the LogHelper that the logging helpers create on first use.
     */
    private final OnLog logListener;
    /**
     * Set by connectToDevice(); cleared when the attempt succeeds, by stop(), or when a newer
     * attempt replaces it.
     */
    private ConnectThread clientThread;
    /**
     * Owner of the live streams; a new one is created each time a socket connects.
     */
    private ConnectedThread connectedThread;
    /**
     * Standard Serial Port Profile UUID, so the socket targets the remote device's SPP service
     * record.
     */
    private final UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Socket of the current connection, set in the ConnectedThread constructor and closed and
     * cleared by ConnectedThread.cancel(); ConnectThread keeps its own socket field.
     */
    private BluetoothSocket socket;
    /**
     * Connection state: 0 none, -1 connecting, -2 connected; write() drops data unless it is -2.
     */
    private int state;
    /**
     * True from a successful connect until stop(), a failed attempt or a lost link; connect()
     * refuses to run while it is set. Written from the worker threads as well.
     */
    private boolean connected;
    /**
     * Set when socket creation, a connect attempt or a close fails.
     */
    private boolean connectFailed;
    /**
     * Target of every status, data and error message this class posts.
     */
    private final Handler handler;
    private LogHelper debugLog;
    /**
     * Gate for all four logging helpers; while false they neither log nor create debugLog.
     */
    private boolean loggingEnabled = false;
    /**
     * Snapshot of the bonded devices, refilled on each findMP200Device() call.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * Raw read chunks in arrival order, shared by run() and extractMessage() on the
     * ConnectedThread; the front chunk is taken to begin with a message's two-byte length prefix.
     */
    private ArrayList<byte[]> receivedPackets = new ArrayList<byte[]>();

    /**
     * Constructor. Prepares a new Bluetooth connection manager.
     *
     * @param handler A Handler to send messages back to the UI Activity
     */
    BluetoothConnection(Handler handler, OnLog log) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a handler, a Handler bound to the calling thread's Looper is created so later
        // posts still have a target; this needs the constructor to run on a thread with a Looper.
        if (handler == null) {
            logDebug("Handler is null");
            this.handler = new Handler();
        } else {
            this.handler = handler;
        }
        this.logListener = log;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // Stored under the object lock so write() sees the new value; the handler gets what=1 with
        // the state in arg1, e.g. obtainMessage(1, -2, -1) once connected.
        this.state = state;
        // Give the new state to the Handler so the UI Activity can update
        logDebug("Sending Message set state " + state);
        // 1: state change
        handler.obtainMessage(1, state, -1)
                .sendToTarget();
    }

    /**
     * Connects to the first bonded MP200 device.
     */
    synchronized void connect(Context context) {
        logDebug("Connect called, is connected?" + connected);
        // A second connect while connected is rejected with ALREADY_CONNECTED instead of
        // restarting the link.
        if (connected) {
            throw sneakyThrow(new MiddlewareException2(
                    ErrorCode.ALREADY_CONNECTED,
                    "Connect called when the BT Device is already connected. "));
        }
        BluetoothDevice dev = findMP200Device();

        if (dev != null) {
            // The name is published to MiddlewareState before the attempt begins, so it is set
            // even if the connection later fails.
            MiddlewareState.deviceName = dev.getName();
            logInfo("User Requested Connect." + dev.getName());

            connectToDevice(dev);

        } else {
            throw sneakyThrow(new MiddlewareException2(ErrorCode.NO_DEVICES_FOUND,
                    "The BT Device was not found when trying to connect"));
        }
    }

    /**
     * Returns the first bonded device, in the bonded set's iteration order, whose name contains
     * "MP200", or null. A bonded device may report a null name, hence the check.
     */
    private BluetoothDevice findMP200Device() {

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter
                .getDefaultAdapter().getBondedDevices();
        devices = new ArrayList<BluetoothDevice>(pairedDevices);
        for (BluetoothDevice dev : devices) {

            String name = dev.getName();
            logInfo("Device = " + dev.getAddress() + " , " + dev.getName());
            if (name != null && name.contains("MP200")) {
                return dev;
            }

        }
        return null;
    }

    /**
     * Log for dev
     */
    private void logInfoTagged(String tag, String msg) {
        // Logs only while loggingEnabled is true; the LogHelper is created on the first logged
        // line and reused afterwards.
        if (loggingEnabled) {
            if (debugLog == null) {
                debugLog = new LogHelper(logListener);
            }

            debugLog.logInfo(tag, msg);
        }
    }

    /**
     * Log for dev
     */
    private void logDebugTagged(String tag, String msg) {
        if (loggingEnabled) {
            if (debugLog == null) {
                debugLog = new LogHelper(logListener);
            }

            debugLog.logDebug(tag, msg);
        }
    }

    /**
     * Log for dev
     */
    private void logInfo(String msg) {
        if (loggingEnabled) {
            if (debugLog == null) {
                debugLog = new LogHelper(logListener);
            }

            // Same lazy pattern as logInfoTagged, tagged with the runtime class name.
            debugLog.logInfo(this.getClass().getSimpleName(), msg);
        }
    }

    private void logDebug(String msg) {
        if (loggingEnabled) {
            if (debugLog == null) {
                debugLog = new LogHelper(logListener);
            }

            debugLog.logDebug(this.getClass().getSimpleName(), msg);
        }
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    synchronized void connectToDevice(BluetoothDevice device) {
        logInfo("Connect Called with context");

        // -1: connecting
        if (state == -1) {
            // An attempt still in progress is cancelled, closing its socket so its blocking
            // connect() fails, before a new one starts.
            if (clientThread != null) {
                clientThread.cancel();
                clientThread = null;
            }

        }

        // Any live connection is torn down too; a close failure is only logged so the new attempt
        // still starts.
        if (connectedThread != null) {
            try {
                connectedThread.cancel(false);
            }

            catch (MiddlewareException2 e) {
                logDebug("BaseMiddlewareException caught: " + e.getDevReason());
            }

            connectedThread = null;
        }

        // The ConnectThread constructor creates the RFCOMM socket here, on the caller's thread and
        // under this lock; the blocking connect happens later in run().
        clientThread = new ConnectThread(device);
        clientThread.start();
        // Because this method still holds the lock, a failing ConnectThread's setState(0) waits
        // until -1 has been posted, so the handler sees connecting before none.
        setState(-1);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    private synchronized void onSocketConnected(BluetoothSocket socket,
                                                BluetoothDevice device) {
        logDebug("Connected btsocket");

        // Cancel the thread that completed the connection
        if (clientThread != null) {
            // Any ConnectThread still recorded is cancelled. The one that just succeeded has
            // already nulled clientThread, so the socket it handed in stays open.
            clientThread.cancel();
            clientThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            try {
                connectedThread.cancel(false);
            } catch (MiddlewareException2 ex) {
                ex.printStackTrace();
            }
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        // The new thread takes over the socket and starts blocking reads at once.
        connectedThread.start();

        // Send the name of the connected device back to the UI Activity
        logDebug("Sending Message to handler: " + handler);
        // 4: device connected
        Message msg = handler
                .obtainMessage(4);
        // what=4 carries the device name in obj.
        msg.obj = device.getName();
        handler.sendMessage(msg);

        // -2: connected
        setState(-2);
        connected = true;
    }

    /**
     * Stop all threads
     */
    synchronized void stop() {
        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
        if (connectedThread != null) {
            // The stop flag is set first so run() ends its loop; closing the streams in cancel()
            // is what makes the blocked read return with an IOException, which run() reports
            // through onConnectionLost().
            connectedThread.setStopped(true);
            try {
                connectedThread.cancel(false);
            } catch (MiddlewareException2 ex) {
                ex.printStackTrace();
            }
            connectedThread = null;
        }
        // The flag and state are cleared even if closing failed.
        connected = false;
        // 0: none
        setState(0);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#writeBytes(byte[])
     */
    void write(byte[] out) throws MiddlewareException2 {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Outside the connected state the bytes are silently dropped, with no exception.
            if (state != -2)
                return;
            // The reference is copied under the lock and the write done outside it, so a blocking
            // write does not hold the monitor that stop() and connectToDevice() need; r keeps
            // pointing at the old thread even if stop() clears the field meanwhile.
            r = connectedThread;
        }

        // Perform the write unsynchronized
        logDebug("..Writing " + out.length + " Bytes..");
        logDebugTagged(tag, "Write: " + HexUtils.toHex(out));
        // A write failure comes back from writeBytes as a BT_ERROR_WRITING MiddlewareException2.
        r.writeBytes(out);
        logDebug("..Written..");
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void onConnectFailed() {
        // Called unsynchronized from ConnectThread; the handler gets what=6 with the text under
        // the "toast" key, then state 0.
        connected = false;
        // Send a failure message back to the Activity
        logDebug("Sending Message Unable to connect device");
        Message msg = handler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(0);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void onConnectionLost() {
        connected = false;
        logDebug("Sending Message connection lost");

        // State 0 is posted before what=7, the reverse of onConnectFailed's order.
        setState(0);

        // A RuntimeException while posting is only logged, so the reading thread still exits
        // normally.
        try {
            // Send a failure message back to the Activity
            Message msg = handler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Device connection was lost");
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (RuntimeException ex) {
            logInfo("runtime exception, Connection lost");
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original exception propagates unchanged without a throws clause; the return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the given
            // BluetoothDevice

            try {
                // Only prepares a socket for the SPP service; no connection is made until run().
                // On failure socket stays null and run() reports a failed connect.
                tmp = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException e) {
                connectFailed = true;
                logInfoTagged(tag, "create() failed");
            }
            socket = tmp;
        }

        @Override
        public void run() {
            Log.i(tag, "BEGIN mConnectThread");
            setName("ConnectThread");
            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();
            // Null here means creation failed in the constructor or cancel() has already closed
            // the socket.
            if (socket == null) {
                connectFailed = true;
                logInfo("Connection error, socket is null, possibly paired but out of range");
                onConnectFailed();
                return;
            }
            // Make a connection to the BluetoothSocket
            try {

                logDebug("Trying to connect");
                // Blocks until the link is up or fails; cancel() closing the socket from another
                // thread also ends it with an IOException.
                socket.connect();
                logDebug("Past connect");

            } catch (IOException e) {
                logInfo("Connection Failed");
                e.printStackTrace();
                // Close the socket
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    logInfo("Connection Failed, socket closed");
                } catch (IOException e2) {
                    connectFailed = true;
                    Log.e(tag, "unable to close() socket during connection failure",
                            e2);
                } catch (NullPointerException e2) {
                    // A NullPointerException here can come from cancel() on another thread nulling
                    // socket between the check and close(); the thread pauses 10 ms and closes the
                    // socket only if interrupted while waiting.
                    Log.e(tag, "disconnect called before connected, waiting..", e2);

                    try {
                        synchronized (this) {
                            wait(10);
                        }
                    } catch (InterruptedException e3) {
                        try {
                            socket.close();
                        } catch (IOException e4) {
                            connectFailed = true;
                            Log.e(tag, "unable to close() socket during connection failure",
                                    e4);
                        }
                    }

                }
                // Every failure path ends in onConnectFailed(), which posts what=6 and state 0.
                onConnectFailed();
                return;
            }
            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                // Clearing clientThread under the outer lock before onSocketConnected() keeps that
                // method from cancelling this thread and closing the socket it is about to hand
                // over.
                clientThread = null;
            }
            logInfo("Connected");
            connected = true;
            // Start the connected thread
            onSocketConnected(socket, device);
            connected = true;
        }

        /**
         * Closes and forgets the socket; from another thread this aborts a blocking connect() in
         * run(), which then reports a failed connect.
         */
        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                connectFailed = true;
                Log.e(tag, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all
     * incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * Loop guard for run(); set by stop() and by run() itself after a non-I/O exception.
         */
        private boolean stopped = false;

        void setStopped(boolean bool) {
            stopped = bool;
        }

        ConnectedThread(BluetoothSocket socket) {

            if (socket != null) {

                // Also published to the outer socket field, which cancel() closes.
                BluetoothConnection.this.socket = socket;

                InputStream tmpIn = null;
                OutputStream tmpOut = null;

                // Get the BluetoothSocket input and output streams
                try {
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();
                } catch (IOException e) {
                    Log.e(tag, "temp sockets not created", e);
                }
                // A null inputStream left by a failure here makes the first read throw, which
                // run() handles as a lost connection.
                inputStream = tmpIn;
                outputStream = tmpOut;
            } else {
                logInfo("Socket is null!");
            }
        }

        /**
         * Compares the message's last byte with HexUtils.checksum over the bytes between the
         * two-byte length prefix and that last byte, working on hex text: the last two characters
         * are the received value, and characters 4 to length-2 are parsed back into the checked
         * bytes. Only the last two hex digits of the computed value are compared, e.g. 1a7 is
         * compared as A7.
         */
        boolean checkLrc(byte[] message) {

            String msgHex = HexUtils.toHex(message);

            String rcvdLrc = msgHex.substring(msgHex.length() - 2);
            String calcLrc = Integer.toHexString(HexUtils.checksum(HexUtils
                    .hexToBytes(msgHex.substring(4, msgHex.length() - 2))));

            // A one-digit result is left unchanged.
            if (calcLrc.length() >= 2) {
                calcLrc = calcLrc.substring(calcLrc.length() - 2, calcLrc.length())
                        .toUpperCase();
            }
            int i = HexUtil.hexToInt(rcvdLrc);
            int j = HexUtil.hexToInt(calcLrc);
            return j == i;
        }

        public void run() {
            logInfo("Starting Connected Thread");
            connected = true;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            int pktLen = 0;
            int numBytesRead = 0;
            int totalBytesRead = 0;
            int receivedBytes = 0;
            boolean dataProcessing = false;

            byte[] buffer = null;
            // Keep listening to the InputStream while connected
            while (!stopped) {
                // A fresh buffer each pass, so after a one-byte read buffer[1] reads as 0 rather
                // than a stale byte.
                buffer = new byte[16384];

                try {
                    // Read from the InputStream

                    logDebug("....... waiting to receive bytes.......");
                    MiddlewareState.isDebugMode = false;
                    // Blocks until data arrives; closing the socket from cancel() ends it with an
                    // IOException.
                    int numBytes = inputStream.read(buffer);

                    logDebug("....... received " + numBytes + " bytes........");

                    // Counts the bytes of the current message across reads, including its first
                    // chunk.
                    receivedBytes += numBytes;

                    if (numBytes > 0) {

                        byte[] currentMessage = Arrays.copyOfRange(buffer, 0, numBytes);
                        // Every chunk is queued before framing, so extractMessage() can join
                        // messages that span reads.
                        receivedPackets.add(currentMessage);

                        // dataProcessing means a message's length prefix has been read but not yet
                        // all of its pktLen bytes.
                        if (dataProcessing) {

                            numBytesRead += numBytes;
                            // Example: pktLen 12 with reads of 5 then 7 bytes; the second read
                            // brings receivedBytes to 12, and the joined 12 bytes go out as what=2
                            // with arg1 12. No LRC check is made on this path, surplus bytes stay
                            // queued, and a shorter total keeps the loop reading.
                            if ((receivedBytes >= pktLen) && (pktLen != 3)) {
                                byte[] tempBytes = extractMessage();
                                // 2: data received
                                handler.obtainMessage(
                                        2, pktLen,
                                        -1, tempBytes).sendToTarget();
                                dataProcessing = false;

                                totalBytesRead = 0;
                                numBytesRead = 0;
                                receivedBytes = 0;
                                pktLen = 0;
                            } else if (pktLen == 3) {
                                handler.obtainMessage(
                                        2, pktLen,
                                        -1, extractMessage()).sendToTarget();
                                dataProcessing = false;

                                totalBytesRead = 0;
                                numBytesRead = 0;
                                receivedBytes = 0;
                                pktLen = 0;
                                receivedPackets = new ArrayList<byte[]>();

                            }
                        } else {

                            // The first two bytes hold the message length
                            byte[] hexVal = new byte[2];
                            // The prefix comes from this read's buffer, not the queue; pktLen adds
                            // the two prefix bytes, so a field decoding to 10 gives 12.
                            hexVal[0] = buffer[0];
                            hexVal[1] = buffer[1];

                            String length = HexDump.bytesToHex(hexVal);
                            pktLen = HexDump.hexToInt(length) + 2;

                            // A short first read starts a multi-read message, and its bytes stay
                            // queued.
                            if ((numBytes < pktLen)) {
                                dataProcessing = true;

                                Arrays.copyOfRange(buffer, 0, numBytes);

                                totalBytesRead += numBytes;
                            } else if (dataProcessing) {
                                byte[] tempBytes = extractMessage();
                                if (checkLrc(tempBytes)) {
                                    handler.obtainMessage(
                                            2, totalBytesRead
                                                    + numBytes, -1, tempBytes).sendToTarget();
                                    logInfo("Data processing..");
                                    dataProcessing = false;

                                    totalBytesRead = 0;
                                    numBytesRead = 0;
                                    receivedBytes = 0;
                                    pktLen = 0;

                                    receivedPackets = new ArrayList<byte[]>();
                                } else {
                                    logDebug("LRC did not check out, waiting for more");
                                }
                            } else {
                                // A read holding the whole message is checked with checkLrc and
                                // posted as what=2 with arg1 numBytes, or dropped if the check
                                // fails; either way counters and queue reset, so bytes after the
                                // first message in this read are discarded.
                                byte[] tempBytes = extractMessage();
                                if (checkLrc(tempBytes)) {
                                    handler.obtainMessage(
                                            2, numBytes,
                                            -1, tempBytes).sendToTarget();
                                    dataProcessing = false;
                                } else {
                                    logDebug("LRC did not check out, discarding message");
                                }

                                totalBytesRead = 0;
                                numBytesRead = 0;
                                receivedBytes = 0;
                                pktLen = 0;

                                receivedPackets = new ArrayList<byte[]>();
                            }
                        }

                    } else {
                        // Zero or negative counts post nothing, and the loop reads again.
                        logDebug("No Bytes");
                        continue;
                    }
                } catch (IOException e) {
                    // An I/O failure, including the one caused by cancel() closing the streams,
                    // ends the thread after reporting the loss.
                    logInfo("IOException, disconnected " + e);
                    onConnectionLost();
                    return;
                } catch (Exception e) {
                    // Any other exception, such as a parse failure in checkLrc or extractMessage,
                    // also reports the loss; stopped makes the while test fail, so connected is
                    // cleared below.
                    logInfo("Exception while reading, disconnecting");
                    stopped = true;
                    e.printStackTrace();
                    onConnectionLost();
                }
            }
            connected = false;
        }

        /**
         * Cuts one message off the front of receivedPackets: the first chunk's first two bytes
         * give packetLen, whole chunks are taken while they fit, and the chunk that crosses the
         * end is split, with its tail put back at the front. Example: packetLen 12 and chunks of 5
         * and 10 take 5, then 7 of the 10, leaving a 3-byte chunk queued. With fewer than
         * packetLen bytes queued, all of them are returned. The first chunk must hold at least two
         * bytes.
         */
        private byte[] extractMessage() {

            byte[] hexVal = new byte[2];
            hexVal[0] = receivedPackets.get(0)[0];
            hexVal[1] = receivedPackets.get(0)[1];

            String length = HexDump.bytesToHex(hexVal);
            int packetLen = HexDump.hexToInt(length) + 2;

            ArrayList<byte[]> parts = new ArrayList<byte[]>();

            int lenPacket = 0;
            int index = 0;
            boolean breakPoint = false;
            byte[] remainder = new byte[]{};
            for (byte[] packet : receivedPackets) {
                lenPacket += packet.length;

                if (packetLen >= lenPacket) {
                    parts.add(packet);
                    index++;
                } else {

                    // end is the byte count before this chunk; a chunk starting exactly at
                    // packetLen gets answer 0, adds an empty part and is put back whole.
                    int end = lenPacket - packet.length;

                    logDebug("lenpacket = " + packet.length);
                    logDebug("end = " + end);
                    // Bytes of this packet that still belong to the message
                    int answer = packetLen - end;

                    byte[] messagePart = Arrays.copyOfRange(packet, 0, answer);
                    remainder = Arrays.copyOfRange(packet, answer, packet.length);

                    parts.add(messagePart);
                    index++;
                    breakPoint = true;
                    break;
                }
            }
            // Consumed chunks, including the split one, are removed from the front before the
            // remainder is reinserted.
            for (int i = 0; i < index; i++) {
                receivedPackets.remove(0);
            }
            if (breakPoint && remainder.length > 0) {
                receivedPackets.add(0, remainder);
            }
            return HexUtils.concatBytes(parts);
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        void writeBytes(byte[] buffer) {
            try {
                // Blocking write to the socket; on success the same array is echoed to the handler
                // as what=3.
                outputStream.write(buffer);
                // Share the sent message back to the UI Activity
                handler.obtainMessage(3, -1, -1,
                        buffer).sendToTarget();
            } catch (IOException e) {
                logInfo("IOException, error writing to bluetooth, normal if disconnect is called");
                // Wrapped as BT_ERROR_WRITING and rethrown unchecked via sneakyThrow, so it
                // reaches the caller of write().
                throw sneakyThrow(new MiddlewareException2(ErrorCode.BT_ERROR_WRITING,
                        "IOException in BTHandler.write()", e));
            }
        }

        /**
         * Closes the thread's streams, then the outer socket's streams and the socket itself (this
         * class has no socket field of its own), then interrupts the thread; each closed field is
         * nulled, so a second cancel skips it.
         */
        void cancel(boolean throwException) throws MiddlewareException2 {

            logDebug("Canceling COnnected Thread");
            cancelled = true;

            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (socket != null) {
                    socket.getInputStream().close();
                    socket.getOutputStream().close();
                    socket.close();
                    socket = null;
                }
                this.interrupt();
            } catch (IOException e) {
                // Reported as BT_ERROR_CLOSING_SOCKET and the interrupt is skipped; every caller
                // in this file catches it, logs it and carries on.
                throw new MiddlewareException2(ErrorCode.BT_ERROR_CLOSING_SOCKET,
                        "IOException in BTHandler.write()", e);
            }
        }

        boolean cancelled = false;

    }
}
