/*
 * Runs one USB session on its own thread. It sends the first message through UsbHelper.bulkSend
 * and then reads repeatedly into the helper's buffer, passing each read to processReceived until
 * reading fails, running becomes false, or the thread is interrupted.
 */
package com.talvilin.middleware.device;

import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.util.Arrays;

class UsbSendThread extends Thread {
    final UsbHelper usbHelper;

    private UsbEndpoint endpoint;
    private byte[] data;

    public UsbSendThread(UsbHelper helper, UsbEndpoint endpoint, byte[] data){
        usbHelper = helper;
        this.endpoint = endpoint;
        this.data = data;
    }

    @Override
    public void run() {
        // send the data, then process incoming data until stopped
        int sentBytes = usbHelper.bulkSend(data);
        String sent = Integer.toString(sentBytes);
        usbHelper.logInfo("Sent = " + sent);
        // running is set to true here, so reading resumes even if an earlier session had stopped
        // it.
        usbHelper.running = true;
        // When the first send fails, the thread ends without reading anything.
        if (sentBytes >= 0) {
            int receivedBytes = -98;

            while (usbHelper.running) {
                receivedBytes = usbHelper.receiveBytes();

                // wait for 10mS
                try {
                    // The 10 ms pause runs after each read. An interrupt during it, such as the
                    // one disconnect sends, ends the thread on either branch.
                    Thread.sleep(10);
                } catch (InterruptedException exception) {
                    if (Thread.interrupted()) {
                        return;
                    }

                    // notify the developer
                    usbHelper.logInfo("USB connection thread interrupted");

                    return;
                }

                // handle a data error
                if (receivedBytes < 0) {
                    usbHelper.logInfo("!!!!!Received negative bytes in UBSHelper!!!!! = " + receivedBytes);
                    usbHelper.listener.onError(new ErrorCodeException(UpdateError.USB_CONNECTION_CLOSED,
                                "USB Device closed, cannot send data"), true
                    );
                    break;
                } else if (receivedBytes >= 0) {
                    usbHelper.logError("RCV BYTES1 = " + receivedBytes);

                    // no error, copy the received data
                    byte[] readBytes = Arrays.copyOfRange(usbHelper.readBuffer, 0, receivedBytes);
                    usbHelper.logError("Done waiting");
                    usbHelper.logError("RCV BYTES2 = " + readBytes);
                    usbHelper.logError("readBytes Length = " + readBytes.length);
                    usbHelper.receivedChunks.add(readBytes);
                    try {
                        usbHelper.processReceived();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
