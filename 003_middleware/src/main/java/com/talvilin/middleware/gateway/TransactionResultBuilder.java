/*
 * Assembles a UEMTransactionResult from a finished transaction. The constructor derives the
 * data-source label and CVM result from the ICC tag map, edits the gateway map and fills a sorted
 * receipt map; buildResult then copies these, along with static MiddlewareState values, into a new
 * result. Much of the receipt comes from MiddlewareState static fields, so they must already hold
 * the current transaction's gateway results, status, command and entry mode when the builder is
 * created and when buildResult runs. The ICC, transaction and gateway maps passed in are kept or
 * edited in place, not copied, so callers see the keys removed and added here.
 */
package com.talvilin.middleware.gateway;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;
import java.util.TreeMap;

class TransactionResultBuilder {

    private final String responseCode;
    private final TRANS_STATUS transStatus;
    private final HashMap<String, String> iccData;
    /**
     * Sorted by key, so receipt entries come out in alphabetical key order whatever order they are
     * put in.
     */
    private final TreeMap<String, String> receiptData = new TreeMap<>();
    private final UE_ERROR error;
    private String rawResponse;
    /**
     * Set when an error is passed in, when MiddlewareState has no gateway results, or when no ICC
     * data is given.
     */
    private boolean hasError;
    private String dataSource;
    /**
     * Stays -1 when no ICC data is given; otherwise the constructor derives it.
     */
    private int cvmResult = -1;
    private HashMap<String, String> transData;
    private LogHelper logger;

    /**
     * The ICC tags decide the data source and CVM result. buildReceipt must run last because it
     * reads the fields assigned here.
     */
    TransactionResultBuilder(HashMap<String, String> gatewayData,
                             HashMap<String, String> iccData,
                             HashMap<String, String> transData,
                             String transactionResultCode,
                             String dataSource,
                             TRANS_STATUS transStatus,
                             UE_ERROR error) {
        this.error = error;
        if (error != null) {
            log("Transaction has error: " + error);
            hasError = true;
        }
        if (transData != null) {
            this.transData = transData;
        }
        this.transStatus = transStatus;
        this.dataSource = dataSource;
        this.responseCode = transactionResultCode;

        if (iccData != null) {
            if (iccData.get("9F39") != null) {
                // The tag value is parsed as a decimal integer, so "05" maps to ICC Chip and "80"
                // to a fallback label. Values with no case keep the dataSource argument, and
                // non-numeric text makes parseInt throw NumberFormatException.
                switch (Integer.parseInt(iccData.get("9F39"))) {
                    case 1:
                        this.dataSource = "Manually Keyed";
                        break;
                    default:
                        break;
                    case 2:
                    case 90:
                        this.dataSource = "MSR Swiped";
                        break;
                    case 5:
                    case 95:
                        this.dataSource = "ICC Chip";
                        break;
                    case 91:
                        this.dataSource = "MSD Contactless";
                        break;
                    case 7:
                        this.dataSource = "ICC Contactless";
                        break;
                    case 80:
                        // The label depends on substrings of the static fallback reason; for
                        // example, a reason containing "noread" gives "Fallback, No Read".
                        String checkString = MiddlewareState.fallbackReason;

                        if (checkString.contains("noapps")) {
                            this.dataSource = "Fallback, No Apps";
                        } else if (checkString.contains("noread")) {
                            this.dataSource = "Fallback, No Read";
                        } else {
                            this.dataSource = "Fallback";
                        }
                        break;
                }
            }
            String cvmResults = iccData.get("9F34");

            if (cvmResults != null) {
                cvmResult = HexDump.breakDown9F34(cvmResults);
                Log.d("TAG", "CVM Result = " + cvmResult);
            } else {
                // No 9F34 tag: derive the CVM result from DF28
                cvmResult = 3;

                String df28 = iccData.get("DF28");
                String df29 = iccData.get("DF29");

                if (df28 != null) {
                    cvmResult = df28.equals("01") ? 3 : 9;
                }

                if (df29 != null && df29.equals("01")) {
                    cvmResult = 0;
                }
            }
        }
        // Assigned before buildReceipt runs, because buildReceipt reads this field and later
        // removes keys from it; it is the caller's map itself.
        this.iccData = iccData;

        if (gatewayData != null) {
            // Edits the caller's gateway map: the UMiccdata entry is dropped and the derived CVM
            // result is added as text, for example "3".
            gatewayData.remove("UMiccdata");
            gatewayData.put("cvmresult", cvmResult + "");

            // A UMresult of exactly "P" builds the receipt with the UMauthAmount entry and returns
            // early, so the normal receipt isn't built over it.
            if (gatewayData.get("UMresult") != null && gatewayData.get("UMresult").equals("P")) {
                log("Generating partial auth receipt map");
                buildReceipt(true, gatewayData.get("UMauthAmount"));
                return;
            }
        }
        buildReceipt(false, null);
    }

