/*
 * Receives messages posted to an Android Handler and turns them into listener calls, with msg.what
 * choosing the kind. Kind 1 carries a connection state code in arg1, kind 2 carries device bytes
 * in obj, and kinds 3 to 7 are either logged or report a failed or lost connection. Device bytes
 * go through handleResponse, which decodes them with ResponseDecoder and filters out errors,
 * finished transactions and write or read-progress results. It then applies the contactless
 * fallback rule and dispatches the reply by command code. Shared SdkState flags steer this path:
 * isUpdating silences connection errors, ignoreData drops incoming data, and changeInterface,
 * sentTransOnline and authTags decide what a finished transaction reports.
 */
package com.talvilin.middleware.device;

import android.os.Handler;
import android.os.Message;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.CardEntryMode;

/**
 * Handles connection state changes and device responses posted to this handler
 * and forwards them as events to the device listeners.
 */
class MessageHandler extends Handler {
    private final DeviceEvents deviceEvents;
    private final String tag = MessageHandler.class.getSimpleName();
    private final ErrorListener errorListener;
    private final OnLog logListener;
    /**
     * Not final, and it stays null when the constructor gets null. Every resultListener call below
     * needs it set, either here or through setResultListener.
     */
    private UpdateListener resultListener;
    /**
     * Counts data messages dropped in a row while SdkState.ignoreData is set; the next accepted
     * message resets it to 0.
     */
    private int ignoredCount = 0;
    private TraceLogger logger;


    MessageHandler(DeviceEvents deviceEvents, OnLog logListener, UpdateListener resultListener, ErrorListener errorListener) {
        this.errorListener = errorListener;
        this.deviceEvents = deviceEvents;
        this.logListener = logListener;
        if (resultListener != null) {
            this.resultListener = resultListener;
        }
    }



    /**
     * Runs on the looper the Handler is bound to, so every listener call made from here happens on
     * that thread.
     */
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 1: // state change

                int state = msg.arg1;
                logInfo("State Change..");
                logDebug("State Change..");
                // Each failure and loss state below reports through onEventReceived only when no
                // update is running, while onFinish and onInit are called regardless.
                switch (state) {
                    case -2:
                        logInfo("..Connected");
                        logDebug("Connected..");
                        deviceEvents.onReady();
                        break;
                    case 0:
                        logInfo("..Disconnected, state_none");
                        if(!SdkState.isUpdating) {
                        	deviceEvents.onEventReceived(UpdateError.CONNECTION_FAILED, true);
                        }
                        break;

                    case -1:
                        logInfo("..Connecting");
                        break;
                    // -3 and 7 both finish and report CONNECTION_LOST but pass different flags;
                    // state 6 matches the msg.what 6 handling below.
                    case -3:
                        deviceEvents.onFinish();

                    	if(!SdkState.isUpdating) {
                    		deviceEvents.onEventReceived(UpdateError.CONNECTION_LOST, true);
                    	}
                		logInfo("Connection Failed");
                        break;
                    case 7:
                		deviceEvents.onFinish();

                    	if(!SdkState.isUpdating) {
                    		deviceEvents.onEventReceived(UpdateError.CONNECTION_LOST, false);
                    	}
                		logInfo("Connection Lost");
                    	break;
                    case 6:
                        deviceEvents.onInit();

                    	if(!SdkState.isUpdating) {
                    		deviceEvents.onEventReceived(UpdateError.CONNECTION_FAILED, true);
                    	}
                		logInfo("Connection Failed");
                    	break;
                    default:
                        logDebug("State Unknown" + state);
                        break;
                }

                break;

            case 2: // message read

            logDebugWithTag(tag, "Message Read");
             // With ignoreData set, the first data message sends onCancel, the second sends
             // onPause, and the third and later are only logged. The next message after ignoreData
             // is cleared sets the count back to 0.
             if (!SdkState.ignoreData) {
             	ignoredCount = 0;
             	handleResponse(msg);
             } else {

             	ignoredCount++;

             	logDebug("Got data after a disconnect and ignoreData is true. \nMessage ignored, sending cancel trans, may result in Host Error message.");
             	switch(ignoredCount) {
             	case 1:
                    deviceEvents.onCancel();
                	break;
                case 2:

             		logDebug("Got message back after sending cancel, ok to restart transaction");

                    deviceEvents.onPause();
             		break;
             	default:
             		logDebug("Still ignoring.." + ignoredCount);
             	}

             }

                break;

            case 5: // toast
                logInfo("Message Toast");
                break;
            case 4: // device name
                String name = (String) msg.obj;
                logInfo("Device Name " + name);
                break;
            case 3: // write
                logDebugWithTag(tag,"Written, waiting for read");
                break;
            // Makes the same calls as state code 6 inside case 1, so both routes give the same
            // result.
            case 6: // connection failed

                logInfo("Connection Failed");
                logDebug("calling back onConnectionFailed");
                deviceEvents.onInit();

                if(!SdkState.isUpdating) {
                	deviceEvents.onEventReceived(UpdateError.CONNECTION_FAILED, true);
                }

                break;
            // Makes the same calls as state code 7 inside case 1.
            case 7: // connection lost

