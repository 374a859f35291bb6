/*
 * Performs one SOAP round trip off the calling thread and reports the outcome through the client's
 * DeviceEvents callback: parsed text via onMessage, or a UE_ERROR via onError when posting or
 * parsing throws.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

class SoapRequestThread extends Thread {
    final SoapClient client;
    private final String requestBody;

    public SoapRequestThread(SoapClient caller, String request) {
        client = caller;
        requestBody = request;
    }

    @Override
    public void run() {
        String responseBody = null;

        try {

            responseBody = client.post(requestBody, client.endpointUrl);

            // post returns this literal only when checkSoapFault returned without throwing; the
            // thread then ends with no callback at all.
            if (responseBody == "handleError") {
                return;
            }

            // Only renderReceiptByName is passed to parseResponse; any other method name reports
            // UNHANDLED_ERROR.
            switch (client.soapMethod) {
                case "renderReceiptByName":
                    client.callback.onMessage(client.parseResponse(responseBody));
                    break;
                default:
                    client.callback.onError(UE_ERROR.UNHANDLED_ERROR);
                    break;
            }
        } catch (SoapException exp) {
            client.logDebug("SoapException: " + exp.getLocalizedMessage());
            exp.printStackTrace();
            client.callback.onError(exp.getErrorCode());
        }
    }
}