    /**
     * Fills receiptData from the static gateway results, the ICC map and the constructor's fields,
     * then strips several keys from the ICC map. The partial flag only adds the authAmount entry.
     */
    private void buildReceipt(boolean partial, String authAmount) {
        if (transData != null) {
            // Logs a copy, so removing pin and key for the log leaves transData unchanged.
            HashMap<String, String> loggable = new HashMap<>(transData);
            loggable.remove("pin");
            loggable.remove("key");
            log("TransData = " + loggable.toString());
        }

        // Try to parse data from the last gateway receipt
        if (MiddlewareState.gatewayTransResults != null) {
            // UMerror, when present, is shown as the result text; otherwise the transaction
            // status's text is used.
            receiptData.put("transResult", MiddlewareState.gatewayTransResults.get("UMerror") == null ? this.transStatus.text : MiddlewareState.gatewayTransResults.get("UMerror"));
            receiptData.put("refNum", MiddlewareState.gatewayTransResults.get("UMrefNum"));
            receiptData.put("error", MiddlewareState.gatewayTransResults.get("UMerror"));
            receiptData.put("authCode", MiddlewareState.gatewayTransResults.get("UMauthCode"));

            // The listed ICC tags are copied only when the gateway response carries ICC data and
            // its UMresult contains "Decline". Each goes under a "TAG "-prefixed key, and a
            // missing tag gives a null entry.
            if (MiddlewareState.gatewayTransResults.containsKey("UMiccdata") && MiddlewareState.gatewayTransResults.get("UMresult").contains("Decline")) {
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
        } else {
            // With no gateway results, the receipt shows the static transaction status, if there
            // is one, and the result is flagged as an error.
            if (MiddlewareState.transStatus != null)
                receiptData.put("transResult", MiddlewareState.transStatus.text);
            hasError = true;
        }

        if (iccData != null) {
            // Prefers tag 4F, then 9F06, and leaves the AID empty when neither key exists.
            String aid = "";

            if (iccData.containsKey("4F"))
                aid = iccData.get("4F");
            else if (iccData.containsKey("9F06"))
                aid = iccData.get("9F06");

            receiptData.put("AID", aid);
            receiptData.put("AID Name", iccData.get("50"));
            receiptData.put("ATC", iccData.get("9F36"));
            receiptData.put("Cryptogram", iccData.get("9F26"));
            receiptData.put("TSN", iccData.get("9F1E"));
            receiptData.put("MID", iccData.get("9F16"));
            receiptData.put("CVM_Results", cvmResult + "");

            if (iccData.containsKey("57") && iccData.get("57") != null) {
                // Only the part of tag 57 before the first 'D' is masked, so "12345678D2512"
                // becomes "****5678".
                receiptData.put("maskedPAN", maskPan(iccData.get("57").split("D")[0]));

                String brandName = "";
                // The brand comes from the first character of tag 57. The digits 3, 4, 5 and 6
                // each map to a name, other digits give an empty brand, and a non-digit makes
                // parseInt throw NumberFormatException.
                switch (Integer.parseInt(iccData.get("57").charAt(0) + "")) {
                    case 6:
                        brandName = "Discover";
                        break;
                    case 5:
                        brandName = "MasterCard";
                        break;
                    case 3:
                        brandName = "American Express";
                        break;
                    case 4:
                        brandName = "Visa";
                        break;
                    default:
                        break;
                }
                receiptData.put("cardBrand", brandName);
            }
        } else {
            hasError = true;
        }

        if (partial) {
            receiptData.put("authAmount", authAmount);
        }

        receiptData.put("responseCode", responseCode);
        receiptData.put("transDataSource", dataSource);
        // These removals edit the caller's ICC map after the receipt has read from it, so the
        // result's ICC data lacks tag 57 and the listed DFAE entries. The value under DFAE5A moves
        // to 5A, and 5A maps to null if DFAE5A was absent.
        if(iccData != null) {
            iccData.remove("DFAE02");
            iccData.remove("DFAE04");
            iccData.remove("DFAE05");
            iccData.remove("57");
            iccData.remove("5A");
            iccData.remove("DFAE03");
            iccData.put("5A", iccData.remove("DFAE5A"));
        }
        receiptData.put("command", MiddlewareState.command);
    }

    /**
     * Returns this so the call can be chained before buildResult.
     */
    TransactionResultBuilder setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
        return this;
    }

