/*
 * Turns the outcome of a card transaction into a UEMTransactionResult. The constructor does all
 * the work: it fixes the data source from ICC tag 9F39, derives a CVM result code, trims the
 * caller's parameter map, then fills a sorted receipt map once. That fill draws on the gateway
 * results and last error code held in SdkState and strips card data from the ICC map.
 * setRawGatewayResponse may be chained before buildResult, which copies everything into the result
 * object.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;
import java.util.TreeMap;

class TransactionResultBuilder {

    private final UE_ERROR error;
    /**
     * Stays -1 only when no ICC data was given; otherwise the constructor replaces it.
     */
    private int cvmResult = -1;
    private HashMap transData;
    private String dataSource;
    private final String responseCode;
    private final HashMap iccData;
    private final TRANS_STATUS transStatus;
    private String rawGatewayResponse;
    /**
     * A TreeMap, so receipt entries come out ordered by key.
     */
    private final TreeMap receiptData = new TreeMap();
    /**
     * Set true when an error is passed in, or when gateway results or ICC data are missing while
     * the receipt is filled.
     */
    private boolean hasError;
    private TraceLogger logger;

    /**
     * The iccData, transData and parameters maps are the caller's own objects and are changed in
     * place, here and in buildResult.
     */
    TransactionResultBuilder(HashMap parameters, HashMap iccData, HashMap transData, String responseCode, String dataSource, TRANS_STATUS transStatus, UE_ERROR error) {
        this.error = error;
        if(error != null) {
            log("Transaction has error: " + error);
            hasError = true;
        }
        if(transData != null) {
            this.transData = transData;
        }
        this.transStatus = transStatus;
        this.dataSource = dataSource;
        this.responseCode = responseCode;

        if (iccData != null) {
            //check to make sure data framework source matches iccData
            if (iccData.get("9F39") != null) {
                // The tag value is parsed as decimal, so "05" gives 5 and "ICC Chip". Values not
                // listed keep the dataSource argument, and a non-numeric value throws
                // NumberFormatException.
                int entrySource = Integer.parseInt((String) iccData.get("9F39"));

                switch (entrySource) {
                    case 1: //manual
                        this.dataSource = "Manually Keyed";
                        break;
                    case 2: //Magstripe
                    case 90: //MSR FallBack
                        this.dataSource = "MSR Swiped";
                        break;
                    case 5: //ICC
                    case 95: //ICC FallBack
                        this.dataSource = "ICC Chip";
                        break;
                    case 7: //ICC Contactless
                        this.dataSource = "ICC Contactless";
                        break;
                    case 91: //MSD Contactless
                        this.dataSource = "MSD Contactless";
                        break;
                }
            }

            //Check CVM Result in ICC Data If Available, otherwise extrapolate from Reader Data
            String byte9F34 = (String) iccData.get("9F34");
            if (byte9F34 != null) {
                // When the card supplies 9F34, its decoded value is used as is and the DF28/DF29
                // fallback below is skipped.
                cvmResult = HexDump.breakDown9F34(byte9F34);
                Log.d("TAG", "CVM Result = " + cvmResult);
            } else {
                // Fallback: DF28 "01" or absent gives 3, any other DF28 gives 9, and DF29 "01"
                // then overrides either to 0; e.g. DF28 "02" with DF29 "01" ends at 0.
                cvmResult = 3;
                String transactionSource = (String) iccData.get("DF28");
                String byte9F35 = (String) iccData.get("DF29");

                if (transactionSource != null) {
                    if (transactionSource.equals("01")) {
                        cvmResult = 3;
                    } else {
                        cvmResult = 9;
                    }
                }

                if (byte9F35 != null && byte9F35.equals("01")) {
                    cvmResult = 0;
                }
            }
        }

        // Must be assigned before populateReceipt runs, because that method reads this field
        // rather than the parameter.
        this.iccData = iccData;

        if (parameters != null) {

            parameters.remove("UMiccdata");

            // Stored as a decimal string, e.g. -1 becomes "-1" when there was no ICC data.
            parameters.put("cvmresult", cvmResult + ""); //inject the cvmResult into the parameters

            //special case: Partial Auth
            if (parameters.get("UMresult") != null && ((String) parameters.get("UMresult")).equals("P")) {
                log("Generating partial auth receipt map");
                populateReceipt(true, (String) parameters.get("UMauthAmount"));
                // Returning here makes sure the receipt is filled only once per builder.
                return;
            }
        }

        populateReceipt(false, null); //everything else
    }

    /**
     * Fills receiptData from gateway results, ICC tags and constructor state, and also removes
     * sensitive tags from iccData, so it is meant to run once.
     */
    private void populateReceipt(boolean isPartial, String authAmount) {
        if(transData != null) {
            //keep secrets out of the trace log
            HashMap loggedTransData = new HashMap(transData);
            loggedTransData.remove("pin");
            loggedTransData.remove("key");
            log("TransData = " + loggedTransData.toString());
        }

        if (SdkState.gatewayTransResults != null) {

            // The gateway's UMerror text wins over the status text when present.
            receiptData.put("transResult", SdkState.gatewayTransResults.get("UMerror") == null ? transStatus.text : (String) SdkState.gatewayTransResults.get("UMerror"));
            receiptData.put("refNum", SdkState.gatewayTransResults.get("UMrefNum"));
            receiptData.put("error", SdkState.gatewayTransResults.get("UMerror"));
            receiptData.put("authCode", SdkState.gatewayTransResults.get("UMauthCode"));

            // On a gateway decline that carries ICC data, the listed EMV tags are copied to the
            // receipt under "TAG " plus the tag name.
            if (SdkState.gatewayTransResults.containsKey("UMiccdata") && ((String) SdkState.gatewayTransResults.get("UMresult")).contains("Decline")) {
                receiptData.put("TAG 5F2A", iccData.get("5F2A"));
                receiptData.put("TAG 82", iccData.get("82"));
                receiptData.put("TAG 84", iccData.get("84"));
                receiptData.put("TAG 9C", iccData.get("9C"));
                receiptData.put("TAG 9F1A", iccData.get("9F1A"));
                receiptData.put("TAG 9F1E", iccData.get("9F1E"));
                receiptData.put("TAG 9F02", iccData.get("9F02"));
                receiptData.put("TAG 9F03", iccData.get("9F03"));
                receiptData.put("TAG 9F09", iccData.get("9F09"));
                receiptData.put("TAG 9F10", iccData.get("9F10"));
                receiptData.put("TAG 9F26", iccData.get("9F26"));
                receiptData.put("TAG 9F27", iccData.get("9F27"));
                receiptData.put("TAG 9F33", iccData.get("9F33"));
                receiptData.put("TAG 9F34", iccData.get("9F34"));
                receiptData.put("TAG 9F35", iccData.get("9F35"));
                receiptData.put("TAG 9F36", iccData.get("9F36"));
                receiptData.put("TAG 9F37", iccData.get("9F37"));
                receiptData.put("TAG 95", iccData.get("95"));
            }
        }
        else {
            // With no gateway results the transaction counts as failed, and the receipt result
            // comes from the last SDK error code if one was recorded.
            hasError = true;

            if(SdkState.lastErrorCode != null) {
                receiptData.put("transResult", SdkState.lastErrorCode.text);
            }
        }

        if (iccData != null) {
            // Prefers tag 4F, then 9F06, and falls back to an empty string so the receipt always
            // has an AID entry.
            String aid = "";
            if(iccData.containsKey("4F")) {
                aid = (String) iccData.get("4F");
            }
            else if(iccData.containsKey("9F06")) {
                aid = (String) iccData.get("9F06");
            }
            receiptData.put("AID", aid);
            receiptData.put("AID Name", iccData.get("50"));
            receiptData.put("ATC", iccData.get("9F36"));
            receiptData.put("Cryptogram", iccData.get("9F26"));
            receiptData.put("TSN", iccData.get("9F1E"));
            receiptData.put("MID", iccData.get("9F16"));
            receiptData.put("CVM_Results", cvmResult + "");

            if (iccData.containsKey("57") && iccData.get("57") != null) {
                // Takes the digits before the first "D" separator; e.g. "4111111111111111D2512"
                // masks to "************1111".
                receiptData.put("maskedPAN", maskPan(((String) iccData.get("57")).split("D")[0]));
                String cardBrand = "";
                // The brand comes from the first digit of tag 57: "4…" gives Visa. Other digits
                // leave an empty brand.
                switch (Integer.parseInt((((String) iccData.get("57")).charAt(0) + ""))) {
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
                receiptData.put("cardBrand", cardBrand);
            }
        }
        else {
            hasError = true;
        }

        if(isPartial) {
            receiptData.put("authAmount", authAmount);
        }

        receiptData.put("responseCode", responseCode);
        receiptData.put("transDataSource", dataSource);

        // This must come after the tag 57 reads above, or the masked PAN and brand could not be
        // built.
        if (iccData != null){
            //drop sensitive card data before the ICC data is handed out
            iccData.remove("DFAE02");
            iccData.remove("DFAE04");
            iccData.remove("DFAE05");
            iccData.remove("57");
            iccData.remove("5A");
            iccData.remove("DFAE03");
            // Whatever DFAE5A held moves to 5A; if DFAE5A is absent, 5A is still put with a null
            // value.
            iccData.put("5A", iccData.remove("DFAE5A"));
        }

        receiptData.put("command", SdkState.command);
    }

    /**
     * Keeps the last four characters and replaces the rest with '*'; e.g. "12345678" gives
     * "****5678", while strings of four or fewer are returned unchanged.
     */
    private static String maskPan(String pan) {
        int visible = 4;
        if (pan.length() <= visible) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.length());
        for (int i = 0; i < pan.length() - visible; i++) {
            masked.append('*');
        }
        masked.append(pan.substring(pan.length() - visible));
        return masked.toString();
    }

    /**
     * Optional and chainable; it only has effect if called before buildResult.
     */
    TransactionResultBuilder setRawGatewayResponse(String rawGatewayResponse) {
        this.rawGatewayResponse = rawGatewayResponse;
        return this;
    }

    /**
     * Reads SdkState.gatewayTransResults again at this point, so it may differ from what the
     * receipt was built from if SdkState changed in between.
     */
    UEMTransactionResult buildResult() {
        log("Generating Transaction Result");
        UEMTransactionResult uemTransactionResult = new UEMTransactionResult();
        uemTransactionResult.setCvmResult(cvmResult);
        uemTransactionResult.setDataSource(dataSource);
        uemTransactionResult.setError(error);
        uemTransactionResult.setGatewayTransactionResults(SdkState.gatewayTransResults);
        uemTransactionResult.setHasError(hasError);
        uemTransactionResult.setRawGatewayResponse(rawGatewayResponse);
        uemTransactionResult.setReceiptData(receiptData);

        // Removes the PIN, key and encryption flag from the same map the caller passed in before
        // exposing it on the result.
        if (transData != null) {
            if (transData.containsKey("pin")) {
                transData.remove("pin");
            }
            if (transData.containsKey("key")) {
                transData.remove("key");
            }
            if (transData.containsKey("isEncrypted")) {
                transData.remove("isEncrypted");
            }
        }

        uemTransactionResult.setTransData(transData);
        uemTransactionResult.setTransResponseCode(responseCode);
        uemTransactionResult.setICCData(iccData);

        return uemTransactionResult;
    }

    /**
     * The logger is created on first use, which works from the constructor because the field has
     * no initializer to reset it. Entries are tagged with TransactionManager's simple name.
     */
    private void log(String message) {
        if(logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.logTrace(TransactionManager.class.getSimpleName(), message);
    }
}
