/*
 * Base class for clients that post SOAP requests to the gateway over HTTPS. A subclass sets
 * soapMethod, builds its envelope with buildRequest, which adds a fresh security token ahead of
 * the body, and hands it to sendAsync. SoapRequestThread then calls post; a success body goes to
 * the subclass's parseResponse, while an HTTP error body goes through checkSoapFault to the
 * overridable throwSoapFault or throwHttpError. soapMethod is mutable state read both when
 * building and on the request thread, so it must be set before buildRequest.
 */
package com.talvilin.middleware.device;

import android.text.TextUtils;
import android.util.Log;

import com.talvilin.middleware.struct.UE_ERROR;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class SoapClient {
    protected final String endpointUrl;
    protected String soapMethod;
    protected final String sourceKey;
    protected final String pin;
    protected final DeviceEvents callback;

    public SoapClient(DeviceEvents callback, String endpoint, String sourceKey, String pin) {
        this.callback = callback;
        // The endpoint argument is only a host name; the scheme and fixed path are added here.
        endpointUrl = "https://" + endpoint + "/soap/gate/3EEFC704";
        this.sourceKey = sourceKey;
        this.pin = pin;
    }

    // Escapes a value for use as XML element text; null is passed through unchanged.
    protected static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Reads soapMethod, so it must be assigned first; the token is placed ahead of the caller's
     * body inside the method element.
     */
    protected String buildRequest(String body) {
        return buildHeader() +
                "<ns1:" + soapMethod + ">" +
                buildSecurityToken() + body +
                "</ns1:" + soapMethod + ">" +
                buildFooter();
    }

    /**
     * A new SecurityToken is made per request, so each envelope carries its own seed and hash.
     */
    protected String buildSecurityToken() {
        SecurityToken token = new SecurityToken(sourceKey, pin);

        return token.buildToken();
    }

    protected String buildHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:talvilin\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<SOAP-ENV:Body>";
    }

    protected String buildFooter() {
        return "</SOAP-ENV:Body>" + "</SOAP-ENV:Envelope>";
    }

    /**
     * Returns at once; results and errors arrive only through callback from the request thread.
     */
    public void sendAsync(String request) {
        new SoapRequestThread(this, request).start();
    }

    /**
     * Looks for exactly one faultcode and one faultstring element. If either is missing or
     * repeated, or throwSoapFault returns without throwing, control falls through to
     * throwHttpError.
     */
    protected void checkSoapFault(String httpStatus, String body) throws SoapException {
        String[] faultCodeArray = body.split("<faultcode>");

        if (faultCodeArray.length == 2) {
            String[] fault = faultCodeArray[1].split("</faultcode>");
            String faultCode = fault[0];

            faultCodeArray = body.split("<faultstring>");

            if (faultCodeArray.length == 2) {
                fault = faultCodeArray[1].split("</faultstring>");

                String faultString = fault[0];

                logDebug("Found a soap fault");

                throwSoapFault(faultCode, faultString);
            }
        }

        logDebug("didn't find a soap fault");

        throwHttpError(httpStatus, body);
    }

    protected void throwHttpError(String httpStatus, String body) throws SoapException {
        throw new SoapException("HTTP Error (" + httpStatus + ")");
    }

    protected void throwSoapFault(String faultCode, String faultString) throws SoapException {
        throw new SoapException(faultString);
    }

    /**
     * The default yields an empty result; a subclass overrides this to extract its own payload.
     */
    protected String parseResponse(String body) throws SoapException {
        return "";
    }

    /**
     * Returns the body on success. On an HTTP error status it reads the error stream and lets
     * checkSoapFault throw, so the trailing "handleError" string is reached only if that check
     * returns.
     */
    final String post(String requestBody, String endpoint) throws SoapException {
        HttpURLConnection connection = null;
        BufferedReader reader;
        OutputStreamWriter writer;

        try {
            URL url = new URL(endpoint);
            boolean soapFault = false;

            logDebug("Posting to URL: " + url.toString());

            // The request carries the security token, so its body is not logged.
            logDebug("Writing Request");
            connection = (HttpURLConnection) url.openConnection();
            // The read timeout is one second shorter than SdkState.timeoutSeconds, so 30 gives
            // 29000 ms. A setting of 1 gives 0, which HttpURLConnection treats as no timeout.
            connection.setReadTimeout((SdkState.timeoutSeconds - 1) * 1000);
            connection.setDoOutput(true);

            writer = new OutputStreamWriter(connection.getOutputStream());

            writer.write(requestBody);
            writer.flush();
            writer.close();
            logDebug("Wrote Request (" + requestBody.length() + " bytes)");

            // getInputStream throws for error statuses. The error stream then holds the gateway's
            // reply, and if there is none the original exception is rethrown and mapped below.
            try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } catch (IOException exp) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw exp;
                }
                reader = new BufferedReader(new InputStreamReader(errorStream));

                soapFault = true;
            }

            StringBuilder buffer = new StringBuilder();
            String line = null;

            logDebug("Reading Response");
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n", so a non-empty body always ends with a newline.
                buffer.append(line + "\n");
            }

            String responseBody = buffer.toString();

            logDebug("Read response (" + responseBody.length() + " bytes)");

            if (!soapFault) {
                return responseBody;
            } else {
                // The status passed on comes from this response header, not from the numeric
                // response code.
                String httpStatus = connection.getHeaderField("X-Android-Response-Source");
                logDebug("HTTP Status (" + httpStatus + ")");
                checkSoapFault(httpStatus, responseBody);
            }
        } catch (UnknownHostException exception) {
            throw new SoapException("Invalid hostname: " + exception.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (SocketTimeoutException exp) {
            logDebug("SocketTimeoutException " + exp.getLocalizedMessage());
            throw new SoapException("Timeout communicating with gateway: " + exp.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (MalformedURLException exception) {
            throw new SoapException("Invalid hostname: " + exception.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        } catch (IOException exception) {
            logDebug("IOException " + exception.getLocalizedMessage());
            throw new SoapException("Error communicating with gateway: " + exception.getLocalizedMessage(), UE_ERROR.GATEWAY_CONNECTION_ERROR);
        }

        return "handleError";
    }

    protected void logDebug(String s) {
        Log.d("SoapClient", s);
    }
}
