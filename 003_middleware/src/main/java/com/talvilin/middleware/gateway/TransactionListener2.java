package com.talvilin.middleware.gateway;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;

/**
 * General callback interface for receiving SDK events
 */
public interface TransactionListener2 {

    void onStarted(ResponseMessage responseMessage);

    void onProgress(ResponseMessage responseMessage);

    void onCompleted(ResponseMessage responseMessage);

    void onFailed(ResponseMessage responseMessage);

    void onCancelled(ResponseMessage responseMessage);

    void onFallback(UEMConstants.CardReadMode newMode);

    void onConnected();

    void onError(ResponseMessage responseMessage);

    void onResult(HashMap<String, String> stringStringHashMap);

    void onDisconnected();
}
