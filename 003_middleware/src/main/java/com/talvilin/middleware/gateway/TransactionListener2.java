/*
 * Declares the callbacks a transaction flow reports through: online and offline ICC and NFC
 * outcomes and the phone prompt carry a ResponseMessage, a revealed entry method carries a
 * CardReadMode, a switch away from contactless carries a string map, and two completions carry
 * nothing.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;

/**
 * General callback interface for receiving SDK events
 */
public interface TransactionListener2 {

    void goOnline(ResponseMessage responseMessage);

    void onIccOfflineApproval(ResponseMessage responseMessage);

    void onIccOfflineDecline(ResponseMessage responseMessage);

    void onNfcOfflineApproval(ResponseMessage responseMessage);

    void onNfcOfflineDecline(ResponseMessage responseMessage);

    void onEntryMethodRevealed(UEMConstants.CardReadMode newMode);

    void onMagSwipeComplete();

    void onSeePhoneNFC(ResponseMessage responseMessage);

    void onChangeInterfaceFromContactless(HashMap<String, String> stringStringHashMap);

    void onContactlessFinished();
}
