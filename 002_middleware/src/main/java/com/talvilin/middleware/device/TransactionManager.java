/*
 * Runs one card payment transaction at a time between the calling application, a card reader
 * reached through DeviceEvents and a payment gateway reached through GatewayRequest.
 * startTransaction validates the request, then either sends a capture, adjust or void straight to
 * the gateway or sends a start packet to the reader. The reader's callbacks report entry mode and
 * card data, and onStarted builds and sends the authorization. onResult routes each gateway reply,
 * the finalize methods send continue packets back to the reader, and finishTransaction builds the
 * UEMTransactionResult, hands it to the application and calls cleanup. Most state lives in static
 * SdkState fields shared with the rest of the SDK, next to this object's flags, and
 * killTransaction picks its action from the current TRANS_STATUS; startTransaction must run first
 * because it sets the command and the started flag that later steps read.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.CardEntryMode;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives gateway replies through onResult and onError and reader events through the device
 * callbacks further down; toUserError and handleError, used on the failure paths, are inherited
 * from its supertypes.
 */
class TransactionManager extends ErrorPrinter implements ResultCallback, GatewayCallback {
    //Device event listener
    private final DeviceEvents device;
    /**
     * Log listener handed to GatewayRequest.create by the capture, adjust and void paths; the
     * authorization and offline paths create the builder with null instead, and whichever path
     * creates it first sets it for the rest.
     */
    private final OnLog listener;
    //Application callback interface
    private final UEMiddlewareInterface middleware;

    /*INVOICE INFO*/
    private String invoice, amount, tip, tax, refNum;
    /**
     * Options map of the latest startTransaction call, replayed by restartTransaction together
     * with cardPresent and swipeAllowed.
     */
    private HashMap lastRequest;
    /**
     * Gateway host copied from SdkState.serverName in parseCommand; cleanup clears it and
     * sendAuthRequest reloads it when it is null.
     */
    private String host;
    private boolean swipeAllowed, cardPresent;
    /**
     * Task from startTimeoutTask; finishTransaction and killTransaction cancel it,
     * checkPartialAuth cancels it while the application decides on a partial approval, and
     * onPartialResults starts a new one.
     */
    TimerTask timeoutTask;

    /*Flags*/
    private boolean
            captureSent,
            timedOut,
            resultsSent,
            fallbackUsed;
    /**
     * Set when a cancel has been asked for; cancelTransaction only sends the cancel packet while
     * it is true, and checkPartialAuth kills the transaction instead of prompting. cleanup resets
     * it.
     */
    boolean cancelRequested;
    /**
     * Set by finishMagSwipe; finishTransaction then leaves the ICC note out of its summary log.
     */
    private boolean magSwipe;
    //Log tag
    private final String tag = TransactionManager.class.getSimpleName();
    private final boolean enabled = false;

    /**
     * Set when handleDoubleTap finalizes with issuer data; onProgress then stops handing reader
     * data on to onDataReceived. cleanup resets it.
     */
    private boolean doubleTapped = false;
    /**
     * Created lazily by whichever path needs it first and then reused; onFailed always replaces it
     * with a new one.
     */
    private GatewayRequest requestBuilder;
    final int retryLimit = 2;
    final int retryStep = 1;
    /**
     * Holds the constructor's timeout; parseTimeouts works with its own local of the same name and
     * stores its result in SdkState.timeoutSeconds instead.
     */
    private int timeoutSeconds = -1;

    /**
     * Only keeps the application callback, log listener and device event sink; nothing runs until
     * startTransaction is called.
     */
    TransactionManager(int timeout,
                       UEMiddlewareInterface caller,
                       OnLog logListener,
                       DeviceEvents deviceObj,
                       ErrorListener errorListener) {
        this.timeoutSeconds = timeout;
        this.middleware = caller;
        this.listener = logListener;
        this.device = deviceObj;

    }


    /******************************************************************
     * Checks if the command is valid
     *
     * @param command
     * @return
     ******************************************************************/
    private boolean isValidCommand(String command) {
        // A null command goes through handleTransactionError, which can kill the transaction
        // because parseCommand has already set transStarted and cleared transFinished.
        if (command == null) {
            middleware.onError(toUserError(UpdateError.INVALID_COMMAND));
            handleTransactionError(UpdateError.INVALID_COMMAND);
            return false;
        }
        // Only these seven exact strings are accepted; anything else, including case variants such
        // as "CC:SALE", is reported to the application as INVALID_COMMAND.
        switch (command) {
            case "cc:sale":
            case "cc:authonly":
            case "capture":
            case "adjust":
            case "void:release":
            case "void":
            case "cc:credit":
                return true;
            default:
                middleware.onStatusChanged(
                        "Transaction error: invalid command '" + command + "'");
                middleware.onError(toUserError(UpdateError.INVALID_COMMAND));
                handleTransactionError(UpdateError.INVALID_COMMAND);
                return false;
        }
    }

    /**
     * Converts the options into TransInfo data
     *
     * @param options = hashmap of user defined settings
     * @return true if successful
     */
    private boolean parseCommand(HashMap options, boolean returnResults) throws MiddlewareException {

        // Timeouts are parsed first, so a bad value throws MiddlewareException before any SdkState
        // field below is touched.
        parseTimeouts(options);
        // transStarted is set and transFinished cleared before validation so that
        // handleTransactionError's guard lets validation errors through.
        SdkState.transStarted = true;
        //Set Parameters and capabilities
        SdkState.transInfo = options;
        SdkState.transFinished = false;
        SdkState.command = (String) options.get("command");
        logInfo("Command = " + SdkState.command);

        if (!isValidCommand(SdkState.command)) {
            return false;
        }
        // A missing server name fails the start here rather than later when the authorization is
        // sent.
        host = SdkState.serverName;
        logError("Host = " + host);
        if (host == null) {
            handleTransactionError(UpdateError.INVALID_PARAMETER);
            return false;
        }

        // refNum is also copied into SdkState, where the void path and the cancel paths read it;
        // capture and adjust read it from options instead.
        invoice = (String) options.get("invoice");
        refNum = (String) options.get("refNum");
        SdkState.refNum = refNum;
        return true;
    }

    /**
     * Values are seconds. timeout defaults to 45, or to timeout_middleware minus 15 when only
     * timeout_middleware is given, and timeout_middleware must exceed 20 and exceed timeout by
     * more than 5. With "60" alone, timeout becomes 45 and 60 > 50 passes; with "60" and timeout
     * "58", 60 <= 63 throws. Without timeout_middleware the stored value is 0, so startTimeoutTask
     * schedules nothing.
     */
    private void parseTimeouts(HashMap options) throws MiddlewareException {
        int state = 0, timeoutSeconds = 45;
        if (options.containsKey("timeout_middleware")) {
            state = Integer.parseInt((String) options.get("timeout_middleware"));
            if (state <= 20) throw new MiddlewareException("Invalid timeout value");
            if (options.containsKey("timeout")) {
                timeoutSeconds = Integer.parseInt((String) options.get("timeout"));
            } else {
                timeoutSeconds = state - 15;
            }
            if (state <= timeoutSeconds + 5) {
                throw new MiddlewareException("Invalid timeout value, timeout_middleware too close to timeout");
            }
        } else if (options.containsKey("timeout")) {
            timeoutSeconds = Integer.parseInt((String) options.get("timeout"));
        }
        SdkState.timeoutMiddleware = state;
        SdkState.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Validates Amounts
     *
     * @param options Transaction Information
     */
    private void validateAmounts(HashMap options) throws ErrorCodeException {
        //Validate Amount
        amount = (String) options.get("amount");
        logError("Amount = " + amount);
        // The amount must be present and contain a decimal point; the point is checked before
        // commas and dollar signs are removed, so "$1,234.50" passes and becomes "1234.50", while
        // "10" is rejected.
        if (amount == null) {
            logInfo("Invalid amount entered");
            throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "null amount entered");
        } else if (!amount.contains(".")) {
            logInfo("Invalid amount entered, must have format X.XX");
            throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "null amount entered");
        }

        if (amount.contains(",")) {
            amount = amount.replaceAll(",", "");
        }
        if (amount.contains("$")) {
            amount = amount.replace("$", "");
        }

