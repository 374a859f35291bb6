package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class takes care of all of the transaction logic.
 * </p>
 */

class MP200_TransactionLogic extends MP200_TransExceptHandler implements MP200_GCommsCallback, MP200_TransactionInterface {

    private final String TAG = MP200_TransactionLogic.class.getSimpleName();
    private final MP200_DeviceInterface deviceCB;
    private final OnLog logger;
    private final UEMiddlewareInterface ueMWCallback;
    private HashMap<String, String> transInfo;
    private String amount;
    private String host;
    private String tipAmount;
    private String taxAmount;
    private String invoice;
    private String UMrefNum;
    private boolean isMagSwipe;
    private boolean isTimeout;
    private boolean fallbackMode;
    private boolean promptTip;
    private int connType = -1;
    private boolean resultsSent;
    private boolean manualKey;
    private boolean skipChangeInterface = false;
    private boolean waitingCancel;
    private MP200_GComms gcomms;
    private boolean captureSent;
    private UELogP logs;
    /**
     * Constant for USB connection type
     */
    final int USB = 2;
    final int BT = 1;
    private final boolean userCancelledTransaction = false;

    /**
     * Constructor
     *
     * @param connType         USB = 2, BT = 1
     * @param ueMWCallback     The callback to send results back to the implementation
     * @param logger2          Logger sent from MP200 level
     */
    MP200_TransactionLogic(int connType, UEMiddlewareInterface ueMWCallback, OnLog logger2, MP200_DeviceInterface deviceCB2, MP200_ErrorStream ecb) {
        this.ueMWCallback = ueMWCallback;
        this.connType = connType;
        this.logger = logger2;
        this.deviceCB = deviceCB2;
        Thread.UncaughtExceptionHandler uncaughtExcepHandler = this;
    }

    /**
     * Transaction Step 2.
     *
     * @returns True for valid commands, false for invalid
     */
    private boolean validateCommand(String command) {
        if (command == null) {
            ueMWCallback.onError(filterError(SOME_ERROR.INVALID_COMMAND));
            this.onError(SOME_ERROR.INVALID_COMMAND);
            return false;
        }
        // Hash map needs these exact commands so they are lower case, must not be capitalized like the UEM_Singleton constants
        // Make sure we enter a valid command
        switch (command) {
            case "cc:sale":
            case "void:release":
            case "cc:credit":
            case "capture":
            case "cc:authonly":
                return true;
            default:
                ueMWCallback.onError(filterError(SOME_ERROR.INVALID_COMMAND));
                this.onError(SOME_ERROR.INVALID_COMMAND);
                return false;
        }
    }

    /**
     * Transaction Step 2a.
     *
     * @param transInfo The provided HashMap from the implementation
     * @param manualKey Whether manual key entry is dictated
     * @return True for valid, false for invalid
     */
    private boolean initTransaction(HashMap<String, String> transInfo, boolean manualKey) {
        // Make sure we know the transactiion is started
        UEM_Singleton.transStarted = true;
        UEM_Singleton.transInfo = transInfo;
        UEM_Singleton.transFinished = false;
        // Get the command
        UEM_Singleton.command = transInfo.get("command");
        // Debug
        log("Command = " + UEM_Singleton.command);
        // Model after hash map
        if (!validateCommand(UEM_Singleton.command)) {
            return false;
        }

        log(TAG, "Command = " + UEM_Singleton.command);
        // This should be taken from the implementation fi they want to change it
        host = UEM_Singleton.host;
        log2("Host is = " + host);
        // A host is required to continue
        if (host == null) {
            onError(SOME_ERROR.INVALID_PARAMETER);
            return false;
        }
        invoice = transInfo.get("invoice");
        UMrefNum = transInfo.get("refNum");
        UEM_Singleton.UMrefNum = this.UMrefNum;
        return true;
    }

    /**
     * Transaction Step 3.
     * <p>
     * Makes sure that amounts are okay
     */
    private void checkAmountsOK() throws MP200_BaseMiddlewareException {
        float amt = 0;
        // Get amount from HashMap
        amount = UEM_Singleton.transInfo.get("amount");
        // Debug
        log2("Amount = " + amount);
        // Make sure amount is not null
        if (amount == null) {
            log("Invalid amount entered");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "null amount entered");
        }

