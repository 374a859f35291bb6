/*
 * Package-private callback contract, extending TransactionListener2, through which connection,
 * update and transaction helpers report readiness, disconnects, errors, device info, receipts and
 * cancellations, and ask the owner to send bytes or a cancel command; MP200Device implements it.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface DeviceEvents extends TransactionListener2 {

    void onSendCommandToMp200(byte[] msg_byte);

    void dispatchTransactionError(ErrorCode code, boolean skipUpdater);

    void onError(UE_ERROR errors);

    void onDeviceInfo(HashMap<String, String> deviceInfo);

    void onReady();

    void onDisconnected();

    void onSendBytes(byte[] bytes);

    void mergeDeviceInfo(HashMap<String, String> data);

    void sendCancelCommand();

    void onRestartTransaction();

    void onReceipt(String receiptData);

    void onTransactionCancelled(ErrorCode code);

    void onConnectionFailed();
}
