/*
 * Worker thread that posts one request string to the gateway through its GatewayRequest client,
 * URL-decodes the reply and hands it to the client's source callback, either raw or parsed from
 * "key=value&key=value" form.
 */
package com.talvilin.middleware.device;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

class GatewayRequest2 extends Thread {
    final GatewayRequest client;
    private final String requestKind;
    private final String requestData;
    private final boolean rawResult;

    public GatewayRequest2(GatewayRequest client, String requestData, String requestKind, boolean rawResult) {
        this.client = client;
        this.requestData = requestData;
        this.requestKind = requestKind;
        this.rawResult = rawResult;
    }


    @Override
    public void run() {
        String result;

        client.logInfo("Request... = " + requestData);

        HashMap hashResult = null;

        try {
            result = client.postToGateway(requestData, (SdkState.serverName.contains("http") ? "" : "https://") + SdkState.serverName + "/gate");

            result = URLDecoder.decode(result, "UTF-8");

            client.logInfo("Result... = " + result);

        } catch (IOException e) {
            // Any IOException, including a decode failure, becomes this marker text, which skips
            // parsing below and leaves the map null.
            result = "UnknownHostException";
        }

        if (rawResult) {
            client.source.onError(result);
        } else {
            if (!result.contains("UnknownHostException") && !result.contains("SocketTimeoutException")) {
                hashResult = parseResponse(result);
            }

            client.source.onResult(hashResult, result);
        }
    }

    private HashMap parseResponse(String result) {
        // Example: "a=1&b&c=x=y" gives a=1, b="", c="", since only a pair that splits into exactly
        // two pieces keeps its value; a repeated key keeps its last value, and "Error" yields
        // null.
        if ((result != null) && (!result.equals("Error"))) {
            HashMap hashResult = new HashMap();

            String[] parts = result.split("&");

            for (String part : parts) {
                String[] avs = part.split("=");

                String key = avs[0];
                String value = "";

                if (avs.length == 2) {
                    value = avs[1];
                }

                hashResult.put(key, value);
            }

            return hashResult;
        } else {
            return null;
        }
    }
}