        // The parsed float is only used for the range check; the stripped string kept in the
        // amount field is what later goes into the start packet and the gateway request.
        float amt = 0.0f;
        try {
            amt = Float.parseFloat(amount);
        } catch (NumberFormatException nfe) {
            logInfo("Invalid amount entered: " + amount);
            throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid amount entered");
        }
        // Zero and negative amounts are rejected; tip and tax below may be zero and need no
        // decimal point.
        if (amt <= 0) {
            logInfo("Invalid amount entered: " + amt);
            throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid amount entered");
        }
        //Validate Tip Amount
        tip = (String) options.get("tip");
        // Tip and tax are optional; when present they are parsed and range-checked but kept as
        // entered, without removing commas or dollar signs.
        if (tip != null) {
            float tipAmout;
            try {
                tipAmout = Float.parseFloat(tip);
            } catch (NumberFormatException nfe) {
                logInfo("Invalid tip amount entered");
                throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid tip amount entered");
            }
            if (tipAmout < 0) {
                logInfo("Invalid tip amount entered");
                throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid tip amount entered");
            }
        }
        //Validate Tax Amount
        tax = (String) options.get("tax");
        if (tax != null) {
            float taxAmout;
            try {
                taxAmout = Float.parseFloat(tax);
            } catch (NumberFormatException nfe) {
                logInfo("Invalid tax amount entered: " + tax);
                throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid tax amount entered");
            }
            if (taxAmout < 0) {
                logInfo("Invalid tax amount entered");
                throw new ErrorCodeException(UpdateError.INVALID_AMOUNT, "Invalid tax amount entered");
            }
        }
    }

    /**
     * Restarts the transaction with the last request by calling startTransaction.
     */
    public void restartTransaction() {
        // Clears the ignoreData flag that killTransaction sets when it cancels a transaction that
        // was still starting, then replays the stored request with the same card-present and swipe
        // settings.
        logError("****************************************************************\n*                                                              *\n*                     Restarting Transaction                   *\n*                                                              *\n****************************************************************\n");
        SdkState.ignoreData = false;
        startTransaction(lastRequest, cardPresent, swipeAllowed);
    }

    /**
     * Schedules a TransactionTimeoutTask after time seconds, for example 60 gives 60000 ms; zero
     * or negative values schedule nothing. Each call creates a new Timer, and the timeoutTask
     * field only points at the newest task.
     */
    void startTimeoutTask(int time) {
        if (time > 0) {
            logError("Starting timeoutTask for " + time + " seconds");
            timeoutTask = new TransactionTimeoutTask(this);
            new Timer().schedule(timeoutTask, 1000 * time);
        }
    }

    /**
     * Starts a Transaction.
     *
     * @param options       = Hashmap of all input fields
     * @param cardPresent
     * @param swipeAllowed
     */
    void startTransaction(HashMap options,
                          boolean cardPresent,
                          boolean swipeAllowed) {
        logError("Start Trans - cleanup");
        // cleanup does nothing while changeInterface is set, so it is cleared first to make sure
        // state from an earlier transaction is reset.
        SdkState.changeInterface = false;
        cleanup();
        // The application callback is registered with SdkState only when none is set yet.
        if (SdkState.getInstance().callback == null) {
            SdkState.getInstance().callback = this.middleware;
        }
        SdkState.transInfo = options;
        SdkState.ignoreData = false;
        lastRequest = options;
        this.cardPresent = cardPresent;
        this.swipeAllowed = swipeAllowed;

        // sentTransOnline is reset so onDataReceived only looks at gateway error codes after this
        // transaction has sent its authorization.
        SdkState.logStream = "";
        SdkState.sentTransOnline = false;

        // promptTip reuses swipeAllowed; onMessage and onDataReceived pass it back in the swipe
        // position when they restart the reader.
        SdkState.promptTip = swipeAllowed;
        logError("****************************************************************\n*                                                              *\n*                       Starting Transaction                   *\n*                                                              *\n****************************************************************\n");

        updateStatus(TRANS_STATUS.TRANSACTION_STARTING);

        try {
            // parseCommand reports its own error and returns false; this path then records
            // USER_INPUT_EXCEPTION and sets returnResults so finishTransaction still hands a
            // result to the application.
            if (!parseCommand(options, cardPresent)) {
                logInfo("Invalid input parameter, cannot initialize transaction");
                SdkState.lastErrorCode = UE_ERROR.USER_INPUT_EXCEPTION;
                SdkState.returnResults = true;
                finishTransaction();
                return;
            }
        } catch (MiddlewareException e) {
            // Only timeout problems raise MiddlewareException here; they are reported as
            // INVALID_COMMAND and finished the same way.
            logInfo("Invalid timeout parameter");
            handleTransactionError(UpdateError.INVALID_COMMAND);
            SdkState.lastErrorCode = UE_ERROR.USER_INPUT_EXCEPTION;
            SdkState.returnResults = true;
            finishTransaction();
            return;
        }

        // The timer starts only after parsing succeeds, and only when timeout_middleware was
        // supplied, since otherwise the value is 0.
        startTimeoutTask(SdkState.timeoutMiddleware);

        // void and void:release need no card: with a refNum they go straight to the gateway with
        // entry mode NONE; without one only the application's status and error callbacks are
        // called.
        if (SdkState.command.equals("void:release") || SdkState.command.equals("void")) {
            if (SdkState.refNum == null) {
                middleware.onStatusChanged("Transaction error: refnum required");
                middleware.onError(toUserError(UpdateError.REFNUM_REQUIRED));
            } else {
                updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
                // returnResults true makes finishTransaction prefer settlementResults and fall
                // back to gatewayTransResults.
                SdkState.returnResults = true;
                resultsSent = false;
                SdkState.entryMethod = CardEntryMode.NONE;
                sendVoidRelease(options, SdkState.refNum);
            }
        } else {
            try {
                // Amounts are checked for every non-void command, capture and adjust included; a
                // failure clears transStarted and goes to handleError.
                validateAmounts(options);
            } catch (ErrorCodeException ec) {
                SdkState.transStarted = false;
                handleError(ec);
                return;
            }

            //Check if we need to send a capture
            if (SdkState.command.equals("capture")) {
                // Capture and adjust also skip the reader and take their refNum from options
                // rather than SdkState.refNum.
                if (!options.containsKey("refNum")) {
                    middleware.onStatusChanged("Transaction error: refnum required");
                    middleware.onError(toUserError(UpdateError.REFNUM_REQUIRED));
                } else {
                    //Send the capture
                    SdkState.returnResults = true;
                    SdkState.entryMethod = CardEntryMode.NONE;
                    updateStatus(TRANS_STATUS.SENDING_CAPTURE);
                    sendCapture(options, (String) options.get("refNum"));
                }
            } else if (SdkState.command.equals("adjust")) {
                if (!options.containsKey("refNum")) {
                    middleware.onStatusChanged("Transaction error: refnum required");
                    middleware.onError(toUserError(UpdateError.REFNUM_REQUIRED));
                } else {
                    //Send the adjust
                    SdkState.returnResults = true;
                    updateStatus(TRANS_STATUS.SENDING_ADJUST);
                    sendAdjust(options, (String) options.get("refNum"));
                }
            } else {
                // The remaining commands (sale, authonly, credit) start the reader. Because
                // options is the shared transInfo map, removing "pin" here keeps buildIccRequest's
                // putAll of transInfo from replacing the pin it takes from SdkState.pin.
                options.remove("sourceKey");
                options.remove("pin");
                // In fallback the offline flag is passed, and it also forces the argument that
                // otherwise comes from contactlessEnabled to true.
                boolean offline = SdkState.getInstance().isFallback();
                byte[] packets = null;
                try {
                    packets = PaymentMessageBuilder.buildStartTransaction(((byte) 0x6A)
                            , SdkState.command
                            , amount
                            , swipeAllowed
                            , offline
                            , SdkState.emvEnabled
                            , !SdkState.contactlessEnabled || offline
                            , cardPresent
                            , SdkState.command.equals("cc:authonly"));
                    // The start packet goes out through device.onBytesSent, while the finalize
                    // steps later use sendBytesToDevice.
                    device.onBytesSent(packets);
                    updateStatus(TRANS_STATUS.TRANSACTION_STARTED_ON_READER);
                } catch (ErrorCodeException e) {
                    handleError(e);
                }
            }
        }
    }

    private void sendCapture(HashMap options, String refnum) {
        // capture, adjust and void each overwrite SdkState.command before sending, because
        // onResult routes the gateway reply by that command.
        SdkState.command = "capture";
        if (requestBuilder == null) {
            requestBuilder = GatewayRequest.create(this, listener);
        }
        updateStatus(TRANS_STATUS.SENDING_CAPTURE);
        requestBuilder.sendCapture(options, refnum);
    }

    private void sendAdjust(HashMap options, String refnum) {
        // Setting the command to adjust means the reply is not caught by the void, decline or
        // capture branches of onResult and is handled as an ordinary result.
        SdkState.command = "adjust";
        if (requestBuilder == null) {
            requestBuilder = GatewayRequest.create(this, listener);
        }
        updateStatus(TRANS_STATUS.SENDING_ADJUST);
        requestBuilder.sendAdjust(options, refnum);
    }

    private void sendVoidRelease(HashMap options, String refnum) {
        // With the command set to void:release, onResult finishes the transaction straight away on
        // the reply unless the entry mode is MANUAL.
        SdkState.command = "void:release";

        if (requestBuilder == null) {
            requestBuilder = GatewayRequest.create(this, listener);
        }
        updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);

        // An explicit refnum wins; the options map is only consulted when the caller passes null.
        if (refnum == null && options != null)
            refnum = (String) options.get("refNum");

        requestBuilder.sendVoidRelease(
                options,
                refnum);
    }

    /**
     * Created on first use from the SDK-wide log listener and shared by all four log overrides.
     */
    private TraceLogger logger2;

    /**
     * The one-argument logInfo and the two-argument logError write through writeLog, while the
     * one-argument logError and the two-argument logInfo go through logTrace.
     */
    @Override
    protected void logInfo(final String message) {
        if (logger2 == null)
            logger2 = new TraceLogger(SdkState.getInstance().getLogListener());
        logger2.writeLog(TransactionManager.class.getSimpleName(), message);
    }

    @Override
    protected void logError(final String message) {
        if (logger2 == null)
            logger2 = new TraceLogger(SdkState.getInstance().getLogListener());
        logger2.logTrace(TransactionManager.class.getSimpleName(), message);
    }

    @Override
    protected void logError(final String name, final String message) {
        if (logger2 == null)
            logger2 = new TraceLogger(SdkState.getInstance().getLogListener());
        logger2.writeLog(name, message);
    }

    @Override
    protected void logInfo(final String name, final String message) {
        if (logger2 == null)
            logger2 = new TraceLogger(SdkState.getInstance().getLogListener());
        logger2.logTrace(name, message);
    }

    /**
     * When Gateway Results are in
     *
     * @param parsedResults = Results from gateway
     * @param rawResults    = Raw Results from gateway
     */
    @Override
    public void onResult(HashMap parsedResults, String rawResults) {
        // Replies to authorizations, captures, voids, adjusts and declines all arrive here; the
        // command set before each send tells them apart.
        updateStatus(TRANS_STATUS.RECEIVED_RESULTS_FROM_GATEWAY);
        logInfo(tag, "Received gateway response, entry method is = " + SdkState.entryMethod);
        logInfo("Command when gate responds = " + SdkState.command);
        // cleanup sets the command to this marker, so replies that arrive after a transaction has
        // been cleaned up are ignored.
        if (SdkState.command.equals("REFRESHED AND NOT RESET")) return;
        // Void replies for non-manual entries end the transaction at once; manual voids go through
        // the full checks below.
        if (SdkState.command.equals("void:release") && SdkState.entryMethod != CardEntryMode.MANUAL) {
            SdkState.gatewayTransResults = parsedResults;
            finishTransaction();
        } else {
            logInfo(tag, "ParsedResults fields = " + (parsedResults == null ? "null" : parsedResults.keySet()));
            logInfo(tag, "Raw Results length = " + (rawResults == null ? "null" : rawResults.length()));

            // A raw reply naming UnknownHostException or SocketTimeoutException, a null parsed map
            // or an HTML page is treated as a failed connection and finished as a gateway timeout.
            if (!rawResults.contains("UnknownHostException") &&
                    !rawResults.contains("SocketTimeoutException") &&
                    parsedResults != null &&
                    !parsedResults.toString().contains("<html>")) {

                logResponseFields(parsedResults);
                // Replies to a decline sent after an offline decline are stored as the gateway
                // results and reported as the transaction result.
                if (SdkState.command.equals("cc:decline")) {
                    SdkState.gatewayTransResults = parsedResults;
                    SdkState.gatewayRawResponse = rawResults;
                    finishTransaction();
                } else if (captureSent && (
                        SdkState.command.equals("capture") || SdkState.command.equals("void:release")
                                || (
                                ((String) parsedResults.get("UMresult")).equals("A") &&
                                        ((String) parsedResults.get("UMauthCode")).length() == 0))) {
                    // Replies to a capture, a void, or an approval with an empty auth code while
                    // captureSent is set go to settlementResults; returnResults false then makes
                    // finishTransaction report gatewayTransResults, the earlier authorization,
                    // instead.
                    logError("THIS WAS A CAPTURE OR DECLINE.. DONT RETURN THESE RESULTS");
                    resultsSent = true;
                    logError("Setting return results to false");
                    SdkState.returnResults = false;
                    SdkState.settlementResults = parsedResults;
                    SdkState.settlementGatewayRawResponse = rawResults;
                    finishTransaction();
                } else {
                    //Store Gateway Results
                    SdkState.gatewayTransResults = parsedResults;
                    SdkState.gatewayRawResponse = rawResults;
                    // With ICC data, needsMoreProcessing does the EMV work itself and returns
                    // false once it has handled the reply; true leaves it to the path below.
                    // Without ICC data, a partial approval prompts the user and anything else is
                    // finalized by entry mode.
                    if (parsedResults.containsKey("UMiccdata")
                            && !needsMoreProcessing(parsedResults, rawResults)) {
                        logError("Processed");
                    } else if (!checkPartialAuth(parsedResults)) {
                        logError("No More processing needed: " + SdkState.entryMethod);
                        finalizeTransaction(parsedResults, rawResults,
                                (String) parsedResults.get("UMstatus"));
                    }
                }
            } else {
                logInfo("Could not connect to host, Please check your internet connection." +
                        " Status = " + rawResults);
                finishTimeoutTransaction(parsedResults, rawResults);
            }
        }
    }

    @Override
    public void onError(String message) {
        // Gateway error text is passed on to the device listener as a message.
        device.onMessage(message);
    }


    /**
     * Chooses how to answer the reader by entry mode: contactless reads tag 8A from UMiccdata,
     * swipes send the MSR continue packet, and other modes use the gateway ICC data when present
     * or else check for a gateway outage before finalizing by entry mode.
     */
    private void finalizeTransaction(HashMap gatewayResults, String rawResults, String gatewayStatus) {
        logError("Finally processing transaction");
        String tag8A = null;
        switch (SdkState.entryMethod) {
            case ICC_CTLS:
            case MSD_CTLS:
                finishContactless(gatewayResults, tag8A);
                break;
            case SWIPED:
                finishMagSwipe(gatewayResults);
                break;
            default:
                String iccData = (String)
                        gatewayResults.get("UMiccdata");
                if (iccData != null && iccData.length() > 0) {
                    try {
                        logError("Finalizing transaction with ICC");
                        finalizeIcc(iccData, gatewayStatus);
                    } catch (ErrorCodeException e) {
                        logError("Error while finalizing the ICC Transaction");
                        handleError(e);
                    }
                } else {
                    try {
                        if (!checkGatewayOffline(gatewayStatus, rawResults, gatewayResults)) {
                            finalizeByEntryMode(gatewayResults, tag8A);
                        } else {
                            logError("Gateway check true, gateway down");
                        }
                    } catch (ErrorCodeException e) {
                        handleError(e);
                    }
                }
        }
    }

    /**
     * Marks the transaction as a gateway timeout with returnResults true so finishTransaction
     * reports it; 5A33 is the value the file's other comments mark as unable to go online.
     */
    private void finishTimeoutTransaction(HashMap parsedResults, String rawResults) {
        logInfo("Finishing Timeout Transaction");
        SdkState.transFinishing = true;
        logInfo(UpdateError.TIMEOUT_GATEWAY.message);
        SdkState.lastErrorCode = UE_ERROR.TIMEOUT_GATEWAY;
        SdkState.returnResults = true;
        timedOut = true;
        // A dipped card gets a one-field ICC object {"8A":"5A33"} sent through finalizeIcc; other
        // modes go through finalizeByEntryMode, which falls back to status Timeout and result E
        // when parsedResults is null.
        if (SdkState.entryMethod == CardEntryMode.ICC_CONTACT) {
            JSONObject timedOutICCData = new JSONObject();
            logError(tag, "Host Exception");
            try {
                timedOutICCData.put("8A", "5A33");
                finalizeIcc(timedOutICCData.toString(), "5A33");
            } catch (JSONException e) {
            } catch (ErrorCodeException ec) {
                handleError(ec);
            }
        } else {
            try {
                finalizeByEntryMode(parsedResults, "5A33");
            } catch (ErrorCodeException ec) {
                handleError(ec);
            }
        }
    }

    /**
     * A UMiccdata string that is not valid JSON or lacks key 8A leaves tag8A null, and the
     * transaction still finalizes by entry mode.
     */
    private void finishContactless(HashMap gatewayResults, String tag8A) {
        logInfo("Finish Contactless Transaction");
        if (gatewayResults.containsKey("UMiccdata")) {
            try {
                JSONObject jsoniccData = new JSONObject(
                        (String) gatewayResults.get("UMiccdata"));
                tag8A = (String) jsoniccData.get("8A");
            } catch (JSONException e) {
            }
        }
        logInfo(tag, "Tag 8A = " + tag8A);
        try {
            finalizeByEntryMode(gatewayResults, tag8A);
        } catch (ErrorCodeException e) {
            handleError(e);
        }
    }

    /**
     * magSwipe is set before finalizing so finishTransaction leaves the ICC note out of its
     * summary.
     */
    private void finishMagSwipe(HashMap gatewayResults) {
        logError("Finish Mag Swipe Transaction");
        magSwipe = true;
        try {
            finalizeNonEmv(gatewayResults);
        } catch (ErrorCodeException e) {
            logError("Error while finalizing the NON-EMV Transaction");
            handleError(e);
        }
    }

    /**
     * Returns true only for UMresult P. With a cancel pending the transaction is killed; otherwise
     * the timer is cancelled so it cannot fire while the application decides, and the application
     * is asked to accept UMauthAmount, with onPartialResults restarting the timer afterwards.
     */
    private boolean checkPartialAuth(HashMap parsedResults) {
        logInfo("Check for Partial Auth");
        //check for partial auth
        if (((String) parsedResults.get("UMresult")).equals("P")) {
            //check user cancelled here
            if (cancelRequested) {
                logError("Waiting to cancel");
                killTransaction();
            } else {
                updateStatus(TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER);
                if (timeoutTask != null) {
                    logError("Canceling timeoutTask");
                    timeoutTask.cancel();
                } else {
                    logError("timeoutTask is null");

                }
                middleware.onPromptForPartialAuth(
                        (
                                String) parsedResults.get("UMauthAmount")
                        , parsedResults);
            }
            return true;
        } else
            return false;
    }

    /**
     * Logs each key with its value replaced by "****" or "null", so this log shows which fields
     * came back without showing their values.
     */
    private void logResponseFields(HashMap parsedResults) {
        ArrayList<String> keys = new ArrayList<String>(
                parsedResults.keySet());

        for (String key : keys) {
            logError(tag, "Key: " + key + " Value: " + (parsedResults.get(key) == null ? "null" : "****"));
        }
    }

    /**
     * Reached only for replies carrying UMiccdata. It stores UMrefNum, then with EMV disabled
     * finalizes as non-EMV and returns false; with EMV on, a partial approval or a double tap is
     * handled here and returns false, and a contactless decline not yet reported goes to
     * changeInterfaceRequired.
     */
    private boolean needsMoreProcessing(HashMap results, String rawResults) {
        logInfo("Check needs more processing");
        if (results.containsKey("UMrefNum")
                && (
                (String) results.get("UMrefNum")).length() > 0) {
            refNum = (String) results.get("UMrefNum");
            SdkState.getInstance().refNum = refNum;
            logInfo(tag, "RefNum = " + SdkState.getInstance().refNum);
        }

        if (!SdkState.emvEnabled) {
            try {
                logInfo("EMV Disabled");
                finalizeNonEmv(results);
            } catch (ErrorCodeException e) {
                handleError(e);
            }
        } else {
            logError("Command when gate responds = " + SdkState.command);
            if (checkPartialAuth(results)) {
                return false;
            }
            try {
                if (checkDoubleTap(results, (String) results.get("UMstatus"))) {
                    logError("Handled double tap");
                    finishTransaction();
                    return false;
                }
            } catch (ErrorCodeException e) {
                handleError(e);
                return false;
            }
            if (SdkState.entryMethod == CardEntryMode.ICC_CTLS
                    || SdkState.entryMethod == CardEntryMode.MSD_CTLS) {//Contactless specific handling
                logError("Is Contactless");
                //Check for declined first
                logError("Checking for a decline");
                if (((String) results.get("UMresult")).equals("D")
                        && !SdkState.command.equals("cc:decline")) {

                    logError("Result = Decline, checking AuthTags");
                    logError("Result Sent? " + resultsSent);
                    // changeInterfaceRequired returns true on every path that does not throw, so a
                    // non-credit decline returns false here after it has finalized; a credit
                    // decline returns true and is finalized later by onResult.
                    if (!resultsSent) {
                        try {
                            if (SdkState.command.equals("cc:credit")
                                    || !changeInterfaceRequired(results)) {
                                logInfo("Change Interface not required");
                                return true;
                            }
                            return false;
                        } catch (ErrorCodeException e) {
                            handleError(e);
                            return false;
                        }
                    }
                }
            }
            // Replies that are not contactless declines, or whose results were already sent, are
            // left for onResult to finalize by entry mode.
            return true;
        }
        return false;
    }

    /**
     * For a contactless decline, tag 9F71 whose first two characters read as decimal 1 (for
     * example "01") is the log's Mobile CVM case and is finalized with 3035 without an interface
     * change; error code 65 and every other decline set changeInterface and transFinishing and are
     * also finalized with 3035. Anything else just finishes.
     */
    private boolean changeInterfaceRequired(HashMap results) throws ErrorCodeException {
        logInfo("Check Change Interface required");
        if (SdkState.entryMethod == CardEntryMode.ICC_CTLS
                || SdkState.entryMethod == CardEntryMode.MSD_CTLS) {
            if (((String) results.get("UMresult")).equals("D")) {
                logInfo("Interface change required?");

                if (SdkState.authTags.containsKey("9F71")) {
                    int value = Integer.parseInt(
                            (
                                    (String) SdkState.authTags.get(
                                            "9F71")).substring(0, 2));
                    logError("Tag 9F71 int = " + value);
                    switch (value) {
                        case 1:
                            finalizeByEntryMode(results, "3035");
                            logError("Mobile CVM Performed");
                            return true;
                    }
                }
                if (results.containsKey("UMerrorcode")) {
                    int error = Integer.parseInt(
                            (String) results.get("UMerrorcode"));
                    switch (error) {
                        // changeInterface keeps finishTransaction's cleanup from clearing this
                        // transaction's state, and transFinishing keeps handleTransactionError
                        // from acting.
                        case 65:
                            //Change interface required
                            SdkState.changeInterface = true;
                            SdkState.transFinishing = true;
                            updateStatus(
                                    TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
                            finalizeByEntryMode(results, "3035");
                            return true;
                    }
                }

                // Same handling as code 65, so a decline without a listed code still ends in an
                // interface change.
                SdkState.changeInterface = true;
                SdkState.transFinishing = true;
                updateStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
                finalizeByEntryMode(results, "3035");
                return true;
            }
        }
        finishTransaction();
        return true;
    }

    /**
     * Needs authTags and a known entry mode: null tags or NONE throw INVALID_CONDITION. EMV
     * contactless relies on handleDoubleTap alone; MSD contactless also finalizes by entry mode
     * after the issuer data went through finalizeIcc. Other modes return false.
     */
    private boolean checkDoubleTap(HashMap results, String gatewayStatus)
            throws ErrorCodeException {
        logError("Checking if doubletap needed " + SdkState.entryMethod);
        if (SdkState.authTags == null) {
            throw new ErrorCodeException(UpdateError.INVALID_CONDITION,
                    "AuthTags are nul when checking for DoubleTap, we need the entryMode");
        } else {
            switch (SdkState.entryMethod) {
                case NONE:
                    throw new ErrorCodeException(UpdateError.INVALID_CONDITION,
                            "entryMode not set in checkForDoubleTap()");
                case ICC_CTLS:
                    logInfo("Contains ICC Data? " +
                            results.containsKey("UMiccdata"));
                    return handleDoubleTap(results, gatewayStatus);
                case MSD_CTLS:
                    if (handleDoubleTap(results, gatewayStatus)) {
                        finalizeByEntryMode(results, null);
                        return true;
                    }
                    return false;
                default:
                    logError("Not a doubletap contactless transaction");
                    return false;
            }
        }
    }

    /**
     * When the reply carries issuer data keys, doubleTapped is set and the ICC data goes to
     * finalizeIcc; onProgress checks the flag so later reader data is not also treated as an
     * interface change.
     */
    private boolean handleDoubleTap(HashMap parsedResults, String gatewayStatus) throws ErrorCodeException {
        logError("Check doubletap or not");
        if (hasIssuerScripts(parsedResults)) {
            doubleTapped = true;
            finalizeIcc((String) parsedResults.get("UMiccdata"), gatewayStatus);
            return true;
        }
        return false;
    }

    /**
     * Gateway status "00027" or the offline text counts as an outage. transFinishing is set before
     * handleTransactionError, so its guard returns false without killing the transaction, and the
     * reader is then finalized with 5A33 as a timeout.
     */
    private boolean checkGatewayOffline(String gatewayStatus, String rawResponse,
                                        HashMap parsedResults)
            throws ErrorCodeException {
        //Failed due to gateway connection
        if ((gatewayStatus != null
                && gatewayStatus.equals("00027"))
                || rawResponse.contains("Gateway temporarily offline.")) {
            logInfo("Gateway temporarily offline.  Please try again shortly.");
            SdkState.transFinishing = true;
            handleTransactionError(UpdateError.GATEWAY_TEMPORARILY_OFFLINE);
            timedOut = true; //Handle transaction as a timeout
            finalizeByEntryMode(
                    parsedResults,
                    "5A33");//unable to go online

            return true;
        }

        return false;
    }

    /**
     * Builds the request string from the given map, points the builder at host and sends it in the
     * background; sentTransOnline afterwards tells onDataReceived that gateway results may exist.
     */
    private void sendAuthRequest(HashMap transactionParameters) {
        logError("Transinfo for request fields " + transactionParameters.keySet());
        logError("TransInfoToAuth fields = " + SdkState.transInfo.keySet());
        logError("Command here is " + SdkState.command);


        if (requestBuilder == null)
            requestBuilder = GatewayRequest.create(this, null);

        logError(tag, "Creating Request...");
        String cgiToSend = requestBuilder.buildTransactionRequest(transactionParameters);

        // cleanup clears host, so it is reloaded from SdkState.serverName when an authorization is
        // sent after that.
        if (host == null) {
            logInfo(tag, " in translogic auth trans Host == " + host);
            host = SdkState.serverName;
        }
        if (host == null) {
            host = SdkState.serverName;
            logInfo(tag, " in singletong trans Host == " + host);
        }

        requestBuilder.setTargetUrl(host);

        updateStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
        requestBuilder.sendInBackground(
                cgiToSend,
                host);
        SdkState.sentTransOnline = true;
    }

    /**
     * With data null the defaults describe a timeout: status Timeout, result E, error 148.
     * Contactless goes through finalizeRefund and finalizeContactless, swipes and manual entries
     * get the MSR continue packet, NONE only finishes and UNKNOWN throws REPORT_THIS_ERROR.
     */
    private void finalizeByEntryMode(HashMap data, String tag8A)
            throws ErrorCodeException {
        String status = "Timeout";
        String result = "E";
        String extendedInfo = "timeout";
        int error = 148;
        if (data != null) {
            status = (
                    String) data.get("UMstatus");
            result = (String) data.get("UMresult");
            extendedInfo = (String) data.get("UMerror");
        }
        logError(tag, "Finalizing transaciton with MP200...." + SdkState.entryMethod);
        logError(tag, "Status = " + status);

        String continuePaymentOptions = null;
        HashMap gatewayResults_CheckedAllChips = new HashMap();
        switch (SdkState.entryMethod) {
            case ICC_CTLS:
            case MSD_CTLS:
                logError("Contactless or MSD, command = " + SdkState.command);
                updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_CONTACTLESS);
                if (!finalizeRefund(status)) {
                    finalizeContactless(result,
                            gatewayResults_CheckedAllChips,
                            status,
                            continuePaymentOptions);
                }
                break;
            case NONE:
                finishTransaction();
                return;
            case SWIPED:
                updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_SWIPED);
                byte[] finalizePacket = PaymentMessageBuilder.getContinueMSRPayment2(result, status);
                sendBytesToDevice(finalizePacket);
                break;
            case ICC_CONTACT:
                updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_DIPPED);
                logInfo(tag, ".. Results Sent? " + resultsSent);
                // A dipped card whose results were already sent is finished without another packet
                // to the reader.
                if (resultsSent) {
                    logInfo("Already sent Results");
                    finishTransaction();
                } else {
                    gatewayResults_CheckedAllChips.put("result", result);
                    gatewayResults_CheckedAllChips.put("status", status);
                    if (status != null) {
                        // For status Error the gateway error code picks the 8A value: codes 27, 36
                        // and 148 give 5A33 and set timedOut, others give 3035. UMerrorcode "36"
                        // gives 5A33, "10" gives 3035, and a missing or non-numeric code keeps the
                        // default 148 and so gives 5A33.
                        if (status.equals("Error")) {
                            try {
                                error = Integer.parseInt((String) data.get("UMerrorcode"));
                                logError("Error Code = " + error);
                            } catch (Exception ec) {
                                logError(
                                        "Error Caught: Problem parsing error code in finalizeNullICCTransaction(), continuing..");
                            }

                            switch (error) {
                                case 27:
                                case 36:
                                case 148:
                                    gatewayResults_CheckedAllChips.put("8A", "5A33");//unable to go online
                                    timedOut = true;
                                    break;
                                default:
                                    gatewayResults_CheckedAllChips.put("8A", "3035");//declined
                                    break;
                            }
                        }
                    } else if (result != null) {
                        if (result.equals("D")) {
                            switch (error) {
                                case 27:
                                case 36:
                                case 148:
                                    gatewayResults_CheckedAllChips.put("8A", "5A33");//unable to go online
                                    break;
                            }
                        }
                    }
                    // The continue packet is sent only when both status and result are known; it
                    // carries result, status and, for errors, 8A.
                    if (status != null && result != null) {
                        finalizePacket = PaymentMessageBuilder.getContinuePayment2(
                                gatewayResults_CheckedAllChips, false);
                        sendBytesToDevice(finalizePacket);
                    }
                }
                break;
            case MANUAL:
                updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_MANUAL);
                finalizePacket = PaymentMessageBuilder.getContinueMSRPayment2(result, status);
                sendBytesToDevice(finalizePacket);
                break;
            case UNKNOWN:
                logError("Entry Mode was not set!");
                logInfo("Entry Mode was not set!");
                throw new ErrorCodeException(UpdateError.REPORT_THIS_ERROR
                        , "Entry Mode is null in finalizeNullICCTransaction()"
                );
        }
    }

    /**
     * Only acts for cc:credit. Timeout and Error return false so the caller still sends the
     * contactless continue packet; any other status sends 04.bmp when it is Approved and 05.bmp
     * otherwise, then returns true so the caller sends nothing more.
     */
    private boolean finalizeRefund(String status) throws ErrorCodeException {
        if (SdkState.command.equals("cc:credit")) {
            updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_REFUND);
            if ("Timeout".equals(status)) {
            } else if ("Error".equals(status)) {
            } else {
                if ("Approved".equals(status)) {
                    //Send approved image
                    sendBytesToDevice(PaymentMessageBuilder.getSendImageCommand2("04.bmp"));
                } else {
                    //Send declined image
                    sendBytesToDevice(PaymentMessageBuilder.getSendImageCommand2("05.bmp"));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * authCode receives continuePaymentOptions, which is null when called from
     * finalizeByEntryMode. The transaction finishes right after the packet is sent, without
     * waiting for the reader.
     */
    private void finalizeContactless(String result,
                                     HashMap tags8AData,
                                     String status,
                                     String authCode) {
        logInfo("Finalize Contactless Transaction Called");

        byte[] continuePayment;
        try {
            continuePayment
                    = PaymentMessageBuilder.getContinueNFCPayment2(result, status, authCode);

            sendBytesToDevice(continuePayment);
            finishTransaction();
        } catch (ErrorCodeException e) {
            logError("Except in finalizeContactlessTransaction");
            handleError(e);
        }

    }

    /**
     * Builds the authorization map for 9F39 values that onStarted does not route to
     * buildIccRequest: iccdata is authTags as JSON, the reader supplies track data, KSN and
     * iscontactless from isSecure, and timeout is fixed at "30". It adds no key, pin or other
     * transInfo fields.
     */
    private HashMap buildGatewayRequest(HashMap authTags
            , DeviceResponse response
            , String host) {
        HashMap resp = new HashMap();
        String transactionAmount = amount;
        if (requestBuilder == null)
            requestBuilder = GatewayRequest.create(this, null);
        String iccData = requestBuilder.toJsonObject(authTags).toString();
        resp.put("target", host);
        logInfo(tag, "Key used = " + (SdkState.sourceKey == null ? "null" : "****"));
        resp.put("software", "Android Middleware Test");
        resp.put("command", SdkState.command);
        resp.put("amount", transactionAmount);
        resp.put("tip", tip);
        resp.put("tax", tax);
        resp.put("timeout", "30");
        resp.put("invoice", invoice);
        resp.put("iccdata", iccData);
        resp.put("magswipe", response.getTrackData());
        logInfo(tag, "MagSwipe = " + (response.getTrackData() == null ? "null" : "****"));
        resp.put("KSN", response.getKsn());
        resp.put("iscontactless", response.isSecure() + "");

        return resp;
    }

    /**
     * Builds the authorization map for the other entry paths. Order matters: fixed fields first,
     * then putAll copies every transInfo entry over them, then amount, magswipe, isEncrypted, KSN,
     * invoice, command, tip and tax are written again, so a raw "$1,234.50" in transInfo is
     * replaced by the validated "1234.50".
     */
    private HashMap buildIccRequest(DeviceResponse response, HashMap taginfo, String host) {

        logError("Compare fields = " + (taginfo == null ? "null" : taginfo.keySet()));
        HashMap resp = new HashMap();
        logError(
                "Generating Trans Info with Mag/tag Data fields = "
                        + (response.getTags() == null ? "null" : response.getTags().keySet()));
        String encyptedTrackData = response.getTrackData();
        String tags = null;
        // The tags passed in are also kept in SdkState.iccData.
        SdkState.iccData = taginfo;
        JSONObject iccResponse;
        try {
            // If the reader's tags cannot be turned into JSON, the iccdata field is left out of
            // the request.
            iccResponse = new JSONObject(response.getTags());
            if (iccResponse != null) {
                resp.put("iccdata", iccResponse.toString());
            }
        } catch (Exception e) {
            tags = null;
        }


        resp.put("amount", amount);
        resp.put("pin", SdkState.pin);
        resp.put("key", SdkState.sourceKey);
        logInfo(tag, "Key used = " + (SdkState.sourceKey == null ? "null" : "****"));
        resp.put("software", "Android Middleware Test");
        resp.put("timeout", "30");

        logInfo(tag, "MagSwipe = " + (encyptedTrackData == null ? "null" : "****"));
        resp.putAll(SdkState.transInfo);
        resp.put("amount", amount);
        resp.put("magswipe", encyptedTrackData);
        resp.put("isEncrypted", "false");
        resp.put("KSN", response.getKsn());
        resp.put("invoice", SdkState.transInfo.get("invoice"));
        resp.put("command", SdkState.transInfo.get("command"));
        resp.put("tip", SdkState.transInfo.get("tip"));
        resp.put("tax", SdkState.transInfo.get("tax"));

        return resp;
    }

    /**
     * The status shown to the application gets UMerror appended, so status "Declined" with UMerror
     * "Card expired" becomes "Declined : Card expired"; the MSR continue packet is built from that
     * combined status and the result.
     */
    private void finalizeNonEmv(HashMap gatewayResults)
            throws ErrorCodeException {
        String status = (String) gatewayResults.get("UMstatus");
        String result = (String) gatewayResults.get("UMresult");
        String extended = (String) gatewayResults.get("UMerror");
        byte[] continuePaymentCommand;
        logInfo(tag, "Finalizing NONEMV Transaction " + status);
        if (extended != null && extended.length() > 0) {
            status += " : " + extended;
        }
        notifyStatus(status);
        continuePaymentCommand = PaymentMessageBuilder.getContinueMSRPayment2(result, status);

        sendBytesToDevice(continuePaymentCommand);
    }

    /**
     * Cleans the gateway ICC string before parsing: URL-decodes it, removes backslashes, drops
     * everything before the first brace and one trailing quote, then parses it upper-cased.
     * "%7B%228a%22%3A%223035%22%7D" decodes to {"8a":"3035"} and is parsed as {"8A":"3035"}.
     */
    private void finalizeIcc(String gatewayResults, String status) throws ErrorCodeException {
        logError("TransFinished? " + SdkState.transFinished);
        logError(tag, "Finalizing ICC Transaction");
        JSONObject issuerDataJson;
        try {
            String iccData = URLDecoder.decode(gatewayResults, "UTF-8");
            iccData = iccData.replaceAll("\\\\", "");
            iccData = iccData.substring(
                    iccData.indexOf("{"));
            if (("" + iccData.charAt((iccData.length() - 1))).equals("\"")
                    ) {
                iccData = iccData.substring(0,
                        (iccData.toString().length() - 1));
            }
            logInfo(tag, "Json length = " + iccData.length());
            issuerDataJson = new JSONObject(iccData.toUpperCase());
            // A status naming UnknownHost turns into a gateway timeout finish and then still
            // throws, so the caller's handleError runs as well.
            if (status != null && status.contains("UnknownHost")) {
                logInfo("Check Internet Connection");
                timedOut = true;
                SdkState.transFinishing = true;
                status = "Error";
                finishTimeoutTransaction(null, iccData);
                throw new ErrorCodeException(UpdateError.GATEWAY_CONNECTION_ERROR
                        , "Unknown Host while finalizeICCTransaction()");
            } else {
                authorizeIccData(issuerDataJson);
            }
        } catch (JSONException e) {
            logError("JSON EXCEPTION when authing with ICC");
            throw new ErrorCodeException(UpdateError.FORMATTING_EXCEPTION
                    , "JSONException caught at finalizeICCTransaction()"
                    , e);
        } catch (UnsupportedEncodingException e) {
            logError("UnsupportedEncodingException when authing with ICC");
            throw new ErrorCodeException(
                    UpdateError.FORMATTING_EXCEPTION,
                    "UnsupportedEncodingException caught at finalizeICCTransaction()",
                    e);
        }
    }

    /**
     * Copies each key of the issuer JSON into a map, reading every value as a String, and sends
     * the whole map to the reader in one continue packet.
     */
    private void authorizeIccData(JSONObject timedOutICCData) {
        updateStatus(TRANS_STATUS.AUTHORIZING_ICC);
        logError(tag, TRANS_STATUS.AUTHORIZING_ICC.text);
        notifyStatus("Authorizing issuer data with card");
        Iterator<?> keys = timedOutICCData.keys();
        HashMap tagData = new HashMap();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = null;
            try {
                value = (String) timedOutICCData.get(key);
                tagData.put(key, value);
            } catch (JSONException e) {
            }
        }
        byte[] continuePayment = PaymentMessageBuilder.getContinuePayment2(tagData, false);
        sendBytesToDevice(continuePayment);
    }

    //****************************************************************//
    //*******************BEGIN DEVICE CALLBACKS***********************//

    @Override
    public void onDeviceInfo(CardEntryMode mode) {
        // The reader reports how the card was presented; the finalize, double-tap and cancel logic
        // all switch on this entry mode.
        logError(tag, "Setting EntryMethod to " + mode);
        SdkState.entryMethod = mode;
    }

    @Override
    public void onMessage(DeviceResponse response, String text) {
        // Any message from the reader enables fallback and records its text as the reason; only
        // "noread" restarts at once, with cardPresent false and the prompt-tip flag in the swipe
        // position. fallbackUsed is later passed in the offline position by onDataReceived.
        logError(tag, "Enabling Fallback");
        fallbackUsed = true;
        SdkState.getInstance().setFallbackReason(text);
        if (text.equals("noread")) {
            startTransaction(SdkState.transInfo, false, SdkState.promptTip);
        }
    }

    @Override
    public void onResponse(DeviceResponse response) {
        // Passes the reader's tags to the application's onSeePhoneNFC callback and changes no
        // state.
        middleware.onSeePhoneNFC(response.getTags());

    }

    @Override
    public void onDataReceived(HashMap devices) {
        // Restarts the reader with a new start packet when another interface is needed. If an
        // authorization was already sent, gateway error 89155 is handled as an invalid PIN, and
        // tag 9F71 reading as 1 finishes the transaction instead of restarting.
        logError("Changing Interface");
        boolean fallback = false;
        if (SdkState.sentTransOnline) {
            int errorCode = -1;
            try {
                // Without gateway results, or with a missing or non-numeric code, errorCode stays
                // -1 and only the 9F71 check applies.
                if (SdkState.gatewayTransResults != null) {
                    errorCode = Integer.parseInt(
                            (String) SdkState.gatewayTransResults.get("UMerrorcode"));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The invalid-PIN case shows image 14.bmp and then still carries on to the restart
            // below.
            switch (errorCode) {
                case 89155:
                    logError("Invalid PIN");
                    SdkState.transFinishing = true;
                    handleTransactionError(UpdateError.TRANSACTION_INVALID_PIN);
                    sendDeviceData("14.bmp");
                    break;
                default:
                    //Check for Mobile CVM Performed (contactless)
                    if (devices.containsKey("9F71")) {
                        int value = Integer.parseInt(
                                ((String) devices.get(
                                        "9F71")).substring(0, 2));
                        logError("Tag 9F71 int = " + value);
                        switch (value) {
                            case 1:
                                logError("Mobile CVM Performed");
                                finishTransaction();
                                return;
                        }
                    }
            }
        }
        // transFinishing is set first so handleTransactionError does not kill the transaction.
        // Compared with startTransaction, fallbackUsed takes the offline slot, true replaces the
        // contactless-derived flag and false replaces cardPresent.
        try {
            SdkState.transFinishing = true;
            handleTransactionError(UpdateError.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            //Send Start Transaction
            byte[] command = PaymentMessageBuilder.buildStartTransaction(((byte) 0x6A)
                    , SdkState.command
                    , amount
                    , SdkState.promptTip
                    , fallbackUsed
                    , SdkState.emvEnabled
                    , true
                    , fallback
                    , SdkState.command.equals("cc:authonly"));

            sendBytesToDevice(command);
        } catch (ErrorCodeException e) {
            handleError(e);
        }
    }

    /**
     * Sends the image named by its argument to the reader; a builder error goes to handleError.
     */
    private void sendDeviceData(String command) {
        try {
            byte[] bytes = PaymentMessageBuilder.getSendImageCommand2(command);

            sendBytesToDevice(bytes);
        } catch (ErrorCodeException e) {
            handleError(e);
        }
    }

    @Override
    public void onComplete(DeviceResponse response) {
        // Logged as the ICC offline approval. If no results have gone out yet it sends the capture
        // with the card's response and auth tags, setting resultsSent and captureSent so a capture
        // reply is routed to settlementResults, then finishes. A missing refNum is reported as
        // NULL_FIELD.
        logError(tag, "onIccOfflineApproval, refNum = " + SdkState.getInstance().refNum);
        notifyStatus("Approved");

        if (!resultsSent) {
            if (SdkState.getInstance().refNum == null) {
                handleError(
                        new ErrorCodeException(
                                UpdateError.NULL_FIELD,
                                "UMRefNum was null on ICC Approval"));
            } else {
                //Approved and the capture has not been sent yet: send the capture
                updateStatus(TRANS_STATUS.SENDING_CAPTURE);
                SdkState.command = "capture";
                requestBuilder.sendCaptureWithIcc(
                        response
                        , SdkState.transInfo
                        , SdkState.getInstance().refNum
                        , SdkState.authTags);
                resultsSent = true;
                captureSent = true;
                finishTransaction();

            }
        } else {
            logInfo("Results Sent so finishing transaction");
            finishTransaction();
        }
    }

    @Override
    public void onFailed(DeviceResponse response) {
        // Logged as the ICC offline decline. After a timeout it just finishes with results.
        // Otherwise a fresh builder is made: with neither gateway results nor refNum a decline is
        // sent, a gateway approval (UMresult A) is voided, and any other gateway result finishes.
        logError(tag, "onIccOfflineDecline");
        notifyStatus("Declined");
        if (timedOut) {
            logError("Timed out at auth so finishing transaction");
            SdkState.returnResults = true;
            finishTransaction();
        } else {
            requestBuilder = GatewayRequest.create(this, null);
            if (SdkState.gatewayTransResults == null && SdkState.getInstance().refNum == null) {
                sendOfflineResult(response, false);
            } else {
                if (SdkState.gatewayTransResults != null &&
                        ((String) SdkState.gatewayTransResults.get("UMresult")).equals("A")) {
                    sendOfflineResult(response, true);
                } else {
                    finishTransaction();
                }
            }
        }
    }

    /**
     * Either voids the gateway approval, with captureSent false so onResult's void branch finishes
     * on the reply unless the entry was manual, or sends cc:decline with captureSent true; both
     * mark resultsSent.
     */
    private void sendOfflineResult(DeviceResponse response, boolean doVoid) {
        if (doVoid) {
            updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
            SdkState.command = "void:release";
            captureSent = false;
            requestBuilder.sendVoidReleaseWithIcc(
                    response
                    , SdkState.transInfo
                    , SdkState.getInstance().refNum);

            resultsSent = true;
        } else {
            SdkState.command = "cc:decline";
            captureSent = true;
            updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
            requestBuilder.sendDecline(
                    response
                    , SdkState.transInfo);
            resultsSent = true;
        }
    }

    @Override
    public void onCancelled(DeviceResponse response) {
        // Logged as the NFC offline approval. A response with exactly one tag is treated as
        // approved: the command becomes capture and captureSent is set before finishing. A null
        // response or any other tag count only finishes.
        logError(tag, "onNfcOfflineApproval");
        if (response != null && response.getTags().size() == 1) {
            SdkState.command = "capture";
            captureSent = true;
            notifyStatus("Approved");
        }
        finishTransaction();
    }

    @Override
    public void onProgress(DeviceResponse response) {
        //This is called when an offline decline occurs

        notifyStatus("Declined");
        logError(tag, "onNfcOfflineDecline");

        // For cc:credit the reader's decline does not end the transaction: the entry mode is read
        // from 9F39 and onStarted sends the refund online.
        if (SdkState.command.equals("cc:credit")) {
            updateStatus(TRANS_STATUS.SENDING_CC_CREDIT);
            SdkState.entryMethod = resolveEntryMode(response);
            onStarted(response);
        } else {
            // Null tags send a decline; more than one tag is stored as authTags and either sends a
            // decline when the gateway has not answered yet or goes to onDataReceived for an
            // interface change; one tag or none goes there only after a gateway answer.
            // doubleTapped blocks both hand-overs.
            HashMap authTags = response.getTags();
            if (authTags == null) {
                logError("Tags null");
                if (requestBuilder == null)
                    requestBuilder = GatewayRequest.create(this, null);
                updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
                requestBuilder.sendDecline(response, SdkState.transInfo);
            } else if (authTags.size() > 1) {
                SdkState.authTags = authTags;
                if (SdkState.gatewayTransResults == null) {
                    if (requestBuilder == null)
                        requestBuilder = GatewayRequest.create(this, null);
                    resultsSent = true;
                    SdkState.command = "cc:decline";
                    updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
                    requestBuilder.sendDecline(response, SdkState.transInfo);
                } else {
                    if (!doubleTapped) {
                        onDataReceived(
                                response.getTags());
                    }
                }
            } else {
                logError("Extra Tag");
                logError("TagData fields = " + response.getTags().keySet());
                if (SdkState.gatewayTransResults != null && !doubleTapped) {
                    onDataReceived(response.getTags());
                }
            }
        }
    }

    /**
     * Reads tag 9F39 as a decimal number: 5 and 95 give ICC_CONTACT, 7 ICC_CTLS, 91 MSD_CTLS, 2,
     * 80 and 90 SWIPED and 1 MANUAL; other values keep the current entry mode. The result is also
     * written to SdkState.entryMethod.
     */
    private CardEntryMode resolveEntryMode(DeviceResponse response) {
        int type = Integer.parseInt(
                (String) response.getTags().get(
                        "9F39"));
        CardEntryMode mode = SdkState.entryMethod;
        switch (type) {
            case 5:
            case 95:
                mode = CardEntryMode.ICC_CONTACT;
                break;
            case 7:
                mode = CardEntryMode.ICC_CTLS;
                break;
            case 91:
                mode = CardEntryMode.MSD_CTLS;
                break;
            case 2:
            case 80:
            case 90:
                mode = CardEntryMode.SWIPED;
                break;
            case 1:
                mode = CardEntryMode.MANUAL;
                break;
            default:
                logInfo("Entry Mode " + String.valueOf(mode) + " unknown");
                break;
        }
        SdkState.entryMethod = mode;
        return mode;
    }

    @Override
    public void onReset() {
        // A reader reset ends the transaction; if the user had cancelled, reportError first
        // records TRANSACTION_CANCEL_BUTTON and sets returnResults.
        if (SdkState.userCancelledTransaction) {
            reportError(UpdateError.TRANSACTION_CANCEL_BUTTON);
        }
        finishTransaction();
    }

    @Override
    public void onStarted(DeviceResponse response) {
        // Sends the authorization once the reader has card data. Encrypted responses with tags are
        // routed by 9F39: 1, 2, 80, 90 and 91 use buildIccRequest and any other value
        // buildGatewayRequest; untagged or unencrypted responses use buildIccRequest with the
        // stored authTags. Tags without 9F39 send nothing, and any exception sets UNHANDLED_ERROR
        // and finishes with results.
        updateStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);

        try {

            logError(tag, "Going Online, Entry Method = " + SdkState.entryMethod);
            if (response.isEncrypted()) {
                if (response.getTags() != null) {
                    SdkState.authTags = response.getTags();
                    logError("Has Tag Data, authtags null? " + (SdkState.authTags == null));
                    if (SdkState.authTags.containsKey("9F39")) {
                        logError("Has Tag 9F39 and = " + (String) SdkState.authTags.get("9F39"));
                        int value = Integer.parseInt((String) SdkState.authTags.get(
                                "9F39"));
                        switch (value) {

                            case 1:
                            case 2:
                            case 80:
                            case 90:
                            case 91:
                                sendAuthRequest(buildIccRequest(response, SdkState.authTags, host));
                                break;
                            default:
                                sendAuthRequest(
                                        buildGatewayRequest(
                                                SdkState.authTags,
                                                response,
                                                host
                                        ));
                                break;
                        }
                    } else {
                        logError("No Tag 9F39");
                    }
                } else {
                    logError("Response tag data is null");
                    sendAuthRequest(buildIccRequest(response, SdkState.authTags, host));
                }
            } else {
                logError("Response is not ICC Data");
                sendAuthRequest(buildIccRequest(response, SdkState.authTags, host));
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkState.lastErrorCode = UE_ERROR.UNHANDLED_ERROR;
            SdkState.returnResults = true;
            finishTransaction();
        }

    }

    /**
     * Report back error to calling application.
     *
     * @param error = error to report
     */
    void reportError(UpdateError error) {
        // Only cancel button, card removed and reader command timeout change lastErrorCode; other
        // errors keep the earlier code. returnResults true makes finishTransaction report a result
        // rather than only cleaning up.
        if (error == UpdateError.TRANSACTION_CANCEL_BUTTON) {
            SdkState.lastErrorCode = UE_ERROR.TRANSACTION_CANCEL_BUTTON;
        } else if (error == UpdateError.TRANSACTION_CARD_REMOVED) {
            SdkState.lastErrorCode = UE_ERROR.TRANSACTION_CARD_REMOVED;
        } else if (error == UpdateError.MP200_COMMAND_TIMEOUT) {
            SdkState.lastErrorCode = UE_ERROR.MP200_COMMAND_TIMEOUT;
        }
        //Enable Returning Results
        SdkState.returnResults = true;
        finishTransaction();
    }

    /**
     * Builds the transaction result, reports it to the application
     * and cleans up.
     */
    private void finishTransaction() {
        // Cancels the timer and marks finishing, then picks the results. With returnResults false
        // and no gateway results it only cleans up and the application is not called; with
        // returnResults false it reports gatewayTransResults; with returnResults true it prefers
        // settlementResults and falls back to gatewayTransResults.
        logError(tag, "Finish Transaction called");

        if (timeoutTask != null) {
            timeoutTask.cancel();
            logError(tag, "Canceling timeout");
        }
        updateStatus(TRANS_STATUS.TRANSACTION_FINISHING);
        SdkState.transFinishing = true;
        HashMap localResults = null;
        String localLastResponse = null;

        if (!SdkState.returnResults) {
            logError("UEM_Singleton.returnResults = false, Results Already Sent");
            if (SdkState.gatewayTransResults == null) {
                logError("Gateway Trans Results are null - cleanup");
                cleanup();
                logInfo("Transaction Finished");
                logError("****************************************************************\n*                                                              *\n*                       FINISHED Transaction                   *\n*                                                              *\n****************************************************************\n");
                return;
            }

            localResults = SdkState.gatewayTransResults;
            localLastResponse = SdkState.gatewayRawResponse;
        } else {
            logError("-------Using Settlement Results");
            localResults = SdkState.settlementResults;
            localLastResponse = SdkState.settlementGatewayRawResponse;
        }
        logError("-------LocalResults Null?" + (localResults == null));
        if (localResults == null) {
            localResults = SdkState.gatewayTransResults;
            localLastResponse = SdkState.gatewayRawResponse;
        }
        logError("-------LocalResults Null?" + (localResults == null));
        logInfo("Getting Transaction Results");

        // Track data is removed from the auth tags before they go into the result.
        if (SdkState.authTags != null) {
            SdkState.authTags.remove("trackdata");
        }
        // The builder receives the entry mode as its string form and the status and error code as
        // they are at this moment.
        TransactionResultBuilder trb = new TransactionResultBuilder(localResults
                , SdkState.authTags
                , SdkState.transInfo
                , null
                , SdkState.entryMethod + ""
                , SdkState.currentStatus
                , SdkState.lastErrorCode);
        trb.setRawGatewayResponse(localLastResponse);
        logError(tag, "Settlement Sent? = " + resultsSent);
        // Every branch below marks the transaction finished, cleans up and calls
        // onTransactionComplete; in each the result is built before cleanup runs, so the builder
        // works while the transaction's fields are still set.
        if (localResults == null) {
            updateStatus(TRANS_STATUS.TRANSACTION_FINISHED);
            logError("GenTrans 1");
            middleware.onTransactionComplete(trb.buildResult());
            SdkState.transStarted = false;
            SdkState.transFinished = true;
            cleanup();
            logInfo("Transaction Finished");
            logError("****************************************************************\n*                                                              *\n*                       FINISHED Transaction                   *\n*                                                              *\n****************************************************************\n");
            return;
        } else {
            // A UMerror of REVERSED in any letter case, such as "Reversed", is logged as a
            // reversal.
            if (localResults.get("UMerror") != null
                    && ((String) localResults.get("UMerror")).toUpperCase().equals("REVERSED")) {
                logInfo("Transaction was a reversal");
                String transFinishedMessage = "Transaction Finished: " +
                        "\nUMerror = " + (String) localResults.get("UMerror") +
                        "\n UMrefNum = " + refNum + "\n ";
                logInfo(transFinishedMessage);
                updateStatus(TRANS_STATUS.TRANSACTION_FINISHED);
                SdkState.transStarted = false;
                SdkState.transFinished = true;
                UEMTransactionResult txResult = trb.buildResult();
                cleanup();

                logError("calling onTransactionComplete() - GenTrans 1");
                middleware.onTransactionComplete(txResult);
                logInfo("Transaction Finished");
                logError("****************************************************************\n*                                                              *\n*                       FINISHED Transaction                   *\n*                                                              *\n****************************************************************\n");
                return;
            } else if (localResults != null && localResults.get("UMrefNum") != null) {
                logInfo("Transaction Almost Complete\n");
                String transFinishedMessage = "\nTransaction Finished: " +
                        "\nUMerror = " + (String) localResults.get("UMerror") +
                        "\n UMrefNum = " + (String) localResults.get("UMrefNum") +
                        "\n ";
                // The summary notes ICC data unless the card was swiped, and otherwise notes
                // fallback when it was used.
                if (!magSwipe && localResults.get("UMiccdata") != null) {
                    transFinishedMessage +=
                            "icc Data present" +
                                    "\n ";
                } else if (fallbackUsed) {
                    transFinishedMessage +=
                            "Is Fallback\n ";
                }
                if (SdkState.authTags != null) {
                    // For tag 9F34 the summary adds the raw value and HexDump's reading of it.
                    if (SdkState.authTags.containsKey("9F34")) {
                        int val = HexDump.breakDown9F34(
                                (String) SdkState.authTags.get(
                                        "9F34"));
                        transFinishedMessage += "CVM Result = " +
                                HexDump.translateCVMResults(val) + "\n";
                        transFinishedMessage +=
                                "CVM 9F34 = " +
                                        (String) SdkState.authTags.get(
                                                "9F34")
                                        + "\n ";
                    }
                }
                logInfo(transFinishedMessage);

                SdkState.transStarted = false;
                SdkState.transFinished = true;
                logError("TransComplete 1 - cleanup");
                UEMTransactionResult txResult = trb.buildResult();
                cleanup();

                logError("calling onTransactionComplete() - GenTrans 2");
                middleware.onTransactionComplete(txResult);
                logInfo("Transaction Finished");
                logError("****************************************************************\n*                                                              *\n*                       FINISHED Transaction                   *\n*                                                              *\n****************************************************************\n");
                return;
            } else {
                logInfo("Results not null ");
                SdkState.transStarted = false;
                SdkState.transFinished = true;
                logError("TransComplete 2 - cleanup");
                UEMTransactionResult txResult = trb.buildResult();
                cleanup();

                logError("calling onTransactionComplete() - GenTrans 3");
                middleware.onTransactionComplete(txResult);
                logInfo("Transaction Finished");
                logError("****************************************************************\n*                                                              *\n*                       FINISHED Transaction                   *\n*                                                              *\n****************************************************************\n");
                return;
            }
        }


    }

    /**
     * Sets the status to user requested cancel.
     */
    void requestCancel() {
        // Only sets the status; updateStatus reacts to TRANSACTION_USER_REQUESTED_CANCEL by
        // flagging the user cancel and calling killTransaction. This block and updateStatus both
        // lock this object, which Java allows because the lock is reentrant.
        logInfo("User Requested Cancel");
        synchronized (this) {
            updateStatus(TRANS_STATUS.TRANSACTION_USER_REQUESTED_CANCEL);
        }
    }

    /**
     * Cancel the Transaction via device
     */
    private void cancelTransaction() {
        // Sends the empty-bytes command to the reader as the cancel, but only once cancelRequested
        // is set.
        logInfo("Really Cancel The Transaction? " + cancelRequested);

        if (cancelRequested) {
            byte[] command = PaymentMessageBuilder.emptyBytes();
            updateStatus(TRANS_STATUS.TRANSACTION_CANCEL_REQUESTED);
            sendBytesToDevice(command);
        }
    }

    /**
     * The application's answer to the partial approval prompt. The timer stopped by
     * checkPartialAuth starts again. Without ICC data, or when UMiccdata is not JSON, it finalizes
     * by entry mode; with ICC data it sets 8A to 3030 when accepted or 3035 when refused and sends
     * that through finalizeIcc with no status.
     */
    void onPartialResults(boolean userAccepted) {
        logInfo("Partial Results Received");
        logError("Starting timeout task for " + SdkState.timeoutMiddleware);
        startTimeoutTask(SdkState.timeoutMiddleware);
        updateStatus(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS);

        JSONObject timedOutICCData = null;

        if (SdkState.gatewayTransResults == null) {
            logError("No Gateway Results or transaction finished on Partial Results In.");
            logInfo("Report this error:  Gateway Transaciton Results are null");
            handleError(new ErrorCodeException(UpdateError.GATEWAY_RESULTS_NULL,
                    "Report this error:  Gateway Transaciton Results are null at partialResultsIn() "));

        } else {

            try {
                if (!SdkState.gatewayTransResults.containsKey("UMiccdata")) {
                    logError("Not ICC Transaction but partial auth anyway, this is okay");
                    finalizeByEntryMode(SdkState.gatewayTransResults, null);
                } else {

                    timedOutICCData =
                            new JSONObject((String) SdkState.gatewayTransResults.get("UMiccdata"));
                    if (userAccepted) {
                        logError("User approved partial auth");
                        timedOutICCData.put("8A", "3030");
                        finalizeIcc(timedOutICCData.toString(), null);
                    } else {
                        logError("User did not approve partial auth");
                        timedOutICCData.put("8A", "3035");
                        finalizeIcc(timedOutICCData.toString(), null);
                    }
                }
            } catch (JSONException e) {
                logError("Not ICC Transaction but partial auth anyway, this is okay");
                try {
                    finalizeByEntryMode(SdkState.gatewayTransResults, null);
                } catch (ErrorCodeException ec) {
                    handleError(ec);
                }
            } catch (ErrorCodeException ec) {
                handleError(ec);
            }
        }
    }

    /**
     * Skipped entirely while changeInterface is set, so an interface change keeps its state.
     * Otherwise it clears this object's flags and invoice fields, drops transInfo and authTags,
     * sets the command to the marker onResult uses to ignore late replies, calls SdkState.resetAll
     * and goes idle without notifying the application.
     */
    void cleanup() {
        if (!SdkState.changeInterface) {
            logInfo("CLEAN CLEAN CLEAN CLEAN");
            captureSent = false;
            // returnResults goes back to false, so the next transaction reports gateway results
            // unless one of its paths sets it again.
            SdkState.returnResults = false;
            doubleTapped = false;
            cancelRequested = false;
            timedOut = false;
            fallbackUsed = false;
            SdkState.transInfo = null;
            host = null;
            tip = null;
            tax = null;
            invoice = null;
            magSwipe = false;
            resultsSent = false;
            SdkState.authTags = null;
            SdkState.command = "REFRESHED AND NOT RESET";
            refNum = null;
            SdkState.transFinished = true;
            resultsSent = false;
            logInfo(tag, "CLEANUP TRANSACTION CALLED!!");
            SdkState.resetAll();
            updateStatus(TRANS_STATUS.TRANSACTION_IDLE);
        }

    }

    /**
     * Notify the application of the current status.
     *
     * @param status = String of status
     */
    private void notifyStatus(String status) {
        // Status text reaches the application only when a callback was supplied.
        if (middleware != null)
            middleware.onStatusChanged(status);
    }

    /**
     * Sets the transaction status, logs it and notifies the application.
     */
    private synchronized void updateStatus(TRANS_STATUS status) {
        // Every change is stored and logged; IDLE is not passed to the application, and a user
        // cancel request triggers killTransaction instead of a notification.
        SdkState.setStatus(status);
        logInfo("Transaction Progress Changed:" + status.text);
        switch (status) {
            case TRANSACTION_USER_REQUESTED_CANCEL:
                logInfo("updateTransactionStatus(): " + status);
                SdkState.userCancelledTransaction = true;
                killTransaction();
                break;
            case TRANSACTION_IDLE:
                break;
            default:
                notifyStatus(status.text);
        }
    }


    /**
     * Finalize and cancel packets go to the reader through the device listener's onDataReceived.
     */
    private void sendBytesToDevice(byte[] data) {
        device.onDataReceived(data);
    }

    /**
     * Kills first, then reports the error code; if killing has already finished the transaction,
     * handleTransactionError's guard turns the report into a no-op.
     */
    void onMiddlewareException(ErrorCodeException e) {
        logError("Base Midleware Exception from Device Class caught");
        logError("Reason:" + e.getDetail() + "");
        killTransaction();
        handleTransactionError(e.getErrorCode());
    }

    /**
     * Acts on the current status. While starting, reader data is ignored, the reader is cancelled
     * if a cancel was requested and the transaction finishes. After a partial approval the
     * authorization is voided. During finalizing or just after a gateway reply, finishUnlessCancel
     * decides. While a request is in flight it sets cancelRequested, waits 500 ms and runs again,
     * repeating until the status changes. Finishing or idle does nothing.
     */
    void killTransaction() {
        logInfo("Trying to kill transaction gracefully");
        if (timeoutTask != null) {
            logError("Cancelling timer");
            timeoutTask.cancel();
        }

        logInfo("Cancel requested at status: " + SdkState.currentStatus);
        switch (SdkState.currentStatus) {
            case TRANSACTION_STARTED_ON_READER:
            case TRANSACTION_STARTING:
            case TRANSACTION_STARTED:
                SdkState.ignoreData = true;
                cancelTransaction();
                finishTransaction();
                break;
            case TRANSACTION_USER_REQUESTED_CANCEL:
                cancelRequested = true;
                SdkState.userCancelledTransaction = true;
                // A user cancel right after a partial approval voids that approval; otherwise the
                // reader gets the cancel.
                if (SdkState.previousStatus == TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL
                        || SdkState.previousStatus == TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER
                        || SdkState.previousStatus == TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS) {
                    sendVoidRelease(SdkState.transInfo, SdkState.refNum);
                    break;
                }
                cancelTransaction();
                break;
            case TRANSACTION_FINISHING:
            case TRANSACTION_IDLE:
                logError("Transaction already finishing or idle");
                break;
            case TRANSACTION_FINISHED:
            case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
                cancelTransaction();
                break;
            case RECEIVED_PARTIAL_APPROVAL:
            case RECEIVED_PARTIAL_WAITING_USER:
            case RECEIVED_PARTIAL_APPROVAL_RESULTS:
                cancelRequested = true;
                sendVoidRelease(SdkState.transInfo, SdkState.refNum);
                break;
            case TRANSACTION_FINALIZING_DIPPED:
            case AUTHORIZING_ICC:
                finishUnlessCancel();
                break;
            case TRANSACTION_FINALIZING_REFUND:
            case TRANSACTION_FINALIZING_MANUAL:
            case TRANSACTION_FINALIZING_CONTACTLESS:
            case RECEIVED_RESULTS_FROM_GATEWAY:
                finishUnlessCancel();
                break;
            case SENDING_CAPTURE:
            case TRANSACTION_CANCELLED:
            case SENDING_CC_DECLINE:
            case SENDING_RECEIPT_REQUEST:
            case SENDING_CC_CREDIT:
            case SENDING_AUTHORIZATION_GATEWAY:
            case SENDING_AUTH_ONLY:
                logInfo("Waiting to cancel");
                cancelRequested = true;
                try {
                    //Wait half a second in hopes we go past this state
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logInfo("Thread interrupted while waiting for transaction to complete");
                }
                killTransaction();
                break;
            default:
                logError("TransStatus not recognized: " + SdkState.currentStatus);
                break;
        }
    }

    /**
     * Decides from the gateway UMresult: P always voids; A voids when the user cancelled or when
     * canFinishWithoutIcc says the card must finish the ICC step, and otherwise finishes; any
     * other result, a missing UMresult or no gateway results finish directly. Voids set
     * returnResults so finishTransaction takes the settlement-then-gateway path.
     */
    private void finishUnlessCancel() {
        logInfo("finishUnlessUserRequestedCancel called");
        if (SdkState.gatewayTransResults != null) {
            if (SdkState.gatewayTransResults.containsKey("UMresult")) {
                if (((String) SdkState.gatewayTransResults.get("UMresult")).equals("P")) {
                    cancelRequested = true;
                    SdkState.returnResults = true;
                    sendVoidRelease(SdkState.transInfo, SdkState.refNum);
                } else if (((String) SdkState.gatewayTransResults.get("UMresult")).equals("A")) {
                    if (SdkState.userCancelledTransaction) {
                        cancelRequested = true;
                        SdkState.returnResults = true;
                        sendVoidRelease(SdkState.transInfo, SdkState.refNum);
                    } else {
                        if (canFinishWithoutIcc()) {
                            finishTransaction();
                        } else {
                            cancelRequested = true;
                            SdkState.returnResults = true;
                            sendVoidRelease(SdkState.transInfo, SdkState.refNum);

                        }
                    }
                } else {
                    finishTransaction();
                }
            } else {
                finishTransaction();
            }
        } else {
            finishTransaction();
        }
    }

    /**
     * Dipped cards and unknown or unset modes cannot finish without the card; MSD contactless,
     * swipes and manual entry can; EMV contactless can only when the gateway sent no issuer script
     * data.
     */
    private boolean canFinishWithoutIcc() {
        switch (SdkState.entryMethod) {
            case NONE:
            case UNKNOWN:
            case ICC_CONTACT:
                //DIP SPECIFIC
                return false;
            case MSD_CTLS:
            case SWIPED:
            case MANUAL:
                return true;
            case ICC_CTLS:
                if (!hasIssuerScripts(SdkState.gatewayTransResults)) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * True when UMiccdata parses as JSON and has any of the keys 71, 72 or 89; missing or
     * unparsable data counts as none.
     */
    private boolean hasIssuerScripts(HashMap parsedResults) {
        if (parsedResults != null
                && parsedResults.containsKey("UMiccdata")) {
            logError("Parsed Results does contain ICC data");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(
                        (String) parsedResults.get("UMiccdata"));
                if (!jsonObject.has("71") && !jsonObject.has("72") && !jsonObject.has("89")
                        ) {
                    return false;
                } else {
                    logError("Issuer Scripts detcted");
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Acts only while a transaction is started and neither finished nor finishing, which is why
     * several paths set transFinishing first to keep it out. NO_ERROR_FINISH finishes normally;
     * the listed errors set lastErrorCode, kill the transaction and return true; any other error
     * goes to the device listener's onError and returns false. Outside an active transaction every
     * error is only logged.
     */
    public boolean handleTransactionError(UpdateError error) {

        if (SdkState.transStarted
                && !SdkState.transFinished
                && !SdkState.transFinishing) {
            switch (error) {
                case NO_ERROR_FINISH:
                    finishTransaction();
                    break;
                case MP200_TRANSACTION_ERROR:
                case LRC_ERROR_B:
                case ERROR_DECODING_MP200:
                case TRANSACTION_CANCEL_BUTTON:
                case TRANSACTION_CARD_REMOVED:
                case BAD_SWIPE:
                case INVALID_MAG_STRIPE:
                case UNKNOWN_B_ERROR:
                case INVALID_PARAMETER:
                case INVALID_FILE:
                case INVALID_COMMAND:
                case INVALID_AMOUNT:
                case SECURITY_ERROR:
                case NULL_FIELD:
                case INVALID_MP200_INPUT_PARAMETER:
                case INVALID_ENTRY_METHOD:
                case FORMATTING_EXCEPTION:
                case HTTP_CONNECTION_ERROR:
                case LRC_ERROR:
                case UNKNOWN_A_ERROR:
                case BT_ERROR_CLOSING_SOCKET:
                case BT_ERROR_WRITING:
                case TIMEOUT_GATEWAY:
                case CONNECTION_FAILED:
                case CONNECTION_LOST:
                case USB_CONNECTION_CLOSED:
                case NOT_CONNECTED:
                case TRANSACTION_INVALID_PIN:
                case TRANSACTION_CARD_ERROR:
                case UNKNOWN_F_ERROR:
                case UNABLE_TO_RESTART_TRANSACTION:
                    SdkState.lastErrorCode = toUserError(error);
                    killTransaction();
                    return true;
                default:
                    logInfo("MPTL Unhandled error, sending to device obj : " + error.message);
                    device.onError(toUserError(error));
                    return false;
            }
        } else {
            logInfo("Transaction not started but error was encountered: " + error + " : " + error.message);
            return false;
        }
        return true;
    }
}
