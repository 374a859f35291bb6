/*
 * Requests a rendered receipt from the SOAP gateway and turns the reply into text or a typed
 * error. renderReceipt sets the method name, builds the envelope with the inherited SoapClient
 * helpers and sends it on a background thread. The reply later goes to parseResponse, or on
 * failure to throwSoapFault or throwHttpError, each of which maps it to a SoapException with a
 * UE_ERROR code.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.Base64;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.IOException;

public class ReceiptClient extends SoapClient {
    public ReceiptClient(DeviceEvents callback, String endpoint, String sourceKey, String pin) {
        super(callback, endpoint, sourceKey, pin);
    }

    public void renderReceipt(String refNum, String receiptFormat, String contentType) {
        // soapMethod must be set before buildRequest, which wraps the body in an element of this
        // name, and SoapRequestThread switches on the same value to send the reply to
        // parseResponse.
        soapMethod = "renderReceiptByName";
        String xml = buildRequest(
                String.format("<RefNum xsi:type=\"xsd:string\">%s</RefNum>", escapeXml(refNum)) +
                        String.format("<ReceiptName xsi:type=\"xsd:string\">%s</ReceiptName>", escapeXml(receiptFormat)) +
                        String.format("<ContentType xsi:type=\"xsd:string\">%s</ContentType>", escapeXml(contentType))
        );

        sendAsync(xml);
    }

    @Override
    protected String parseResponse(String responseBody) throws SoapException {
        // Splitting on the opening return tag must give exactly two parts, so a missing tag and a
        // repeated tag are both reported as unparseable.
        String[] responseArray = responseBody.split("<renderReceiptByNameReturn xsi:type=\"xsd:string\">");
        if (responseArray.length != 2) {
            throw new SoapException("Unable to parse body");
        }

        // Text before the closing tag is the Base64 receipt; if the closing tag is absent, the
        // whole remainder is decoded.
        String[] body = responseArray[1].split("</renderReceiptByNameReturn>");

        try {
            String receipt = new String(Base64.decode(body[0]));

            // An empty decoded receipt is reported as a missing receipt format instead of being
            // returned.
            if (receipt.length() == 0) {
                throw new SoapException("Blank Receipt", UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
            }

            return receipt;
        } catch (IOException exp) {
            throw new SoapException("Failed to parse body: " + exp.getLocalizedMessage());
        }
    }

    @Override
    protected void throwSoapFault(String faultCode, String faultString) throws SoapException {
        logDebug("Error retreiving receipt:  " + faultString);
        // Fault strings are matched in full, so any other wording falls to the default, whose
        // one-argument exception carries GATEWAY_CONNECTION_ERROR.
        switch (faultString) {
            case "20001: Specified transactions was not found.":
                throw new SoapException(faultString, UE_ERROR.TRANSACTION_NOT_FOUND);
            case "20030: Requested receipt not found":
                throw new SoapException(faultString, UE_ERROR.RECEIPT_NOT_FOUND);
            case "20031: Invalid content type":
                throw new SoapException(faultString, UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
            default:
                throw new SoapException(faultString);
        }
    }

    @Override
    protected void throwHttpError(String httpStatus, String body) throws SoapException {
        logDebug("HTTP Error (" + httpStatus + "): " + body);

        // The body is only logged; the caller gets a fixed message with the default gateway
        // connection error code.
        throw new SoapException("Failed to retrieve receipt");
    }
}
