package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Declaration order fixes each constant's ordinal; reordering changes ordinal() and values()
 * results.
 */
@Keep
public enum USER_SETTINGS
{
    LOGOS, // tc if it auto prints logos
    TIP_ADJUST, // if tc becomes a true or false instead of int
    MSR_DEBIT,
    EMV_DEBIT,
    CONTACT_EMV,
    CTLS_EMV,
    CARD_SELECT
}
