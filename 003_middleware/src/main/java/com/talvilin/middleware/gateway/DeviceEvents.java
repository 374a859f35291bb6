package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface DeviceEvents extends TransactionListener2 {

    void onBytesReceived(byte[] msg_byte);

    void dispatchTransactionError(ErrorCode code, boolean skipUpdater);

    void onError(UE_ERROR errors);

    void onDeviceInfo(HashMap<String, String> deviceInfo);

    void onReady();

    void onDisconnected2();

    void onDataReceived(byte[] bytes);

    void mergeDeviceInfo(HashMap<String, String> data);

    void sendCancelCommand();

    void forwardStart();

    void onReceipt(String receiptData);

    void onTransactionCancelled2(ErrorCode code);

    void onConnectionFailed();
}