    /**
     * Only the two fallback modes map to fallback statuses; every other mode gives NO_FALLBACK. A
     * null mode makes the switch throw NullPointerException.
     */
    UEMTransactionResult.FallbackStatus mapFallbackStatus(UEMConstants.CardReadMode newMode) {
        switch (newMode) {
            case FALLBACK_NOAPPS:
                return UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS;
            case FALLBACK_NOREAD:
                return UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD;
            default:
                return UEMTransactionResult.FallbackStatus.NO_FALLBACK;
        }
    }

    /**
     * Each call builds a new result. It removes pin, key and isEncrypted from the caller's
     * transData map before attaching it.
     */
    UEMTransactionResult buildResult() {
        log("Generating Transaction Result");
        UEMTransactionResult result = new UEMTransactionResult();
        result.setCvmResult(cvmResult);
        result.setDataSource(dataSource);
        result.setPinBlock(MiddlewareState.captured);
        result.setFallbackStatus(mapFallbackStatus(MiddlewareState.entryMode));
        result.setError(error);
        result.setGatewayTransactionResults(MiddlewareState.gatewayTransResults);
        result.setHasError(hasError);
        result.setRawGatewayResponse(rawResponse);
        result.setReceiptData(receiptData);

        // Strip sensitive values before handing the transaction data out
        if (transData != null) {
            if (transData.containsKey("pin"))
                transData.remove("pin");
            if (transData.containsKey("key"))
                transData.remove("key");
            if (transData.containsKey("isEncrypted"))
                transData.remove("isEncrypted");
        }

        result.setTransData(transData);
        result.setTransResponseCode(responseCode);
        result.setICCData(iccData);

        // This decision replaces the fallback status set earlier: a reason equal to "noapps" or
        // "noread" wins, and otherwise the static entry mode is mapped.
        MiddlewareState state = MiddlewareState.getInstance();
        if (state.getFallbackReason().equals("noapps"))
            result.setFallbackStatus(UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS);
        else if (state.getFallbackReason().equals("noread"))
            result.setFallbackStatus(UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD);
        else
            result.setFallbackStatus(mapFallbackStatus(MiddlewareState.entryMode));
        return result;
    }

    /**
     * Keeps the last four characters and stars the rest. Strings of four or fewer characters, such
     * as "1234", are returned unchanged.
     */
    private static String maskPan(String pan) {
        if (pan.length() <= 4)
            return pan;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < pan.length() - 4; i++)
            masked.append('*');
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * Creates the LogHelper on the first call, from whatever log listener MiddlewareState holds at
     * that moment, and tags messages with TransactionController's simple name.
     */
    private void log(String string) {
        if (logger == null)
            logger = new LogHelper(MiddlewareState.getInstance().getLogListener());
        logger.logDebug(TransactionController.class.getSimpleName(), string);
    }
}
