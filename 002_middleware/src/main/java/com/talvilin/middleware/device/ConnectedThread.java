/*
 * Reads bytes from a Bluetooth socket on its own thread and rebuilds them into packets that start
 * with a two-byte length field. Each complete packet goes to the owning BluetoothConnection's
 * handler as message 2, and write sends bytes out and posts message 3. Every read is copied into
 * owner.pending, and run keeps counters (packet, num, packetSize) that record whether a packet
 * still needs more bytes. takePacket cuts one packet off the front of pending. cancel closes the
 * streams and socket, which ends the blocking read, and setStopped ends the loop between reads.
 */
package com.talvilin.middleware.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

class ConnectedThread extends Thread {
    /**
     * The socket, connected flag, pending chunk list, handler and log tag that this thread reads
     * and writes all live on owner.
     */
    final  BluetoothConnection owner;
    private InputStream  inputStream;
    private OutputStream outputStream;
    /**
     * Checked only at the top of each loop pass, so a change takes effect once the current read
     * returns.
     */
    private boolean stopped = false;

    void setStopped(boolean b) {
        stopped = b;
    }

    /**
     * The socket is stored on owner so cancel can close it later; if socket is null or either
     * stream fails to open, the matching stream field stays null.
     */
    ConnectedThread(BluetoothConnection out, BluetoothSocket socket) {
        owner = out;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        if (socket != null) {
            owner.socket = socket;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(owner.tag, "temp sockets not created", e);
            }
        } else {
            owner.logInfo("Socket is null!");
        }
        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * @param bytes packet to verify
     * @return true if LRC set properly
     */
    boolean isLrcValid(byte[] bytes) {
        // Works on hex text: the last two characters are the received check byte, and the first
        // four (the length bytes) and last two are left out of the checksummed data; for example
        // 00 03 11 22 33 checks 11 22 against 33.
        String packet = HexUtils.toHex(bytes);
        String expected = packet.substring(packet.length() - 2);
        String data = packet.substring(4, packet.length() - 2);
        byte[] b = HexUtils.hexToBytes(data);
        int check = HexUtils.checksum(b);
        String checkHex = Integer.toHexString(check);
        // Only the low byte of the checksum is compared; a one-character result is kept as is,
        // which parses to the same value.
        if (checkHex.length() >= 2) {
            checkHex = checkHex.substring(checkHex.length() - 2, checkHex.length()).toUpperCase();
        }
        int a = HexUtil.hexToInt(expected);
        int b1 = HexUtil.hexToInt(checkHex);
        return (b1 == a);
    }

