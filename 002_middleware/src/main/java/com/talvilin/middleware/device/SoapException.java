/*
 * Checked exception that carries a UE_ERROR code with its message; the one-argument constructor
 * sets the code to GATEWAY_CONNECTION_ERROR.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

public class SoapException extends Exception {
    protected UE_ERROR errorCode;

    public SoapException(String error) {
        super(error);
        errorCode = UE_ERROR.GATEWAY_CONNECTION_ERROR;
    }

    public SoapException(String error, UE_ERROR code) {
        super(error);
        errorCode = code;
    }

    public UE_ERROR getErrorCode() {
        return errorCode;
    }
}
