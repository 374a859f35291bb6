/*
 * Builds the outcome of one transaction from the gateway results, the card's tag map and the
 * device status. The constructor does all the work: it picks a data source label from tag 9F39,
 * derives a CVM code from 9F34 or from DF28/DF29, then fills a key-sorted receipt map and strips
 * sensitive tags from the tag map. Gateway fields are read from the shared static
 * UEM_Singleton.gatewayTransResults, which must be set before construction.
 * generateTransactionResult then copies the stored state into a UEMTransactionResult.
 */
package com.talvilin.middleware.protectedclasses;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Used by the Middleware to return a transaction result
 */
class MP200_TransactionResultFactory {

    /**
     * Codes stored in cvmResult; besides these, the constructor can also store 9 when DF28 is
     * present and is not "01".
     */
    protected final static int PIN_ONLINE = 0;  /**< Online PIN*/
    protected final static int PIN_OFFLINE_ENCR = 1;  /**< Encrypted offline PIN*/
    protected final static int PIN_OFFLINE_PLAIN = 2;  /**< Plain text offline PIN*/
    protected final static int SIGNATURE_REQ = 3;  /**< Signature based CVM*/
    protected final static int FAIL_CVM = 4;  /**< Failed CVM (Implicitly)*/
    protected final static int NO_CVM_REQ = 5;  /**< Noo CVM required*/
    private final TreeMap<String, String> receipt = new TreeMap<>();
    private final HashMap<String, String> authtags;
    private HashMap<String, String> transData;
    private final TRANS_STATUS status;
    private String dataSource;
    private final String transResponseCode;
    private String rawGatewayResponse;
    /**
     * Stays -1 only when authtags is null, since every branch under a non-null authtags assigns
     * it.
     */
    private int cvmResult = -1;
    private boolean hasError;
    private final UE_ERROR error;
    private UELogP logs;

    /**
     * Constructor
     *
     * @param results          An already parsed HashMap of the returned key-value pairs
     * @param authtags         The authorization tags returned from the gateway
     * @param transData        The raw transactional data converted into a HashMap
     * @param transResponseCode The response code from the transaction
     * @param dataSource       The source of the transactional data
     * @param status           The status of the most recent transaction.
     * @param error The error returned (if any).
     */
    MP200_TransactionResultFactory(HashMap<String, String> results, HashMap<String, String> authtags, HashMap<String, String> transData, String transResponseCode, String dataSource, TRANS_STATUS status, UE_ERROR error) {
        this.error = error;
        // A non-null error marks the result as failed even if the gateway approved;
        // generateReceiptMap may also set this flag later.
        if (error != null) {
            log2("Transaction has error: " + error);
            hasError = true;
        }
        if (transData != null)
            this.transData = transData;
        this.status = status;
        this.dataSource = dataSource;
        this.transResponseCode = transResponseCode;

        // The 9F39 value is read as a decimal number, so "05" becomes 5 and maps to "ICC Chip"; a
        // value with no case keeps the dataSource passed in.
        int t9F39 = -1;

        // Override datasource based on the POS entry mode tag
        if (authtags != null) {

            if (authtags.get("9F39") != null) {
                t9F39 = Integer.parseInt(authtags.get("9F39"));
                switch (t9F39) {
                    case 1:
                        this.dataSource = "Manually Keyed";
                        break;
                    case 2:
                    case 90:
                        this.dataSource = "MSR Swiped";
                        break;
                    case 5:
                    case 95:
                        this.dataSource = "ICC Chip";
                        break;
                    case 7:
                        this.dataSource = "ICC Contactless";
                        break;
                    case 91:
                        this.dataSource = "MSD Contactless";
                        break;
                }
            }

            // Configure CVM in receipt, Tag 9F34 List (only if present)
            final String CVMResult = authtags.get("9F34");
            // The decoded 9F34 value is taken as is; the DF28/DF29 fallback below runs only when
            // 9F34 is absent.
            if (CVMResult != null) {
                cvmResult = HexDump.breakDown9F34(CVMResult);
                Log.d("TAG", "CVM Result = " + cvmResult);
            } else {
                cvmResult = SIGNATURE_REQ; // Default to SIGNATURE_REQ in case the CVM results aren't returned
                // Example: DF28 "02" and DF29 "01" first give 9, then PIN_ONLINE, because the DF29
                // check runs last and overrides.
                final String tDF28_s = authtags.get("DF28");
                final String tDF29_s = authtags.get("DF29");
                if (tDF28_s != null) {
                    // Try Contactless Pin
                    if (tDF28_s.equals("01")) {
                        cvmResult = SIGNATURE_REQ;
                    } else {
                        cvmResult = 9;
                    }
                }
                // Separate check so the online PIN result takes precedence
                if (tDF29_s != null && tDF29_s.equals("01")) {
                    cvmResult = PIN_ONLINE;
                }
            }
        }

        // The caller's map is kept by reference, so the removals in generateReceiptMap also change
        // the caller's map.
        this.authtags = authtags;

        // The caller's results map is changed in place: UMiccdata is dropped and the CVM code is
        // added as text.
        if (results != null) {
            results.remove("UMiccdata");
            results.put("cvmresult", cvmResult + "");
            // Partial Auth
            if (results.get("UMresult") != null && results.get("UMresult").equals("P")) {
                log2("Generating partial auth receipt map");
                generateReceiptMap(true, results.get("UMauthAmount"));
                // Returning here stops the normal receipt build below from running a second time
                // for a partial approval.
                return;
            }
        }

        // Else Generate Map as usual
        generateReceiptMap(false, null);
    }

