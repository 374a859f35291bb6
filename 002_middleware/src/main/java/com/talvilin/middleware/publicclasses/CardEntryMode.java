package com.talvilin.middleware.publicclasses;

/**
 * Enumeration of possible card entry modes.
 */
public enum CardEntryMode
{
    /** Standard magnetic stripe swipe */
    SWIPED,
    /** Traditional chip and pin */
    ICC_CONTACT,
    /** Contactless swipe (general) */
    MSD_CTLS,
    /** Contactless chip and pin */
    ICC_CTLS,
    /** Card was typed in manually */
    MANUAL,
    /** Tender types like cash and check, EBT, or Gift Card */
    NONE,
    /** Entry mode could not be determined */
    UNKNOWN
}
