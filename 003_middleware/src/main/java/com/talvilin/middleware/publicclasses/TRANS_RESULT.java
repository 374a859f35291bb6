/*
 * Five possible host outcomes, each built with a short result text and a longer explanation. Both
 * strings sit in private fields with no getters, so outside code can use only the constant names
 * and ordinals.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Possible transaction results from the host.
 */

@Keep
public enum TRANS_RESULT
{
    APPROVED("Approved","The transaction was approved by he host and the card agreed."),
    DECLINED("Declined, ","The transaction was declined by the host or card disagreed."),
    ERROR("Error","There was an error processing the transaction."),
    PARTIAL_APPROVAL("Partial Approval","The transaction was partially approved."),
    TIMEOUT("Timed out","Gateway could not be reached.");

    private String result;
    private String explain;

    TRANS_RESULT(String resultText, String explanation)
    {
        result=resultText;
        explain=explanation;
    }
}