    /**
     * Returns the shared static gateway results, not the results map given to the constructor.
     */
    protected HashMap<String, String> getResults() {
        return UEM_Singleton.gatewayTransResults;
    }

    protected boolean hasError() {
        return hasError;
    }

    /**
     * Fills the receipt from the static gateway results and from authtags; isPartial adds p_amount
     * under authAmount.
     */
    private void generateReceiptMap(boolean isPartial, String p_amount) {
        if (transData != null) {
            log2("TransData keys = " + transData.keySet().toString());
        }
        if (UEM_Singleton.gatewayTransResults != null) {
            // Uses the gateway's UMerror text when present, otherwise the text of the device
            // status.
            receipt.put("transResult", UEM_Singleton.gatewayTransResults.get("UMerror") == null ? status.text : UEM_Singleton.gatewayTransResults.get("UMerror"));
            receipt.put("refNum", UEM_Singleton.gatewayTransResults.get("UMrefNum"));
            receipt.put("error", UEM_Singleton.gatewayTransResults.get("UMerror"));
            receipt.put("authCode", UEM_Singleton.gatewayTransResults.get("UMauthCode"));

            // Add ICC tags to the receipt if declined
            if (UEM_Singleton.gatewayTransResults.containsKey("UMiccdata") && UEM_Singleton.gatewayTransResults.get("UMresult").contains("Decline")) {

                receipt.put("TAG 5F2A", authtags.get("5F2A"));
                receipt.put("TAG 82", authtags.get("82"));
                receipt.put("TAG 84", authtags.get("84"));
                receipt.put("TAG 9C", authtags.get("9C"));
                receipt.put("TAG 9F1A", authtags.get("9F1A"));
                receipt.put("TAG 9F1E", authtags.get("9F1E"));
                receipt.put("TAG 9F02", authtags.get("9F02"));
                receipt.put("TAG 9F03", authtags.get("9F03"));
                receipt.put("TAG 9F09", authtags.get("9F09"));
                receipt.put("TAG 9F10", authtags.get("9F10"));
                receipt.put("TAG 9F26", authtags.get("9F26"));
                receipt.put("TAG 9F27", authtags.get("9F27"));
                receipt.put("TAG 9F33", authtags.get("9F33"));
                receipt.put("TAG 9F34", authtags.get("9F34"));
                receipt.put("TAG 9F35", authtags.get("9F35"));
                receipt.put("TAG 9F36", authtags.get("9F36"));
                receipt.put("TAG 9F37", authtags.get("9F37"));
                receipt.put("TAG 95", authtags.get("95"));
            }
        } else {
            // With no gateway response, the receipt carries the stored transaction error text and
            // the result is marked as failed.
            receipt.put("transResult", UEM_Singleton.transactionError.text); // Add "no response from gateway" to receipt
            hasError = true;
        }

        if (authtags != null) {
            // Prefers tag 4F and falls back to 9F06; if neither is present the AID is an empty
            // string.
            String AID = "";
            if (authtags.containsKey("4F")) {
                AID = authtags.get("4F");
            } else if (authtags.containsKey("9F06"))
                AID = authtags.get("9F06");


            receipt.put("AID", AID);
            receipt.put("AID Name", authtags.get("50"));
            receipt.put("ATC", authtags.get("9F36"));
            receipt.put("Cryptogram", authtags.get("9F26"));
            receipt.put("TSN", authtags.get("9F1E"));
            receipt.put("MID", authtags.get("9F16"));
            receipt.put("CVM_Results", cvmResult + "");
            if (authtags.containsKey("57") && authtags.get("57") != null) {
                // The masked PAN is the text of tag 57 before its first "D"; for example
                // "4111...D2512..." gives "4111...".
                receipt.put("maskedPAN", authtags.get("57").split("D")[0]);
                String cardBrand = "";
                // The brand comes from the first digit of tag 57: 3, 4, 5 and 6 are named, and any
                // other digit leaves an empty brand.
                switch (Integer.parseInt(authtags.get("57").charAt(0) + "")) {
                    case 3:
                        cardBrand = "American Express";
                        break;
                    case 4:
                        cardBrand = "Visa";
                        break;
                    case 5:
                        cardBrand = "MasterCard";
                        break;
                    case 6:
                        cardBrand = "Discover";
                        break;
                }
                receipt.put("cardBrand", cardBrand);
            }

        } else {
            // A missing tag map marks the result as failed even when the gateway answered.
            hasError = true;
        }

        if (isPartial) {
            receipt.put("authAmount", p_amount);
        }
        // Report Response Code
        receipt.put("responseCode", transResponseCode);


        // Data Source That Card/Transaction Was Performed On
        receipt.put("transDataSource", dataSource);

        // Remove Sensitive Data
        if (authtags != null) {
            // Track data, PIN block parts, key serial number and PAN tags are removed before the
            // map is handed out through generateTransactionResult.
            authtags.remove("DFAE02");
            authtags.remove("DFAE04");
            authtags.remove("DFAE05");
            authtags.remove("57");
            authtags.remove("5A");
            authtags.remove("DFAE03");

            // Return 5A for use as a token
            authtags.put("5A", authtags.remove("DFAE5A"));
        }

        receipt.put("command", UEM_Singleton.command);
    }