        if (!amount.contains(".")) {
            log("Invalid amount entered, must have format X.XX");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "null amount entered");
        }

        if (amount.contains(",")) {
            amount = amount.replaceAll(",", "");
        }

        if (amount.contains("$")) {
            amount = amount.replace("$", "");
        }

        try {
            amt = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            log("Invalid amount entered: " + amount);
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid amount entered");
        }

        if (amt <= 0) {
            log("Invalid amount entered: " + amt);
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid amount entered");
        }

        tipAmount = UEM_Singleton.transInfo.get("tip");
        // Make sure tip amount is valid if provided
        if (tipAmount != null) {
            try {
                amt = Float.parseFloat(tipAmount);
            } catch (NumberFormatException e) {
                // Debug
                log("Invalid tip amount entered");
                // Throw exception
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid tip amount entered");
            }
            // Make sure tip amount is postitive
            if (amt < 0) {
                // Debug
                log("Invalid tip amount entered");
                // Throw exception
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid tip amount entered");
            }
        }

        taxAmount = UEM_Singleton.transInfo.get("tax");
        // Make sure tax amount is valid if provided
        if (taxAmount != null) {
            try {
                amt = Float.parseFloat(taxAmount);
            } catch (NumberFormatException e) {
                // Debug
                log("Invalid tax amount entered: " + taxAmount);
                // Throw exception
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid tax amount entered");
            }
            // Make sure tax amount is positive
            if (amt < 0) {
                // Debug
                log("Invalid tax amount entered");
                // Throw exception
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid tax amount entered");
            }

        }
    }

    /**
     * Transaction Step 1.
     */
    public void restartTransaction() {
        log2("****************************************************************\n"
                + "*                                                              *\n"
                + "*                     Restarting Transaction                   *\n"
                + "*                                                              *\n"
                + "****************************************************************\n");
        UEM_Singleton.ignoreData = false;
        startTransaction(this.transInfo, this.manualKey, this.promptTip);
    }

    /**
     * Transaction Step 1.
     *
     * @param transInfo The provided HashMap from the implementation
     * @param manualKey Whether manual key entry is dictated
     * @param promptTip Whether or not the MP200 needs to prompt for tip
     */
    void startTransaction(HashMap<String, String> transInfo, boolean manualKey, boolean promptTip) {
        // SET GIVEN VALUES TO LOCAL VALUES
        log2("Start Trans - cleanup");
        UEM_Singleton.changeInterface = false;
        cleanupTransaction();
        //Define if null because not DeviceObject defines it now
        if (UEM_Singleton.getInstance().uemCallback == null) {
            UEM_Singleton.getInstance().uemCallback = this.ueMWCallback;
        }
        // make sure this is reset
        UEM_Singleton.ignoreData = false;
        this.transInfo = transInfo;
        // Hightlight the manual key flag
        this.manualKey = manualKey;
        // See if we need to prompt for the tip amount
        this.promptTip = promptTip;
        // Start with a blank log stream
        UEM_Singleton.logStream = "";
        UEM_Singleton.sentTransOnline = false;
        UEM_Singleton.promptTip = promptTip;
        log2("****************************************************************\n"
                + "*                                                              *\n"
                + "*                       Starting Transaction                   *\n"
                + "*                                                              *\n"
                + "****************************************************************\n");
        // Call the update
        this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_STARTING);
        // Init/Validate Transaction Step 2
        if (!initTransaction(transInfo, manualKey)) {
            // If something went wrong here, exit
            return;
        }

        if (UEM_Singleton.command.equals("void:release")) {
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
            // Set this for compelness
            UEM_Singleton.returnResults = true;
            this.resultsSent = false;
            UEM_Singleton.entryMethod = UEMConstants.ENTRY_MODE.MANUAL;
            this.sendVoidRelease(transInfo, UEM_Singleton.UMrefNum);
            return;
        }

        // Check amounts are ok
        try {
            checkAmountsOK();
        } catch (MP200_BaseMiddlewareException e1) {
            UEM_Singleton.transStarted = false;
            handle(e1);
            return;
        }

        if (UEM_Singleton.command.equals("capture")) {
            // Set this for completeness
            UEM_Singleton.returnResults = true;
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_CAPTURE);
            // Send capture straight away
            this.sendCapture(transInfo, transInfo.get("refNum"));
            return;
        }

        transInfo.remove("sourceKey");
        transInfo.remove("pin");
        UEM_Singleton uemSingleton = UEM_Singleton.getInstance();
        boolean fallbackMode = uemSingleton.isFallback();
        byte[] start_trans_cmd;
        byte[] commandId = {(byte) 0x6A};
        // Check if this command will do a MSR or ICC transaction
        try {
            start_trans_cmd = MP200_CommandBuilder.getStartTransCommand(commandId[0], UEM_Singleton.command, amount, promptTip, false, UEM_Singleton.emvEnabled, fallbackMode, manualKey, UEM_Singleton.command.equals("cc:authonly"));
            // Send the byte array to the device to be sent to the mp200
            this.deviceCB.onSendBytes(start_trans_cmd);
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_STARTED_ON_READER);
        } catch (MP200_BaseMiddlewareException e) {

            this.handle(e);
        }
    }

    private void sendCapture(HashMap<String, String> transInfo, String refnum) {
        UEM_Singleton.command = "capture";
        // Make sure the GComms obj is sett up
        if (gcomms == null) {
            gcomms = MP200_GComms.getInstance(this, this.logger);
        }
        // Call the update
        this.updateTransactionStatus(TRANS_STATUS.SENDING_CAPTURE);
        // This will cause the onResultsFromGatewayReceived to be called
        gcomms.sendCapture(transInfo, refnum);
    }

    private void sendVoidRelease(HashMap<String, String> transInfo, String refnum) {
        UEM_Singleton.command = "void:release";
        // Make sure the GComms obj is sett up
        if (gcomms == null) {
            gcomms = MP200_GComms.getInstance(this, this.logger);
        }
        // Call the update
        this.updateTransactionStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
        if (refnum == null && transInfo != null) {
            refnum = transInfo.get("refNum");
        }
        gcomms.sendVoidRelease(transInfo, refnum);
    }

    @Override
    protected void log(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        // Debug
        this.logs.log(MP200_TransactionLogic.class.getSimpleName(), text);
    }

    @Override
    protected void log2(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        // Debug
        this.logs.log2(MP200_TransactionLogic.class.getSimpleName(), text);
    }

    @Override
    protected void log(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        // Debug
        this.logs.log(tag, text);
    }

    @Override
    protected void log2(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        // Debug
        this.logs.log2(tag, text);
    }

    @Override
    public void onResultFromGatewayReceived(HashMap<String, String> parsedResults, String results) {
        // Call the update
        updateTransactionStatus(TRANS_STATUS.RECEIVED_RESULTS_FROM_GATEWAY);

        // Debug
        log2(TAG, "Received gateway response, entry method is = " + UEM_Singleton.entryMethod);

        log("Command when gate responds = " + UEM_Singleton.command);
        // Ignore results if the transaction was cancelled
        if (UEM_Singleton.command.equals("REFRESHED AND NOT RESET")) {
            return;
        }

        if (UEM_Singleton.command.equals("void:release") && UEM_Singleton.entryMethod != UEMConstants.ENTRY_MODE.MANUAL) {
            finishTransaction();
            return;
        }

        // Debug
        log2(TAG, "ParsedResults = " + parsedResults);
        log2(TAG, "Raw Results = " + results);
        // Check for Timeout/Unknown Host exception

        if (results.contains("UnknownHostException") || results.contains("SocketTimeoutException") || (parsedResults == null || parsedResults.toString().contains("<html>"))) {
            // Debug
            log("Could not connect to host, Please check your internet connection. Status = " + results);
            // Call the final stretch method after a timeout
            finishTimeoutTransaction(parsedResults, results);
            return;
        }

        logTheHashMap(parsedResults);

        if (UEM_Singleton.command.equals("cc:decline")) {
            UEM_Singleton.gatewayTransResults = parsedResults;
            UEM_Singleton.gatewayRawResponse = results;
            this.finishTransaction();
            return;
        }

        if (captureSent && (UEM_Singleton.command.equals("capture") || UEM_Singleton.command.equals("void:release") || (parsedResults.get("UMresult").equals("A") && parsedResults.get("UMauthCode").length() == 0))) {
            // Debug
            log2("THIS WAS A CAPTURE OR DECLINE.. DONT RETURN THESE RESULTS");
            // Set the result to sent
            resultsSent = true;

            log2("Setting return results to false");

            // Dont return results
            UEM_Singleton.returnResults = false;
            // Save the parsed results
            UEM_Singleton.settlementResults = parsedResults;
            UEM_Singleton.settlementGatewayRawResponse = results;
            this.finishTransaction();
            return;
        }

        UEM_Singleton.gatewayTransResults = parsedResults;
        UEM_Singleton.gatewayRawResponse = results;
        // Check for moore processing
        if (parsedResults.containsKey("UMiccdata") && !checkNeedsMoreProcessing(parsedResults, results)) {
            log2("Processed");
            return;
        }
        if (checkForPartialAuth(parsedResults)) {
            // Transaction gets killed so return
            return;
        }

        log2("No More processing needed: " + UEM_Singleton.entryMethod);

        this.finallyProcessTransaction(parsedResults, results, parsedResults.get("UMstatus"));
    }

    private void finallyProcessTransaction(HashMap<String, String> parsedResults, String results, String status) {
        log2("Finally processing transaction");
        // check if we need to push the results to the MP200
        switch (UEM_Singleton.entryMethod) {
            case ICC_CTLS:
            case MSD_CTLS:
                // Do proper tag handling for contactless trans
                this.finishContactlessTransaction(parsedResults, null);
                // Nothing more to be done for this transaction
                return;
            case SWIPED:
                finishMagSwipeTransaction(parsedResults);
                // Nothing more to be done for this transaction
                return;
        }
        // Handle finalizing a chip transaction
        String iccdata = parsedResults.get("UMiccdata");
        // Check if we have data to send for an icc transaction
        if (iccdata != null && iccdata.length() > 0) {
            try {
                // Debug
                log2("Finalizing transaction with ICC");
                // Finalize
                this.finalizeICCTransaction(iccdata, status);
            } catch (MP200_BaseMiddlewareException e) {
                // Debug
                log2("Error while finalizing the ICC Transaction");
                // Let the iimplementation know what happend
                this.handle(e);
            }
            // All done with the entire transaction so return
            return;
        }

        try {
            boolean gwDown = checkForGatewayDown(status, results, parsedResults);
            if (gwDown) {
                log2("Gateway check true, gateway down");
                return;
            }
            // Finish the authorization for everything else
            this.finalizeTransactionWithMP200(parsedResults, null);
        } catch (MP200_BaseMiddlewareException e) {
            handle(e);
        }
    }

    /*
     * If the transaction timed out we have to assume the user is about to pull the card out
     */
    private void finishTimeoutTransaction(HashMap<String, String> parsedResults, String results) {
        // Debug
        log("Finishing Timeout Transaction");
        UEM_Singleton.transFinishing = true;
        log(SOME_ERROR.TIMEOUT_GATEWAY.text);
        // Set this since that is how I determine the status message after an error
        UEM_Singleton.transactionError = UE_ERROR.TIMEOUT_GATEWAY;
        // Make sure at the end that we send back the cached or online status (either works for declines)
        UEM_Singleton.returnResults = true;
        // This is useful for cc credits
        this.isTimeout = true;
        // Create a JSONObject with only one tag for the timeout
        if (UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.ICC_CONTACT) {
            JSONObject iccDataJSON = new JSONObject();
            // Debug
            log(TAG, "Host Exception");
            try {
                // Put the tag into the json object
                iccDataJSON.put("8A", "5A33");
                // Finalize the Transaction, return results
                this.finalizeICCTransaction(iccDataJSON.toString(), "5A33");
                return;
            } catch (JSONException e) {
                return;
            } catch (MP200_BaseMiddlewareException e) {
                this.handle(e);
                return;
            }
        }
        try {
            // Send back to the MP200
            this.finalizeTransactionWithMP200(parsedResults, "5A33");
        } catch (MP200_BaseMiddlewareException e) {
            this.handle(e);
        }
    }

    private void finishContactlessTransaction(HashMap<String, String> parsedResults, String otherData) {
        log("Finish Contactless Transaction");
        String iccdataResponse = otherData;
        if (parsedResults.containsKey("UMiccdata")) {
            try {
                JSONObject iccdata = new JSONObject(parsedResults.get("UMiccdata"));
                // Get the value of 8A
                // Will throw a JSONException if no 8A tag
                iccdataResponse = (String) iccdata.get("8A");
            } catch (JSONException e) {
                // OK, no 8A tag
            }

        }
        // Debug
        log2(TAG, "Tag 8A = " + iccdataResponse);
        try {
            // NEed to regardless pass this back to the MP200
            this.finalizeTransactionWithMP200(parsedResults, iccdataResponse);
        } catch (MP200_BaseMiddlewareException e) {
            handle(e);
        }
    }

    private void finishMagSwipeTransaction(HashMap<String, String> parsedResults) {
        // Debug
        log2("Finish Mag Swipe Transaction");
        this.isMagSwipe = true;
        try {
            this.finalizeNonEMVTransactions(parsedResults);
        } catch (MP200_BaseMiddlewareException e) {
            log2("Error while finalizing the NON-EMV Transaction");
            this.handle(e);
        }
    }

    /**
     * Checks the results to see if a partial auth was in result.
     *
     * @param parsedResults Results from the gateway
     * @return true or false if a transaction was partially authorized
     */
    private boolean checkForPartialAuth(HashMap<String, String> parsedResults) {
        log("Check for Partial Auth");
        if (parsedResults.get("UMresult").equals("P")) {
            if (waitingCancel) {
                log2("Waiting to cancel");
                // Call the total kill
                this.killTransactionGracefully();
            } else {
                // Call the update
                this.updateTransactionStatus(TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER);
                // partialResultsIn() is called once the user answers
                ueMWCallback.onPromptForPartialAuth(parsedResults.get("UMauthAmount"), parsedResults);
            }
            return true;
        }
        return false;
    }

    private void logTheHashMap(HashMap<String, String> parsedResults) {
        ArrayList<String> keys = new ArrayList<String>(parsedResults.keySet());
        for (String key : keys) {
            log(TAG, "Key: " + key + " Value: " + parsedResults.get(key));
        }
    }

    private boolean checkNeedsMoreProcessing(HashMap<String, String> parsedResults, String results) {
        log("Check needs more processing");
        // Very important to keep the last refnum recorded
        if (parsedResults.containsKey("UMrefNum") ) {
            if(parsedResults.get("UMrefNum").length() > 0) {
                UMrefNum = parsedResults.get("UMrefNum");
                UEM_Singleton.getInstance();
                UEM_Singleton.UMrefNum=this.UMrefNum;
                log2(TAG, "RefNum = " + UEM_Singleton.UMrefNum);
            }
        }
        // If the command was a sale we may have to transmit tag data to the MP200 (EMV transactions)
        // Or immediately finish the transaction (Mag swipe transactions)
        if (!UEM_Singleton.emvEnabled) {
            try {
                // Debug
                log("EMV Disabled");
                this.finalizeNonEMVTransactions(parsedResults);
            } catch (MP200_BaseMiddlewareException e) {
                this.handle(e);
            }
            return false;
        }
        // Debug
        log2("Command when gate responds = " + UEM_Singleton.command);
        // check for receipt
        if (UEM_Singleton.command.equals("getReceipt")) {
            this.processReceiptObject(results);
            return false;
        }

        // Check if a partial auth was returned and process if so
        if (checkForPartialAuth(parsedResults)) {
            return false;
        }

        // Check if a doubleTap was performed, if so finish the transaction
        try {
            if (checkForDoubleTap(parsedResults, parsedResults.get("UMstatus"))) {
                // Debug
                log2("Handled double tap");
                this.finishTransaction();
                return false;
            }
        } catch (MP200_BaseMiddlewareException e1) {
            this.handle(e1);
            return false;
        }

        // Check the result
        /*
		 * From chip and pin doc, need the chip to be returned if decline for a contactless transaction
		 */
        if (UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.ICC_CTLS || UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.MSD_CTLS) {

            log2("Is Contactless");
            // Check the results
            log2("Checking for a decline");
            if (parsedResults.get("UMresult").equals("D") && !UEM_Singleton.command.equals("cc:decline")) {
                log2("Result = Decline, checking AuthTags");
                log2("Result Sent? " + resultsSent);
                if (!resultsSent) {
                    // If the user wants a change in interface start over and finish the transaction
                    try {
                        if (!UEM_Singleton.command.equals("cc:credit") && checkChangeInterfaceRequired(parsedResults)) {
                            return false;
                        }
                    } catch (MP200_BaseMiddlewareException e) {
                        this.handle(e);
                        return false;
                    }
                    log("Change Interface not required");
                }
                return true;
            }
        }
        return true;
    }

    private boolean checkChangeInterfaceRequired(HashMap<String, String> parsedResults) throws MP200_BaseMiddlewareException {
        log("Check Change Interface required");
        if (UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.ICC_CTLS || UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.MSD_CTLS) {
            if (!parsedResults.get("UMresult").equals("D")) {
                this.finishTransaction();
                return true;
            }
            log("Interface change required?");

            if (UEM_Singleton.authTags.containsKey("9F71")) {
                String t9F71 = UEM_Singleton.authTags.get("9F71");
                int tag9F71 = Integer.parseInt(t9F71.substring(0, 2));
                // Debug
                log2("Tag 9F71 int = " + tag9F71);
                switch (tag9F71) {
                    case 0x01:
                        // The reader has prompted mobile portion of the transaction
                        // No Change Interface..HIT THE MP200 WITH A "3035" in tag 8A
                        this.finalizeTransactionWithMP200(parsedResults, "3035");
                        // Debug
                        log2("Mobile CVM Performed");
                        return true;
                }
            }

            if (parsedResults.containsKey("UMerrorcode")) {
                int errorcode = Integer.parseInt(parsedResults.get("UMerrorcode"));
                switch (errorcode) {
                    case 65:
                        UEM_Singleton.changeInterface = true;
                        UEM_Singleton.transFinishing = true;
                        this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
                        // Send the transaction back to the MP200
                        this.finalizeTransactionWithMP200(parsedResults, "3035");
                        return true;
                }
            }

            UEM_Singleton.changeInterface = true;
            UEM_Singleton.transFinishing = true;
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            // Send the transaction back to the MP200
            this.finalizeTransactionWithMP200(parsedResults, "3035");
            return true;

        }
        this.finishTransaction();
        return true;
    }

    private void processReceiptObject(String results) {
        // Debug
        log2("receipt = " + results);
        // Send this to the device object
        this.deviceCB.onReceiptReceived(results);
    }

    private boolean checkForDoubleTap(HashMap<String, String> parsedResults, String status) throws MP200_BaseMiddlewareException {
        log2("Checking if doubletap needed " + UEM_Singleton.entryMethod);
        // check the auth tags to determine if a doubletap is necessary
        if (UEM_Singleton.authTags == null) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_CONDITION, "AuthTags are nul when checking for DoubleTap, we need the entryMode");
        }
        switch (UEM_Singleton.entryMethod) {
            case ICC_CTLS:
                log("Contains ICC Data? " + parsedResults.containsKey("UMiccdata"));
                // Send over any remaining data
                return this.processDataForDoubleOrNot(parsedResults, status);
            case MSD_CTLS:
                // Process the issuer data, then return the MP200 a success
                if (this.processDataForDoubleOrNot(parsedResults, status)) {
                    this.finalizeTransactionWithMP200(parsedResults, null);
                    return true;
                }
                return false;
            case NONE:
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_CONDITION, "entryMode not set in checkForDoubleTap()");
            default:
                // Debug
                log2("Not a doubletap contactless transaction");
                break;
        }
        return false;
    }

    private boolean processDataForDoubleOrNot(HashMap<String, String> parsedResults, String status) throws MP200_BaseMiddlewareException {
        log2("Check doubletap or not");
        if (this.hasIssuerScripts(parsedResults)) {
            this.skipChangeInterface = true;
            this.finalizeICCTransaction(parsedResults.get("UMiccdata"), status);
            return true;
        }
        return false;
    }

    private boolean checkForGatewayDown(String status, String results, HashMap<String, String> parsedResults) throws MP200_BaseMiddlewareException {

        if (status != null && status.equals("00027") || results.contains("Gateway temporarily offline.")) {
            {
                log("Gateway temporarily offline.  Please try again shortly.");
                UEM_Singleton.transFinishing = true;
                this.onError(SOME_ERROR.GATEWAY_TEMPORARILY_OFFLINE);
                this.isTimeout = true;
                this.finalizeTransactionWithMP200(parsedResults, "5A33");
                return true;
            }
        }
        return false;
    }

    private void authorizeTransaction(HashMap<String, String> transinfo) {
        // Only the field names are logged, the values carry the source key and pin
        log2("Transinfo for request " + transinfo.keySet());
        log2("TransInfoToAuth = " + UEM_Singleton.transInfo.keySet());
        log2("Command here is " + UEM_Singleton.command);
        // Instantialize
        if (gcomms == null) {
            gcomms = MP200_GComms.getInstance(this, null);
        }
        // Debug
        log(TAG, "Creating Request...");
        // Create a request
        String request = gcomms.makeRequest(transinfo);
// 		Okay, host could be null here
        if (host == null) {
            log2(TAG, " in translogic auth trans Host == " + host);
            host = UEM_Singleton.host;
        }
// 	If host still is null, just grab it from the singleton
        if (host == null) {
            host = UEM_Singleton.host;
            log2(TAG, " in singletong trans Host == " + host);
        }

        // Make sure it knows the host too..
        gcomms.setHost(host);
        // Call the update
        this.updateTransactionStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
        // Send to the gateway, calls onResultsFromGatewayReceived when done
        gcomms.sendToGateway(request, host);
        UEM_Singleton.sentTransOnline = true;
    }

    /**
     * Transaction Step
     * <p>
     * For ICC transactions the MP200 is waiting for the tag data response
     *
     * @param parsedResponse The HashMap of the response from the UEP gateway
     */
    private void finalizeTransactionWithMP200(HashMap<String, String> parsedResponse, String otherStatus) throws MP200_BaseMiddlewareException {
        // Tac data of interest to finish the transaction
        String status = "Timeout";
        String result = "E";
        String message = "timeout";
        // Set default to cancel
        int errorCode = 148;
        if (parsedResponse != null) {
            status = parsedResponse.get("UMstatus");
            result = parsedResponse.get("UMresult");
            message = parsedResponse.get("UMerror");
        }
        // Debug
        log(TAG, "Finalizing transaciton with MP200...." + UEM_Singleton.entryMethod);
        log(TAG, "Status = " + status);
        // The MP200 Cmd byte
        byte[] continueTrans = null;
        // Build the tic hash map
        HashMap<String, String> tacData = new HashMap<String, String>();
        switch (UEM_Singleton.entryMethod) {
            case ICC_CONTACT:
//			 Update status
                this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINALIZING_DIPPED);

                // Debug
                log2(TAG, ".. Results Sent? " + resultsSent);
                if (resultsSent == true) {
                    // Debug
                    log("Already sent Results");
                    this.finishTransaction();
                    return;
                }
                // Add the basic data
                tacData.put("result", result);
                tacData.put("status", status);
                if (status != null) {
                    // The result can be an error or a decline (Both start as errors)
                    if (status.equals("Error")) {
                        try {
                            errorCode = Integer.parseInt(parsedResponse.get("UMerrorcode"));
                            // Debug
                            log2("Error Code = " + errorCode);
                        } catch (Exception e) {
                            log2("Error Caught: Problem parsing error code in finalizeNullICCTransaction(), continuing..");
                        }

                        // Timeout-like error codes put in a timeout
                        switch (errorCode) {
                            case 27:
                            case 36:
                            case 148:
                                tacData.put("8A", "5A33");
                                this.isTimeout = true;
                                break;
                            default:
                                tacData.put("8A", "3035");
                                break;
                        }
                    }
                } else if (result != null) // check the result for no status
                {
                    if (result.equals("D")) {
                        // Timeout-like error codes put in a timeout
                        switch (errorCode) {
                            case 27:
                            case 36:
                            case 148:
                                tacData.put("8A", "5A33");
                                break;
                        }
                    }
                }

                if (status != null && result != null) {
                    // Get the byte array command
                    continueTrans = MP200_CommandBuilder.getContinuePayment(tacData, false);
                    // Send the continue transaction to the MP200
                    this.onSendCommandToMP200(continueTrans);
                }
                break;
            case ICC_CTLS:
            case MSD_CTLS:
                // Debug
                log2("Contactless or MSD, command = " + UEM_Singleton.command);
                // Call the update
                this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINALIZING_CONTACTLESS);
                if (checkRefundTransaction(status)) {
                    return;
                }
                // This method will try to just return a status back
                this.finalizeContactlessTransaction(result, tacData, status, null);
                break;
            case MANUAL:
                // Call the update
                this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINALIZING_MANUAL);
                // Get the byte array command
                continueTrans = MP200_CommandBuilder.getContinueMSRPayment(result, status);
                // Send the continue transaction to the MP200
                this.onSendCommandToMP200(continueTrans);
                break;
            case SWIPED:
                // Call the update
                this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINALIZING_SWIPED);
                // Get the byte array command
                continueTrans = MP200_CommandBuilder.getContinueMSRPayment(result, status);
                // Send the continue transaction to the MP200
                this.onSendCommandToMP200(continueTrans);
                break;
            case NONE:
            case UNKNOWN:
                // Debug
                log2("Entry Mode was not set!");
                // Debug
                log("Entry Mode was not set!");
                // Just report the error
                throw new MP200_BaseMiddlewareException(SOME_ERROR.REPORT_THIS_ERROR, "Entry Mode is null in finalizeNullICCTransaction()");
            default:
                break;
        }
    }

    private boolean checkRefundTransaction(String status) throws MP200_BaseMiddlewareException {
        if (UEM_Singleton.command.equals("cc:credit")) {
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINALIZING_REFUND);
            // Refunds are sketchy.. just wait fro their results to return
            if ("Timeout".equals(status)) {
                return false;
            } else if ("Error".equals(status)) {
                return false;
            } else if ("Approved".equals(status)) {
                // All done
                String approvedImage = "04.bmp";
                // Send this image
                byte[] sendImage = MP200_CommandBuilder.getSendImageCommand(approvedImage);
                // Send the image to the MP200
                this.onSendCommandToMP200(sendImage);
                return true;
            } else {
                // This was declined
                String declinedImage = "05.bmp";
                // Send this image
                byte[] sendImage = MP200_CommandBuilder.getSendImageCommand(declinedImage);
                // Send the image to the MP200
                this.onSendCommandToMP200(sendImage);
                return true;
            }
        }
        return false;
    }

    private void finalizeContactlessTransaction(String result,
                                                HashMap<String, String> tacData, String status, String otherData) {
        // Debug
        log("Finalize Contactless Transaction Called");
        try {
            // Get the byte array command
            byte[] continueTrans = MP200_CommandBuilder.getContinueNFCPayment(result, status, otherData);
            // Send the continue transaction to the MP200
            this.onSendCommandToMP200(continueTrans);
            // Cleanup the transaction
            this.finishTransaction();
        } catch (MP200_BaseMiddlewareException e) {
            // Debug
            log2("Except in finalizeContactlessTransaction");
            this.handle(e);
            return;
        }

    }

    private HashMap<String, String> generateTransInfoEMV(
            HashMap<String, String> tagData, MP200_Decoded response, String host) {
        HashMap<String, String> trans = new HashMap<String, String>();
        String amountDec = amount;
        // Instantialize
        if (gcomms == null) {
            gcomms = MP200_GComms.getInstance(this, null);
        }
        String iccdata = gcomms.jsonizeTags(tagData).toString();
        // The host to send this data to
        trans.put("target", host);

        log2(TAG, "Key used = " + (UEM_Singleton.sourceKey != null ? "[set]" : "null"));
        // Software informationation
        trans.put("software", "Android Middleware Test");
        // Transaction information
        trans.put("command", UEM_Singleton.command);
        trans.put("amount", amountDec);
        trans.put("tip", tipAmount);
        trans.put("tax", taxAmount);
        trans.put("timeout", "30");
        trans.put("invoice", invoice);
        // Need tag data here
        trans.put("iccdata", iccdata);
        // Verify data
        trans.put("magswipe", response.getTrackData());
        log2(TAG, "MagSwipe = " + (response.getTrackData() != null ? "[set]" : "null"));
        // Also need the ksn veriication
        trans.put("KSN", response.getKSN());
        // Whether the card was read contactless
        trans.put("iscontactless", response.isContactless() + "");
        return trans;
    }

    private HashMap<String, String> generateTransInfoMag(
            MP200_Decoded response, HashMap<String, String> tags, String host) throws Exception {
        // Debug
        log2("Compare = " + tags.toString());
        log2("Generating Trans Info with Mag/tag Data = " + response.getTagData());
        HashMap<String, String> trans = new HashMap<String, String>();
        // lets just set the mag swipe data now
        String trackdata = response.getTrackData();
        JSONObject jtags = null;

        UEM_Singleton.iccdata = tags;

        try {
            jtags = new JSONObject(response.getTagData());
            if (jtags != null) {
                trans.put("iccdata", jtags.toString());
            }
        } catch (Exception e) {
            // magstripe only
        }

        trans.put("amount", amount);

        trans.put("pin", UEM_Singleton.pin);
        trans.put("key", UEM_Singleton.sourceKey);

        log2(TAG, "Key used = " + (UEM_Singleton.sourceKey != null ? "[set]" : "null"));


        // Software informationation
        trans.put("software", "Android Middleware Test");
        trans.put("timeout", "30");

        log2(TAG, "MagSwipe = " + (trackdata != null ? "[set]" : "null"));
        trans.put("magswipe", trackdata);
        trans.put("isEncrypted", "false");
        // Also need the ksn veriication
        trans.put("KSN", response.getKSN());
        // Add everything from transInfo into trans
        trans.putAll(UEM_Singleton.transInfo);
        trans.put("amount", amount);
        trans.put("invoice", UEM_Singleton.transInfo.get("invoice"));
        trans.put("command", UEM_Singleton.transInfo.get("command"));
        trans.put("tip", UEM_Singleton.transInfo.get("tip"));
        trans.put("tax", UEM_Singleton.transInfo.get("tax"));
        return trans;
    }

    private void finishPartialAuthTrans(HashMap<String, String> parsedResults) {
        try {
            // Get the icc data json string
            JSONObject iccData = new JSONObject(parsedResults.get("UMiccdata"));
            String authAmount = parsedResults.get("UMauthAmount");
            // Set the amount to be the authamount instead
            UEM_Singleton.transInfo.put("UMamount", authAmount);
            authAmount = parsedResults.get("UMauthAmount").replaceAll("\\.", "");
            String authAmount2 = "";
            authAmount = MP200_BCD.padZero(authAmount, 8);
            // Tag 81
            iccData.put("81", authAmount);
            int amt = Integer.parseInt(authAmount);
            authAmount2 = MP200_BCD.padZero(Integer.toHexString(amt), 12);
            iccData.put("9F02", authAmount2);
            this.finalizeICCTransaction(iccData.toString(), null);
        } catch (JSONException e) {
            this.handle(new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "JSONException caught in finishPartialAuthTrans()", e));
        } catch (MP200_BaseMiddlewareException e) {
            this.handle(e);
        } catch (IOException e) {
            this.handle(new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught in finishPartialAuthTrans()", e));
        }
    }

    private void finalizeNonEMVTransactions(HashMap<String, String> parsedResults) throws MP200_BaseMiddlewareException {
        String status = parsedResults.get("UMstatus");
        String result = parsedResults.get("UMresult");
        String message = parsedResults.get("UMerror");
        // Debug
        log2(TAG, "Finalizing NONEMV Transaction " + status);
        if (message != null && message.length() > 0) {
            status += " : " + message;
        }
        // Call status change
        this.onStatusChanged(status);
        // Get byte array command
        byte[] cmd = MP200_CommandBuilder.getContinueMSRPayment(result, status);
        // Send it back to the mp200
        this.onSendCommandToMP200(cmd);
    }

    /**
     * Finalizes the ICC Transaction by sending the tags returned from the gateway to the MP200.
     *
     * @param iccData The JSON object in the form of a string.
     * @param status  The status of the transaction
     * @throws MP200_BaseMiddlewareException An error occurred in the process
     */
    private void finalizeICCTransaction(String iccData, String status) throws MP200_BaseMiddlewareException {
        // Debug
        log2("TransFinished? " + UEM_Singleton.transFinished);
        log(TAG, "Finalizing ICC Transaction with data: " + iccData);
        try {
            iccData = URLDecoder.decode(iccData, "UTF-8");
            iccData = iccData.replaceAll("\\\\", "");
            iccData = iccData.substring(iccData.indexOf("{"));
            // Build the JSONObject given the string
            String json = "" + iccData.charAt(iccData.length() - 1);
            if (json.equals("\"")) {
                json = iccData.substring(0, iccData.toString().length() - 1);
            } else {
                json = iccData;
            }
            // Debug
            log2(TAG, "Json = " + json);
            JSONObject emvtags = new JSONObject(json.toUpperCase());
            if (status != null && status.contains("UnknownHost")) {
                log("Check Internet Connection");
                this.isTimeout = true;
                UEM_Singleton.transFinishing = true;
                status = "Error";
                finishTimeoutTransaction(null, json);
                throw new MP200_BaseMiddlewareException(SOME_ERROR.GATEWAY_CONNECTION_ERROR, "Unknown Host while finalizeICCTransaction()");
            }
            this.authorizeWithICC(emvtags);

        } catch (JSONException e) {
            log2("JSON EXCEPTION when authing with ICC");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "JSONException caught at finalizeICCTransaction()", e);
        } catch (UnsupportedEncodingException e) {
            log2("UnsupportedEncodingException when authing with ICC");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "UnsupportedEncodingException caught at finalizeICCTransaction()", e);
        }
    }

    /**
     * After the gateway sends back ICC responses the issuer data must be sent to the card. <br/>
     * This is called by finalizeICCTransaction()
     *
     * @param emvtags The tags to send to the MP200
     * @throws MP200_BaseMiddlewareException An error has occured in the process.
     */
    private void authorizeWithICC(JSONObject emvtags) throws MP200_BaseMiddlewareException {
        this.updateTransactionStatus(TRANS_STATUS.AUTHORIZING_ICC);
        // Debug
        log(TAG, TRANS_STATUS.AUTHORIZING_ICC.text);
        this.onStatusChanged("Authorizing issuer data with card");
        // Initialize key iterator for JSONObject
        Iterator<String> keys = emvtags.keys();
        // The temp map to send along the command object
        HashMap<String, String> tagmap = new HashMap<String, String>();
        // Key representing the tag identifier
        String key;
        // Value mapped to tag
        String value = null;

        // Loop through and put all of the values in the hashmap passed to getContinuePayment()
        while (keys.hasNext()) {
            key = keys.next();
            value = null;
            try {
                value = (String) emvtags.get(key);
                tagmap.put(key, value);
            } catch (JSONException e) { /**/ }
        }
        // Build the byte array
        byte[] cmd = MP200_CommandBuilder.getContinuePayment(tagmap, false);
        // Send the command
        this.onSendCommandToMP200(cmd);
    }

    @Override
    public void onEntryMethodRevealed(UEMConstants.ENTRY_MODE entryMethod) {
        // Debug
        log(TAG, "Setting EntryMethod to " + entryMethod);
        // Set the entry method
        UEM_Singleton.entryMethod = entryMethod;
    }

    @Override
    public void enableFallbackTransaction(MP200_Decoded response, String fallbackReason) {
        // Debug
        log(TAG, "Enabling Fallback");
        // Save this flag for later
        this.fallbackMode = true;
        UEM_Singleton singelton = UEM_Singleton.getInstance();
        singelton.setFallbackReason(fallbackReason);
        if (fallbackReason.equals("noread")) {
            // Start the transaction over with a prompt for swipe
            this.startTransaction(UEM_Singleton.transInfo, false, UEM_Singleton.promptTip);
        }
    }

    @Override
    public void onSeePhoneNFC(MP200_Decoded response) {
        ueMWCallback.onSeePhoneNFC(response.getTagData());
    }

    @Override
    public void onChangeInterfaceFromContactless(
            HashMap<String, String> tagData) {
        // Debug
        log2("Changing Interface");
        if (UEM_Singleton.sentTransOnline) {
            int errorCode = -1;
            try {
                if (UEM_Singleton.gatewayTransResults != null) {
                    errorCode = Integer.parseInt(UEM_Singleton.gatewayTransResults.get("UMerrorcode"));
                }
            } catch (NumberFormatException e) {
                // it will default to -1
                e.printStackTrace();
            }
            // Check the pin
            switch (errorCode) {
                // Invalid PIN error code from the gateway
                case 89155:
                    log2("Invalid PIN");
                    // Set this
                    UEM_Singleton.transFinishing = true;
                    // Send back an error
                    this.onError(SOME_ERROR.TRANSACTION_INVALID_PIN);
                    // Send over the invpin image
                    String invalidpin = "14.bmp";
                    // Call this to display it
                    this.displayImage(invalidpin);
                    break;
                default:
                    // Check for mobile CVM again
                    if (tagData.containsKey("9F71")) {
                        String t9F71 = tagData.get("9F71");
                        int tag9F71 = Integer.parseInt(t9F71.substring(0, 2));
                        // Debug
                        log2("Tag 9F71 int = " + tag9F71);

                        switch (tag9F71) {
                            case 0x01:
                                // The reader has prompted mobile portion of the transaction
                                // Debug
                                log2("Mobile CVM Performed");
                                this.finishTransaction();
                                // All done
                                return;
                        }
                    }
            }

        }

        try {
            UEM_Singleton.transFinishing = true;
            this.onError(SOME_ERROR.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            byte[] cmd = MP200_CommandBuilder.getStartTransCommand((byte) 0x6A, UEM_Singleton.command, amount, UEM_Singleton.promptTip, fallbackMode, UEM_Singleton.emvEnabled, true, false, UEM_Singleton.command.equals("cc:authonly"));
            // Send the command
            this.onSendCommandToMP200(cmd);
        } catch (MP200_BaseMiddlewareException e) {
            this.handle(e);
        }
    }

    private void displayImage(String img) {
        try {
            byte[] cmd = MP200_CommandBuilder.getSendImageCommand(img);
            this.onSendCommandToMP200(cmd);
        } catch (MP200_BaseMiddlewareException e) {
            this.handle(e);
        }
    }

    @Override
    public void onIccOfflineApproval(MP200_Decoded response) {
        // Debug
        String tag = this.TAG;
        UEM_Singleton.getInstance();
        log(tag, "onIccOfflineApproval, refNum = " + UEM_Singleton.UMrefNum);
        // Call the onStatusChanged()
        this.onStatusChanged("Approved");
        if (resultsSent == false) {
            // Do we have a ref num?
            UEM_Singleton.getInstance();
            if (UEM_Singleton.UMrefNum == null) {
                // Report this error, should never happen
                MP200_BaseMiddlewareException e = new MP200_BaseMiddlewareException(SOME_ERROR.NULL_FIELD, "UMRefNum was null on ICC Approval");
                this.handle(e);
                return;
            }
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_CAPTURE);
            UEM_Singleton.command = "capture";
            gcomms.sendCapture(response, UEM_Singleton.transInfo, UEM_Singleton.UMrefNum, UEM_Singleton.authTags);
            resultsSent = true;
            this.captureSent = true;
            this.finishTransaction();
        } else {
            // Debug
            log("Results Sent so finishing transaction");
            this.finishTransaction();
        }

    }

    @Override
    public void onIccOfflineDecline(MP200_Decoded response) {
        // Debug
        log(TAG, "onIccOfflineDecline");
        // Call the onStatusChanged()
        this.onStatusChanged("Declined");
        if (isTimeout) {
            // Debug
            log2("Timed out at auth so finishing transaction");
            // Make sure this is set
            UEM_Singleton.returnResults = true;
            // Call final stretch techniques
            this.finishTransaction();
            return;
        } else {
            gcomms = MP200_GComms.getInstance(this, null);
            if (UEM_Singleton.gatewayTransResults == null) {
                UEM_Singleton.getInstance();
                if (UEM_Singleton.UMrefNum == null) {
                    // None sent initially so just send a decline
                    this.onDeclinedOffline(response, false);
                    return;
                }
                this.finishTransaction();
                return;
            }
            // Check if we authorized this transaction
            String result = UEM_Singleton.gatewayTransResults.get("UMresult");
            if (result.equals("A")) {
                this.onDeclinedOffline(response, true);
                return;
            } else {
                this.finishTransaction();
            }
        }
    }

    private void onDeclinedOffline(MP200_Decoded response, boolean flag) {
        if (flag) {
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
            UEM_Singleton.command = "void:release";
            this.captureSent = false;
            // Notify the gateway
            gcomms.sendVoidRelease(response, UEM_Singleton.transInfo, UEM_Singleton.UMrefNum);
            // Do not resend
            resultsSent = true;
        } else {
            // Set this to be the command
            UEM_Singleton.command = "cc:decline";
            this.captureSent = true;
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_CC_DECLINE);
            // Notify the gateway
            gcomms.sendDecline(response, UEM_Singleton.transInfo);
            // Do not resend
            resultsSent = true;
        }
    }

    @Override
    public void onNfcOfflineApproval(MP200_Decoded response) {
        // Debug
        log(TAG, "onNfcOfflineApproval");
        if (response != null) {
            if (response.getTagData().size() == 1) {
                UEM_Singleton.command = "capture";
                this.captureSent = true;
                this.onStatusChanged("Approved");
            }
        }
        this.finishTransaction();
    }

    @Override
    public void onNfcOfflineDecline(MP200_Decoded response) {
        // Call the onStatusChanged()
        this.onStatusChanged("Declined");
        // Debug
        log(TAG, "onNfcOfflineDecline");
        if (UEM_Singleton.command.equals("cc:credit")) {
            this.updateTransactionStatus(TRANS_STATUS.SENDING_CC_CREDIT);
            // Set the new entry method
            UEM_Singleton.entryMethod = this.getEntryMode(response);
            // Send the credit here
            this.goOnline(response);
            return;
        }
        // NOT CREDIT
        HashMap<String, String> tags = response.getTagData();
        // If tags are null then its probably a phone timeout or even an Android misformat byte
        if (tags == null) {
            // Debug
            log2("Tags null");
            if (gcomms == null) {
                gcomms = MP200_GComms.getInstance(this, null);
            }
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.SENDING_CC_DECLINE);
            // Just notify the gateway and complete if necessary
            gcomms.sendDecline(response, UEM_Singleton.transInfo);
            return;
        }

        // There is some stuff in tag data so lets process it
        if (tags.size() > 1) {
            HashMap<String, String> authTags = tags;
            // Save the tag data
            UEM_Singleton.authTags = authTags;
            // Check if we have sent over the mobile portion
            if (UEM_Singleton.gatewayTransResults == null) {
                // Make sure the GComms obj is sett up
                if (gcomms == null) {
                    gcomms = MP200_GComms.getInstance(this, null);
                }
                resultsSent = true;
                UEM_Singleton.command = "cc:decline";
                // Call the update
                this.updateTransactionStatus(TRANS_STATUS.SENDING_CC_DECLINE);
                // Just notify the gateway and complete if necessary
                gcomms.sendDecline(response, UEM_Singleton.transInfo);
                return;
            } else if (!skipChangeInterface) {
                this.onChangeInterfaceFromContactless(response.getTagData());
                return;
            }

        } else {
            // Debug
            log2("Extra Tag");
            // Debug
            log2("TagData = " + response.getTagData().toString());
            if (UEM_Singleton.gatewayTransResults != null) {
                // Only change the interface if its not already done so
                if (!skipChangeInterface) {
                    this.onChangeInterfaceFromContactless(response.getTagData());
                }
            }
        }
    }

    private UEMConstants.ENTRY_MODE getEntryMode(MP200_Decoded response) {
        UEMConstants.ENTRY_MODE entrymode = UEM_Singleton.entryMethod;
        int entry = Integer.parseInt(response.getTagData().get("9F39"));
        switch (entry) {
            case 0x01:
                entrymode = UEMConstants.ENTRY_MODE.MANUAL;
                break;
            case 0x05:
                entrymode = UEMConstants.ENTRY_MODE.ICC_CONTACT;
                break;
            case 0x5F:
                entrymode = UEMConstants.ENTRY_MODE.ICC_CONTACT;
                break;
            case 0x02:
                entrymode = UEMConstants.ENTRY_MODE.SWIPED;
                break;
            case 0x50:
                entrymode = UEMConstants.ENTRY_MODE.SWIPED;
                break;
            case 0x5A:
                entrymode = UEMConstants.ENTRY_MODE.SWIPED;
                break;
            case 0x07:
                entrymode = UEMConstants.ENTRY_MODE.ICC_CTLS;
                break;
            case 0x5B:
                entrymode = UEMConstants.ENTRY_MODE.MSD_CTLS;
                break;
            default:
                // This shouldnt ever occur
                log("Entry Mode " + entrymode + " unknown");
                break;
        }
        UEM_Singleton.entryMethod = entrymode;
        return entrymode;

    }

    @Override
    public void onMagSwipeComplete() {
        this.finishTransaction();
    }

    @Override
    public void goOnline(MP200_Decoded response) {
        this.updateTransactionStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
        try {
            // Debug
            log(TAG, "Going Online, Entry Method = " + UEM_Singleton.entryMethod);
            if (!response.isIccData()) {
                // Debug
                log2("Response is not ICC Data");
                this.authorizeTransaction(this.generateTransInfoMag(response, UEM_Singleton.authTags, this.host));
            } else {
                if (response.getTagData() != null) {
                    UEM_Singleton.authTags = response.getTagData();
                    // Debug
                    log2("Has Tag Data, authtags null? " + (UEM_Singleton.authTags == null));
                    if (UEM_Singleton.authTags.containsKey("9F39")) {
                        // Debug
                        log2("Has Tag 9F39 and = " + UEM_Singleton.authTags.get("9F39"));
                        switch (Integer.parseInt(UEM_Singleton.authTags.get("9F39"))) {
                            case 0x5A:
                            case 0x50:
                            case 0x02:
                            case 0x01:
                            case 0x5B:
                                this.authorizeTransaction(this.generateTransInfoMag(response, UEM_Singleton.authTags, this.host));
                                break;
                            default:
                                this.authorizeTransaction(this.generateTransInfoEMV(UEM_Singleton.authTags, response, this.host));
                                break;
                        }
                    } else {
                        log2("No Tag 9F39");
                    }
                } else {
                    log2("Response tag data is null");
                    this.authorizeTransaction(this.generateTransInfoMag(response, UEM_Singleton.authTags, this.host));
                }

            }
        } catch (Exception e1) {
            e1.printStackTrace();
            UEM_Singleton.transactionError = UE_ERROR.UNHANDLED_ERROR;
            UEM_Singleton.returnResults = true;
            this.finishTransaction();
        }
    }

    void doFinishTransaction(SOME_ERROR error) {
        if (error == SOME_ERROR.TRANSACTION_CANCEL_BUTTON) {
            UEM_Singleton.transactionError = UE_ERROR.TRANSACTION_CANCEL_BUTTON;
        } else if (error == SOME_ERROR.TRANSACTION_CARD_REMOVED) {
            UEM_Singleton.transactionError = UE_ERROR.TRANSACTION_CARD_REMOVED;
        } else if (error == SOME_ERROR.MP200_COMMAND_TIMEOUT) {
            UEM_Singleton.transactionError = UE_ERROR.MP200_COMMAND_TIMEOUT;
        }

        // All transactions should return results.... ESPECIALLY Reversals
        UEM_Singleton.returnResults = true;
        this.finishTransaction();

    }

    private void finishTransaction() {
        // Debug
        log(TAG, "Finish Transaction called");
        this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINISHING);
        // Prevent double error...
        UEM_Singleton.transFinishing = true;
        HashMap<String, String> localResults=null;
        String localResponse=null;
        if (!UEM_Singleton.returnResults) {
            log2("UEM_Singleton.returnResults = false, Results Already Sent");
            // If results not yet recieved, don't do transaction complete
            if (UEM_Singleton.gatewayTransResults == null) {
                log2("Gateway Trans Results are null - cleanup");
                this.cleanupTransaction();
                // Debug
                log("Transaction Finished");
                log2("****************************************************************\n" + "*                                                              *\n"
                        + "*                       FINISHED Transaction                   *\n" + "*                                                              *\n"
                        + "****************************************************************\n");
                return;
            }
            localResults = UEM_Singleton.gatewayTransResults;
            localResponse = UEM_Singleton.gatewayRawResponse;
        } else {
            log2("-------Using Settlement Results");
            localResults = UEM_Singleton.settlementResults;
            localResponse = UEM_Singleton.settlementGatewayRawResponse;
        }

        log2("-------LocalResults Null?" + (localResults == null));
        if (localResults == null) {
            localResults = UEM_Singleton.gatewayTransResults;
            localResponse = UEM_Singleton.gatewayRawResponse;
        }
        log2("-------LocalResults Null?" + (localResults == null));
        log("Getting Transaction Results");

        MP200_TransactionResultFactory transResults = new MP200_TransactionResultFactory(localResults, UEM_Singleton.authTags, UEM_Singleton.transInfo, null, UEM_Singleton.entryMethod + "", UEM_Singleton.transStatus, UEM_Singleton.transactionError);
        transResults.setRawGatewayResponse(localResponse);
        // Debug
        log(TAG, "Settlement Sent? = " + this.resultsSent);
        // Check for possible null pointer exceptions
        if (localResults == null) {
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINISHED);
            log2("GenTrans 1");
            ueMWCallback.onTransactionComplete(transResults.generateTransactionResult());
            UEM_Singleton.transStarted = false;
            UEM_Singleton.transFinished = true;
            this.cleanupTransaction();
            // Debug
            log("Transaction Finished");
            log2("****************************************************************\n" + "*                                                              *\n"
                    + "*                       FINISHED Transaction                   *\n" + "*                                                              *\n"
                    + "****************************************************************\n");
            return;
        }
        // Check if the result came back as a reversal
        if (localResults.get("UMerror") != null && localResults.get("UMerror").toUpperCase().equals("REVERSED")) {
            // Debug
            log("Transaction was a reversal");
            String error = localResults.get("UMerror");

            String resultsString = "Transaction Finished: \nUMerror = " + error + "\n UMrefNum = " + this.UMrefNum + "\n ";
            log(resultsString);
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_FINISHED);
            log2("GenTrans 1");
            ueMWCallback.onTransactionComplete(transResults.generateTransactionResult());
            UEM_Singleton.transStarted = false;
            UEM_Singleton.transFinished = true;
            this.cleanupTransaction();
            // Debug
            log("Transaction Finished");
            log2("****************************************************************\n" + "*                                                              *\n"
                    + "*                       FINISHED Transaction                   *\n" + "*                                                              *\n"
                    + "****************************************************************\n");
            return;
        }

        if (localResults != null) {
            if (localResults.get("UMrefNum") != null) {
                log("Transaction Almost Complete\n");
                String error = localResults.get("UMerror");
                String refnum = localResults.get("UMrefNum");

                String resultsString = "\nTransaction Finished: \nUMerror = " + error + "\n UMrefNum = " + refnum + "\n ";

                if (!isMagSwipe && localResults.get("UMiccdata") != null) {
                    resultsString += "icc Data = " + localResults.get("UMiccdata") + "\n ";
                } else if (this.fallbackMode) {
                    resultsString += "Is Fallback\n ";
                }
                if (UEM_Singleton.authTags != null) {
                    if (UEM_Singleton.authTags.containsKey("9F34")) {
                        int res9F34 = HexDump.breakDown9F34(UEM_Singleton.authTags.get("9F34"));
                        resultsString += "CVM Result = " + HexDump.translateCVMResults(res9F34) + "\n";
                        resultsString += "CVM 9F34 = " + UEM_Singleton.authTags.get("9F34") + "\n ";
                    }
                }
                log(resultsString);
                UEM_Singleton.transStarted = false;
                UEM_Singleton.transFinished = true;
                // Call the callback
                log2("GenTrans 2");
                ueMWCallback.onTransactionComplete(transResults.generateTransactionResult());
                // Cleanup

                log2("TransComplete 1 - cleanup");
                cleanupTransaction();
                // Debug
                log("Transaction Finished");
                log2("****************************************************************\n" + "*                                                              *\n"
                        + "*                       FINISHED Transaction                   *\n" + "*                                                              *\n"
                        + "****************************************************************\n");
                return;
            }
        }

        // Debug
        log("Results not null ");
        UEM_Singleton.transStarted = false;
        UEM_Singleton.transFinished = true;
        // Call the callback
        log2("GenTrans 3");
        ueMWCallback.onTransactionComplete(transResults.generateTransactionResult());
        // Cleanup
        log2("TransComplete 2 - cleanup");
        this.cleanupTransaction();
        // Debug
        log("Transaction Finished");
        log2("****************************************************************\n" + "*                                                              *\n"
                + "*                       FINISHED Transaction                   *\n" + "*                                                              *\n"
                + "****************************************************************\n");

    }

    /**
     * Called when receiving a request from the implementation to cancel the transaction.
     * The status change triggers killTransactionGracefully().
     */
    void userRequestedCancel() {
        // Debug
        log("User Requested Cancel");
        synchronized (this) {
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_USER_REQUESTED_CANCEL);
        }
    }

    /**
     * Sends the cancel command to the MP200 if a cancel is pending.
     */
    private void reallyCancelTransaction() {
        // Debug
        log("Really Cancel The Transaction? " + waitingCancel);
        if (waitingCancel) {
            byte[] cancel_cmd = MP200_CommandBuilder.getCancelTransCommand();
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_CANCEL_REQUESTED);
            this.onSendCommandToMP200(cancel_cmd);
        }
    }

    /**
     * Called after the user answers the partial amount prompt. The logic/cmds to finish out the transaction is started.
     *
     * @param partialResultsIn Whether the user accepted the partial amount
     */
    void partialResultsIn(boolean partialResultsIn) {
        // Debug
        log("Partial Results Received");
        this.updateTransactionStatus(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS);

        if (UEM_Singleton.gatewayTransResults == null) {
            // Debug
            log2("No Gateway Results or transaction finished on Partial Results In.");
            log("Report this error:  Gateway Transaciton Results are null");
            this.handle(new MP200_BaseMiddlewareException(SOME_ERROR.GATEWAY_RESULTS_NULL, "Report this error:  Gateway Transaciton Results are null at partialResultsIn() "));
            return;
        }

        try {
            if (!UEM_Singleton.gatewayTransResults.containsKey("UMiccdata")) {
                log2("Not ICC Transaction but partial auth anyway, this is okay");
                this.finalizeTransactionWithMP200(UEM_Singleton.gatewayTransResults, null);
                return;
            }

            JSONObject iccData = new JSONObject(UEM_Singleton.gatewayTransResults.get("UMiccdata"));
            if (partialResultsIn) {
                log2("User approved partial auth");
                iccData.put("8A", "3030");
                this.finalizeICCTransaction(iccData.toString(), null);
            } else {
                log2("User did not approve partial auth");
                iccData.put("8A", "3035");
                this.finalizeICCTransaction(iccData.toString(), null);
            }
        } catch (JSONException is_ok) {
            // Debug
            log2("Not ICC Transaction but partial auth anyway, this is okay");
            try {
                this.finalizeTransactionWithMP200(UEM_Singleton.gatewayTransResults, null);
            } catch (MP200_BaseMiddlewareException e) {
                this.handle(e);
            }
        } catch (MP200_BaseMiddlewareException e) {
            this.handle(e);
        }

    }

    private void finalizePartialAuth(JSONObject iccData, String status) throws MP200_BaseMiddlewareException {
        String authAmount = UEM_Singleton.gatewayTransResults.get("UMauthAmount");
        // Set the amount to be the authamount instead
        UEM_Singleton.transInfo.put("UMamount", authAmount);
        authAmount = UEM_Singleton.gatewayTransResults.get("UMauthAmount").replaceAll("\\.", "");
        String authAmount2 = "";
        try {
            authAmount = MP200_BCD.padZero(authAmount, 8);
            // Tag 81
            iccData.put("81", authAmount);
            int amt = Integer.parseInt(authAmount);
            authAmount2 = MP200_BCD.padZero(Integer.toHexString(amt), 12);
            iccData.put("9F02", authAmount2);

            this.finalizeICCTransaction(iccData.toString(), status);
        } catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_AMOUNT, "Invalid amount at finalizePartialAuth()", e);
        } catch (JSONException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "Invalid JSONObject in finalizePartialAuth()", e);
        }
    }

    void cleanupTransaction() {
        // If we are changing the interface skip the cleanup
        if (!UEM_Singleton.changeInterface) {
            // Call the update
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_IDLE);
            log("CLEAN CLEAN CLEAN CLEAN");
            this.captureSent = false;
            UE_ERROR error = null;
            UEM_Singleton.returnResults = false;
            waitingCancel = false;
            skipChangeInterface = false;
            isTimeout = false;
            fallbackMode = false;
            UEM_Singleton.transInfo = null;
            host = null;
            tipAmount = null;
            taxAmount = null;
            invoice = null;
            isMagSwipe = false;
            resultsSent = false;
            HashMap<String, String> settlementResults = null;
            UEM_Singleton.authTags = null;
            UEM_Singleton.command = "REFRESHED AND NOT RESET";
            UMrefNum = null;
            // Put in here for finish transaction() calls
            UEM_Singleton.transFinished = true;
            this.resultsSent = false;
            log2(TAG, "CLEANUP TRANSACTION CALLED!!");
            UEM_Singleton.refresh();
            this.updateTransactionStatus(TRANS_STATUS.TRANSACTION_IDLE);
        }
    }

    private void onStatusChanged(String status) {
        if (ueMWCallback != null) {
            ueMWCallback.onStatusChanged(status);
        }
    }

    private synchronized void updateTransactionStatus(TRANS_STATUS status) {
        UEM_Singleton.updateStatus(status);
        log("Transaction Progress Changed:" + status.text);
        switch (status) {
            case TRANSACTION_IDLE:
                // Nothing to report while idle
                return;
            case TRANSACTION_USER_REQUESTED_CANCEL:
                log("updateTransactionStatus(): " + status);
                this.killTransactionGracefully();
                break;
            default:
                this.onStatusChanged(status.text);
        }
    }

    void getReceipt(String umRefNum, String sourceKey, String pin,
                    String hostURL, String template, String returnType) {
        UEM_Singleton.command = "getReceipt";

        this.updateTransactionStatus(TRANS_STATUS.SENDING_RECEIPT_REQUEST);
        String key = sourceKey;
        SoapSecurityToken token = new SoapSecurityToken(key, pin);
        // Make sure the GComms obj is sett up
        if (gcomms == null) {
            gcomms = MP200_GComms.getInstance(this, null);
        }
        gcomms.getReceipt(token, umRefNum, hostURL, template, returnType);
    }

    /**
     * This method sends the MP200 the byte array.
     */
    private void onSendCommandToMP200(byte[] cmd) {
        // Send to the device obj
        this.deviceCB.onSendCommandToMP200(cmd);
    }

    void handleBaseMiddlewareExceptionFromDeviceClass(MP200_BaseMiddlewareException e) {
        // Debug
        log2("Base Midleware Exception from Device Class caught");
        // Get the reason from the exception
        log2("Reason:" + e.getDevReason() + "");
        this.killTransactionGracefully();
        // Report the error
        onError(e.getMiddlewareError());
    }

    /**
     * Called when
     * <ul><li>device disconnected</li>
     * <li>user cancelled</li>
     * <li>device timed out</li>
     * </ul>
     *
     * @see TRANS_STATUS
     */
    void killTransactionGracefully() {
        log("Trying to kill transaction gracefully");
        log("Cancel requested at status: " + UEM_Singleton.transStatus);
        switch (UEM_Singleton.transStatus) {
            case TRANSACTION_IDLE:
            case TRANSACTION_FINISHING:
                log2("Transaction already finishing or idle");
                return;
            case TRANSACTION_USER_REQUESTED_CANCEL:
                this.waitingCancel = true;
                if (UEM_Singleton.prevTransStatus == TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL
                        || UEM_Singleton.prevTransStatus == TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER
                        || UEM_Singleton.prevTransStatus == TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS) {
                    this.sendVoidRelease(UEM_Singleton.transInfo, UEM_Singleton.UMrefNum);
                    return;
                }
                this.reallyCancelTransaction();
                return;

            // In these states send the cancel request to the reader
            case TRANSACTION_STARTED_ON_READER:
            case TRANSACTION_STARTED:
            case TRANSACTION_STARTING:
            case TRANSACTION_FINISHED:
            case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
                this.reallyCancelTransaction();
                return;

            // A partial approval is pending, void it
            case RECEIVED_PARTIAL_APPROVAL:
            case RECEIVED_PARTIAL_WAITING_USER:
            case RECEIVED_PARTIAL_APPROVAL_RESULTS:
                this.waitingCancel = true;
                this.sendVoidRelease(UEM_Singleton.transInfo, UEM_Singleton.UMrefNum);
                return;

            // Results are in, let them decide how to finish
            case AUTHORIZING_ICC:
            case TRANSACTION_FINALIZING_DIPPED:
                this.finishUnlessUserRequestedCancel();
                return;
            case RECEIVED_RESULTS_FROM_GATEWAY:
            case TRANSACTION_FINALIZING_MANUAL:
            case TRANSACTION_FINALIZING_CONTACTLESS:
            case TRANSACTION_FINALIZING_REFUND:
                this.finishUnlessUserRequestedCancel();
                return;

            // Waiting on the gateway, retry once the status moves on
            case SENDING_AUTH_ONLY:
            case SENDING_AUTHORIZATION_GATEWAY:
            case TRANSACTION_CANCELLED:
            case SENDING_RECEIPT_REQUEST:
            case SENDING_CC_DECLINE:
            case SENDING_CAPTURE:
            case SENDING_CC_CREDIT:
                // Debug
                log("Waiting to cancel");
                this.waitingCancel = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    log("Thread interrupted while waiting for transaction to complete");
                }
                this.killTransactionGracefully();
                return;
            default:
                // Debug
                log2("TransStatus not recognized: " + UEM_Singleton.transStatus);
        }
    }

    /**
     * Keys off of the transaction type of the preauth
     */
    private void finishUnlessUserRequestedCancel() {
        log("finishUnlessUserRequestedCancel called");
        // Gateway results is null but not timeout
        if (UEM_Singleton.gatewayTransResults == null) {
            this.finishTransaction();
            return;
        }

        if (!UEM_Singleton.gatewayTransResults.containsKey("UMresult")) {
            this.finishTransaction();
            return;
        }

        if (UEM_Singleton.gatewayTransResults.get("UMresult").equals("P")) {
            // This is a partial approval, void it
            waitingCancel = true;
            // Allow the results to be returned
            UEM_Singleton.returnResults = true;
            this.sendVoidRelease(UEM_Singleton.transInfo, UEM_Singleton.UMrefNum);
            return;
        }
        if (UEM_Singleton.gatewayTransResults.get("UMresult").equals("A")) {
            // Either finish here or void and release depending on the entry method
            if (this.canProceedWithoutMP200()) {
                this.finishTransaction();
                return;
            }
            waitingCancel = true;
            // Allow the results to be returned
            UEM_Singleton.returnResults = true;
            this.sendVoidRelease(UEM_Singleton.transInfo, UEM_Singleton.UMrefNum);
            return;
        }
        this.finishTransaction();
    }

    private boolean canProceedWithoutMP200() {
        switch (UEM_Singleton.entryMethod) {
            case ICC_CTLS:
                // Issuer scripts still have to reach the card
                return !this.hasIssuerScripts(UEM_Singleton.gatewayTransResults);
            case MSD_CTLS:
            case SWIPED:
            case MANUAL:
                return true;
            case NONE:
            case ICC_CONTACT:
            case UNKNOWN:
                return false;
            default:
                return false;
        }
    }

    private boolean hasIssuerScripts(HashMap<String, String> hashMap) {
        if (hashMap != null) {
            if (hashMap.containsKey("UMiccdata")) {

                // Debug
                log2("Parsed Results does contain ICC data");
                try {
                    JSONObject iccData = new JSONObject(hashMap.get("UMiccdata"));
                    // looks for tag 71, 72 or 89
                    if (iccData.has("71") || iccData.has("72") || iccData.has("89")) {
                        // Debug
                        log2("Issuer Scripts detcted");
                        return true;
                    }
                } catch (JSONException e) {
                    // No Issuers scripts
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Handles an error encountered during the transaction.
     *
     * @param error   The error that was encountered
     * @return true if the error will be handled
     */
    public boolean onError(SOME_ERROR error) {
        if (!UEM_Singleton.transStarted || UEM_Singleton.transFinished || UEM_Singleton.transFinishing) {
            // Debug
            log("Transaction not started but error was encountered: " + error + " : " + error.text);
            this.deviceCB.onError(error, true);
            return true;
        } else {
            switch (error) {
                case NO_ERROR_FINISH:
                    this.finishTransaction();
                    return true;
                // These errors are the ones that should simply finish the transaction
                case TRANSACTION_CANCEL_BUTTON:
                case TRANSACTION_CARD_REMOVED:
                case TRANSACTION_CARD_ERROR:
                case INVALID_AMOUNT:
                case INVALID_MAG_STRIPE:
                case TRANSACTION_INVALID_PIN:
                case FORMATTING_EXCEPTION:
                case ERROR_DECODING_MP200:
                case BAD_SWIPE:
                case CONNECTION_FAILED:
                case LRC_ERROR:
                case CONNECTION_LOST:
                case TIMEOUT_GATEWAY:
                case HTTP_CONNECTION_ERROR:
                case NOT_CONNECTED:
                case MP200_TRANSACTION_ERROR:
                case LRC_ERROR_B:
                case INVALID_COMMAND:
                case SECURITY_ERROR:
                case INVALID_FILE:
                case INVALID_PARAMETER:
                case NULL_FIELD:
                case INVALID_ENTRY_METHOD:
                case USB_CONNECTION_CLOSED:
                case BT_ERROR_WRITING:
                case BT_ERROR_CLOSING_SOCKET:
                case INVALID_MP200_INPUT_PARAMETER:
                case UNKNOWN_B_ERROR:
                case UNKNOWN_F_ERROR:
                case UNKNOWN_A_ERROR:
                case UNABLE_TO_RESTART_TRANSACTION:
                    UEM_Singleton.transactionError = this.filterError(error);
                    killTransactionGracefully();
                    return true;
                default:
                    // Debug
                    log("MPTL Unhandled error, sending to device obj : " + error.text);
                    this.deviceCB.onError(this.filterError(error));
                    return false;
            }
        }
    }

}