    public void run() {
        owner.logInfo("Starting Connected Thread");
        owner.connected = true;
        int num = 0;
        int packet = 0;
        int packetTotal = 0;
        int packetSize = 0;
        // Discovery is cancelled first because an ongoing scan slows an open Bluetooth link.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        byte[] buffer = new byte[16384];
            while (!stopped) {
            try {
                buffer = new byte[buffer.length];
                owner.logMessage("....... waiting to receive bytes.......");
                SdkState.updaterWaitForReboot = false;
                // Blocks until data arrives; closing the stream from cancel makes it throw
                // IOException.
                int numRead = inputStream.read(buffer);
                owner.logMessage("....... received " + numRead + " bytes........");
                // num counts bytes received since the last emitted packet and is compared with
                // packetSize below.
                num += numRead;
                // A zero or negative count, including end of stream, just loops back to read
                // again.
                if (numRead <= 0) {  //No bytes read, wait again
                    owner.logMessage("No Bytes");
                    continue;
                }

                byte[] pReadBuff = Arrays.copyOfRange(buffer, 0, numRead);

                // Each chunk is queued before any takePacket call, because takePacket builds the
                // packet only from this list.
                owner.pending.add(pReadBuff);

                // packet is a flag that is nonzero while a packet whose header was seen still
                // needs bytes.
                if(packet != 0){
                    packetTotal += numRead;
                    // Example: packetSize 7, a first read of 4 bytes and a second of 3 bring num
                    // to 7, so the packet is cut from pending and sent with arg1 set to
                    // packetSize, and the counters reset; this path does not call isLrcValid.
                    if (num >= packetSize && packetSize != 3) {
                        byte[] pFinalPacket = takePacket();
                        // what 2 = bytes read, what 3 = bytes written
                        owner.handler.obtainMessage(2, packetSize, -1, pFinalPacket).sendToTarget();
                        packet = 0;
                        packetTotal = 0;
                        num = 0;
                        packetSize = 0;
                    } else if(packetSize==3){
                        byte[] pFinalPacket = takePacket();
                        owner.handler.obtainMessage(2, packetSize, -1, pFinalPacket).sendToTarget();
                        packet = 0;
                        packetTotal = 0;
                        num = 0;
                        packetSize = 0;
                        owner.pending = new ArrayList<byte[]>();
                    }

                } else {
                    // This is the first time through

                    String strBytes = HexDump.bytesToHex(new byte[]{buffer[0], buffer[1]});  //first two bytes hold the length
                    // Example: if the two bytes decode to 5, packetSize is 7, which takes in the
                    // length field itself.
                    packetSize = HexDump.hexToInt(strBytes) + 2; //2 is not included.

                    // Below 3 there is no room for the two length bytes plus the check byte, so
                    // the counters reset and all pending chunks are dropped.
                    if (packetSize < 3) { // length bytes plus LRC at minimum
                        owner.logMessage("Invalid packet length " + packetSize + ", discarding");
                        packet = 0;
                        packetTotal = 0;
                        num = 0;
                        packetSize = 0;
                        owner.pending = new ArrayList<byte[]>();
                        continue;
                    }

                    // A header chunk shorter than the declared size only sets the flag, because
                    // its bytes are already in pending.
                    if(numRead < packetSize) {
                        packet = 1;  //more data expected
                        byte[] pAddition = Arrays.copyOfRange(buffer, 0, numRead);
                        packetTotal += numRead;
                    }
                    else if(packet != 0) {
                        byte[] pFinalPacket = takePacket();
                        if (isLrcValid(pFinalPacket)) { // All good send buffer to middleware
                            owner.handler.obtainMessage(2, packetTotal + numRead, -1, pFinalPacket).sendToTarget();
                            owner.logInfo("Data processing..");

                            packet = 0;
                            packetTotal = 0;
                            num = 0;
                            packetSize = 0;
                            owner.pending = new ArrayList<byte[]>();
                        } else {
                            owner.logMessage("LRC did not check out, waiting for more");
                        }
                    }
                    else{
                        // The whole packet came in this read, so it is cut from pending, checked,
                        // and sent with arg1 set to the bytes read.
                        byte[] pFinalPacket = takePacket();
                        if (isLrcValid(pFinalPacket)){
                            owner.handler.obtainMessage(2, numRead, -1, pFinalPacket).sendToTarget();

                            packet = 0;
                            packetTotal = 0;
                            num = 0;
                            packetSize = 0;
                            owner.pending = new ArrayList<byte[]>();
                        } else {
                            // On a failed check the counters and pending are left as they are.
                            owner.logMessage("LRC did not check out, waiting for more");
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure means the link is gone, so owner is told and the loop exits at
                // once.
                owner.logInfo("IOException, disconnected " + e);
                owner.connectionLost();
                break;
            } catch (Exception e) {
                // Any other failure also reports the connection as lost, and setting stopped ends
                // the loop after this pass.
                owner.logInfo("Exception while reading, disconnecting");
                stopped = true;
                e.printStackTrace();
                owner.connectionLost();
            }
        }
        // Cleared whichever way the loop ends.
        owner.connected = false;
    }

    /**
     * Reads the packet length from the first two bytes of the first pending chunk, takes whole
     * chunks that fit inside the packet, and splits the chunk that crosses its end.
     */
    private byte[] takePacket(){
        byte byts[] = new byte[2];
        byts[0] = owner.pending.get(0)[0];
        byts[1] = owner.pending.get(0)[1];
        String strBytes = HexDump.bytesToHex(new byte[] {byts[0], byts[1]});  //first two bytes hold the length
        int packetSize = HexDump.hexToInt(strBytes) + 2 ; //2 is not included.

        ArrayList<byte[]> finalPacket = new ArrayList<byte[]>();
        boolean bNeg = false;
        int sizeTaken = 0;
        int total = 0;
        byte[] pAddition = new byte[0];
        for (byte[] b : owner.pending) {
            int lenPacket = b.length;
            total += lenPacket;
            // Example: packetSize 7 with chunks of 4 and 5 bytes; the first brings total to 4 and
            // is taken whole, the second brings it to 9, so start is 4 and end is 3, its first 3
            // bytes join the packet and the other 2 are kept.
            if(packetSize < total){
                //Set addition byte array to the array that needs to be returned to the pending list!
                int start = total - lenPacket;
                owner.logMessage("lenpacket = " + lenPacket);
                owner.logMessage("end = " + start);
                int end = (packetSize - start) ;
                byte[] pNeg = Arrays.copyOfRange(b, 0, end);
                pAddition = Arrays.copyOfRange(b, end, b.length);
                finalPacket.add(pNeg);
                bNeg = true;
                break;
            } else{
                sizeTaken++;
                finalPacket.add(b);
            }
        }

        for (int i = 0; i < sizeTaken; i++) {
            owner.pending.remove(0);
        }

        // The bytes past the packet end go to the front of pending so the next packet starts with
        // them.
        if(bNeg && pAddition.length > 0){
            owner.pending.add(0, pAddition);
        }

        return HexUtils.concatBytes(finalPacket);

    }

    @SneakyThrows
    void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
            owner.handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
        } catch (IOException e) {
            owner.logInfo("IOException, error writing to bluetooth, normal if disconnect is called");
            throw new ErrorCodeException(UpdateError.BT_ERROR_WRITING, "IOException in BTHandler.write()", e);
        }
    }

    boolean cancelled = false;
    /**
     * Closes this thread's streams, then the socket's streams and the socket, and nulls each
     * reference so a second call skips it; interrupt comes last, and a failure while closing is
     * rethrown with BT_ERROR_CLOSING_SOCKET.
     */
    @SneakyThrows
    void cancel(boolean s) throws ErrorCodeException {
        owner.logMessage("Canceling COnnected Thread");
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
            if (owner.socket != null) { //If it's a BT connection close that too
                owner.socket.getInputStream().close();
                owner.socket.getOutputStream().close();
                owner.socket.close();
                owner.socket = null;
            }
            this.interrupt();
        } catch (IOException e) {
            throw new ErrorCodeException(UpdateError.BT_ERROR_CLOSING_SOCKET, "IOException in BTHandler.write()", e);
        }
    }
}
