package com.talvilin.middleware.gateway;

import java.util.HashMap;

/**
 * Answers of the payment gateway to a request of the GatewayClient.
 */
interface TransactionCallbacks {

    /**
     * @param results     the answer's name/value pairs, null when the gateway could not be reached
     * @param rawResponse the answer as received
     */
    void onResponse(HashMap<String, String> results, String rawResponse);

    /**
     * The answer to a synchronous request, as received.
     */
    void onRawResponse(String response);
}
