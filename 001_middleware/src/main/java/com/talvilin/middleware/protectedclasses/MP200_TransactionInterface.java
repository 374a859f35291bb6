package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;

/**
 * Callbacks through which the transaction flow reports each outcome to the host application: going
 * online, chip and contactless offline results, entry mode, fallback, a completed swipe, a phone
 * presented instead of a card, and a required change of interface away from contactless. Each one
 * receives the decoded device status or the parsed tags as its argument.
 */
public interface MP200_TransactionInterface {

    /**
     * Goes online with the gateway to receive a response
     *
     * @param status The device's TRANS Status
     */
    void goOnline(MP200_Decoded status);

    /**
     * Handles what the application does after it receives an offline approval (chip)
     *
     * @param status Device status
     */
    void onIccOfflineApproval(MP200_Decoded status);

    /**
     * Handles what the application does after it receives an offline decline (chip)
     *
     * @param status Device status
     */
    void onIccOfflineDecline(MP200_Decoded status);

    /**
     * Handles what the application does after it receives an offline approval (contactless)
     *
     * @param status Device status
     */
    void onNfcOfflineApproval(MP200_Decoded status);

    /**
     * Handles what the application does after it receives an offline decline (contactless)
     *
     * @param status Device status
     */
    void onNfcOfflineDecline(MP200_Decoded status);

    /**
     * Communicates with the host on what entry mode the transaction is using
     *
     * @param entryMode The transaction's current entry mode
     */
    void onEntryMethodRevealed(UEMConstants.ENTRY_MODE entryMode);

    /**
     * Calls a fallback transaction.
     */
    void enableFallbackTransaction(MP200_Decoded status, String notSureWhatThisIs);

    /**
     * Notifies the host the magstripe has been swiped in a regular swipe transaction
     */
    void onMagSwipeComplete();

    /**
     * Notifies the host if the contactless transaction should be tapped again because
     * a phone was held instead.
     *
     * @param status The device's TRANS status
     */
    void onSeePhoneNFC(MP200_Decoded status);

    /**
     * Notifies the host if the transaction needs to be a different entry mode than contactless
     *
     * @param authTags The authorization tags returned
     */
    void onChangeInterfaceFromContactless(HashMap<String, String> authTags);
}
