/*
 * Lists cardholder verification outcomes, each tagged with a numeric code equal to its ordinal
 * position.
 */
package com.talvilin.middleware.struct;

/**
 *  The result of the CVM
 */
public enum CvmResult
{
    PIN_ONLINE(0),
    PIN_OFFLINE_ENCR(1),
    PIN_OFFLINE_PLAIN(2),
    SIGNATURE_REQ(3),
    FAIL_CVM(4),
    NO_CVM_REQ(5),
    NOT_AVAILABLE(6);

    private final int code;
    CvmResult(final int code){
        this.code = code;
    }
}
