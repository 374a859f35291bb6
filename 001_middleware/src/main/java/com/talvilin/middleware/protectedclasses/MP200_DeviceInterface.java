/*
 * Callback contract, extending MP200_TransactionInterface, for the device layer. Through it,
 * implementers receive outgoing command bytes, errors of two kinds, connection changes,
 * transaction results, device details, receipts, restarts and cancellations.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface MP200_DeviceInterface extends MP200_TransactionInterface {
    public void onSendCommandToMP200(final byte[] bytes);

    void onError(SOME_ERROR error, boolean isFatal);

    void onError(UE_ERROR err);

    void connected();

    void disconnected();

    void onTransactionComplete(UEMTransactionResult localResult);

    void onAbort();

    void onSendBytes(byte[] bytes);

    void onDeviceDetailsReceived(HashMap<String, String> map);

    void onIgnoreTheData();

    void onRestartTransaction();

    void onReceiptReceived(String receipt);

    void onTransactionCancelled(SOME_ERROR errorA4);
}
