/*
 * Gathers shared constants for the middleware. These are version numbers and a software
 * identification string, environment selectors, connection timeouts and host addresses. It also
 * holds the string keys that name fields such as amount, tip, invoice and transaction results,
 * integer codes for entry modes and cardholder verification results, and enums for entry mode and
 * terminal configuration. The int code groups reuse small values, for example EMODE_MSR1 and
 * DATA_SWIPED are both 2, so a bare int only has meaning together with the field it came from.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public class UEMConstants{
    // VERSION, MANIFEST_VERSION and the string UEM_VERSION share one value but are separate
    // literals, so editing one leaves the others unchanged.
    public static final int VERSION = 20160719;
    public static final int RBA_OS_VERSION = 1506;
    public static final int UEM_BUILD = 0;
    public static final int MANIFEST_VERSION = 20160719;
    public static final int CASPAY_APP_VERSION = 20160715;

    public static final String UEM_VERSION = "20160719";
    public static final String MIDDLEWARE_VERSION = "v2.2";

    // Every operand is a constant, so Java inlines this string into the classes that read it, and
    // those classes keep the old text until they are rebuilt. UEM_BUILD is appended as its decimal
    // digits.
    public static final String SOFTWARE = "TalviLin Android Middleware Version " + UEM_VERSION + " Build " + UEM_BUILD +"CasPayApp " + CASPAY_APP_VERSION;

    // Four distinct environment selectors, numbered 0 to 3 in declaration order.
    public static final int STAGE = 0, PRODUCTION = 1, SANDBOX = 2, SANDBOX_STAGE = 3;

    public static final int TIMEOUT_CONNECTION = 30, TIMEOUT_SOCKET = 30;
    public static final String URL_LIVE1 = "https://www-01.talvilin.com";
    public static final String URL_LIVE2 = "https://www-02.talvilin.com";
    public static final String URL_LIVE3 = "https://www-03.talvilin.com";

    public static final String
            KEY_KEY = "key", KEY_COMMAND = "command", KEY_AMOUNT = "amount",
            KEY_TIP = "tip", KEY_TAX = "tax", KEY_TIMEOUT = "timeout", KEY_INVOICE = "invoice", KEY_PIN = "pin",
            KEY_SOFTWARE = "software";

    // KEY_TAX and KEY_TAXAMOUNT are different strings, so they name separate entries in a map or
    // JSON object.
    public static final String KEY_TAXAMOUNT = "taxAmount";
    public static final String KEY_IS_ENCRYPTED = "isEncrypted";
    public static final String KEY_IS_FALLBACK = "isFallback";
    public static final String KEY_IS_ICC_DATA = "isiccdata";

    /*
    * Entry Modes
    * */
	public static final int
			DATA_DIPPED = 1,
			DATA_SWIPED = 2,
			DATA_CTLESS = 3,
			DATA_MSD = 4;

    //Entry mode codes, including contactless chip and contactless magstripe (MSD)
    public static final int
            EMODE_CTLS_CHIP = 7,
            EMODE_CTLS_MSD = 91,
            EMODE_CHIP1 = 5, EMODE_CHIP2 = 95,
            EMODE_MSR1 = 2, EMODE_MSR2 = 90,
            EMODE_MANUAL = 1;

    /*
    * ***DO NOT USE ***
    * instead use * Entry Modes
    * */
    public static final String
            KEY_ICCDATA = "iccdata",
            KEY_MAGSWIPE = "magswipe",
            SWIPED = "swiped",
            DIPPED = "dipped",
            TAPPED = "ctls",
            MANUAL = "manul";


    public static final String KEY_IS_CONTACTLESS = "iscontactless";

    /*
    * CVM Results
    * */
    public static final int PIN_ONLINE=0;
    // Each cardholder verification result in this group has its own value from 0 to 9, with no
    // duplicates.
    public static final int PIN_OFFLINE_ENCR=1;
    public static final int PIN_OFFLINE_PLAIN=2;
    public static final int SIGNATURE_REQ=3;
    public static final int FAIL_CVM=4;
    public static final int NO_CVM_REQ=5;
    public static final int PIN_OFFLINE_AND_SIGNATURE=6;
    public static final int PIN_OFFLINE_PLAIN_AND_SIGNATURE=7;
    public static final int NO_CVM_AVAIL=8;
    public static final int NO_CVM=9;
    // This differs from KEY_CVM_RESULTS: cvmresult and CVM_Results are separate case-sensitive
    // keys, so a lookup must use the same key as the code that wrote the value.
    public static final String KEY_CVM_RESULT = "cvmresult";

    public static final String HOST_STAGE = "https://www-stage.talvilin.com/gate";
    public static final String HOST_SB_STAGE = "https://www-stage.sb.talvilin.com/gate";

    public static final String KEY_TARGET = "target";
    public static final String KEY_PIN_BLOCK = "pinblock";
    public static final String KEY_FF21 = "FF21";
    public static final String KEY_AUTH_CODE = "authCode";
    public static final String KEY_TRANSACTION_RESULT = "transResult";
    public static final String KEY_REFNUM = "refNum";
    public static final String KEY_ERROR_MESSAGE = "error";
    public static final String KEY_AID  = "AID";
    public static final String KEY_TRANSACTION_COUNTER = "ATC";
    public static final String KEY_AID_NAME = "AID Name";
    public static final String KEY_APPLICATION_CRYPTOGRAM = "Cryptogram";
    public static final String KEY_TERM_SERIAL_NO = "TSN";
    public static final String KEY_MASKED_CARD_NO = "maskedPAN";
    public static final String KEY_MERCHANT_ID = "MID";
    public static final String KEY_CVM_RESULTS = "CVM_Results";
    public static final String KEY_CARD_BRAND = "cardBrand";
    public static final String KEY_TRANS_AMOUNT = "transAmount";
    public static final String KEY_TIP_AMOUNT = "tipAmount";
    public static final String KEY_RESPONSE_CODE = "responseCode";
    public static final String KEY_TRANS_DATA_SOURCE = "transDataSource";
    // The constant is named for partial auth, but the key string it holds is authAmount.
    public static final String KEY_PARTIAL_AUTH_AMOUNT = "authAmount";


    /**
     * Error types. These are no longer needed.
     */
    @Deprecated
    public enum ERROR{
        /**
         * While attempting to start a transaction
         */
        NOT_CONNECTED,
        /**
         * While waiting for a response from the device
         */
        TIMEOUT_DEVICE,
        /**
         * While waiting for a response from the Gateway[USA ePay Host]
         */
        TIMEOUT_NETWORK,
        /**
         * When an invalid param option entered
         */
        INVALID_INPUT_PARAM,
    }

    // NONE and UNKNOWN are separate constants next to the five named modes, so a switch over this
    // enum has seven cases.
    public enum ENTRY_MODE{
        SWIPED,
        ICC_CONTACT,
        MSD_CTLS,
        ICC_CTLS,
        MANUAL,
        NONE,
        UNKNOWN,
    }

    //Identifies each terminal configuration
    public enum TERMINAL_CONFIGS{
        /**
         * Six configuration identifiers. TerminalConfig does not refer to this enum; its
         * configName strings are set on their own.
         */
        ALL_CVM,
        ALL_CVM_NODEBIT,
        TIP_ADJUST,
        CARD_SELECT_YES,
        CARD_SELECT_NO,
        LOGOS,
    }
}
