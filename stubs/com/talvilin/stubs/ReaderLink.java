// Stands in for: the MP200's end of the wire (its USB CDC bulk pipes, or its Bluetooth SPP stream).
// One thread per connection cuts the bytes the middleware sends into frames, hands them to Mp200Reader
// and writes the answers back one frame at a time, each only after the middleware has taken the last.
package com.talvilin.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

abstract class ReaderLink extends Thread {

    static final long INTER_BYTE_TIMEOUT_MS = 500;
    private static final long TAKE_TIMEOUT_MS = 5000;

    private final Mp200Reader reader;
    private final int generation;
    volatile boolean stopped;

    ReaderLink(Mp200Reader reader, String name) {
        super(name);
        setDaemon(true);
        this.reader = reader;
        this.generation = reader.generation;
    }

    /** Bytes from the middleware: count read, 0 if none yet, -1 once the connection is gone. */
    abstract int receive(byte[] buf) throws IOException, InterruptedException;

    /** Hand one frame to the middleware; return once it has taken it. */
    abstract void send(byte[] frame) throws IOException, InterruptedException;

    /** The connection ends (reader side). */
    void hangUp() {
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long lastByte = 0;
        try {
            while (!stopped && reader.generation == generation) {
                int n = receive(buf);
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    pending.write(buf, 0, n);
                    lastByte = System.currentTimeMillis();
                }
                byte[] p = pending.toByteArray();
                int used = 0;
                while (p.length - used >= 2) {
                    int size = (((p[used] & 0xFF) << 8) | (p[used + 1] & 0xFF)) + 2;
                    if (p.length - used < size) {
                        break;
                    }
                    for (byte[] answer : reader.handle(Arrays.copyOfRange(p, used, used + size), this)) {
                        send(answer);
                    }
                    used += size;
                }
                pending.reset();
                if (used < p.length && System.currentTimeMillis() - lastByte > INTER_BYTE_TIMEOUT_MS) {
                    send(Mp200Reader.reply(Mp200Reader.B_ERROR, Mp200Reader.B_COMMAND_TIMEOUT));  // frame never completed
                } else {
                    pending.write(p, used, p.length - used);
                }
                for (byte[] event = reader.nextEvent(this); event != null; event = reader.nextEvent(this)) {
                    send(event);
                }
            }
        } catch (IOException | InterruptedException e) {
            // connection gone
        }
        hangUp();
    }

    /** The SPP stream of one Bluetooth socket the middleware connected. */
    static final class Bluetooth extends ReaderLink {
        private final BluetoothSocket socket;
        private final PipedInputStream fromHost;
        private final PipedOutputStream toHost;
        private final InputStream hostInput;

        Bluetooth(Mp200Reader reader, BluetoothSocket socket) throws IOException {
            super(reader, "mp200-bluetooth");
            this.socket = socket;
            this.fromHost = shadowOf(socket).getOutputStreamSink();
            this.toHost = shadowOf(socket).getInputStreamFeeder();
            this.hostInput = socket.getInputStream();
        }

        @Override
        int receive(byte[] buf) throws IOException, InterruptedException {
            int available = fromHost.available();
            if (available > 0) {
                int n = fromHost.read(buf, 0, Math.min(available, buf.length));
                synchronized (fromHost) {
                    fromHost.notifyAll();      // wake a middleware write waiting for pipe space
                }
                return n;
            }
            if (!socket.isConnected()) {
                return -1;
            }
            Thread.sleep(1);
            return 0;
        }

        @Override
        void send(byte[] frame) throws IOException, InterruptedException {
            toHost.write(frame);
            toHost.flush();
            long deadline = System.currentTimeMillis() + TAKE_TIMEOUT_MS;
            while (hostInput.available() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
        }
        // When this thread ends the middleware's next read fails ("Pipe broken"): the link is lost.
    }

    /** The bulk pipes of the reader's USB CDC data interface; the UsbDeviceConnection shadow calls host*. */
    static final class Usb extends ReaderLink {
        private final BlockingQueue<byte[]> hostToDevice = new LinkedBlockingQueue<>();
        private final BlockingQueue<byte[]> deviceToHost = new LinkedBlockingQueue<>();
        private volatile byte[] partial;
        private int partialOffset;
        private volatile boolean gone;
        private final Runnable onHangUp;

        Usb(Mp200Reader reader, Runnable onHangUp) {
            super(reader, "mp200-usb");
            this.onHangUp = onHangUp;
        }

        @Override
        int receive(byte[] buf) throws InterruptedException {
            byte[] chunk = hostToDevice.poll(1, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return 0;
            }
            System.arraycopy(chunk, 0, buf, 0, chunk.length);
            return chunk.length;
        }

        @Override
        void send(byte[] frame) throws InterruptedException {
            deviceToHost.add(frame);
            long deadline = System.currentTimeMillis() + TAKE_TIMEOUT_MS;
            while (!(deviceToHost.isEmpty() && partial == null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
        }

        @Override
        void hangUp() {
            gone = true;
            if (!stopped) {
                onHangUp.run();
            }
        }

        /** bulkTransfer on the OUT endpoint. */
        int hostWrite(byte[] buffer, int offset, int length) {
            if (gone) {
                return -1;
            }
            if (length > 0) {
                hostToDevice.add(Arrays.copyOfRange(buffer, offset, offset + length));
            }
            return length;
        }

        /** bulkTransfer on the IN endpoint: -1 on timeout or when the device has gone, like the real call. */
        synchronized int hostRead(byte[] buffer, int offset, int length, int timeoutMs) {
            try {
                if (partial == null) {
                    long deadline = System.currentTimeMillis() + (timeoutMs <= 0 ? Long.MAX_VALUE / 2 : timeoutMs);
                    while (partial == null && !gone && System.currentTimeMillis() < deadline) {
                        partial = deviceToHost.poll(10, TimeUnit.MILLISECONDS);
                    }
                    partialOffset = 0;
                    if (partial == null) {
                        return -1;
                    }
                }
                int n = Math.min(length, partial.length - partialOffset);
                System.arraycopy(partial, partialOffset, buffer, offset, n);
                partialOffset += n;
                if (partialOffset == partial.length) {
                    partial = null;
                }
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
