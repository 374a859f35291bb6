/*
 * Shared constants for the middleware: build and version numbers, environment selectors, timeouts,
 * gateway addresses, map keys for requests and results, and numeric codes for card data sources,
 * entry modes and cardholder verification results.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

@Keep
public class UEMConstants {
	/** The Constant VERSION. */
	public static final int VERSION = 20160719;
	public static final int RBA_OS_VERSION = 1506;

	/** The uem build. */
	public static final int UEM_BUILD = 0;

	/** The manifest version. */
	public static final int MANIFEST_VERSION = 20160719;

	/** The casPayApp version. */
	public static final int CASPAY_APP_VERSION = 20160715;

	/** The UEMVersion. */
	public static final String UEM_VERSION = "20160719";

	/** The middleware version. */
	public static final String MIDDLEWARE_VERSION = "v2.2";

	/** The software. */
	public static final String SOFTWARE = "Acme Android Middleware Version " + UEM_VERSION + " Build "
			+ UEM_BUILD + "CasPayApp " + CASPAY_APP_VERSION;

	/**
	 * Environment selectors: four distinct ints, 0 through 3.
	 */
	public static final int STAGE = 0;

	public static final int PRODUCTION = 1;

	public static final int SANDBOX = 2;

	public static final int SANDBOX_STAGE = 3;

	public static final int TIMEOUT_CONNECTION = 30;

	public static final int TIMEOUT_SOCKET = 30;

	/**
	 * Live base addresses carry no path, unlike HOST_STAGE and HOST_SB_STAGE below, which already
	 * end in "/gate".
	 */
	public static final String URL_LIVE1 = "https://www-01.gateway.example";
	public static final String URL_LIVE2 = "https://www-02.gateway.example";
	public static final String URL_LIVE3 = "https://www-03.gateway.example";

	/**
	 * Each value is the literal key text, compared case-sensitively when used as a map key.
	 */
	public static final String KEY_KEY = "key",
								KEY_HASH = "hash",
								KEY_SOFTWARE = "software",
								KEY_COMMAND = "command",
								KEY_AMOUNT = "amount",
								KEY_TIP = "tip",
								KEY_TAX = "tax",
								KEY_TIMEOUT = "timeout",
								KEY_INVOICE = "invoice",
								KEY_MAGSWIPE = "magswipe",
								KEY_TIMEOUT_MIDDLEWARE = "timeout_middleware",
								KEY_ICCDATA = "iccdata",
								KEY_PIN = "pin",
								KEY_TAXAMOUNT = "taxAmount",
								KEY_IS_ENCRYPTED = "isEncrypted",
								KEY_IS_FALLBACK = "isFallback",
								KEY_IS_ICC_DATA = "isiccdata";

	//Data Sources
	public static final int DATA_DIPPED = 1;
	/**
	 * Data source codes run from 1 to 4, with no zero value.
	 */
	public static final int DATA_SWIPED = 2;
	public static final int DATA_CTLESS = 3;
	public static final int DATA_MSD = 4;

	/**
	 * Entry modes are separate codes from the data sources above; contact chip has two codes, 5
	 * and 95, so a contact-chip test must accept both.
	 */
	public static final int EMODE_CTLS_CHIP = 7; 	//Contactless EMV
	public static final int EMODE_CTLS_MSD = 91;	//MSD over Contactless
	public static final int EMODE_CHIP1 = 5;		//Contact chip
	public static final int EMODE_CHIP2 = 95;		//Contact chip
	public static final int EMODE_MSR1 = 2;			//MSR Swipe
	public static final int EMODE_MSR2 = 90;		//Contactless MSR
	public static final int EMODE_MANUAL = 1;		//Manually Keyed

	/**
	 * Entry-method tags are matched as text, so the exact spelling of each value matters.
	 */
	public static final String SWIPED = "swiped";
	public static final String DIPPED = "dipped";
	public static final String TAPPED = "ctls";
	public static final String MANUAL = "manul";

	public static final String KEY_IS_CONTACTLESS = "iscontactless";

	//CVM Results
	public static final int PIN_ONLINE = 0,
							PIN_OFFLINE_ENCR = 1,
							PIN_OFFLINE_PLAIN = 2,
							SIGNATURE_REQ = 3,
							FAIL_CVM = 4,
							NO_CVM_REQ = 5,
							PIN_OFFLINE_AND_SIGNATURE = 6,
							PIN_OFFLINE_PLAIN_AND_SIGNATURE = 7,
							NO_CVM_AVAIL = 8,
							NO_CVM = 9;

	/**
	 * Map key for a CVM result; it is distinct from KEY_CVM_RESULTS below, whose text is
	 * "CVM_Results".
	 */
	public static final String KEY_CVM_RESULT = "cvmresult";

	/**
	 * Stage and sandbox-stage addresses, each a full endpoint including its path.
	 */
	public static final String HOST_STAGE = "https://www-stage.gateway.example/gate";
	public static final String HOST_SB_STAGE = "https://www-stage.sb.gateway.example/gate";


	/**
	 * These keys mix letter case and "AID Name" holds a space; a lookup matches only the exact
	 * text.
	 */
	public static final String KEY_TARGET = "target",
							KEY_PIN_BLOCK = "pinblock",
							KEY_FF21 = "FF21",
							KEY_AUTH_CODE = "authCode",
							KEY_TRANSACTION_RESULT = "transResult",
							KEY_REFNUM = "refNum",
							KEY_ERROR_MESSAGE = "error",
							KEY_AID = "AID",
							KEY_TRANSACTION_COUNTER = "ATC",
							KEY_AID_NAME = "AID Name",
							KEY_APPLICATION_CRYPTOGRAM = "Cryptogram",
							KEY_TERM_SERIAL_NO = "TSN",
							KEY_MASKED_CARD_NO = "maskedPAN",
							KEY_MERCHANT_ID = "MID",
							KEY_CVM_RESULTS = "CVM_Results",
							KEY_CARD_BRAND = "cardBrand",
							KEY_TRANS_AMOUNT = "transAmount",
							KEY_TIP_AMOUNT = "tipAmount",
							KEY_RESPONSE_CODE = "responseCode",
							KEY_TRANS_DATA_SOURCE = "transDataSource",
							KEY_PARTIAL_AUTH_AMOUNT = "authAmount";



}
