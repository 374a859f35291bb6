package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A Listener used to Handle Callback events from the Middleware
 * Requires implementation for all defined methods.
 *
 * Transaction Results are passed into the listener via a call to
 * onTransactionComplete(UEMTransactionResult txn);
 *
 * Errors are reported through onError(UE_ERROR errType).
 *
 */
@Keep
public interface UEMiddlewareInterface {

    /**
     * Implementers must provide every method, since none has a default. Adding a method here
     * breaks all existing implementations.
     */
    void onConnected();
    void onDisconnected();

    void onTransactionComplete(UEMTransactionResult txn);
    void onDeviceInfoReceived(HashMap<String, String> data);
    void onError(UE_ERROR errType);
    void onStatusChanged(String statusText);
    void onSeePhoneNFC(HashMap<String,String> transInfo);
    void onPromptForPartialAuth(String authAmount, HashMap<String, String> data);
    void onProgressBarUpdateAvailable(String amount, String message, float progressInterval);
    void onReceiptReceived(String receipt);

    /**
     * These two callbacks receive org.json objects, unlike the HashMap payloads used above.
     */
    void onMerchantCapabilitiesReceived(JSONObject twoWayDeviceInfo);
    void onGatewayInfoReceived(JSONObject gatewayInfo);
}
