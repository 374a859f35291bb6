package com.talvilin.middleware.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

    class ConnectThread extends Thread {
    private BluetoothSocket socket;
    private final BluetoothDevice device;
    final BluetoothConnection owner;

        /**
         * Instansiates a thread that will attempt to connect to the device
         * @param btConnection Instance of the parent connection
         * @param device Instance of the remote device
         */
        ConnectThread(BluetoothConnection btConnection, BluetoothDevice device) {
            owner = btConnection;
        this.device = device;
        BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(btConnection.sppUuid);
            } catch (IOException e) {
                owner.connectFailed = true;
                owner.logWithTag(owner.tag, "create() failed");
            }
            socket = tmp;
        }

        @Override
        public void run() {
            android.util.Log.i(owner.tag, "BEGIN mConnectThread");
            setName("ConnectThread");
            // Cancel discovery before connecting
            owner.adapter.cancelDiscovery();
            if (socket == null){
                owner.connectFailed = true;
                owner.logInfo("Connection error, socket is null, possibly paired but out of range");
                //Handle as connection fail
                owner.connectionFailed();
                return;
            }

            // Make a connection to the BluetoothSocket
            try {
                owner.logMessage("Trying to connect");
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
                owner.logMessage("Past connect");
            } catch (IOException e) {
                owner.logInfo("Connection Failed");
                e.printStackTrace();
                // Close the socket
                try {
                    if(socket != null) {
                        socket.close();
                    }
                    owner.logInfo("Connection Failed, socket closed");
                } catch (IOException e2) {
                    owner.connectFailed = true;
                    android.util.Log.e(owner.tag, "unable to close() socket during connection failure", e2);
                }
                catch (NullPointerException ex){
                    android.util.Log.e(owner.tag, "disconnect called before connected, waiting..", ex);
                    try{
                        synchronized (this){
                        wait(10);
                        }
                    } catch (InterruptedException e1) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            owner.connectFailed = true;
                            android.util.Log.e(owner.tag, "unable to close() socket during connection failure", e2);
                        }
                    }
                }
                owner.connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (owner) {
                owner.connectThread = null;
            }

            // Start the connected thread
            owner.logInfo("Connected");
            owner.connected = true;
            owner.onSocketConnected(socket, device);

            owner.connected = true;
        }

        /** Will cancel an in-progress connection, and close the socket */
        void cancel() {
            try {
                if(socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                owner.connectFailed= true;
                android.util.Log.e(owner.tag, "close() of connect socket failed", e);
            }
        }

    }
