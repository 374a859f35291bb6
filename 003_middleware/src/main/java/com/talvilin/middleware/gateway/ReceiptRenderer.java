package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.Base64;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.IOException;

/**
 * Requests a stored receipt through the renderReceiptByName SOAP call and passes the decoded text
 * to the listener's onReceipt.
 */
public class ReceiptRenderer extends SoapClient {
    /**
     * Construct a ReceiptRenderer.
     * ReceiptRenderer is used to render receipts in the specified content type
     *
     * @param callback  The listener to use for receipt events
     * @param sandbox   The gateway host name to send requests to
     * @param sourceKey Merchant source key used to authorize the request
     * @param pin       Merchant pin used to authorize the request
     */
    public ReceiptRenderer(DeviceEvents callback, String sandbox, String sourceKey, String pin) {
        super(callback, sandbox, sourceKey, pin);
    }

    /**
     * Renders a receipt
     *
     * @param refnum      The RefNum of a transaction that has a receipt saved
     * @param name        The name of the receipt you want to render
     * @param contenttype The content type of the receipt you want to get
     */
    public void renderReceipt(String refnum, String name, String contenttype) {
        operation = "renderReceiptByName";
        // The values are inserted as given, with no XML escaping.
        String paramstring = String.format("<RefNum xsi:type=\"xsd:string\">%s</RefNum>", refnum)
                + String.format("<ReceiptName xsi:type=\"xsd:string\">%s</ReceiptName>", name)
                + String.format("<ContentType xsi:type=\"xsd:string\">%s</ContentType>", contenttype);
        // operation is set first because both the envelope and the result dispatch read it.
        sendAsync(buildEnvelope(paramstring));
    }

    @Override
    protected String parseResponse(String response) throws SoapException {
        // Exactly one opening return tag must be present; zero or several are treated as an
        // unparseable body.
        String[] bits = response.split("<renderReceiptByNameReturn xsi:type=\"xsd:string\">");
        String receipt;
        if (bits.length != 2) {
            throw new SoapException("Unable to parse body");
        }
        bits = bits[1].split("</renderReceiptByNameReturn>");
        try {
            // The receipt arrives Base64-encoded and is decoded with the platform default charset.
            receipt = new String(Base64.decode(bits[0]));
        } catch (IOException e) {
            throw new SoapException("Failed to parse body: " + e.getLocalizedMessage());
        }
        if (receipt.length() == 0) {
            throw new SoapException("Blank Receipt", UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
        }
        return receipt;
    }

    @Override
    protected void handleSoapFault(String faultCode, String faultString) throws SoapException {
        log("Error retreiving receipt:  " + faultString);
        // Matches the gateway's fault text exactly, including the number and any trailing period.
        // Any other text is reported as GATEWAY_CONNECTION_ERROR.
        switch (faultString) {
            case "20030: Requested receipt not found":
                throw new SoapException(faultString, UE_ERROR.RECEIPT_NOT_FOUND);
            case "20001: Specified transactions was not found.":
                throw new SoapException(faultString, UE_ERROR.TRANSACTION_NOT_FOUND);
            case "20031: Invalid content type":
                throw new SoapException(faultString, UE_ERROR.RECEIPT_FORMAT_NOT_FOUND);
            default:
                throw new SoapException(faultString);
        }
    }

    @Override
    protected void handleHttpError(String statusCode, String body) throws SoapException {
        log("HTTP Error (" + statusCode + "): " + body);
        throw new SoapException("Failed to retrieve receipt");
    }
}
