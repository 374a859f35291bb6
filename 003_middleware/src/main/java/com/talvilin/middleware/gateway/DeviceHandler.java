package com.talvilin.middleware.gateway;

import android.os.Handler;
import android.os.Message;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UEMConstants;

/**
 * Runs on the looper it is bound to and routes connection messages by msg.what: 1 state change
 * (state in arg1), 2 data read, 3 data written, 4 device name, 5 toast, 6 connection failed, 7
 * connection lost. Any other value is ignored.
 */
class DeviceHandler extends Handler {
    private final OnLog onLog;
    private UpdateCallback reader;
	private final Device errorListener;
    private final DeviceEvents callback;

    private LogHelper logger;
    boolean debugEnabled = false;

    private int ignoredCount = 0;
	private final String tag = DeviceHandler.class.getSimpleName();

	/**
	 * A null reader leaves the field null, so writeOk, onChunkReceived and onRebootHappening need
	 * setUpdater to have supplied a reader first.
	 */
	DeviceHandler(DeviceEvents cb, OnLog logListener,
                  UpdateCallback reader, Device cardReader) {
		//set listeners
		this.errorListener = cardReader;
		callback = cb;
        onLog = logListener;

        //set reader reference
        if(reader!=null)
            this.reader = reader;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1: // state change
				int i = msg.arg1;
				logClassInfo("State Change..");
				logClassDebug("State Change..");
				switch (i) {
					case -3:
                        callback.onDisconnected();
                        // While MiddlewareState.isUpdating is set, connection drops still reach
                        // onDisconnected or onConnectionFailed but raise no transaction error.
                        // Every branch that reports one uses the same guard.
                        if (!MiddlewareState.isUpdating)
                            callback.dispatchTransactionError(ErrorCode.CONNECTION_LOST, true);
                        logClassInfo("Connection Failed");
						break;
					case -2:
						logClassInfo("..Connected");
						logClassDebug("Connected..");
						callback.onReady();
						break;
					case -1:
						logClassInfo("..Connecting");

						break;
			        case 0:
			        	logClassInfo("..Disconnected, state_none");
						if (!MiddlewareState.isUpdating)
                            callback.dispatchTransactionError(ErrorCode.CONNECTION_FAILED, true);
			        	break;
			        // States 6 and 7 repeat top-level messages 6 and 7, so either path gives the
			        // same callbacks.
			        case 6:
                        callback.onConnectionFailed();
                        if (!MiddlewareState.isUpdating)
                            callback.dispatchTransactionError(ErrorCode.CONNECTION_FAILED, true);
                        logClassInfo("Connection Failed");
			        	break;
			        case 7:
                        callback.onDisconnected();
                        if (!MiddlewareState.isUpdating)
                            callback.dispatchTransactionError(ErrorCode.CONNECTION_LOST, false);
						logClassInfo("Connection Lost");
			        	break;
			        default:
			        	logClassDebug("State Unknown" + i);
			        	break;
				}
				break;
			case 4: // device name
				String deviceName = (String) msg.obj;
				logClassInfo("Device Name " + deviceName);
				
				break;
			case 5: // toast
				logClassInfo("Message Toast");
				break;
			case 6: // connection failed
                logClassInfo("Connection Failed");
                logClassDebug("calling back onConnectionFailed");
                callback.onConnectionFailed();
				if (!MiddlewareState.isUpdating)
                    callback.dispatchTransactionError(ErrorCode.CONNECTION_FAILED, true);
				//tell application we failed connecting, ready to try again
				break;
			case 7: // connection lost
                callback.onDisconnected();
				if (!MiddlewareState.isUpdating)
                    callback.dispatchTransactionError(ErrorCode.CONNECTION_LOST, false);
				logClassInfo("Connection Lost");
				break;
			case 2: // data read
				logTaggedDebug(tag, "Message Read");
				// ignoredCount counts reads dropped in a row and is cleared only by an accepted
				// read. The first dropped read sends a cancel. The second is taken as the reply to
				// it and restarts the transaction. Later ones are only logged.
				if (!MiddlewareState.ignoreData) {
					ignoredCount = 0;
					handleReadMessage(msg);
				} else {
					ignoredCount++;
					logClassDebug("Got data after a disconnect and ignoreData is true. \n" +
							"Message ignored, sending cancel trans, may result in Host Error message.");
					switch (ignoredCount) {
						case 1:
							callback.sendCancelCommand();
							break;
						case 2:
							logClassDebug("Got message back after sending cancel, ok to restart transaction");
                            callback.onRestartTransaction();
							break;
						default:
							logClassDebug("Still ignoring.." + ignoredCount);
					}
				}
				break;
			case 3: // data written
				logTaggedDebug(tag, "Written, waiting for read");		
				break;
		}
	}

	private void handleReadMessage(Message msg) {
		//get the amount of bytes being returned from read
		int bytes = msg.arg1;
		// arg1 holds the byte count and obj the byte array. A count of zero or less drops the
		// message without decoding.
		ResponseMessage msgResponse = null;
		if (bytes > 0) {
			//return data is byte[]
			byte[] buffer = (byte[]) msg.obj;

			try {
				//filter transaction specific things from response
				msgResponse = decodeResponse(buffer);
			} catch (MiddlewareException2 e) {
				// NO_ERROR_FINISH is how a finished contactless read arrives, not a failure. If
				// the interface is not changing and the transaction already went online, the read
				// ends here. Otherwise the parsed tags in MiddlewareState.authTags are handed over
				// for an interface change.
				if (e.getErrorCode() == ErrorCode.NO_ERROR_FINISH) {
					e.printStackTrace();
					logClassInfo("Let the transaction finish");
					logClassDebug("Change interface? " + MiddlewareState.changeInterface);
					logClassDebug("Sent Trans Online?" + MiddlewareState.sentTransOnline);
					if (!MiddlewareState.changeInterface && MiddlewareState.sentTransOnline) {
						logClassDebug("Change interface false");
                        callback.onContactlessFinished();
						return;
					} else {
						logClassDebug("ChangeInterface is true");
						callback.onChangeInterfaceFromContactless(MiddlewareState.authTags);
					}
					return;
				} else {
					logClassDebug("Skipped reading message for error - " +
                            e.getErrorCode().description);
                    // Any other decode error goes to the Device listener, not the event callback,
                    // and the response is dropped.
                    errorListener.dispatchTransactionError(e.getErrorCode(), false);
				}
				return;
			}
			if (msgResponse == null) {
				return;
			}
			
			//is it a write/read result or a regular response?
			if (msgResponse.isWriteResult()) {
				if (msgResponse.getResultCode() == 0) {
					reader.writeOk(true);
				} else {
					reader.writeOk(false);
				}
				return;
			}

			//get the command number for easier state checking and filtering
			int t = msgResponse.getCommand();
			
			//check to see if there is a fallback
			checkFallback(msgResponse, t, MiddlewareState.getInstance());
			
			//dispatch responseMessage to callbacks
			dispatchResponse(t, msgResponse);
		}
	}

	private void dispatchResponse(int t, ResponseMessage msgResponse) {
		// Command numbers match those ResponseMessage decodes. -1337 is its ABORT_CODE, and 52, 53
		// and 54 all send the response online.
		switch (t) {
			case -1337:
                callback.onMagSwipeComplete();
				break;
			case 0:
				logClassDebug("Read or write result");
				break;
			case 42:
                callback.onIccOfflineApproval(msgResponse);
				break;
			case 43:
                callback.onIccOfflineDecline(msgResponse);
				break;
			case 44:
                callback.onNfcOfflineApproval(msgResponse);
				break;
			case 45:
                callback.onNfcOfflineDecline(msgResponse);
				break;
			case 46:
                callback.onSeePhoneNFC(msgResponse);
				break;
			case 52:
			case 53:
			case 54:
                callback.goOnline(msgResponse);
				break;
			case 242:
				callback.mergeDeviceInfo(msgResponse.getFields());
				break;
			default:
				logClassDebug("Unknown Response, cannot process yet: " + t);
				break;
		}
	}
	
	private void checkFallback(ResponseMessage msgResponse, int t, MiddlewareState ms) {
		logClassDebug("Is Fallback? "+msgResponse.isFallback());
		if (!msgResponse.isFallback()) {
			ms.setFallback(false);
		}
	}

	/**
	 * This method will parse the return from the read callback and determine what
	 * action need to be taken (device specific or middleware) and send the data to
	 * the appropriate handling class.
	 *
	 * @param buffer : byte array that is being read back
	 */
	private ResponseMessage decodeResponse(byte[] buffer) throws MiddlewareException2 {
		// The decoder yields null, a ResponseMessage, an Object[] of {ResponseMessage,
		// CardReadMode}, or an ErrorCode. Only a plain ResponseMessage passes through
		// checkResponse. The Object[] one reports its entry mode first and is returned as is.
		logClassDebug("Trying to decode and filter MP200 response");
		String filtered = null;
		String hexString = null;

		//decode the message
		Object response = new MessageDecoder().decode(buffer);
		//check types of returns
		if (response == null) {
			logClassInfo("Error decoding, MP200 response is null or error handled");
			return null;
		} else if (response instanceof ResponseMessage) {
			ResponseMessage checkParsedMsg = (ResponseMessage) response;
			return (checkResponse(checkParsedMsg)) ? null : checkParsedMsg;
		} else if (response instanceof Object[]) {
			Object[] msgObjects = (Object[]) response;
			//first item is the ResponseMessage and second is the entry mode
			ResponseMessage msg = (ResponseMessage) msgObjects[0];
			UEMConstants.CardReadMode notice = (UEMConstants.CardReadMode) msgObjects[1];
			logClassInfo("Entry Mode Revealed: " + notice);
            callback.onEntryMethodRevealed(notice);
			return msg;
		} else if (response instanceof ErrorCode) {
			ErrorCode ec = (ErrorCode)response;
			logClassInfo("Error decoding MP200 response: " + ec.description);
			// handleError either notifies callbacks, in which case null is returned, or throws
			// MiddlewareException2 up to handleReadMessage.
			handleError(ec);
			return null;
		} else {
			return null;
		}
	}

	private void handleError(ErrorCode ec) throws MiddlewareException2 {
		logTagged(tag + ", handleError()", "ErrorText = " + ec.description);
		switch (ec) {
		case MP200_DEVICE_RESET:
			reader.onRebootHappening();
			break;
		case MP200_TRANSACTION_ERROR:
		case TRANSACTION_CARD_ERROR:
		case TRANSACTION_CANCEL_BUTTON:
		case TRANSACTION_CARD_REMOVED:
		case MP200_COMMAND_TIMEOUT:
		case MP200_HOST_CANCEL:
			callback.onTransactionCancelled(ec);
			break;
		case LOW_BATTERY:
            callback.dispatchTransactionError(ErrorCode.LOW_BATTERY, true);
			break;
		case INVALID_COMMAND:
			// During a version check an invalid command is an answer rather than a failure. It
			// marks the version incompatible and reports the write as failed instead of throwing.
			if (MiddlewareState.versionCheck) {
				logClassInfo("Version not compatible with command");
				MiddlewareState.versionIncompatible = true;
				reader.writeOk(false);
				break;
			}
			throw new MiddlewareException2(ec);
		case INVALID_MAG_STRIPE:
		case SECURITY_ERROR:
		case LRC_ERROR_B:
		case INVALID_PARAMETER:
		case INVALID_KEY:
		case INVALID_FILE:
		case UNKNOWN_B_ERROR:
		case UNKNOWN_F_ERROR:
		case UNKNOWN_A_ERROR:
		case MP200_SYSTEM_ERROR:
		case MP200_TAMPERED:
			throw new MiddlewareException2(ec);
		default:
			throw new MiddlewareException2(ErrorCode.UNHANDLED_ERROR, "Unhanded error: " + ec);
		}
	}

	/** 
	 * Occasionally the ueResponse will contain information that does not process correctly or something
	 * has happened to the connection. This method checks for those conditions and will return true
	 * if an error is detect. This keeps us from going ahead and trying to process if we don't need to
	 *
	 * @param msgResponse The possible response that the device may have returned.
	 * @return True if an error has occurred or the response means to stop trying to process
	 */
	private boolean checkResponse(ResponseMessage msgResponse) throws MiddlewareException2 {
		//if the msgResponse (after all of it's parsing) is null, error out and tell apps
		if(msgResponse == null) {
			// A true result means the caller drops the response. Write and read results are
			// consumed first so they are never reported as errors, and the decoded check comes
			// last.
			logClassInfo("MP200 Response not decoded");
			callback.dispatchTransactionError(ErrorCode.ERROR_DECODING_MP200, false);
			return true;
		} else if (msgResponse.isFinished()) {
			// This is thrown rather than returned so handleReadMessage can tell a finished
			// contactless read from a dropped response.
			throw new MiddlewareException2(ErrorCode.NO_ERROR_FINISH, "finish contactless");
		} else {
			//check the response for a write/read result and do minimal processing
			if (checkWriteRead(msgResponse)) {
				return true;
			}
			//check for an error flag on the msgResponse object
			if (msgResponse.hasErrorFlag()) {
				logClassInfo("MP200 Resposne has Error..");
				callback.dispatchTransactionError(msgResponse.getError(), false);
				return true;
			}
			//check to see if the response was decoded
			if (!msgResponse.isDecoded()) {
				logClassDebug(tag + " MP200 Response not decoded");
				callback.dispatchTransactionError(ErrorCode.ERROR_DECODING_MP200, false);
				return true;
			}
		}
		return false;
	}

	private boolean checkWriteRead(ResponseMessage msgResponse) {
		logClassDebug("checkWriteReadResult");
		if (msgResponse.isWriteResult()) {
			logClassDebug("Is write result");
			// Result code 0 means the write succeeded. Any other value is reported as a failure.
			if (msgResponse.getResultCode() == 0) {
				reader.writeOk(true);
			} else {
				reader.writeOk(false);
			}
			return true;
		} else if (msgResponse.isReadResult()) {
			logClassDebug("is read result");
            reader.onChunkReceived(msgResponse.getPendingCode(),
                    msgResponse.getData(), msgResponse.isIgnoreData());
			return true;
		}
		return false;
	}

	//logging function for all debugging flags
	private void logTagged(String sender, String errorString) {
		// Logging happens only while debugEnabled is set. The LogHelper is created on first use,
		// so turning the flag on needs no setup.
		if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(onLog);
			logger.logInfo(sender, errorString);
		}
	}
	private void logTaggedDebug(String sender, String errorString) {
		if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(onLog);
			logger.logDebug(sender, errorString);
		}
	}
	private void logClassInfo(String error) {
		if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(onLog);
			logger.logInfo(this.getClass().getSimpleName(), error);
		}
	}

	private void logClassDebug(String info) {
		if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(onLog);
			logger.logDebug(this.getClass().getSimpleName(), info);
		}
	}

	//this is to update the UpdateCallback object after an update has occurred in the case of a restart
	//where the old UpdateCallback reference is no longer valid
	void setUpdater(UpdateCallback reader) {
		this.reader = reader;
	}
}
