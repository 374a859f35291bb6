/*
 * Sends SOAP requests to the gateway on a background thread and reports results through
 * DeviceEvents. A subclass sets operation, wraps its parameters with buildEnvelope, which adds the
 * envelope and a new security token, and calls sendAsync. AsyncRequest posts the body and then
 * routes the reply by operation: only "renderReceiptByName" reaches parseResponse and
 * listener.onReceipt, and any other operation reports UNHANDLED_ERROR. Error responses pass
 * through checkSoapFault to the overridable handleSoapFault or handleHttpError, and every
 * SoapException ends in listener.onError with its error code.
 */
package com.talvilin.middleware.gateway;

import android.util.Log;

import com.talvilin.middleware.struct.UE_ERROR;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class SoapClient {
    protected final DeviceEvents listener;
    protected final String url;
    protected final String sourceKey;
    protected final String pin;
    /**
     * The background thread reads this field when the reply arrives, not when sendAsync is called.
     * It must be set before sending, and changing it while a request is running changes how that
     * reply is routed.
     */
    protected String operation;

    /**
     * Construct a SoapClient.  This object can be used to communicate with the gateway using SOAP.
     *
     * @param listener  the listener to use to report events
     * @param sandbox   the gateway host name to send requests to
     * @param sourceKey merchant source key used to authorize the request
     * @param pin       merchant pin used to authorize the request
     */
    public SoapClient(DeviceEvents listener, String sandbox, String sourceKey, String pin) {
        this.listener = listener;
        // The sandbox parameter must be a bare host name, because the scheme and a fixed path are
        // added here.
        this.url = "https://" + sandbox + "/soap/gate/3EEFC704";
        this.sourceKey = sourceKey;
        this.pin = pin;
    }

    protected String buildEnvelope(String body) {
        // The operation name forms both the opening and closing element, with the security token
        // as its first child ahead of the caller's parameters.
        return envelopeHeader() + "<ns1:" + operation + ">" + securityToken() + body + "</ns1:" + operation + ">" + envelopeFooter();
    }

    protected String securityToken() {
        // A new token, and so a new random seed, is built for every envelope.
        SecurityToken t = new SecurityToken(sourceKey, pin);
        return t.buildToken();
    }

    protected String envelopeHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:ns1=\"urn:talvilin\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<SOAP-ENV:Body>";
    }

    protected String envelopeFooter() {
        return "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Sends a request to the gateway asynchronously
     *
     * @param body The XML body to send
     */
    public void sendAsync(String body) {
        // Each call starts its own thread, so concurrent requests are not ordered and listener
        // callbacks run on that thread.
        new AsyncRequest(body).start();
    }

    protected void checkSoapFault(String statusCode, String response) throws SoapException {
        String[] bits = response.split("<faultcode>");
        String faultCode = "";
        String faultString = "";
        // A fault is recognised only when "<faultcode>" and then "<faultstring>" each split the
        // response into exactly two pieces. Anything else falls through to handleHttpError.
        if (bits.length == 2) {
            faultCode = bits[1].split("</faultcode>")[0];
            bits = response.split("<faultstring>");
            if (bits.length == 2) {
                faultString = bits[1].split("</faultstring>")[0];
                log("Found a soap fault");
                // The base handleSoapFault always throws, so execution continues past here only if
                // an override returns normally.
                handleSoapFault(faultCode, faultString);
            }
        }
        log("didn't find a soap fault");
        // With the base handleHttpError this always throws, so checkSoapFault never returns
        // normally unless a subclass overrides it.
        handleHttpError(statusCode, response);
    }

    protected void handleHttpError(String statusCode, String response) throws SoapException {
        throw new SoapException("HTTP Error (" + statusCode + ")");
    }

    protected void handleSoapFault(String code, String message) throws SoapException {
        throw new SoapException(message);
    }

    protected String parseResponse(String response) throws SoapException {
        // The base version returns an empty string, and subclasses override it to extract their
        // result from the raw XML.
        return "";
    }

    private String postRequest(String body, String url) throws SoapException {
        String result = null;
        try {
            URL address = new URL(url);
            log("Posting to URL: " + address.toString());
            log("Writing Request (" + body.length() + " bytes)");
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            // The read timeout is one second shorter than MiddlewareState.timeoutSeconds, so 30
            // gives 29000 ms. A value of 1 gives 0, which HttpURLConnection treats as no timeout.
            connection.setReadTimeout((MiddlewareState.timeoutSeconds - 1) * 1000);
            // Enabling output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(
                    connection.getOutputStream());
            out.write(body);
            out.flush();
            out.close();
            log("Wrote Request (" + body.length() + " bytes)");
            boolean error = false;
            BufferedReader in;
            try {
                in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            } catch (IOException e) {
                // getInputStream throws for HTTP error statuses, and the error stream then holds
                // the fault body. If there is no error stream, the original IOException is
                // rethrown to the catch blocks below.
                if (connection.getErrorStream() == null) {
                    throw e;
                }
                in = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                error = true;
            }
            StringBuilder builder = new StringBuilder();
            String inputLine = null;
            log("Reading Response");
            while ((inputLine = in.readLine()) != null) {
                builder.append(inputLine + "\n");
            }
            result = builder.toString();
            log("Read response (" + result.length() + " bytes)");
            if (error) {
                // The value of this Android response header is passed on as the status code to the
                // fault and HTTP error handlers.
                String status = connection.getHeaderField("X-Android-Response-Source");
                log("HTTP Status (" + status + ")");
                checkSoapFault(status, result);
                result = "handleError";
            }
        } catch (UnknownHostException e) {
            throw new SoapException("Invalid hostname: " + e.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (SocketTimeoutException e) {
            log("SocketTimeoutException " + e.getLocalizedMessage());
            throw new SoapException("Timeout communicating with gateway: " + e.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (MalformedURLException e) {
            throw new SoapException("Invalid hostname: " + e.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (IOException e) {
            log("IOException " + e.getLocalizedMessage());
            throw new SoapException("Error communicating with gateway: " + e.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        }
        return result;
    }

    protected void log(String msg) {
        Log.d("SoapClient", msg);
    }

    private class AsyncRequest extends Thread {

        private final String body;

        public AsyncRequest(String body) {
            this.body = body;
        }

        @Override
        public void run() {
            String result = null;
            try {
                result = postRequest(body, url);
                if (result == "handleError") {
                    return;
                }
                // Only the receipt operation has a result path. Any other operation is still
                // posted, but the listener then receives UNHANDLED_ERROR.
                switch (operation) {
                    case "renderReceiptByName":
                        listener.onReceipt(parseResponse(result));
                        break;
                    default:
                        listener.onError(UE_ERROR.UNHANDLED_ERROR);
                }
            } catch (SoapException e) {
                log("SoapException: " + e.getLocalizedMessage());
                e.printStackTrace();
                listener.onError(e.getErrorCode());
            }
        }

    }
}
