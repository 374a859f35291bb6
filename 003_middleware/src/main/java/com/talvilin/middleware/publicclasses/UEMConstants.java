/*
 * Shared static constants for the middleware: version numbers and a composed software string,
 * environment codes, timeouts and gateway hosts, and key names for parameter and result maps. It
 * also holds card-data and entry-mode codes, CVM result codes, and enums for read mode, entry mode
 * and terminal configurations. The int and String fields are compile-time constants, so Java
 * copies their values into the classes that use them. A change here reaches those classes only
 * after they are recompiled.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Miscellaneous constants used by the Middleware, they should only be useful for internal reference.
 *
 */
@Keep
public class UEMConstants {

    // Systems version
    public static final int VERSION = 20160719;
    public static final int RBA_OS_VERSION = 1506;
    public static final int UEM_BUILD = 0;
    public static final int MANIFEST_VERSION = 20160719;
    public static final int CASPAY_APP_VERSION = 20160715;
    /**
     * Decimal text of VERSION, built by string concatenation at compile time.
     */
    public static final String UEM_VERSION = ""+VERSION;
    public static final String MIDDLEWARE_VERSION = "2.3";
    public static final String MIDDLEWARE_MINOR_VERSION = "3";

    /**
     * Joins a product prefix with MIDDLEWARE_VERSION and MIDDLEWARE_MINOR_VERSION as "2.3.3", then
     * appends VERSION and CASPAY_APP_VERSION, each after fixed separator text.
     */
    public static final String SOFTWARE =
            "PaymentEngine-Android "+MIDDLEWARE_VERSION + "." + MIDDLEWARE_MINOR_VERSION
                    + " - " + UEMConstants.VERSION
                    + " CasPayApp " + CASPAY_APP_VERSION;

    // Environments
    public static final int STAGE = 0;
    /**
     * Environments are plain ints, STAGE 0 through SANDBOX_STAGE 3, so each value must stay
     * distinct, and the type does not rule out other ints.
     */
    public static final int PRODUCTION = 1;
    public static final int SANDBOX = 2;
    public static final int SANDBOX_STAGE = 3;

    // Connection Settings
    public static final int TIMEOUT_CONNECTION = 30;
    public static final int TIMEOUT_SOCKET = 30;
    /**
     * Three live hosts that differ only in their number; unlike HOST_STAGE and HOST_SB_STAGE, they
     * carry no path.
     */
    public static final String URL_LIVE1 = "https://www-01.talvilin.com";
    public static final String URL_LIVE2 = "https://www-02.talvilin.com";
    public static final String URL_LIVE3 = "https://www-03.talvilin.com";

    /**
     * Maps store the string values, not the constant names, so changing a value changes every map
     * built or read through the constant.
     */
    public static final String KEY_KEY = "key";
    public static final String KEY_HASH = "hash";
    public static final String KEY_SOFTWARE = "software";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_TIP = "tip";
    public static final String KEY_TAX = "tax";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_INVOICE = "invoice";
    public static final String KEY_MAGSWIPE = "magswipe";
    public static final String KEY_TIMEOUT_MIDDLEWARE = "timeout_middleware";
    public static final String KEY_ICCDATA = "iccdata";
    public static final String KEY_PIN = "pin";
    public static final String KEY_TAXAMOUNT = "taxAmount";
    public static final String KEY_IS_ENCRYPTED = "isEncrypted";
    public static final String KEY_IS_FALLBACK = "isFallback";
    public static final String KEY_IS_ICC_DATA = "isiccdata";


    /**
     * DATA_* numbers the source of card data from 1 to 4. EMODE_* gives two codes each for chip
     * and swipe, and one each for contactless chip, contactless MSD and manual.
     */
    public static final int DATA_DIPPED = 1;
    public static final int DATA_SWIPED = 2;
    public static final int DATA_CTLESS = 3;
    public static final int DATA_MSD = 4;
    public static final int EMODE_CTLS_CHIP = 7;
    public static final int EMODE_CTLS_MSD = 91;
    public static final int EMODE_CHIP1 = 5;
    public static final int EMODE_CHIP2 = 95;
    public static final int EMODE_MSR1 = 2;
    public static final int EMODE_MSR2 = 90;
    public static final int EMODE_MANUAL = 1;

