package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

/**
 * Carries the UE_ERROR that is passed to listener.onError.
 */
public class SoapException extends Exception {
    protected UE_ERROR type;

    /**
     * Create a SoapException with the message specified
     *
     * @param msg The exception message
     */
    public SoapException(String msg) {
        // Without an explicit type, the error is reported as GATEWAY_CONNECTION_ERROR.
        super(msg);
        this.type = UE_ERROR.GATEWAY_CONNECTION_ERROR;
    }

    /**
     * Create a SoapException with the message and error type specified
     *
     * @param msg  The exception message
     * @param type The type of error
     */
    public SoapException(String msg, UE_ERROR type) {
        super(msg);
        this.type = type;
    }

    public UE_ERROR getErrorCode() {
        return type;
    }
}
