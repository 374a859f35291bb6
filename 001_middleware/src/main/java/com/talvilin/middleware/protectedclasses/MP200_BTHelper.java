/*
 * Opens an RFCOMM link to a bonded MP200 on a background Link thread, sends bytes through that
 * link's output stream, and splits the received byte stream into frames that are posted to the
 * data handler. connect(Context) picks the device. connect(BluetoothDevice) replaces any current
 * Link while holding the object lock, and stop() closes it. The Link's volatile fields are written
 * on its own thread and read by write() and stop() on other threads. Its stopped flag tells a
 * requested close apart from a failure, so only unexpected endings post what=6 or what=7.
 */
package com.talvilin.middleware.protectedclasses;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth (SPP) link to the MP200. It reports to the data handler: what=1 with arg1 -1 (connecting) or
 * -2 (connected), what=4 the device name, what=6 connection failed, what=7 connection lost, what=3 bytes
 * written, and what=2 each complete received frame [length hi][length lo][body][LRC] (length = body + LRC).
 */
class MP200_BTHelper {
    /**
     * The standard Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String TAG = MP200_BTHelper.class.getSimpleName();
    private final MP200_DataHandler dataHandler;
    private final UELogP logs;
    /**
     * The current connection thread, or null; it is only replaced or cleared under the object's
     * lock.
     */
    private Link link;

    MP200_BTHelper(MP200_DataHandler dataHandler, OnLog logger) {
        this.dataHandler = dataHandler;
        this.logs = new UELogP(logger);
    }

    /**
     * Connects to the first bonded device whose name contains "MP200".
     */
    void connect(Context context) throws MP200_BaseMiddlewareException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter(); // null: no Bluetooth
        if (adapter != null) {
            // The first bonded device whose name matches wins, in the set's iteration order. When
            // there is no adapter or no match, control falls through to NO_DEVICES_FOUND.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().contains("MP200")) {
                    connect(device);
                    return;
                }
            }
        }
        throw new MP200_BaseMiddlewareException(SOME_ERROR.NO_DEVICES_FOUND, "No bonded MP200 found for Bluetooth");
    }

    /**
     * Closes any open link and connects to the device on a new thread.
     */
    synchronized void connect(BluetoothDevice device) {
        // Closing the old link first keeps two Link threads from sharing the field. The old
        // thread's stopped flag is set, so it posts no failure or loss.
        stop();
        link = new Link(device);
        // This is posted before the thread starts, so "connecting" is queued ahead of any
        // connected or failed message from that thread.
        post(1, -1, null);
        link.start();
    }

    synchronized void stop() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    void write(byte[] out) throws MP200_BaseMiddlewareException {
        OutputStream stream;
        // Only the stream is fetched under the lock. The write itself runs outside it, so a
        // blocking write does not hold up stop() or connect().
        synchronized (this) {
            stream = link == null ? null : link.out;
        }
        // out is set only after the socket connects and is nulled by close(), so null covers both
        // "not yet connected" and "closed".
        if (stream == null) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.NOT_CONNECTED, "Bluetooth write while not connected");
        }
        try {
            stream.write(out);
        } catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.BT_ERROR_WRITING, "IOException in MP200_BTHelper.write()", e);
        }
        // Written bytes are reported only after a successful write; a failed write posts nothing.
        post(3, out.length, out);
    }

    private void post(int what, int arg1, Object obj) {
        // arg2 is always -1; only what, arg1 and obj carry data.
        dataHandler.obtainMessage(what, arg1, -1, obj).sendToTarget();
    }

    private class Link extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because close() may run on the caller's thread while run() reads these fields
         * on the Link thread.
         */
        private volatile boolean stopped;
        private volatile BluetoothSocket socket;
        private volatile OutputStream out;

        Link(BluetoothDevice device) {
            super("MP200_BTHelper");
            this.device = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect() blocks. A stop() during it closes the socket, which makes connect()
                // throw, and since stopped is then true no failure is posted.
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                if (!stopped) {
                    logs.log2(TAG, "Bluetooth connect failed: " + e.getMessage());
                    close();
                    post(6, 0, null);
                }
                return;
            }
            if (stopped) { // stop() came while connecting
                close();
                return;
            }
            // The device name is queued before the connected state (what=1, arg1 -2).
            post(4, 0, device.getName());
            post(1, -2, null);
            try {
                readFrames(in);
            } catch (IOException e) {
                logs.log2(TAG, "Bluetooth read ended: " + e.getMessage());
            }
            // The read loop ends on end of stream, an IOException or stop(). Only an ending that
            // stop() did not request posts "connection lost".
            if (!stopped) {
                close();
                post(7, 0, null);
            }
        }

        // Posts every complete frame; a frame split over several reads is joined first.
        private void readFrames(InputStream in) throws IOException {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            // stopped is checked after each read, so bytes that arrive once stop() has been called
            // are dropped.
            while ((count = in.read(buffer)) >= 0 && !stopped) {
                pending.write(buffer, 0, count);
                byte[] data = pending.toByteArray();
                int start = 0;
                while (data.length - start >= 2) {
                    // The two big-endian header bytes count the body plus LRC, and 2 is added for
                    // the header itself: 00 05 gives a 7-byte frame (header, 4 body bytes, LRC).
                    int frameLength = (((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF)) + 2;
                    // An incomplete frame stays in pending until later reads complete it.
                    if (data.length - start < frameLength) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(data, start, start + frameLength);
                    post(2, frame.length, frame);
                    start += frameLength;
                }
                // Only the unconsumed tail is kept. For example, with 10 buffered bytes and a
                // first frame of 7, the last 3 bytes carry over to the next read.
                pending.reset();
                pending.write(data, start, data.length - start);
            }
        }

        void close() {
            // stopped is set first so that run() treats the socket error this close causes as
            // requested. Nulling out makes later write() calls throw NOT_CONNECTED.
            stopped = true;
            out = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                logs.log2(TAG, "Closing the Bluetooth socket failed: " + e.getMessage());
            }
        }
    }
}