    /**
     * Returns the live TreeMap, so its entries are sorted by key and any change by the caller
     * affects this factory.
     */
    protected TreeMap<String, String> getReceipt() {
        return receipt;
    }

    protected String getRawGatewayResponse() {
        return rawGatewayResponse;
    }

    /**
     * Returns this so the setter can be chained before generateTransactionResult.
     */
    MP200_TransactionResultFactory setRawGatewayResponse(String rawGatewayResponse) {
        this.rawGatewayResponse = rawGatewayResponse;
        return this;
    }

    /**
     * Consolidates all of the resulting information from the transaction into a UEMTransactionResult object
     *
     * @return A transaction result object holding all relevant information about the transaction result.
     */
    UEMTransactionResult generateTransactionResult() {
        // Copies stored state and references without copying the maps, so the receipt, tag map and
        // static gateway results are shared with the returned object.
        log2("Generating Transaction Result");
        final UEMTransactionResult transactionResult = new UEMTransactionResult();
        transactionResult.setCvmResult(this.cvmResult);
        transactionResult.setDataSource(this.dataSource);
        transactionResult.setError(this.error);
        transactionResult.setGatewayTransactionResults(UEM_Singleton.gatewayTransResults);
        transactionResult.setHasError(this.hasError);
        transactionResult.setRawGatewayResponse(this.rawGatewayResponse);
        transactionResult.setReceiptData(this.receipt);
        transactionResult.setTransData(transData);
        transactionResult.setTransResponseCode(this.transResponseCode);
        transactionResult.setICCData(authtags);

        return transactionResult;
    }

    /**
     * Creates the logger on first use and tags every entry with the name of
     * MP200_TransactionLogic.
     */
    private void log2(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(MP200_TransactionLogic.class.getSimpleName(), text);
    }
}
