/*
 * Runs one card payment from request to reported result between a card reader (DeviceEvents), a
 * GatewayClient and the host application (UEMiddlewareInterface). beginTransaction validates the
 * fields, then either sends capture, adjust or void straight to the gateway or asks the reader to
 * start. goOnline sends the authorization, and onResponse routes the answer by entry mode to a
 * finalize method that sends a continue command back to the reader. The reader's approval or
 * decline callbacks then settle, void or finish, and finishTransaction reports the result before
 * cleanup resets state. Progress is shared through static MiddlewareState fields, and cancellation
 * flows from updateStatus into cancelGracefully, which acts on the current status.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;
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
 * Receives gateway answers (onResponse and onRawResponse, as the TransactionCallbacks passed to
 * GatewayClient.create) and reader events such as goOnline and the offline approval and decline
 * callbacks. Handlers can also be entered from the Timer thread of startTimeoutTask. Only
 * updateStatus and the blocks in onUserCancel and onCardRemoved lock this object.
 */
class TransactionController extends LoggingBase implements TransactionCallbacks, TransactionListener2 {

	/**
	 * Simple class name, used as the tag for logWithTag and logDebugWithTag calls.
	 */
	private final String tag;
	/**
	 * Outbound channel to the card reader: commands go through onSendBytes, receipts through
	 * onReceipt and unhandled errors through onError.
	 */
	private final DeviceEvents device;
	/**
	 * Log callback handed to GatewayClient.create for capture, adjust, void and settlement
	 * clients; clients created for authorization and declines get null instead.
	 */
	private final OnLog logCallback;
	/**
	 * Host application callbacks: status text, errors, the partial-auth prompt, the phone prompt
	 * and the final onTransactionComplete.
	 */
	private final UEMiddlewareInterface middleware;
    
	/**
	 * Per-transaction values filled by initTransaction and validateAmounts and cleared by cleanup,
	 * except amount, which is only overwritten by the next validateAmounts.
	 */
	private String host;
	private String amount;
	private String tip;
	private String tax;
	private String invoice;
	private String refNum;
    
    /**
     * Set once a follow-up request (capture, adjust, void or decline) has been sent, so
     * onIccOfflineApproval and the dipped branch of finalizeWithMp200 finish instead of sending
     * another. It is cleared by cleanup, and for void requests in beginTransaction.
     */
    private boolean settlementSent;
    /**
     * Set by handleDoubleTap when issuer scripts were sent back to the card; onNfcOfflineApproval
     * then returns without finishing. Only goOnline clears it; cleanup leaves it as it is.
     */
    private boolean doubleTapped = false;
    /**
     * cancelPending gates sendCancel and makes checkPartialAuth cancel instead of prompting.
     * timedOut makes onIccOfflineDecline finish without contacting the gateway. Both are cleared
     * by cleanup.
     */
    private boolean cancelPending, timedOut;
	/**
	 * isFallback is only read here, in the interface-change start command and the finish log, and
	 * is reset to false by cleanup. promptTip is kept for restartTransaction.
	 */
	private boolean isFallback, promptTip;
	/**
	 * Whether the transaction was started as keyed entry, kept so restartTransaction can start it
	 * again the same way.
	 */
	private boolean keyed;
	/**
	 * True while a capture, adjust or cc:decline answer may still arrive. It makes onResponse
	 * treat a capture or void:release answer, or an approval with an empty UMauthCode, as
	 * settlement.
	 */
	private boolean inProgress;
	/**
	 * Set by finishMagSwipe; finishTransaction then leaves the ICC data out of its summary log.
	 */
	private boolean swipeFinished;
	/**
	 * Request fields of the current start, kept outside MiddlewareState so restartTransaction
	 * still has them after cleanup clears MiddlewareState.transInfo.
	 */
	private HashMap<String, String> transInfo;
	
    /**
     * Created on the first log call, from the log listener current at that moment.
     */
    private LogHelper traceLog;
    /**
     * Created lazily by the first method that needs it and then reused; onIccOfflineDecline
     * replaces it with a new client.
     */
    private GatewayClient gateway;
    final int MAX_RETRIES = 2;
    final int DEFAULT_RETRIES = 1;
    private int transactionType = -1;
    private final boolean quickChipAllowed = false;

	/**
	 * Latest scheduled timeout. startTimeoutTask overwrites the reference, so only the newest task
	 * can be cancelled through it.
	 */
	TimerTask timeoutTask;
	/**
	 * Status captured by onUserCancel before it switches to the cancel status, letting
	 * cancelGracefully see whether a partial approval was waiting.
	 */
	private TRANS_STATUS statusBeforeCancel;

	/**
	 * Only stores collaborators; the gateway client and log helper are created on first use, and
	 * transaction state arrives through beginTransaction.
	 */
	TransactionController(int transactionType, UEMiddlewareInterface middleware, OnLog log, DeviceEvents device, Device deviceCaller) {
		this.tag = TransactionController.class.getSimpleName();
		this.middleware = middleware;
		this.transactionType = transactionType;
		this.logCallback = log;
		this.device = device;
	}

	/**
	 * Returns null for null, so a log shows whether the value was present without showing it.
	 */
	private static String maskSecret(String secret) {
		return secret == null ? null : "****";
	}

	// Copy of the fields with credentials and card data masked, for logging only
	private static HashMap<String, String> withoutSecrets(HashMap<String, String> fields) {
		// A null map gives null, which the log prints as null.
		if (fields == null) {
			return null;
		}
		// Masks a copy so the caller's map keeps the real values that are later sent to the
		// gateway.
		HashMap<String, String> copy = new HashMap<>(fields);
		// Only keys already present are masked, so absent keys don't show up in the log as ****.
		for (String key : new String[] {"sourceKey", "pin", "key", "magswipe", "trackdata", "iccdata"}) {
			if (copy.containsKey(key)) {
				copy.put(key, "****");
			}
		}
		return copy;
	}

