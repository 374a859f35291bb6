/*
 * Lists ways a card may have been read, each with a readable description;
 * UEMTransactionResult.getTenderType chooses among them from the card's authorization tags.
 */
package com.talvilin.middleware.struct;

/**
 * Tender type descriptors
 */
public enum  TenderType
{
    MSR_CREDIT("Credit Card Swipe"),
    MSR_DEBIT("Debit Card Swipe With Pin Entered"),
    MANUAL_KEYED("Manually Key Credit Card"),
    CONTACTLESS("Contactless Credit Card MSR"),
    CONTACTLESS_ICC("Contactless Credit Card ICC"),
    CHIP_CARD("Card Chip"),
    UNKNOWN("Unknown or no tender");

    private final String description;

    TenderType(final String description)
    {
        this.description = description;
    }
}