                deviceEvents.onFinish();
                if(!SdkState.isUpdating) {
                	deviceEvents.onEventReceived(UpdateError.CONNECTION_LOST, false);
                }
                logInfo("Connection Lost");
                break;
            default:
                break;
        }



    }
    /**
     * Only messages with a positive arg1 are handled, and obj must be a byte array. An
     * ErrorCodeException from decoding ends here. NO_ERROR_FINISH, which a completed contactless
     * reply raises, sends SdkState.authTags to onStatusMap when the interface changed or the
     * transaction was not sent online. Any other code goes to errorListener.
     */
    private void handleResponse(Message msg) {
        if (msg.arg1 > 0) {
            byte[] data = (byte[]) msg.obj;

            DeviceResponse response = null;
            try {
                response = decodeResponse(data);
            } catch (ErrorCodeException e) {
                if (e.getErrorCode() == UpdateError.NO_ERROR_FINISH) {
                    e.printStackTrace();
                    logInfo("Let the transaction finish");
                    logDebug("Change interface? " + SdkState.changeInterface);

                    logDebug("Sent Trans Online?" + SdkState.sentTransOnline);
                    if (SdkState.changeInterface || !SdkState.sentTransOnline) {
                        logDebug("ChangeInterface is true");
                        deviceEvents.onStatusMap(SdkState.authTags);
                    } else {
                        logDebug("Change interface false");
                    }
                } else {
                    logDebug("Skipped reading message for error - " + e.getErrorCode().message);
                    errorListener.onEventReceived(e.getErrorCode(), false);
                }
                return;
            }
            // Null means decodeResponse already reported or consumed the reply.
            if (response == null) {
                return;
            }
            // Replies from the array branch of decodeResponse skip checkResponse, so write results
            // are checked here too. Code 0 means success and any other code means failure.
            if (response.isWriteResult()) {
                if (response.getWriteResultCode() == 0) {
                    resultListener.onUpdateResult(true);
                } else {
                    resultListener.onUpdateResult(false);
                }
                return;
            }
            int responseCommand = response.getCommand();
            SdkState state = SdkState.getInstance();
            // Fallback runs before dispatch, so the fallback state in SdkState is already updated
            // when listeners receive the reply.
            handleFallback(response, responseCommand, state);
            dispatchResponse(responseCommand, response);
        }

    }
    /**
     * Maps the command code to one listener event. -1337 is the reset code the DeviceResponse raw
     * constructor leaves undecoded. Codes 52 to 54 all start, 242 hands over the device info map
     * built by parseDeviceInfo, and 0 only logs.
     */
    private void dispatchResponse(int responseCommand, DeviceResponse response) {
        switch (responseCommand) {
            case -1337:
            	deviceEvents.onReset();
                break;
            case 0:
                logDebug("Read or write result");

                break;
            case 42:
                deviceEvents.onComplete(response);
                break;
            case 43:
                deviceEvents.onFailed(response);
                break;
            case 44:
                deviceEvents.onCancelled(response);
                break;
            case 45:
                deviceEvents.onProgress(response);
                break;
            case 46:
                deviceEvents.onResponse(response);
                break;
            case 52:
            case 53:
            case 54:
                deviceEvents.onStarted(response);
                break;
            case 242:
                deviceEvents.onResultMap(response.getTags());
            default:
                logDebug("Unknown Response, cannot process yet: " + responseCommand );
                break;
        }
    }
    /**
     * A contactless reply (tag 9F39 equal to 80 in DeviceResponse) always gets the fallback reason
     * "noread". For command 53 the listener first also gets the "noapps" message. Any other reply
     * clears the fallback flag.
     */
    private void handleFallback(DeviceResponse response, int responseCommand, SdkState state) {
        logDebug("Is Fallback? " + response.isContactless());

        if (response.isContactless()) {
            switch (responseCommand) {
                case 53:
                    logDebugWithTag(tag, "Transaction is a Fallback!");
                    deviceEvents.onMessage(response, "noapps");

                    break;
                default:
            }

            logDebugWithTag(tag, "Transaction is a Fallback here!, no read");

            state.setFallbackReason("noread");
        } else {
            state.setFallback(false);
        }
    }
    /**
     * ResponseDecoder can return a DeviceResponse, an array holding a DeviceResponse and a
     * CardEntryMode, or an UpdateError; any other object falls through and returns null. Only the
     * plain DeviceResponse shape passes through checkResponse.
     */
    private DeviceResponse decodeResponse(byte[] data) throws ErrorCodeException {
        logDebug("Trying to decode and filter MP200 response");
        DeviceResponse response = null;
        CardEntryMode entryMode = null;
        Object o = new ResponseDecoder().decodeMessage(data);

        if (o == null) {
            logInfo("Error decoding, MP200 response is null or error handled");
            return null;
        }

        if (o instanceof DeviceResponse) {
            response = (DeviceResponse) o;
            if(checkResponse(response)) return null;
        } else if (o instanceof Object[]) {
            Object[] objects = (Object[]) o;
            // The entry mode goes to onDeviceInfo before handleResponse dispatches the reply
            // itself.
            response = (DeviceResponse) objects[0];
            entryMode = (CardEntryMode) objects[1];
            logInfo("Entry Mode Revealed: " + entryMode);
            deviceEvents.onDeviceInfo(entryMode);
        } else if (o instanceof UpdateError) {
            logInfo("Error decoding MP200 response: " + ((UpdateError) o).message);

            handleError2((UpdateError) o);
            return null;
        }

        return response;
    }

    /**
     * A device-reported error either becomes a listener event and returns normally, in which case
     * decodeResponse returns null, or is thrown as ErrorCodeException for handleResponse to send
     * to errorListener. Any error value not listed throws UNHANDLED_ERROR.
     */
    private void handleError2(UpdateError errorType) throws ErrorCodeException {
        logInfoWithTag(tag + ", " + "handleError()", "ErrorText = " + errorType.message);

        switch (errorType) {
            case MP200_TRANSACTION_ERROR:
            case TRANSACTION_CANCEL_BUTTON:
                deviceEvents.onDeviceEvent(errorType);
                break;
            case TRANSACTION_CARD_ERROR:
            case TRANSACTION_CARD_REMOVED:
                deviceEvents.onDeviceEvent(errorType);
                break;
            case MP200_DEVICE_RESET:
                resultListener.onReset();
                break;
            case INVALID_MAG_STRIPE:
            case SECURITY_ERROR:
            case LRC_ERROR_B:
            case INVALID_COMMAND:
            case INVALID_PARAMETER:
            case INVALID_FILE:
            case INVALID_KEY:
            case UNKNOWN_A_ERROR:
            case UNKNOWN_B_ERROR:
            case UNKNOWN_F_ERROR:
            case MP200_SYSTEM_ERROR:
            case MP200_TAMPERED:
                throw new ErrorCodeException(errorType);
            case MP200_COMMAND_TIMEOUT:
                deviceEvents.onDeviceEvent(errorType);
                break;
            case LOW_BATTERY:
                deviceEvents.onEventReceived(errorType, true);
                break;
            default:
                throw new ErrorCodeException(UpdateError.UNHANDLED_ERROR, "Unhanded error: " + errorType);


        }

    }
    /**
     * Returns true when the reply has been fully handled here and must not be dispatched. The
     * order matters: a complete reply throws before the write and read checks, and a reply flagged
     * as a write result is consumed even when it is not decoded.
     */
    private boolean checkResponse(DeviceResponse response) throws ErrorCodeException {

        if (response == null) {
            logInfo("MP200 Response not decoded");
            deviceEvents.onEventReceived(UpdateError.ERROR_DECODING_MP200, false);
            return true;
        }

        if (response.isComplete()) {
            throw new ErrorCodeException(UpdateError.NO_ERROR_FINISH, "finish contactless");
        }

        if (checkWriteReadResult(response)) return true;

        if (response.hasError()) {
            logInfo("MP200 Resposne has Error..");
            deviceEvents.onEventReceived(response.getErrorType(), false);
            return true;
        }
        if (!response.isDecoded()) {
            logDebug(tag + " MP200 Response not decoded");


            deviceEvents.onEventReceived(UpdateError.ERROR_DECODING_MP200, false);
            return true;
        }
        return false;
    }

    /**
     * A write result reports success when its code is 0. isWriteResult() is also true for any
     * non-read reply while SdkState.isUpdating is set, so such a reply, for example command 42
     * during an update, keeps code 0 and is reported as success. A read-progress reply passes its
     * read length, command name and retry flag to onStepProgress.
     */
    private boolean checkWriteReadResult(DeviceResponse response) {
        logDebug("checkWriteReadResult");
        if (response.isWriteResult()) {
            logDebug("Is write result");
            if (response.getWriteResultCode() == 0) {
                resultListener.onUpdateResult(true);
            } else {
                resultListener.onUpdateResult(false);
            }
            return true;
        } else if (response.isReadResultFlag()) {
            logDebug("is read result");
            resultListener.onStepProgress(response.getReadLength(), response.getCommandName(), response.isRetry());
            return true;
        }
        return false;
    }







    /**
     * Each log helper creates the logger from the constructor's log listener on first use. logInfo
     * and logInfoWithTag write log entries, and the other two write trace entries.
     */
    private void logInfo(String toLog) {
        if (logger == null) {
            logger = new TraceLogger(logListener);
        }
        logger.writeLog(getClass().getSimpleName(), toLog);
    }
    private void logDebug(String toLog) {
        if (logger == null) {
            logger = new TraceLogger(logListener);
        }
        logger.logTrace(getClass().getSimpleName(), toLog);
    }
    private void logInfoWithTag(String tag, String toLog) {
        if (logger == null) {
            logger = new TraceLogger(logListener);
        }
        logger.writeLog(tag, toLog);
    }
    private void logDebugWithTag(String tag, String toLog) {
        if (logger == null) {
            logger = new TraceLogger(logListener);
        }
        logger.logTrace(tag, toLog);
    }

    /**
     * Replaces the listener used for update results, step progress and device reset.
     */
    void setResultListener(UpdateListener resultListener) {
        this.resultListener = resultListener;
    }
}