    /**
     * Reports a null or unsupported command to the application through onError and to handleError,
     * then returns false; the seven listed commands pass. initTransaction sets transStarted before
     * calling this, so handleError doesn't drop the error for lack of a started transaction.
     */
    private boolean isValidCommand(String command) {
        if (command == null) {
        	middleware.onError(toUserError(ErrorCode.INVALID_COMMAND));
            handleError(ErrorCode.INVALID_COMMAND);
            return false;
        }

        // cc:decline is not accepted here; it is only set internally when a decline is reported to
        // the gateway.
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
            	middleware.onStatusChanged("Transaction error: invalid command '" + command + "'");
            	middleware.onError(toUserError(ErrorCode.INVALID_COMMAND));
		        handleError(ErrorCode.INVALID_COMMAND);
				return false;
        }
    }

    /**
     * Returns false after reporting an invalid command or a missing host. It throws
     * MiddlewareException only from parseTimeouts, which runs before any shared state is touched.
     * On success MiddlewareState carries the command, flags and fields that the rest of the
     * transaction reads.
     */
    private boolean initTransaction(final HashMap<String, String> sentFields, boolean keyed) throws MiddlewareException {
        logDebug("Trans Info = " + withoutSecrets(sentFields));
        // Timeouts are parsed first, so a bad value aborts before transStarted and the other flags
        // change.
        parseTimeouts(sentFields);

        // An absent key, or any value other than a case-insensitive true, yields false.
        MiddlewareState.waitForCardRemoval = sentFields.containsKey("waitForCardRemoval") && Boolean.parseBoolean(sentFields.get("waitForCardRemoval"));
        MiddlewareState.enableCashbackMenu = sentFields.containsKey("enableCashbackMenu") && Boolean.parseBoolean(sentFields.get("enableCashbackMenu"));
        // Set before the command is validated, so handleError treats a failure as part of a
        // running transaction.
        MiddlewareState.transStarted = true;
        MiddlewareState.transInfo = sentFields;
        MiddlewareState.transFinished = false;
	    MiddlewareState.command = sentFields.get("command");
	    logMessage("Command = " + MiddlewareState.command);
	    
	    if (!isValidCommand(MiddlewareState.command)) {
		    return false;
	    }
        
		// The host is taken from MiddlewareState, not from the request fields; a null host fails
		// the start with INVALID_PARAMETER.
		host = MiddlewareState.host;
		logDebug("Host = " + host);
		if (host == null) {
			handleError(ErrorCode.INVALID_PARAMETER);
			return false;
		}
        
        // Both may be null. A void requires refNum later, and capture and adjust require the
        // refNum key.
        invoice = sentFields.get("invoice");
		refNum = sentFields.get("refNum");
	    MiddlewareState.refNum = refNum;
        return true;
    }

    /**
     * Derives the middleware and gateway timeouts in seconds. A given timeout_middleware must
     * exceed 20 and must exceed the gateway timeout by more than 5; the gateway timeout defaults
     * to the middleware value minus 15. Example: 60 with no timeout gives a gateway timeout of 45
     * (60 > 50, accepted); 60 with timeout 58 fails because 60 <= 63; 20 fails outright. Without
     * timeout_middleware, the middleware timeout is 0, which starts no timer, and the gateway
     * timeout is timeout or else 45.
     */
    private void parseTimeouts(HashMap<String, String> fields) throws MiddlewareException{
        final int timeoutMiddleware;
        final int timeoutGateway;
        if (fields.containsKey("timeout_middleware")) {
            timeoutMiddleware = Integer.parseInt(fields.get("timeout_middleware"));
           if(timeoutMiddleware > 20){
               if(fields.containsKey("timeout")){
                   timeoutGateway = Integer.parseInt(fields.get("timeout"));
               }else{
                   timeoutGateway = timeoutMiddleware - 15;
               }
               if(timeoutMiddleware <= timeoutGateway + 5){
                   throw new MiddlewareException("Invalid timeout value, timeout_middleware too close to timeout");
               }
           }else{
               throw new MiddlewareException("Invalid timeout value");
           }
        }else{
            timeoutMiddleware = 0;
            if(fields.containsKey("timeout")){
                timeoutGateway = Integer.parseInt(fields.get("timeout"));
            }else{
                timeoutGateway = 45;
            }
        }
        // middlewareTimeout is what beginTransaction and onPartialResults pass to
        // startTimeoutTask.
        MiddlewareState.middlewareTimeout = timeoutMiddleware;
        MiddlewareState.timeoutSeconds = timeoutGateway;
    }
    
    /**
     * Checks and normalizes the amount into the amount field, then checks the optional tip and
     * tax, throwing MiddlewareException2 with INVALID_AMOUNT on the first failure. Only the amount
     * field is rewritten; tip, tax and the map entries keep their original text.
     */
    private void validateAmounts(HashMap<String, String> sentFields) throws MiddlewareException2 {
		amount = sentFields.get("amount");
		logDebug("Amount = " + amount);
		if (amount == null){
			logMessage("Invalid amount entered");
            throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "null amount entered");
        }else if(!amount.contains(".")){
	        // A decimal point is required, so "5" is rejected while "5.00" passes.
	        logMessage("Invalid amount entered, must have format X.XX");
	        throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "null amount entered");
        } else if (amount.contains(",")) {
	        // Thousands separators and then a dollar sign are removed before parsing: "$1,234.50"
	        // becomes "$1234.50", then "1234.50", which parses to 1234.5.
	        amount = amount.replaceAll(",", "");
        }
	    if(amount.contains("$")){
		    amount = amount.replace("$", "");
	    }
		float amountNumber;
        
		try {
			amountNumber = Float.parseFloat(amount);
		} catch (NumberFormatException e) {
			logMessage("Invalid amount entered: " + amount);
            throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid amount entered");
		}
		// Zero and negative amounts are rejected, while tip and tax below may be zero.
		if (amountNumber <= 0) {
			logMessage("Invalid amount entered: " + amountNumber);
            throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid amount entered");
		}
		
		// Tip and tax are optional. When present they must parse as numbers not below zero, and
		// commas or dollar signs are not stripped from them, so "1,00" fails.
		tip = sentFields.get("tip");
		if (tip != null) {
			float tipAmount = 0;
			try {
				tipAmount = Float.parseFloat(tip);
			} catch (NumberFormatException e) {
				logMessage("Invalid tip amount entered");
				throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid tip amount entered");
			}
			if (tipAmount < 0) {
				logMessage("Invalid tip amount entered");
                throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid tip amount entered");
			}
		}

		tax = sentFields.get("tax");
		if (tax != null) {
			float taxNumber;
			try {
				taxNumber = Float.parseFloat(tax);
			} catch (NumberFormatException e) {
				logMessage("Invalid tax amount entered: " + tax);
                throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid tax amount entered");
			}
			if (taxNumber < 0) {
				logMessage("Invalid tax amount entered");
                throw new MiddlewareException2(ErrorCode.INVALID_AMOUNT, "Invalid tax amount entered");
			}
		}
    }

    /**
     * Starts again with the fields, keyed flag and tip prompt kept from the last start. Because
     * beginTransaction removed sourceKey and pin from that same map, a restart runs without them.
     */
    public void restartTransaction() {
        logDebug("****************************************************************\n" +
                 "*                                                              *\n" +
                 "*                     Restarting Transaction                   *\n" +
                 "*                                                              *\n" +
                 "****************************************************************\n");
        MiddlewareState.ignoreData = false;
	    startTransaction(transInfo, keyed, promptTip);
    }

    /**
     * Schedules a one-shot task after seconds * 1000 ms on a new Timer, for example 60 seconds as
     * 60000 ms; zero or a negative value starts nothing. If the transaction is neither finished
     * nor finishing when the task fires, it marks a pending cancel with TIMEOUT_MIDDLEWARE and
     * runs cancelGracefully on the Timer thread.
     */
    void startTimeoutTask(int seconds){
        if(seconds > 0){
            logDebug("Starting timeoutTask for " + seconds + " seconds");
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    if (!MiddlewareState.transFinished & !MiddlewareState.transFinishing) {
                        logDebug("Transaction timed out, cancelling transaction");
                        cancelPending = true;
                        MiddlewareState.lastError = UE_ERROR.TIMEOUT_MIDDLEWARE;
                        cancelGracefully();
                        MiddlewareState.transStarted = false;
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(timeoutTask, seconds * 1000);
        }
    }

    /**
     * Entry point for a normal start, with quick chip off.
     */
    void startTransaction(HashMap<String, String> info, boolean keyed, boolean promptTip) {
        beginTransaction(info, keyed, promptTip, false);
    }

	/**
	 * Order matters: state is reset and the fields stored, then the request is validated, the
	 * timer started and the command routed. void and void:release go to the gateway without amount
	 * checks, capture and adjust need an amount and a refNum, and the remaining commands start the
	 * reader. Validation failures before the timer finish with USER_INPUT_EXCEPTION and
	 * returnResults set, so the application receives a result; later failures only report through
	 * onError.
	 */
	void beginTransaction(HashMap<String, String> sent, boolean keyed, boolean promptTip, boolean isQuickChipData) {
	    logDebug("Start Trans - cleanup");
		// changeInterface is cleared first because cleanup skips its reset while it is true.
		MiddlewareState.changeInterface = false;
		cleanup();
		// Installs this application's callback only when none is registered.
		if(MiddlewareState.getInstance().callback == null){
			MiddlewareState.getInstance().callback = middleware;
		}
		MiddlewareState.transInfo = sent;
        MiddlewareState.ignoreData = false;
		transInfo = sent;
		this.keyed = keyed;
		this.promptTip = promptTip;
		// Clears the per-transaction log buffer and the online flag that
		// onChangeInterfaceFromContactless reads.
		MiddlewareState.logStream = "";
		MiddlewareState.sentTransOnline = false;
		MiddlewareState.promptTip = promptTip;
		MiddlewareState.quickChipEnabled = isQuickChipData;
		logDebug("****************************************************************\n" +
				"*                                                              *\n" +
				"*                       Starting Transaction                   *\n" +
				"*                                                              *\n" +
				"****************************************************************\n");
		updateStatus(TRANS_STATUS.TRANSACTION_STARTING);

        try {
            if(!initTransaction(sent, keyed)){
                logMessage("Invalid input parameter, cannot initialize transaction");
	            MiddlewareState.lastError = UE_ERROR.USER_INPUT_EXCEPTION;
	            MiddlewareState.returnResults = true;
	            finishTransaction();
                return;
            }
        } catch (MiddlewareException e) {
            logMessage("Invalid timeout parameter");
            handleError(ErrorCode.INVALID_COMMAND);
	        MiddlewareState.lastError = UE_ERROR.USER_INPUT_EXCEPTION;
	        MiddlewareState.returnResults = true;
	        finishTransaction();
            return;
        }
        // Started only after validation; with a middlewareTimeout of 0 no timer runs.
        startTimeoutTask(MiddlewareState.middlewareTimeout);

		// Voids need only a refNum: they skip amount validation and the reader, and their answer
		// arrives in onResponse.
		if (MiddlewareState.command.equals("void:release") || MiddlewareState.command.equals("void")) {
			if (MiddlewareState.refNum == null) {
				middleware.onStatusChanged("Transaction error: refnum required");
				middleware.onError(toUserError(ErrorCode.REFNUM_REQUIRED));
				MiddlewareState.transStarted = false;
				return;
			}
			updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
			MiddlewareState.returnResults = true;
			settlementSent = false;
			MiddlewareState.entryMode = UEMConstants.CardReadMode.NONE;
			startVoidRelease(sent, MiddlewareState.refNum);
			return;
		}

        try {
	        validateAmounts(sent);
        } catch (MiddlewareException2 e) {
	        MiddlewareState.transStarted = false;
	        middleware.onError(toUserError(e.getErrorCode()));
	        return;
        }

		// capture and adjust check for the refNum key in the request itself, then go to the
		// gateway without the reader. adjust leaves entryMode unchanged.
		if (MiddlewareState.command.equals("capture")) {
			if (!sent.containsKey("refNum")) {
				middleware.onStatusChanged("Transaction error: refnum required");
				middleware.onError(toUserError(ErrorCode.REFNUM_REQUIRED));
				MiddlewareState.transStarted = false;
				return;
			}

			MiddlewareState.returnResults = true;
			MiddlewareState.entryMode = UEMConstants.CardReadMode.NONE;
			updateStatus(TRANS_STATUS.SENDING_CAPTURE);
			startCapture(sent, sent.get("refNum"));
			return;
		}
		if (MiddlewareState.command.equals("adjust")) {
			if (!sent.containsKey("refNum")) {
				middleware.onStatusChanged("Transaction error: refnum required");
				middleware.onError(toUserError(ErrorCode.REFNUM_REQUIRED));
				MiddlewareState.transStarted = false;
				return;
			}

			MiddlewareState.returnResults = true;
			updateStatus(TRANS_STATUS.SENDING_ADJUST);
			startAdjust(sent, sent.get("refNum"));
			return;
		}

		// These entries are removed from the caller's map, which is also the stored transInfo.
		// buildMagTransInfo copies transInfo after putting MiddlewareState.pin, so a leftover pin
		// entry would replace that value.
		sent.remove("sourceKey");
		sent.remove("pin");
		
		// A fallback start, or contactless being disabled, sets the seventh builder argument; the
		// last argument is true only for cc:authonly.
		boolean fallback = MiddlewareState.getInstance().isFallback();
		// The array only supplies the 0x6a first argument and is then replaced by the built
		// command.
		byte[] data = new byte[1];
		data[0] = 0x6a;
		try {
			data = EmvCommandBuilder.buildStartTransaction(data[0], MiddlewareState.command, amount, promptTip, fallback, MiddlewareState.emvEnabled, !MiddlewareState.contactlessEnabled || fallback, keyed, MiddlewareState.command.equals("cc:authonly"));

			device.onSendBytes(data);
			updateStatus(TRANS_STATUS.TRANSACTION_STARTED_ON_READER);
		} catch (MiddlewareException2 e) {
			handleException(e);
		}
	}

	/**
	 * Sets the command that onResponse uses to recognize the answer, then sends through the shared
	 * client, so the answer reaches this controller's onResponse.
	 */
	private void startCapture(HashMap<String, String> info, String refNum) {
        MiddlewareState.command = "capture";
        if (gateway == null) {
			gateway = GatewayClient.create(this, logCallback);
        }

		updateStatus(TRANS_STATUS.SENDING_CAPTURE);
        gateway.sendCapture(info, refNum);
	}

	private void startAdjust(HashMap<String, String> info, String refNum) {
        MiddlewareState.command = "adjust";
        if (gateway == null) {
        	gateway = GatewayClient.create(this, logCallback);
        }

		updateStatus(TRANS_STATUS.SENDING_ADJUST);
        gateway.sendAdjust(info, refNum);
	}

	/**
	 * Also used by the cancel paths, which pass MiddlewareState.transInfo and refNum. When refNum
	 * is null, it is taken from the info map if there is one.
	 */
	private void startVoidRelease(HashMap<String, String> info, String refNum) {
        MiddlewareState.command = "void:release";
        if (gateway == null) {
        	gateway = GatewayClient.create(this, logCallback);
        }

		updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);

		if (refNum == null && info != null) {
			refNum = info.get("refNum");
		}
        gateway.sendVoidRelease(info, refNum);
	}

	/**
	 * Each logging override builds traceLog on first use, with the log listener current at that
	 * moment. The two overrides without a tag log under this class's simple name.
	 */
	@Override
	protected void logMessage(String message) {
		if (traceLog == null) {
			traceLog = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		traceLog.logInfo(TransactionController.class.getSimpleName(), message);
	}

	@Override
	protected void logDebug(String message) {
		if (traceLog == null) {
			traceLog = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		traceLog.logDebug(TransactionController.class.getSimpleName(), message);
	}

	@Override
	protected void logWithTag(String tag, String message) {
		if (traceLog == null) {
			traceLog = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		traceLog.logInfo(tag, message);
	}

	@Override
	protected void logDebugWithTag(String tag, String message) {
		if (traceLog == null) {
			traceLog = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		traceLog.logDebug(tag, message);
	}
    
    /**
     * Handles a gateway answer for a quick chip dipped transaction, where goOnline has already
     * sent the continue payment. It shows 04.bmp for result A and 05.bmp for D, E, T or anything
     * else, then finishes. A null results map comes from the connection-failure path and is
     * treated as T, while P goes to the partial prompt without finishing. Returns false, doing
     * nothing, when quick chip is off or the card wasn't dipped.
     */
    private boolean finishQuickChip(HashMap<String, String> results) {
	    String umresult;
	    if (results == null) {
		    umresult = "T";
	    } else {
		    umresult = results.get("UMresult");
	    }
	    
        if (MiddlewareState.quickChipEnabled && MiddlewareState.entryMode == UEMConstants.CardReadMode.ICC_CONTACT) {
            logMessage("Finishing QuickChip");
            switch (umresult) {
	            case "A":
		            finishWithScreen("04.bmp");
		            break;
                case "D":
                case "E":
		            finishWithScreen("05.bmp");
		            break;
                case "P":
                    checkPartialAuth(results);
                    return true;
                case "T":
		            finishWithScreen("05.bmp");
		            break;
                // Unknown results also report UNHANDLED_ERROR through handleError before
                // finishing.
                default:
		            finishWithScreen("05.bmp");
		            handleError(ErrorCode.UNHANDLED_ERROR);
            }
            finishTransaction();
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Routes a gateway answer; each check returns after handling it, so their order decides
	 * precedence. Late answers after cleanup are dropped, voids finish, connection failures take
	 * the timeout path, decline reports finish and settlement answers are filed separately.
	 * Transaction answers are stored, then offered in turn to quick chip, ICC processing and the
	 * partial check before finalizeTransaction.
	 */
	@Override
	public void onResponse(HashMap<String, String> results, String rawResponse) {
		updateStatus(TRANS_STATUS.RECEIVED_RESULTS_FROM_GATEWAY);
		logDebugWithTag(tag, "Received gateway response, entry method is = " + MiddlewareState.entryMode);
        logMessage("Command when gate responds = " + MiddlewareState.command);
		
        // cleanup() already ran for this transaction
        if (MiddlewareState.command.equals("REFRESHED AND NOT RESET")) {
            return;
        }
        
        // A void answer is the final result, except for manual entry, which continues through the
        // normal path below.
        if (MiddlewareState.command.equals("void:release") && MiddlewareState.entryMode != UEMConstants.CardReadMode.MANUAL) {
            MiddlewareState.gatewayTransResults = results;
            finishTransaction();
            return;
        }
		
		logDebugWithTag(tag, "ParsedResults = " + results);
        logDebugWithTag(tag, "Raw Results = " + rawResponse);
		
		// Connection failures are recognized by exception names in the raw text, a missing parsed
		// map, or an HTML page in place of gateway fields.
		if (rawResponse.contains("UnknownHostException") || rawResponse.contains("SocketTimeoutException") || results == null || results.toString().contains("<html>")) {
			if (finishQuickChip(null)) {
                logMessage("Finished Quick Chip");
                return;
            }
            logMessage("Could not connect to host, Please check your internet connection. Status = " + rawResponse);
            finishTimeout(results, rawResponse);
            return;
        }
		
		logAllKeys(results);
		
		// The answer to a cc:decline sent by sendDecline is reported as the transaction result.
		if (MiddlewareState.command.equals("cc:decline")) {
			MiddlewareState.gatewayTransResults = results;
			MiddlewareState.gatewayRawResponse = rawResponse;
			finishTransaction();
			return;
		}
		
		// With inProgress set, this answer settles an earlier result. Because returnResults is set
		// to false, finishTransaction reports the authorization results in gatewayTransResults and
		// only keeps this answer in settlementResults.
		if (inProgress && (MiddlewareState.command.equals("capture") || MiddlewareState.command.equals("void:release") || (results.get("UMresult").equals("A") && results.get("UMauthCode").length() == 0))) {
			logDebug("THIS WAS A CAPTURE OR DECLINE.. DONT RETURN THESE RESULTS");
			settlementSent = true;
			logDebug("Setting return results to false");
			MiddlewareState.returnResults = false;
			MiddlewareState.settlementResults = results;
			MiddlewareState.settlementGatewayRawResponse = rawResponse;
			finishTransaction();
			return;
		}
		
		// Stored before the remaining checks, so the later finalize steps and finishTransaction
		// read this answer.
		MiddlewareState.gatewayTransResults = results;
        MiddlewareState.gatewayRawResponse = rawResponse;
        
		if (MiddlewareState.entryMode == UEMConstants.CardReadMode.ICC_CONTACT && finishQuickChip(results)) {
			logMessage("Finished Quick Chip");
			return;
		}
        
        // Answers with ICC data may be handled entirely inside checkNeedsMoreProcessing, which
        // then returns false.
        if (results.containsKey("UMiccdata")) {
            if (!checkNeedsMoreProcessing(results, rawResponse)) {
                logDebug("Processed");
                return;
            }
        }
		
		if (checkPartialAuth(results)) {
			return;
		}

		logDebug("No More processing needed: " + MiddlewareState.entryMode);
		// UMstatus is passed as the message that checkGatewayOffline compares with "00027".
		finalizeTransaction(results, rawResponse, results.get("UMstatus"));
	}

	/**
	 * Raw gateway text is forwarded to the device as a receipt.
	 */
	@Override
	public void onRawResponse(String message) {
		device.onReceipt(message);
	}

	/**
	 * Picks the finalize step by entry mode. Contactless modes and swiped or fallback modes return
	 * early. Otherwise, ICC data in the answer goes back to the card through finalizeIcc, and only
	 * answers without it are checked for an offline gateway before finalizeWithMp200.
	 */
	private void finalizeTransaction(HashMap<String, String> results, String rawResponse, String message) {
		logDebug("Finally processing transaction");
        // tag8a stays null in this method; finishContactless works on its own copy of the
        // parameter.
        String tag8a = null;
        switch (MiddlewareState.entryMode){
            case ICC_CTLS:
            case MSD_CTLS:
	            finishContactless(results, tag8a);
	            return;
            case MSR_SWIPED:
            case FALLBACK_NOAPPS:
            case FALLBACK_NOREAD:
	            finishMagSwipe(results);
	            return;
        }
        
        String iccData = results.get("UMiccdata");
		if (iccData != null && iccData.length() > 0) {
			try {
				logDebug("Finalizing transaction with ICC");
				finalizeIcc(iccData, message);
			} catch (MiddlewareException2 e) {
				logDebug("Error while finalizing the ICC Transaction");
				handleException(e);
			}
			return;
		}
		
		try {
			if (checkGatewayOffline(message, rawResponse, results)) {
				logDebug("Gateway check true, gateway down");
				return;
			}
		
			finalizeWithMp200(results, tag8a);
            
		} catch (MiddlewareException2 e) {
			handleException(e);
		}
	}

	/**
	 * Reports an unreachable or timed-out gateway: it sets TIMEOUT_GATEWAY, asks for results to be
	 * returned, and marks timedOut so onIccOfflineDecline won't contact the gateway again.
	 * transFinishing is set first, so handleError calls during the finalize steps only log.
	 */
	private void finishTimeout(HashMap<String, String> results, String rawResponse) {
		logMessage("Finishing Timeout Transaction");
		MiddlewareState.transFinishing = true;
		logMessage(ErrorCode.TIMEOUT_GATEWAY.description);
		MiddlewareState.lastError = UE_ERROR.TIMEOUT_GATEWAY;
		MiddlewareState.returnResults = true;

		timedOut = true;
		
		// A dipped card receives {"8A":"5A33"} through finalizeIcc, which sends it as the continue
		// payment tags. Other modes go to finalizeWithMp200, where null results fall back to
		// status Timeout and result E.
		if (MiddlewareState.entryMode == UEMConstants.CardReadMode.ICC_CONTACT) {
			JSONObject json = new JSONObject();
			logWithTag(tag, "Host Exception");
			try {
				String timeoutCode = "5A33";
				json.put("8A", timeoutCode);
				finalizeIcc(json.toString(), timeoutCode);
			} catch (JSONException e) {
			} catch (MiddlewareException2 e) {
				handleException(e);
			}
		} else {
			try {
				String timeoutCode = "5A33";
				finalizeWithMp200(results, timeoutCode);
			} catch (MiddlewareException2 e) {
				handleException(e);
			}
		}
	}

	/**
	 * Reads tag 8A from the answer's ICC JSON, when present, for logging only. The contactless
	 * branch of finalizeWithMp200 builds its command from UMresult and UMstatus, not from its
	 * message argument.
	 */
	private void finishContactless(HashMap<String, String> results, String tag8a) {
		logMessage("Finish Contactless Transaction");

		if (results.containsKey("UMiccdata")) {
			JSONObject json;
			try {
				json = new JSONObject(results.get("UMiccdata"));
				tag8a = (String) json.get("8A");
			} catch (JSONException e) {

			}
		}
		logDebugWithTag(tag, "Tag 8A = " + tag8a);

		try {
			finalizeWithMp200(results, tag8a);
		} catch (MiddlewareException2 e) {
			handleException(e);
		}
	}

	/**
	 * swipeFinished is set before finalizing, so the finish log omits the ICC data.
	 */
	private void finishMagSwipe(HashMap<String, String> results) {
        logDebug("Finish Mag Swipe Transaction");
        swipeFinished = true;
        try {
	        finalizeNonEmv(results);
        } catch (MiddlewareException2 e) {
	        logDebug("Error while finalizing the NON-EMV Transaction");
			handleException(e);
        }
	}

	/**
	 * Handles result P. With a cancel pending, it cancels instead. Otherwise it stops the timeout,
	 * so the cardholder can take any time, and asks the application to accept UMauthAmount. The
	 * answer returns through onPartialResults, which restarts the timer. Returns true whenever the
	 * result is P.
	 */
	private boolean checkPartialAuth(HashMap<String, String> results) {
		logMessage("Check for Partial Auth");
		if (results.get("UMresult").equals("P")) {
			if (cancelPending) {
				logDebug("Waiting to cancel");
				cancelGracefully();
				return true;
			}
			updateStatus(TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER);
			if (timeoutTask != null) {
				logDebug("Canceling timeoutTask");
				timeoutTask.cancel();
			} else {
				logDebug("timeoutTask is null");
			}
			middleware.onPromptForPartialAuth(results.get("UMauthAmount"), results);
			return true;
		}
		return false;
	}

	/**
	 * Iterates over a copy of the key set.
	 */
	private void logAllKeys(HashMap<String, String> results) {
		for (String key : new ArrayList<>(results.keySet())) {
			logWithTag(tag, "Key: " + key + " Value: " + results.get(key));
		}
	}

    /**
     * Returns false when it has handled the answer itself, and true when onResponse should
     * continue to the partial check and finalizeTransaction. It records UMrefNum first, because
     * later settlement and void requests use MiddlewareState.refNum.
     */
    private boolean checkNeedsMoreProcessing(HashMap<String, String> results, String responseString) {
		logMessage("Check needs more processing");
        if (results.containsKey("UMrefNum") && results.get("UMrefNum").length() > 0) {
            refNum = results.get("UMrefNum");
	        MiddlewareState.getInstance().refNum = refNum;
	        logDebugWithTag(tag, "RefNum = " + MiddlewareState.getInstance().refNum);
        }

        // With both EMV and contactless off, the answer is finalized like a swipe.
        if (!MiddlewareState.emvEnabled && !MiddlewareState.contactlessEnabled) {
            try {
				logMessage("EMV Disabled");
	            finalizeNonEmv(results);
            } catch (MiddlewareException2 e) {
                handleException(e);
            }
            return false;
        }

        logDebug("Command when gate responds = " + MiddlewareState.command);
        
	    if (checkPartialAuth(results)) {
			return false;
	    }

	    try {
		    // Double tap is checked only after partial auth; a handled double tap finishes the
		    // transaction here.
		    if (checkDoubleTap(results, results.get("UMstatus"))) {
			    logDebug("Handled double tap");
			    finishTransaction();
				return false;
		    }
	    } catch (MiddlewareException2 e) {
			handleException(e);
		    return false;
	    }
		
		// Only contactless declines not already sent as cc:decline, and only while no settlement
		// was sent, are candidates for an interface change. Credits, and answers where
		// checkChangeInterface returns false, continue normally.
		if (MiddlewareState.entryMode == UEMConstants.CardReadMode.ICC_CTLS || MiddlewareState.entryMode == UEMConstants.CardReadMode.MSD_CTLS) {
			logDebug("Is Contactless");
            logDebug("Checking for a decline");
			if (results.get("UMresult").equals("D") && !MiddlewareState.command.equals("cc:decline")) {
                logDebug("Result = Decline, checking AuthTags");
                logDebug("Result Sent? " + settlementSent);
                if (!settlementSent) {
                    try {
	                    if (MiddlewareState.command.equals("cc:credit") || !checkChangeInterface(results)) {
		                    logMessage("Change Interface not required");
		                    return true;
	                    }
	                    return false;
                    } catch (MiddlewareException2 e) {
                        handleException(e);
						return false;
                    }
				}
			}
		}
		return true;
	}

    /**
     * Returns true when it has finished or finalized the transaction, and false only for
     * UMerrorcode 380, which lets the caller finalize normally. An answer that is not a
     * contactless decline finishes at once. Tag 9F71 is read as the decimal number in its first
     * two characters, so "01..." gives 1, which finalizes with "3035" without an interface change.
     * Code 65, any other code or no code asks for an interface change: changeInterface stops
     * cleanup from resetting state, and the reader is told to continue with "3035".
     */
    private boolean checkChangeInterface(HashMap<String, String> results) throws MiddlewareException2 {
		logMessage("Check Change Interface required");
		boolean isContactless = (MiddlewareState.entryMode == UEMConstants.CardReadMode.ICC_CTLS) || (MiddlewareState.entryMode == UEMConstants.CardReadMode.MSD_CTLS);

		if (!(isContactless && results.get("UMresult").equals("D"))) {
			finishTransaction();
			return true;
		}

		logMessage("Interface change required?");
		if (MiddlewareState.authTags.containsKey("9F71")) {
			String field = MiddlewareState.authTags.get("9F71");
			int value = Integer.parseInt(field.substring(0, 2));
			logDebug("Tag 9F71 int = " + value);
			switch (value) {
			case 1:
				finalizeWithMp200(results, "3035");
				logDebug("Mobile CVM Performed");
				return true;
			default:
				break;
			}
		}

		if (results.containsKey("UMerrorcode")) {
			switch (Integer.parseInt(results.get("UMerrorcode"))) {
            case 65:
				MiddlewareState.changeInterface = true;
            	MiddlewareState.transFinishing = true;
				updateStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
				finalizeWithMp200(results, "3035");
                return true;
			case 380:
				return false;
			default:
				break;
			}
		}
		MiddlewareState.changeInterface = true;
		MiddlewareState.transFinishing = true;
		updateStatus(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
		finalizeWithMp200(results, "3035");
		return true;
	}

	/**
	 * authTags must be set and entryMode NONE is rejected, both with MiddlewareException2, and
	 * only contactless modes can double tap. For MSD contactless, a double tap also finalizes
	 * through finalizeWithMp200.
	 */
	private boolean checkDoubleTap(HashMap<String, String> results, String message) throws MiddlewareException2 {
		logDebug("Checking if doubletap needed " + MiddlewareState.entryMode);
		if (MiddlewareState.authTags == null) {
			throw new MiddlewareException2(ErrorCode.INVALID_CONDITION, "AuthTags are nul when checking for DoubleTap, we need the entryMode");
		}
		switch (MiddlewareState.entryMode) {
		case ICC_CTLS:
			logMessage("Contains ICC Data? " + results.containsKey("UMiccdata"));
			return handleDoubleTap(results, message);
		case MSD_CTLS:
			boolean didDoubleTap = handleDoubleTap(results, message);
			if (didDoubleTap) {
				finalizeWithMp200(results, null);
				return true;
			}
			return false;
		case NONE:
			throw new MiddlewareException2(ErrorCode.INVALID_CONDITION, "entryMode not set in checkForDoubleTap()");
		default:
			logDebug("Not a doubletap contactless transaction");
			return false;
		}
	}

	/**
	 * An answer carrying issuer scripts must go back to the card, so the ICC data is sent through
	 * finalizeIcc. doubleTapped then makes the next onNfcOfflineApproval return early.
	 */
	private boolean handleDoubleTap(HashMap<String, String> results, String status) throws MiddlewareException2 {
		logDebug("Check doubletap or not");
		if (hasIssuerScripts(results)) {
			doubleTapped = true;
			finalizeIcc(results.get("UMiccdata"), status);
			return true;
		}
		return false;
	}

	/**
	 * Detects an offline gateway by UMstatus "00027" or the offline text in the raw answer.
	 * transFinishing is set before handleError, so that call only logs. timedOut is then set and
	 * the reader is told to continue with "5A33".
	 */
	private boolean checkGatewayOffline(String message, String responseString, HashMap<String, String> results) throws MiddlewareException2 {
		if ((message != null && message.equals("00027")) || responseString.contains ("Gateway temporarily offline.")) {
			logMessage("Gateway temporarily offline.  Please try again shortly.");
			MiddlewareState.transFinishing = true;
            handleError(ErrorCode.GATEWAY_TEMPORARILY_OFFLINE);
			timedOut = true;
	            String message1 = "5A33";
	            finalizeWithMp200(results, message1);
                return true;
		}
        return false;
    }
    
	/**
	 * Builds the sale query from the fields, targets the host (taken from MiddlewareState when the
	 * field is null) and starts the request; the answer arrives in onResponse. sentTransOnline is
	 * set once the request has started, and it later tells onChangeInterfaceFromContactless to
	 * inspect the gateway results.
	 */
	private void sendAuthRequest(HashMap<String, String> transInfoToAuth) {
        logDebug("Transinfo for request " + withoutSecrets(transInfoToAuth).toString());
        logDebug("TransInfoToAuth = " + MiddlewareState.transInfo.toString());
        HashMap<String, String> info = transInfoToAuth;
        
        logDebug("Command here is " + MiddlewareState.command);
        if (gateway == null) {
			gateway = GatewayClient.create(this, null);
        }
		logWithTag(tag, "Creating Request...");
        String request = gateway.buildSaleQuery(info);

        if (host == null) {
        	logDebugWithTag(tag, " in translogic auth trans Host == " + host);
        	host = MiddlewareState.host;
        }
        if (host == null) {
			host = MiddlewareState.host;
        	logDebugWithTag(tag, " in singletong trans Host == " + host);
        }
        
        gateway.setDefaultTarget(host);
        updateStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
		MiddlewareState.authorized=true;
		gateway.startRequest(request, host);
		MiddlewareState.sentTransOnline = true;
	}

	/**
	 * Sends the reader's continue command for the current entry mode. With null results it uses
	 * status Timeout, result E and error number 148, and the message argument is used only in the
	 * first log line. Swiped, fallback and manual entries get the MSR continue, contactless gets a
	 * refund image or the NFC continue, and dipped cards get result, status and sometimes tag 8A.
	 * UNKNOWN throws and NONE finishes.
	 */
	private void finalizeWithMp200(HashMap<String, String> results, String message) throws MiddlewareException2 {
		logMessage("finalizeTransactionWithMP200(" + message + ")");
		HashMap<String, String> tags = new HashMap<>();
		String status = "Timeout";
		String umresult = "E";
		String umerror = "timeout";
		int errorNum = 148;

		if (results != null) {
			status = results.get("UMstatus");
			umresult = results.get("UMresult");
			umerror = results.get("UMerror");
		}

		logWithTag(tag, "Finalizing transaciton with MP200...." + MiddlewareState.entryMode);
		
		logWithTag(tag, "Status = " + status);
		String TwoA = null;
		switch (MiddlewareState.entryMode) {
		case MSR_SWIPED:
		case FALLBACK_NOAPPS:
		case FALLBACK_NOREAD:
			updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_SWIPED);
			sendToDevice(EmvCommandBuilder.buildContinueMsrPayment(umresult, status));
			break;
		case MANUAL:
			updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_MANUAL);
			sendToDevice(EmvCommandBuilder.buildContinueMsrPayment(umresult, status));
			break;
		case ICC_CTLS:
		case MSD_CTLS:
			logDebug("Contactless or MSD, command = " + MiddlewareState.command);
			updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_CONTACTLESS);
			if (finishRefund(status)) {
				return;
			}
			finalizeContactless(umresult, tags, status, null);
			break;
		case ICC_CONTACT:
			updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_DIPPED);
            logDebugWithTag(tag, ".. Results Sent? " + settlementSent);
			if (settlementSent) {
				logMessage("Already sent Results");
				finishTransaction();
				return;
			}
			tags.put("result", umresult);
			tags.put("status", status);
			
			// For status Error, UMerrorcode 36, 27 or 148 sets 8A to "5A33" and also sets
			// timedOut, while any other code sets "3035". An unparsable code leaves errorNum at
			// 148 and so takes the first group.
			if (status != null) {
				if(status.equals("Error")){
					try {
						errorNum = Integer.parseInt(results.get("UMerrorcode"));
						logDebug("Error Code = " + errorNum);
					} catch (Exception e) {
						logDebug("Error Caught: Problem parsing error code in finalizeNullICCTransaction(), continuing..");
					}

					switch (errorNum) {
						case 36:
						case 27:
						case 148:
							timedOut = true;
							TwoA = "5A33";
							tags.put("8A", TwoA );
							break;
						default:
							TwoA = "3035";
							tags.put("8A", TwoA );
							break;
					} 
				}
			}
			else {
				if (umresult != null) {
					if (umresult.equals("D")) {
						switch (errorNum) {
							case 36:
							case 27:
							case 148:
								TwoA = "5A33";
								tags.put("8A", TwoA );
						}
						
					}
				}
			}
			// The dipped continue is sent only when both status and result are present.
			if (status != null && umresult != null) {
				sendToDevice(EmvCommandBuilder.buildContinuePayment(tags, false));
			}
			break;
		case UNKNOWN:
			logDebug("Entry Mode was not set!");
			logMessage("Entry Mode was not set!");
			throw new MiddlewareException2(ErrorCode.REPORT_THIS_ERROR, "Entry Mode is null in finalizeNullICCTransaction()");
		case NONE:
            finishTransaction();
			break;
		}
	}

	/**
	 * Acts only for cc:credit. It returns false for Timeout or Error, so the normal NFC continue
	 * is sent. Otherwise it shows 04.bmp when the stored gateway result is A and 05.bmp for
	 * anything else, and returns true.
	 */
	private boolean finishRefund(String status) throws MiddlewareException2 {
		if (MiddlewareState.command.equals("cc:credit")) {
			updateStatus(TRANS_STATUS.TRANSACTION_FINALIZING_REFUND);
			if ("Timeout".equals(status)) {
				return false;
			}
			if ("Error".equals(status)) {
				return false;
			}
			if (MiddlewareState.gatewayTransResults != null && "A".equals(MiddlewareState.gatewayTransResults.get("UMresult"))) {
				sendToDevice(EmvCommandBuilder.buildSendImageCommand("04.bmp"));
				return true;
			}
			sendToDevice(EmvCommandBuilder.buildSendImageCommand("05.bmp"));
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the NFC continue built from result, status and cvm; builder errors go to
	 * handleException.
	 */
	private void finalizeContactless(String umresult, HashMap<String, String> tags, String status, String cvm) {
		logMessage("Finalize Contactless Transaction Called");
		try {
			sendToDevice(EmvCommandBuilder.buildContinueNfcPayment(umresult, status, cvm));
		} catch (MiddlewareException2 e) {
			logDebug("Except in finalizeContactlessTransaction");
			handleException(e);
		}
	}

	/**
	 * Builds the EMV authorization fields from this controller's own values rather than from the
	 * request map. It holds the ICC tags as JSON text, a fixed timeout of "30", the reader's track
	 * data and KSN, and iscontactless as "true" or "false". Neither pin nor key is added here.
	 */
	private HashMap<String, String> buildEmvTransInfo(HashMap<String, String> data, ResponseMessage response, String host) {
		HashMap<String, String> out = new HashMap<>();

		String amount = this.amount;
		
		if (gateway == null) {
			gateway = GatewayClient.create(this, null);
		}

		String iccJson = gateway.toJsonObject(data).toString();
		
		out.put("target", host);

		logDebugWithTag(tag, "Key used = " + maskSecret(MiddlewareState.sourceKey));
		
		out.put("software", "Android Middleware Test");
		out.put("command", MiddlewareState.command);
		out.put("amount", amount);
		out.put("tip", tip);
		out.put("tax", tax);
		out.put("timeout", "30");
		out.put("invoice", invoice);
		out.put("iccdata", iccJson);
		out.put("magswipe", response.getTrackData());
		logDebugWithTag(tag, "MagSwipe = " + maskSecret(response.getTrackData()));
		out.put("KSN", response.getKsn());
		out.put("iscontactless", response.isContactless() + "");
		return out;
	}

	/**
	 * Builds the swipe-style authorization fields. Defaults are put first and the request fields
	 * copied over them, so a request timeout of "40" replaces "30". Amount, magswipe, KSN and the
	 * invoice, command, tip and tax entries are then set again, so a request amount of "$5.00"
	 * ends up as the cleaned "5.00". Field 99 in the reader fields marks PIN data as present.
	 */
	private HashMap<String, String> buildMagTransInfo(ResponseMessage response, HashMap<String, String> authTags, String host) {
		logDebug("\nGenerating Trans Info with Mag/tag Data = " + withoutSecrets(response.getFields()));

		if(response.getFields().containsKey("99")){
			MiddlewareState.pinDataPresent = true;
		}
        
        HashMap<String, String> data = new HashMap<>();
        
        String magSwipe = response.getTrackData();
        MiddlewareState.lastAuthTags = authTags;
        
        try {
            // All reader fields are also sent, as JSON text, under iccdata.
            JSONObject json = new JSONObject(response.getFields());
            if (json != null) {
	            data.put("iccdata", json.toString());
            }
        } catch (Exception e) {
       		
        }
        
	    data.put("amount", amount);
		data.put("pin", MiddlewareState.pin);
		data.put("key", MiddlewareState.sourceKey);
	    
	    logDebugWithTag(tag, "Key used = " + maskSecret(MiddlewareState.sourceKey));
        
        data.put("software", "Android Middleware Test");
	    data.put("timeout", "30");
	    logDebugWithTag(tag, "MagSwipe = " + maskSecret(magSwipe));
	    
        data.putAll(MiddlewareState.transInfo);
        data.put("amount", amount);
        data.put("magswipe", magSwipe);
		data.put("isEncrypted", "false");
        data.put("KSN", response.getKsn());
        data.put("invoice", MiddlewareState.transInfo.get("invoice"));
		data.put("command", MiddlewareState.transInfo.get("command"));
		data.put("tip", MiddlewareState.transInfo.get("tip"));
	    data.put("tax", MiddlewareState.transInfo.get("tax"));
	    
        return data;
	}

	/**
	 * Shows UMstatus, joined with UMerror when that is non-empty (status Error with error X gives
	 * "Error : X"), and sends it with UMresult as the MSR continue command.
	 */
	private void finalizeNonEmv(HashMap<String, String> results) throws MiddlewareException2 {
        String message = results.get("UMstatus");
		String errorcode = results.get("UMresult");
		String error = results.get("UMerror");
        
		logDebugWithTag(tag, "Finalizing NONEMV Transaction " + message);
		
		if (error != null && error.length() > 0) {
			message += " : " + error;
		}
        showStatus(message);
        
        sendToDevice(EmvCommandBuilder.buildContinueMsrPayment(errorcode, message));
	}

	/**
	 * Normalizes and parses the ICC text before sending it to the card. It URL-decodes, removes
	 * backslashes, cuts everything before the first '{', drops one trailing quote and upper-cases
	 * the whole text, so "{\"8a\":\"3030\"}" with its outer quotes becomes {"8A":"3030"}. A
	 * message containing UnknownHost runs the timeout path and then throws
	 * GATEWAY_CONNECTION_ERROR. JSON and decoding problems are rethrown as FORMATTING_EXCEPTION.
	 */
	private void finalizeIcc(String iccdata, String message) throws MiddlewareException2 {
		logDebug("TransFinished? " + MiddlewareState.transFinished);
		logWithTag(tag, "Finalizing ICC Transaction with data: " + iccdata);
		try {
			iccdata = URLDecoder.decode(iccdata, "UTF-8").replaceAll("\\\\", "");
            
			String fixedJson = iccdata.substring(iccdata.indexOf("{"));

			if ((fixedJson.charAt(fixedJson.length()-1) + "").equals("\"")) {
				fixedJson = fixedJson.substring(0, fixedJson.toString().length()-1);
			}

			logDebugWithTag(tag, "Json = " + fixedJson);
			JSONObject iccData = new JSONObject(fixedJson.toUpperCase());

            if (message != null && message.contains("UnknownHost")) {
                logMessage("Check Internet Connection");
                timedOut = true;
				MiddlewareState.transFinishing = true;
				String message1 = "Error";
				finishTimeout(null, fixedJson);
                throw new MiddlewareException2(ErrorCode.GATEWAY_CONNECTION_ERROR, "Unknown Host while finalizeICCTransaction()");
            }

			authorizeIccData(iccData);
		} catch (JSONException e) {
			logDebug("JSON EXCEPTION when authing with ICC");
            throw new MiddlewareException2(ErrorCode.FORMATTING_EXCEPTION, "JSONException caught at finalizeICCTransaction()", e);
		} catch (UnsupportedEncodingException e) {
			logDebug("UnsupportedEncodingException when authing with ICC");
            throw new MiddlewareException2(ErrorCode.FORMATTING_EXCEPTION, "UnsupportedEncodingException caught at finalizeICCTransaction()", e);
		}
	}

	/**
	 * Copies each top-level key and its value, cast to String, into the continue payment tags.
	 * With quick chip on, an empty map is sent.
	 */
	private void authorizeIccData(JSONObject iccData) {
		updateStatus(TRANS_STATUS.AUTHORIZING_ICC);
        logWithTag(tag, TRANS_STATUS.AUTHORIZING_ICC.text);
        showStatus("Authorizing issuer data with card");
		HashMap<String, String> data = new HashMap<>();

		if (!MiddlewareState.quickChipEnabled) {
			for (Iterator<String> iter = iccData.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = "";
				try {
					value = (String) iccData.get(key);
                    data.put(key, value);
				} catch (JSONException e) {
                    continue;
				}
			}
		}
        sendToDevice(EmvCommandBuilder.buildContinuePayment(data, false));
	}

	/**
	 * The entry mode recorded here selects the later finalize branches.
	 */
	@Override
	public void onEntryMethodRevealed(UEMConstants.CardReadMode entryMethod) {
		logWithTag(tag, "Setting EntryMethod to " + entryMethod);
		MiddlewareState.entryMode = entryMethod;
	}

	/**
	 * Passes the reader fields on to the application.
	 */
	@Override
	public void onSeePhoneNFC(ResponseMessage response) {
		middleware.onSeePhoneNFC(response.getFields());
	}

	/**
	 * Restarts the reader without contactless after a contactless attempt. If the authorization
	 * already went online, gateway code 89155 shows 14.bmp with TRANSACTION_INVALID_PIN and the
	 * restart still follows, while tag 9F71 with value 1 finishes without a restart.
	 */
	@Override public void onChangeInterfaceFromContactless(HashMap<String, String> response) {
		logDebug("Changing Interface");
		if (MiddlewareState.sentTransOnline) {
			int errorNum = -1;
            try {
                if (MiddlewareState.gatewayTransResults != null) {
                	// Integer.parseInt(null) throws NumberFormatException, so a missing code
                	// leaves -1.
                	errorNum = Integer.parseInt(MiddlewareState.gatewayTransResults.get("UMerrorcode"));
                }
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			switch (errorNum) {
			case 89155:
				logDebug("Invalid PIN");
				MiddlewareState.transFinishing = true;
	            handleError(ErrorCode.TRANSACTION_INVALID_PIN);
	            finishWithScreen("14.bmp");
	            break;
			default:
				if (response.containsKey("9F71")) {
					String field = response.get("9F71");
					int value = Integer.parseInt(field.substring(0, 2));
					logDebug("Tag 9F71 int = " + value);
					switch (value) {
					case 1:
						logDebug("Mobile CVM Performed");
						finishTransaction();
						return;
					default:
						break;
					}
				}
				break;
			}
		}
		try {
			// transFinishing is set first, so handleError only logs the interface-change code.
			MiddlewareState.transFinishing = true;

			handleError(ErrorCode.TRANSACTION_REQUESTS_CHANGE_INTERFACE);

			// Keeps the same command, amount and tip prompt; the seventh argument, true, disables
			// contactless, and keyed is false.
			sendToDevice(EmvCommandBuilder.buildStartTransaction((byte) 0x6a, MiddlewareState.command, amount, MiddlewareState.promptTip, isFallback, MiddlewareState.emvEnabled, true, false, MiddlewareState.command.equals("cc:authonly")));
		} catch (MiddlewareException2 e) {
			handleException(e);
		}
	}

	/**
	 * Completion of a contactless read on the reader reports the transaction.
	 */
	@Override
	public void onContactlessFinished() {
		finishTransaction();
	}

	/**
	 * Sends an image to the reader only; callers finish separately.
	 */
	private void finishWithScreen(String image) {
		try {
			sendToDevice(EmvCommandBuilder.buildSendImageCommand(image));
		} catch (MiddlewareException2 e) {
			handleException(e);
		}
	}

	/**
	 * Settles a chip approval. Credits finish at once. cc:authonly sends an adjust and other
	 * commands send a capture with the ICC response, each through a one-off settlement client,
	 * then finish without waiting for that answer. A missing refNum reports NULL_FIELD, and a
	 * settlement already sent just finishes.
	 */
	@Override
	public void onIccOfflineApproval(ResponseMessage response) {
		logWithTag(tag, "onIccOfflineApproval, refNum = " + MiddlewareState.getInstance().refNum);
		showStatus("Approved");
		
		if(MiddlewareState.command.equals("cc:credit")){
			finishTransaction();
			return;
		}

		if (MiddlewareState.command.equals("cc:authonly") && !settlementSent) {
			if (MiddlewareState.getInstance().refNum != null) {
				updateStatus(TRANS_STATUS.SENDING_ADJUST);
				MiddlewareState.command = "adjust";
				settlementGateway().sendAdjust(MiddlewareState.transInfo, MiddlewareState.getInstance().refNum);
				settlementSent = true;
				inProgress = true;
				finishTransaction();
			}
			else {
				handleException(new MiddlewareException2(ErrorCode.NULL_FIELD, "UMRefnum was null on ICC Approval"));
				return;
			}

		}
		else if (!settlementSent) {
			if (MiddlewareState.getInstance().refNum != null) {
				updateStatus(TRANS_STATUS.SENDING_CAPTURE);
				MiddlewareState.command = "capture";
				settlementGateway().sendCaptureWithIcc(response, MiddlewareState.transInfo, MiddlewareState.getInstance().refNum, MiddlewareState.authTags);
				settlementSent = true;
				inProgress = true;
				finishTransaction();
			}
			else {
				handleException(new MiddlewareException2(ErrorCode.NULL_FIELD, "UMRefNum was null on ICC Approval"));
				return;
			}
		}
		else {
				logMessage("Results Sent so finishing transaction");
				finishTransaction();
		}

	}

	// The transaction is reported before the answer to its capture/adjust arrives: that answer is only logged,
	// so it can't reach the next transaction
	private GatewayClient settlementGateway() {
		GatewayClient settlement = GatewayClient.create(new TransactionCallbacks() {
			@Override
			public void onResponse(HashMap<String, String> results, String rawResponse) {
				logDebug("Settlement answered after the transaction was reported: " + rawResponse);
			}

			@Override
			public void onRawResponse(String response) {
			}
		}, logCallback);
		// The host is read now, before the cleanup in finishTransaction sets it to null.
		settlement.setDefaultTarget(host);
		return settlement;
	}

	/**
	 * Reacts to a chip decline. If the gateway timed out, it only finishes, with returnResults
	 * set. Otherwise, with no gateway results and no refNum it reports the decline as cc:decline,
	 * an approved or partial gateway result is voided with the ICC data, and anything else
	 * finishes.
	 */
	@Override
	public void onIccOfflineDecline(ResponseMessage response) {
		logWithTag(tag, "onIccOfflineDecline");
		showStatus("Declined");
		
		if (!timedOut) {
			gateway = GatewayClient.create(this, null);

			if (MiddlewareState.gatewayTransResults == null) {
				if (MiddlewareState.getInstance().refNum == null) {
					sendDecline(response, false);
					return;
				}
			}
			if (MiddlewareState.gatewayTransResults != null && MiddlewareState.gatewayTransResults.get("UMresult").matches("A|P")) {
				sendDecline(response, true);
			} else {
				finishTransaction();
			}
		}
		else {
				logDebug("Timed out at auth so finishing transaction");
				MiddlewareState.returnResults = true;
				finishTransaction();	
		}
		
	}

	/**
	 * With approved true, it voids the earlier approval as void:release with inProgress cleared,
	 * and onResponse finishes on the answer. With false it sends cc:decline, whose answer
	 * onResponse reports. Both mark the settlement as sent.
	 */
	private void sendDecline(ResponseMessage response, boolean approved) {
		if (approved) {
			updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
			MiddlewareState.command = "void:release";
			inProgress = false;
			gateway.sendVoidWithIcc(response, MiddlewareState.transInfo, MiddlewareState.getInstance().refNum);
			settlementSent = true;
		} else {
			MiddlewareState.command = "cc:decline";
			inProgress = true;
			updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
			gateway.sendDecline(response, MiddlewareState.transInfo);
			settlementSent = true;
		}
	}

	/**
	 * A response with exactly one field sets the command to capture and inProgress and shows
	 * Approved before finishing. A double tap returns without finishing.
	 */
	@Override
	public void onNfcOfflineApproval(ResponseMessage response) {
		logWithTag(tag, "onNfcOfflineApproval");
		if (doubleTapped) {
			logDebug("Answer to the double tap continue, transaction already reported");
			return;
		}
		
		if (response != null && response.getFields().size() == 1) {
			MiddlewareState.command = "capture";
			inProgress = true;
			showStatus("Approved");
		}
		
        finishTransaction();
	}

	/**
	 * Handles a contactless decline from the reader. Credits resolve the entry mode from 9F39 and
	 * go online. Otherwise, a null field map sends a decline request. With several fields and no
	 * gateway results, the decline is reported as cc:decline. Once gateway results exist and no
	 * double tap happened, the reader is restarted without contactless through
	 * onChangeInterfaceFromContactless. A single-field response without gateway results does
	 * nothing.
	 */
	@Override
	public void onNfcOfflineDecline(ResponseMessage response) {
		showStatus("Declined");
		logWithTag(tag, "onNfcOfflineDecline");
		if (MiddlewareState.command.equals("cc:credit")) {
			updateStatus(TRANS_STATUS.SENDING_CC_CREDIT);
			if (response.getFields().containsKey("9F39")) {
				MiddlewareState.entryMode = resolveEntryMode(response);
			} else {
				MiddlewareState.entryMode = UEMConstants.CardReadMode.ICC_CTLS;
			}
			
			goOnline(response);
			return;
		}

		HashMap<String, String> tagData = response.getFields();

		if (tagData == null) {
			logDebug("Tags null");
			if (gateway == null) {
				gateway = GatewayClient.create(this, null);
			}
			updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
			gateway.sendDecline(response, MiddlewareState.transInfo);
			return;
		} else if (tagData.size() > 1) {
			MiddlewareState.authTags = tagData;
			if (MiddlewareState.gatewayTransResults == null) {
				if (gateway == null) {
					gateway = GatewayClient.create(this, null);
				}
				settlementSent = true;
				MiddlewareState.command = "cc:decline";
				updateStatus(TRANS_STATUS.SENDING_CC_DECLINE);
				gateway.sendDecline(response, MiddlewareState.transInfo);
				return;
			} else if (!doubleTapped) {
				onChangeInterfaceFromContactless(response.getFields());
				return;
			}
		} else {
			logDebug("Extra Tag");
			logDebug("TagData = " + response.getFields().toString());
			if (MiddlewareState.gatewayTransResults != null && !doubleTapped) {
				onChangeInterfaceFromContactless(response.getFields());
				return;
			}
		}
	}

	/**
	 * Maps the decimal value of 9F39 to an entry mode, for example "05" gives 5 and ICC_CONTACT.
	 * For 80, the MiddlewareState.fallbackReason text noapps or noread decides; otherwise the
	 * current mode is kept, as it is for unknown values. The result is also stored in
	 * MiddlewareState.entryMode.
	 */
	private UEMConstants.CardReadMode resolveEntryMode(ResponseMessage response) {
		int value = Integer.parseInt(response.getFields().get("9F39"));
		UEMConstants.CardReadMode entryType = MiddlewareState.entryMode;
		switch (value) {
		case 1:
			entryType = UEMConstants.CardReadMode.MANUAL;
			break;
		case 2:
		case 90:
			entryType = UEMConstants.CardReadMode.MSR_SWIPED;
			break;
		case 5:
		case 95:
			entryType = UEMConstants.CardReadMode.ICC_CONTACT;
			break;
		case 7:
			entryType = UEMConstants.CardReadMode.ICC_CTLS;
			break;
		case 80:
            final String cardLogData = MiddlewareState.fallbackReason;
			if(cardLogData.contains("noapps")){
				entryType = UEMConstants.CardReadMode.FALLBACK_NOAPPS;
				break;
			} else if (cardLogData.contains("noread")) {
				entryType = UEMConstants.CardReadMode.FALLBACK_NOREAD;
			}
			break;
		case 91:
			entryType = UEMConstants.CardReadMode.MSD_CTLS;
			break;
		default:
			logMessage("Entry Mode " + entryType + " unknown");
			break;
		}
		MiddlewareState.entryMode = entryType;
		return entryType;
	}

	/**
	 * A user cancel during the swipe is recorded as TRANSACTION_CANCEL_BUTTON through
	 * finishWithError.
	 */
	@Override
	public void onMagSwipeComplete() {
		if (MiddlewareState.userRequestedCancel) {
			finishWithError(ErrorCode.TRANSACTION_CANCEL_BUTTON);
		}
        finishTransaction();
	}

	/**
	 * Sends the authorization once the reader has card data. Unencrypted responses and responses
	 * without fields use the swipe-style fields with the existing authTags. Encrypted ones replace
	 * authTags with their fields and choose by tag 9F39: keyed, swiped, fallback and MSD values
	 * use swipe-style fields, chip values 5 and 95 first send a quick chip continue when it is
	 * enabled, and all others use EMV fields. Any exception finishes with UNHANDLED_ERROR.
	 */
	@Override
	public void goOnline(ResponseMessage response) {

		// Cleared so a double tap from an earlier attempt doesn't silence onNfcOfflineApproval.
		doubleTapped = false;
		updateStatus(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
		MiddlewareState.authorized = true;
        try {
			logWithTag(tag, "Going Online, Entry Method = " + MiddlewareState.entryMode);
			
			if (!response.isEncrypted()) {
				logDebug("Response is not ICC Data");
				if (MiddlewareState.authTags.containsKey("9F39")) {
					switch (Integer.parseInt(MiddlewareState.authTags.get("9F39"))) {
					case 5:
					case 95:
						if (MiddlewareState.quickChipEnabled) {
							logMessage("Get QuickChip Continue Payment - Z3");
							sendToDevice(EmvCommandBuilder.buildContinuePayment((HashMap<String, String>)null, false));
						}
						break;
					default:
						break;
					}
				}
				sendAuthRequest(buildMagTransInfo(response, MiddlewareState.authTags, host));
				return;
			}

			if (response.getFields() == null) {
				logDebug("Response tag data is null");
				sendAuthRequest(buildMagTransInfo(response, MiddlewareState.authTags, host));
				return;
			}
			MiddlewareState.authTags = response.getFields();
			logDebug("Has Tag Data, authtags null? " + (MiddlewareState.authTags == null));

			if (!MiddlewareState.authTags.containsKey("9F39")) {
				logDebug("No Tag 9F39");
				return;
			}

			logDebug("Has Tag 9F39 and = " + MiddlewareState.authTags.get("9F39"));

			// 9F39 is the POS entry mode reported by the reader
			switch (Integer.parseInt(MiddlewareState.authTags.get("9F39"))) {
			case 1:
			case 2:
			case 80:
			case 90:
			case 91:
				sendAuthRequest(buildMagTransInfo(response, MiddlewareState.authTags, host));
				return;
			case 5:
			case 95:
				if (MiddlewareState.quickChipEnabled) {
					logMessage("Get QuickChip Continue Payment - Z3");
					sendToDevice(EmvCommandBuilder.buildContinuePayment((HashMap<String, String>)null, true));
				}
				sendAuthRequest(buildEmvTransInfo(MiddlewareState.authTags, response, host));
				return;
			default:
				sendAuthRequest(buildEmvTransInfo(MiddlewareState.authTags, response, host));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MiddlewareState.lastError = toUserError(ErrorCode.UNHANDLED_ERROR);
			MiddlewareState.returnResults = true;
			finishTransaction();
		}
	}

	/**
	 * Maps four reader errors to their user error; any other code keeps the previous lastError.
	 * returnResults makes finishTransaction report a result.
	 */
	void finishWithError(ErrorCode error) {
		switch (error) {
		case TRANSACTION_CANCEL_BUTTON:
			MiddlewareState.lastError = UE_ERROR.TRANSACTION_CANCEL_BUTTON;
			break;
		case TRANSACTION_CARD_REMOVED:
			MiddlewareState.lastError = UE_ERROR.TRANSACTION_CARD_REMOVED;
			break;
		case MP200_COMMAND_TIMEOUT:
			MiddlewareState.lastError = UE_ERROR.MP200_COMMAND_TIMEOUT;
			break;
		case USER_REQUESTED_REBOOT:
			MiddlewareState.lastError = UE_ERROR.USER_REQUESTED_REBOOT;
			break;
		default:
			break;
		}
		MiddlewareState.returnResults = true;
		finishTransaction();
	}

	/**
	 * Cancels the timer, marks the transaction as finishing, then reports through
	 * onTransactionComplete and runs cleanup. With returnResults false, it reports
	 * gatewayTransResults or, if there are none, only cleans up without a report. With
	 * returnResults true, it prefers settlementResults and falls back to gatewayTransResults. Each
	 * reporting branch builds the result before cleanup resets MiddlewareState. They differ in
	 * what they log and in whether the callback runs before or after cleanup.
	 */
	private void finishTransaction() {
        logWithTag(tag, "Finish Transaction called"); 
		if (timeoutTask != null) {
			timeoutTask.cancel();
			logWithTag(tag, "Canceling timeout");
		}
		
		updateStatus(TRANS_STATUS.TRANSACTION_FINISHING);
        
        MiddlewareState.transFinishing = true;

        HashMap<String, String> tmpGatewayTransResults;
        String rawResponse;
        if (!MiddlewareState.returnResults) {
            logDebug("UEM_Singleton.returnResults = false, Results Already Sent");
	        if (MiddlewareState.gatewayTransResults == null) {
		        logDebug("Gateway Trans Results are null - cleanup");
		        cleanup();
		        logMessage("Transaction Finished");
		        logDebug("****************************************************************\n" +
				        "*                                                              *\n" +
				        "*                       FINISHED Transaction                   *\n" +
				        "*                                                              *\n" +
				        "****************************************************************\n");
		        return;
	        }
	        tmpGatewayTransResults = MiddlewareState.gatewayTransResults;
	        rawResponse = MiddlewareState.gatewayRawResponse;
        } else {
        	logDebug("-------Using Settlement Results");
			tmpGatewayTransResults = MiddlewareState.settlementResults;
			rawResponse = MiddlewareState.settlementGatewayRawResponse;
        }
		logDebug("-------LocalResults Null?" + (tmpGatewayTransResults == null));
		if (tmpGatewayTransResults == null) {
			tmpGatewayTransResults = MiddlewareState.gatewayTransResults;
			rawResponse = MiddlewareState.gatewayRawResponse;
		}
        logDebug("-------LocalResults Null?" + (tmpGatewayTransResults == null));
        logMessage("Getting Transaction Results");
        
        // Track data is removed from authTags before the result is built.
        if (MiddlewareState.authTags != null) {
	        MiddlewareState.authTags.remove("trackdata");
        }
		
		// entryMode is passed as its name, or as "null" when unset.
		TransactionResultBuilder builder = new TransactionResultBuilder(tmpGatewayTransResults, MiddlewareState.authTags, MiddlewareState.transInfo, null, MiddlewareState.entryMode + "", MiddlewareState.transStatus, MiddlewareState.lastError);
        builder.setRawResponse(rawResponse);

        logWithTag(tag, "Settlement Sent? = " + settlementSent);
		if (tmpGatewayTransResults == null) {
			updateStatus(TRANS_STATUS.TRANSACTION_FINISHED);
            logDebug("GenTrans 1");
			middleware.onTransactionComplete(builder.buildResult());
			MiddlewareState.transStarted = false;
			MiddlewareState.transFinished = true;
			cleanup();
	        logMessage("Transaction Finished");
	        logDebug("****************************************************************\n" +
			        "*                                                              *\n" +
			        "*                       FINISHED Transaction                   *\n" +
			        "*                                                              *\n" +
			        "****************************************************************\n");
			return;
		}
		else if (tmpGatewayTransResults.get("UMerror") != null && tmpGatewayTransResults.get("UMerror").toUpperCase().equals("REVERSED")) {
			// UMerror was matched after upper-casing, so reversed and REVERSED both lead here.
			logMessage("Transaction was a reversal");
			String error = tmpGatewayTransResults.get("UMerror");
			logMessage("Transaction Finished: " + "\n"
					+ "UMerror = " + error + "\n"
					+ " UMrefNum = " + refNum + "\n "
			);
			updateStatus(TRANS_STATUS.TRANSACTION_FINISHED);
			MiddlewareState.transStarted = false;
			MiddlewareState.transFinished = true;
			UEMTransactionResult transResult = builder.buildResult();

			cleanup();
            logDebug("calling onTransactionComplete() - GenTrans 1");
			middleware.onTransactionComplete(transResult);
            logMessage("Transaction Finished");
	        logDebug("****************************************************************\n" +
			        "*                                                              *\n" +
			        "*                       FINISHED Transaction                   *\n" +
			        "*                                                              *\n" +
			        "****************************************************************\n");
            return;
        }
		else if (tmpGatewayTransResults != null && tmpGatewayTransResults.get("UMrefNum") != null) {

			logMessage("Transaction Almost Complete\n");
            String error = tmpGatewayTransResults.get("UMerror");
            String refNum = tmpGatewayTransResults.get("UMrefNum");
            
			String message = "\nTransaction Finished: " + "\n"
					+ "UMerror = " + error + "\n"
					+ " UMrefNum = " + refNum +  "\n ";
            
            // ICC data is logged only when the transaction wasn't finished as a swipe; otherwise a
            // fallback note may be added.
            if (!swipeFinished && tmpGatewayTransResults.get("UMiccdata") != null) {
                message += "icc Data = " + tmpGatewayTransResults.get("UMiccdata") + "\n ";
            } else if (isFallback) {
                message += "Is Fallback\n ";
            }
            
            // The CVM result from tag 9F34 is added to the log when the reader reported that tag.
            if (MiddlewareState.authTags != null && MiddlewareState.authTags.containsKey("9F34")) {
                int cvmcode = HexDump.breakDown9F34(MiddlewareState.authTags.get("9F34"));
                message += "CVM Result = " +HexDump.translateCVMResults(cvmcode) + "\n";
                message += "CVM 9F34 = " + MiddlewareState.authTags.get("9F34") + "\n ";
            }
			
			logMessage(message);
			
			UEMTransactionResult transResults;
			
			MiddlewareState.transStarted = false;
			MiddlewareState.transFinished = true;
			logDebug("TransComplete 1 - cleanup");
			transResults = builder.buildResult();
			cleanup();
			
			logDebug("calling onTransactionComplete() - GenTrans 2");
            middleware.onTransactionComplete(transResults);
            logMessage("Transaction Finished");
	        logDebug("****************************************************************\n" +
			        "*                                                              *\n" +
			        "*                       FINISHED Transaction                   *\n" +
			        "*                                                              *\n" +
			        "****************************************************************\n");
            return;
        }
		
        logMessage("Results not null ");
        UEMTransactionResult transResults;
		MiddlewareState.transStarted = false;
		MiddlewareState.transFinished = true;
		logDebug("TransComplete 2 - cleanup");
		transResults = builder.buildResult();
		cleanup();
		logDebug("calling onTransactionComplete() - GenTrans 3");
		middleware.onTransactionComplete(transResults);
	    logMessage("Transaction Finished");
		logDebug("****************************************************************\n" +
				"*                                                              *\n" +
				"*                       FINISHED Transaction                   *\n" +
				"*                                                              *\n" +
				"****************************************************************\n");
    }
    
	/**
	 * Records the current status, so cancelGracefully can tell whether a partial approval was
	 * waiting, then switches to the cancel status, which runs cancelGracefully through
	 * updateStatus. The block and updateStatus lock the same object, so no other updateStatus call
	 * on this controller runs between the two steps.
	 */
	void onUserCancel() {
        logMessage("User Requested Cancel");
		synchronized (this) {
			statusBeforeCancel = MiddlewareState.transStatus;
			updateStatus(TRANS_STATUS.TRANSACTION_USER_REQUESTED_CANCEL);
		}
	}

	/**
	 * Switching to the card-removed status runs cancelGracefully through updateStatus.
	 */
	void onCardRemoved() {
        logMessage("User Removed Card");
		synchronized (this) {
			updateStatus(TRANS_STATUS.TRANSACTION_CARD_REMOVED);
		}
	}

	/**
	 * Sends the reader an empty payload as its cancel, and does nothing unless cancelPending was
	 * set by the caller or earlier, for example by the timeout task.
	 */
	private void sendCancel() {
        logMessage("Really Cancel The Transaction? " + cancelPending); 
		if (cancelPending) {
			byte[] emptyPayload = EmvCommandBuilder.emptyPayload();
			
			updateStatus(TRANS_STATUS.TRANSACTION_CANCEL_REQUESTED);
			sendToDevice(emptyPayload);
			MiddlewareState.transStarted = false;
        }
    }

	/**
	 * Continues after the application answers the partial-auth prompt, restarting the timer that
	 * checkPartialAuth stopped. For chip answers, tag 8A is set to "3030" when the partial amount
	 * is accepted and to "3035" when it is refused, and the ICC data goes back to the card.
	 * Answers without ICC data, or whose ICC data isn't valid JSON, go through finalizeWithMp200.
	 * Missing gateway results raise GATEWAY_RESULTS_NULL.
	 */
	void onPartialResults(boolean authorized) {
		logMessage("Partial Results Received");
		logDebug("Starting timeout task for " + MiddlewareState.middlewareTimeout);
		startTimeoutTask(MiddlewareState.middlewareTimeout);
		updateStatus(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS);
        if (MiddlewareState.gatewayTransResults == null) {
                logDebug("No Gateway Results or transaction finished on Partial Results In.");
                logMessage("Report this error:  Gateway Transaciton Results are null");
            handleException(new MiddlewareException2(ErrorCode.GATEWAY_RESULTS_NULL, "Report this error:  Gateway Transaciton Results are null at partialResultsIn() "));
                return;
        }
		try {
            if (MiddlewareState.gatewayTransResults.containsKey("UMiccdata")) {
                JSONObject iccData = new JSONObject(MiddlewareState.gatewayTransResults.get("UMiccdata"));
                if (authorized) {
                		logDebug("User approved partial auth");
                		iccData.put("8A", "3030");
                		finalizeIcc(iccData.toString(), null);
                }
                else {
                		logDebug("User did not approve partial auth");
            			iccData.put("8A", "3035");
            			finalizeIcc(iccData.toString(), null);
            	}
            }
            else {
                logDebug("Not ICC Transaction but partial auth anyway, this is okay");
                finalizeWithMp200(MiddlewareState.gatewayTransResults, null);
            }
        } catch (JSONException e) {
            logDebug("Not ICC Transaction but partial auth anyway, this is okay");
			try {
				finalizeWithMp200(MiddlewareState.gatewayTransResults, null);
			} catch (MiddlewareException2 e2) {
				handleException(e2);
			}
		} catch (MiddlewareException2 e) {
			handleException(e);
        }
	}

	/**
	 * Resets the per-transaction state and MiddlewareState, except while changeInterface is set,
	 * so a contactless attempt's results survive until the reader is restarted without
	 * contactless. The command becomes the marker that makes onResponse drop late answers.
	 * this.transInfo, keyed and promptTip are kept for restartTransaction.
	 */
	void cleanup() {
		if (!MiddlewareState.changeInterface) {
            logMessage("CLEAN CLEAN CLEAN CLEAN");
			inProgress = false;
			MiddlewareState.returnResults = false;
			cancelPending = false;
		    timedOut = false;
			isFallback = false;
			MiddlewareState.transInfo = null;
			host = null;
			tip = null;
			tax = null;
			invoice = null;
	        swipeFinished = false;
		    settlementSent = false;
			MiddlewareState.authTags = null;
			MiddlewareState.command = "REFRESHED AND NOT RESET";
			refNum = null;
			MiddlewareState.transStarted = false;
			MiddlewareState.transFinished = true;
		    settlementSent = false;
			logDebugWithTag(tag, "CLEANUP TRANSACTION CALLED!!");
			MiddlewareState.resetAll();
			updateStatus(TRANS_STATUS.TRANSACTION_IDLE);
		}
	}

	/**
	 * Status text goes to the application only when a callback exists.
	 */
	private void showStatus(String message) {
		if (middleware != null) {
			middleware.onStatusChanged(message);
		}
	}

	/**
	 * Stores the new status before reacting, so cancelGracefully sees it. A user cancel sets
	 * userRequestedCancel and cancels, card removal cancels, idle is silent, and any other status
	 * is shown as text. synchronized orders status changes with onUserCancel and onCardRemoved,
	 * and cancelGracefully runs while the lock is held.
	 */
	private synchronized void updateStatus(TRANS_STATUS newStatus) {
		MiddlewareState.setTransStatus(newStatus);
		logMessage("Transaction Progress Changed:" + newStatus.text);
        switch (newStatus) {
        case TRANSACTION_USER_REQUESTED_CANCEL:
        	logMessage("updateTransactionStatus(): " + newStatus);
			MiddlewareState.userRequestedCancel = true;
	        cancelGracefully();
        	break;
        case TRANSACTION_CARD_REMOVED:
            cancelGracefully();
            break;
	    case TRANSACTION_IDLE:
		    break;
        default:
		    showStatus(newStatus.text);
            break;
        }
    }

	private void sendToDevice(byte[] input) {
		device.onSendBytes(input);
	}

	/**
	 * A device error cancels first and then reports its code through handleError.
	 */
	void onDeviceException(MiddlewareException2 e) {
		logDebug("Base Midleware Exception from Device Class caught");
		logDebug("Reason:" + e.getDevReason() + "");
		cancelGracefully();
		handleError(e.getErrorCode());
	}

	/**
	 * Acts on the current status. While a request is in flight, it sets cancelPending and
	 * re-checks every 500 ms by calling itself until the status changes. A user cancel voids a
	 * waiting partial approval or else cancels on the reader, and partial states void. Finalizing
	 * states go to finishUnlessCancelled, change-interface and finished states send the cancel,
	 * and starting states ignore further reader data, cancel and finish with results. Idle and
	 * finishing do nothing.
	 */
	void cancelGracefully() {
		logMessage("Trying to kill transaction gracefully");
		if (timeoutTask != null) {
			logDebug("Cancelling timer");
			timeoutTask.cancel();
		}

		logMessage("Cancel requested at status: " + MiddlewareState.transStatus);
		switch (MiddlewareState.transStatus) {
		case SENDING_AUTHORIZATION_GATEWAY:
        case SENDING_AUTH_ONLY:
		case TRANSACTION_CANCELLED:
        case SENDING_RECEIPT_REQUEST:
		case SENDING_CC_DECLINE:
		case SENDING_CAPTURE:
		case SENDING_CC_CREDIT:
		case TRANSACTION_CANCEL_REQUESTED:
			logMessage("Waiting to cancel");
			cancelPending = true;
			try {
				// The sleep blocks the calling thread, which may be the Timer thread or a thread
				// holding this object's lock through updateStatus.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logMessage("Thread interrupted while waiting for transaction to complete");
			}
			cancelGracefully();
			break;
		case TRANSACTION_USER_REQUESTED_CANCEL:
			cancelPending = true;
			MiddlewareState.userRequestedCancel = true;
			if (statusBeforeCancel == TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER || statusBeforeCancel == TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL) {
				startVoidRelease(MiddlewareState.transInfo, MiddlewareState.refNum);
				break;
			}
			sendCancel();
			break;
        case RECEIVED_PARTIAL_APPROVAL:
        case RECEIVED_PARTIAL_WAITING_USER:
        case RECEIVED_PARTIAL_APPROVAL_RESULTS:
        		 cancelPending = true;
        		 startVoidRelease(MiddlewareState.transInfo, MiddlewareState.refNum);
         	   break;
        case TRANSACTION_FINALIZING_REFUND:
        case TRANSACTION_FINALIZING_MANUAL:
        case TRANSACTION_CARD_REMOVED: 
        case AUTHORIZING_ICC:
		case TRANSACTION_FINALIZING_DIPPED:
		case TRANSACTION_FINALIZING_CONTACTLESS:
        case RECEIVED_RESULTS_FROM_GATEWAY:
        	finishUnlessCancelled();
			break;
		case TRANSACTION_IDLE:
		case TRANSACTION_FINISHING:
			logDebug("Transaction already finishing or idle");
			break;
		case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
		case TRANSACTION_FINISHED:
			sendCancel();
			break;
		case TRANSACTION_STARTED:
		case TRANSACTION_STARTED_ON_READER:
		case TRANSACTION_STARTING:
			MiddlewareState.ignoreData = true;
			MiddlewareState.returnResults = true;
			sendCancel();
			finishTransaction();
			break;
		default:
			logDebug("TransStatus not recognized: " + MiddlewareState.transStatus);
			break;
		}
	}

	/**
	 * Decides between finishing and voiding from the stored gateway result. No result, or no
	 * UMresult, finishes, and P voids. A voids when the user asked to cancel or the entry mode
	 * can't finish offline, and finishes otherwise. Any other result finishes. The voids set
	 * returnResults, so a result is reported after the void answer.
	 */
	private void finishUnlessCancelled() {
		logMessage("finishUnlessUserRequestedCancel called");
		if (MiddlewareState.gatewayTransResults == null) {
			logMessage("UEM_Singleton.gatewayTransResults == null");
			finishTransaction();
		} else if (!MiddlewareState.gatewayTransResults.containsKey("UMresult")) {
			logMessage("!UEM_Singleton.gatewayTransResults.containsKey(\"UMresult\")");
			finishTransaction();
		} else if (MiddlewareState.gatewayTransResults.get("UMresult").equals("P")) {
			logMessage("UEM_Singleton.gatewayTransResults.get(\"UMresult\").equals(\"P\")");
			cancelPending = true;
			MiddlewareState.returnResults = true;
			startVoidRelease(MiddlewareState.transInfo, MiddlewareState.refNum);
		} else if (MiddlewareState.gatewayTransResults.get("UMresult").equals("A")) {
			logMessage("UEM_Singleton.gatewayTransResults.get(\"UMresult\").equals(\"A\")");
			if (MiddlewareState.userRequestedCancel) {
				cancelPending = true;
				MiddlewareState.returnResults = true;
				startVoidRelease(MiddlewareState.transInfo, MiddlewareState.refNum);
			} else if (canFinishOffline()) {
				finishTransaction();
			} 
			else {
			cancelPending = true;
			MiddlewareState.returnResults = true;
			startVoidRelease(MiddlewareState.transInfo, MiddlewareState.refNum);
		    }
		} else {
			finishTransaction();
		}
	}

	/**
	 * Contactless chip answers may finish offline only without issuer scripts. Swiped, fallback,
	 * manual and MSD entries always may, and contact chip, NONE and UNKNOWN never may.
	 */
	private boolean canFinishOffline() {
		switch (MiddlewareState.entryMode) {
		case ICC_CTLS:
			return !hasIssuerScripts(MiddlewareState.gatewayTransResults);
		case MSD_CTLS:
		case MSR_SWIPED:
		case FALLBACK_NOAPPS:
		case FALLBACK_NOREAD:
		case MANUAL:
			return true;
		case NONE:
		case ICC_CONTACT:
		case UNKNOWN:
		default:
			return false;
		}  
	}

    /**
     * True when the answer's UMiccdata parses as JSON with key 71, 72 or 89; a null map, missing
     * data or invalid JSON gives false.
     */
    private boolean hasIssuerScripts(HashMap<String, String> result) {
        if (result != null) {
            if (result.containsKey("UMiccdata")) {
                logDebug("Parsed Results does contain ICC data");
                try {
                    JSONObject iccData = new JSONObject(result.get("UMiccdata"));
	                if (iccData.has("71") || iccData.has("72") || iccData.has("89")) {
		                logDebug("Issuer Scripts detcted");
		                return true;
	                }
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

	/**
	 * Ignored, returning false, outside a running transaction, including once finishing has begun.
	 * The listed codes become lastError and cancel the transaction, and NO_ERROR_FINISH finishes
	 * it. Other codes go to the device's onError and return false.
	 */
	public boolean handleError(ErrorCode errorCode) {
		if (!MiddlewareState.transStarted || MiddlewareState.transFinished || MiddlewareState.transFinishing) {
			logMessage("Transaction not started but error was encountered: " + errorCode + " : " + errorCode.description);
			return false;
		}
        switch (errorCode) {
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
			MiddlewareState.lastError = toUserError(errorCode);
            cancelGracefully();
            return true;
        case NO_ERROR_FINISH:
            finishTransaction();
            return true;
	    default:
		    logMessage("MPTL Unhandled error, sending to device obj : " + errorCode.description);
		    device.onError(toUserError(errorCode));
		    return false;
        }
    }
}