    public static final String SWIPED = "swiped";
    public static final String DIPPED = "dipped";
    /**
     * The stored text is "ctls", not "tapped", so compare against the constant rather than its
     * name.
     */
    public static final String TAPPED = "ctls";
    public static final String MANUAL = "manul";
    public static final String KEY_IS_CONTACTLESS = "iscontactless";
    /**
     * CVM codes 0 to 9 are separate values, not bit flags, and combinations have codes of their
     * own: PIN_OFFLINE_ENCR (1) | SIGNATURE_REQ (3) gives 3, not PIN_OFFLINE_AND_SIGNATURE (6).
     */
    public static final int PIN_ONLINE = 0;
    public static final int PIN_OFFLINE_ENCR = 1;
    public static final int PIN_OFFLINE_PLAIN = 2;
    public static final int SIGNATURE_REQ = 3;
    public static final int FAIL_CVM = 4;
    public static final int NO_CVM_REQ = 5;
    public static final int PIN_OFFLINE_AND_SIGNATURE = 6;
    public static final int PIN_OFFLINE_PLAIN_AND_SIGNATURE = 7;
    public static final int NO_CVM_AVAIL = 8;
    public static final int NO_CVM = 9;

    /**
     * Not the same key as KEY_CVM_RESULTS below, whose value is "CVM_Results".
     */
    public static final String KEY_CVM_RESULT =
            "cvmresult";
    public static final String HOST_STAGE =
            "https://www-stage.talvilin.com/gate";
    public static final String HOST_SB_STAGE =
            "https://www-stage.sb.talvilin.com/gate";

    public static final String KEY_TARGET = "target";
    public static final String KEY_PIN_BLOCK = "pinblock";
    public static final String KEY_FF21 = "FF21";

    public static final String KEY_AUTH_CODE = "authCode";
    public static final String KEY_TRANSACTION_RESULT = "transResult";
    public static final String KEY_REFNUM = "refNum";
    public static final String KEY_ERROR_MESSAGE = "error";
    // EMV application specific keys
    public static final String KEY_AID = "AID";
    /**
     * EMV keys use label-style values with capitals and spaces, such as "AID Name", so lookups
     * must match that exact text.
     */
    public static final String KEY_TRANSACTION_COUNTER = "ATC";
    public static final String KEY_AID_NAME = "AID Name";
    public static final String KEY_APPLICATION_CRYPTOGRAM = "Cryptogram";
    public static final String KEY_TERM_SERIAL_NO = "TSN";
    public static final String KEY_MASKED_CARD_NO = "maskedPAN";
    public static final String KEY_MERCHANT_ID = "MID";
    public static final String KEY_CVM_RESULTS = "CVM_Results";

    /**
     * Separate from ENTRY_MODE: it names swiping MSR_SWIPED and adds FALLBACK_NOAPPS and
     * FALLBACK_NOREAD. Moving between the two enums therefore needs an explicit mapping.
     */
    public enum CardReadMode {
        MSR_SWIPED, ICC_CONTACT, MSD_CTLS, ICC_CTLS, MANUAL, NONE, FALLBACK_NOAPPS,
        FALLBACK_NOREAD, UNKNOWN;
    }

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
        ALL_CVM,
        ALL_CVM_NODEBIT,
        TIP_ADJUST,
        CARD_SELECT_YES,
        CARD_SELECT_NO,
        LOGOS,
    }

    public static final String KEY_CARD_BRAND = "cardBrand";
    public static final String KEY_TRANS_AMOUNT = "transAmount";
    public static final String KEY_TIP_AMOUNT = "tipAmount";
    public static final String KEY_RESPONSE_CODE = "responseCode";

    // Transaction result data source
    public static final String KEY_TRANS_DATA_SOURCE = "transDataSource";
    public static final String KEY_PARTIAL_AUTH_AMOUNT = "authAmount";

    public static final String KEY_WAIT_CARD_REMOVAL = "waitForCardRemoval";
    // Configuration key to enable/disable the cashback selection menu
    public static final String KEY_CASHBACK_ENABLED = "enableCashbackMenu";
}
