/*
 * Turns errors into listener events. As a thread's uncaught exception handler, it wraps any crash
 * in an UNHANDLED_EXCEPTION_CAUGHT error and passes it to handleError. handleError logs the error
 * and gives its error code to the listener taken from ServiceLocator. toUserError separately maps
 * internal UpdateError values to the user-facing UE_ERROR enum and returns null for those not
 * shown to the user. The four logging methods share one TraceLogger, created on first use from the
 * SDK state's log listener.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

/**
 * Handles any exceptions thrown and sends the proper callback to the client
 */
public class ErrorHandler extends DeviceLogger implements Thread.UncaughtExceptionHandler {
    /**
     * Looked up once when the handler is built; if it is null then, handleError only logs and no
     * event reaches a client.
     */
    private final ErrorListener callback = ServiceLocator.getEventListener();
    /**
     * Built on the first log call rather than at construction, so SdkState is first read when
     * something is logged.
     */
    private TraceLogger logger;

    ErrorHandler() {}

    /**
     * The listener always gets UNHANDLED_EXCEPTION_CAUGHT whatever the throwable's type, and the
     * stack trace goes only to standard error.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable){
        logInfo("-  -  -  Uncaught Exception -  -  - ");
        throwable.printStackTrace();
        handleError(newError(UpdateError.UNHANDLED_EXCEPTION_CAUGHT, "Unhandled Exception was caught"));
    }

    /**
     * Takes our error types, an internal enum used for devices and converts them to the user facing enum UE_ERROR.
     *
     * @param eErrorType Converts an UpdateError to UE_ERROR for use by the handleError() method.
     * @return Returns a UE_ERROR or null if the error is not reported to the user.
     */
    UE_ERROR toUserError(UpdateError eErrorType) {
        logInfo("Filtering error for user output " + eErrorType);
        // Example: LRC_ERROR returns null and stays internal, while ALREADY_CONNECTED is reported
        // under a different name, UE_ERROR.DEVICE_CONNECTED.
        switch (eErrorType) {
            //Errors not reported to the user
            case NO_ERROR_FINISH:   //Non Error
            case MANIFEST_OUT_OF_SYNC:
            case SECURITY_ERROR:
            case REPORT_THIS_ERROR:
            case HANDLED:  //Already handled
            case BAD_JSON: //Failure to parse JSON
            case LRC_ERROR:
            case LRC_ERROR_B:
            case CASTLES_NEEDS_UPDATE:
            case HTTP_CONNECTION_ERROR:
            case GENERAL_IO_EXCEPTION:
            case GATEWAY_COMMUNICATION_ERROR:
            case HTTP_GENERAL_ERROR:
            case GATEWAY_TEMPORARILY_OFFLINE:
            case MIDDLEWARE_NEEDS_UPDATE:
            case FORMATTING_EXCEPTION:
            case ERROR_DECODING_MP200:
            case CONNECTION_LOST:
            case CONNECTION_FAILED:
            case GATEWAY_RESULTS_NULL:
            case MP200_TRANSACTION_ERROR:
            case UNKNOWN_A_ERROR:
            case INVALID_PARAMETER:
            case INVALID_FILE:
            case UNKNOWN_B_ERROR:
            case UNKNOWN_F_ERROR:
            case UPDATE_FILE_NOT_FOUND:
            case UNABLE_TO_RESTART_TRANSACTION:
            case INVALID_MP200_INPUT_PARAMETER:
            case UPDATE_FILE_NOT_FOUND_GATEWAY:
            case GATEWAY_404_NOT_FOUND:
            case NULL_FIELD:
            case INVALID_ENTRY_METHOD:
            case INVALID_CONDITION:
            case BT_ERROR_WRITING:
            case BT_ERROR_CLOSING_SOCKET:
            case SHA_256_HASH_ERROR:
            case UPDATE_PARAMETER_MISSING:
            case MP200_HOST_CANCEL:
            case MP200_DEVICE_RESET:
                // A null result tells the caller this error is not reported to the user.
                return null;

            //Errors mapped to a user facing error code

            case MP200_SYSTEM_ERROR:
                return UE_ERROR.MP200_SYSTEM_ERROR;
            case INVALID_COMMAND:
                return UE_ERROR.INVALID_COMMAND;
            case REFNUM_REQUIRED:
                return UE_ERROR.REFNUM_REQUIRED;
            case MP200_TAMPERED:
                return UE_ERROR.MP200_TAMPERED;
            case NO_DEVICES_FOUND:
                return UE_ERROR.NO_DEVICES_FOUND;
            case TRANSACTION_CARD_ERROR:
                return UE_ERROR.TRANSACTION_CARD_ERROR;
            case INVALID_TERMINAL_CONFIG:
                return UE_ERROR.INVALID_TERMINAL_CONFIG;
            case TRANSACTION_CARD_REMOVED:
                return UE_ERROR.TRANSACTION_CARD_REMOVED;

            case GENERAL_EXCEPTION_CAUGHT:
                return UE_ERROR.GENERAL_EXCEPTION_CAUGHT;
            case UNHANDLED_ERROR:
                return UE_ERROR.UNHANDLED_ERROR;
            case UNHANDLED_EXCEPTION:
                return UE_ERROR.UNHANDLED_EXCEPTION;
            case UNHANDLED_EXCEPTION_CAUGHT:
                return UE_ERROR.UNHANDLED_EXCEPTION_CAUGHT;
            case ALREADY_STARTED:
                return UE_ERROR.ALREADY_STARTED;
            case ALREADY_CONNECTED:
                return UE_ERROR.DEVICE_CONNECTED;
            case INVALID_UPDATE_PARAMETER:
                return UE_ERROR.INVALID_UPDATE_PARAMETER;
            case USER_INPUT_EXCEPTION:
                return UE_ERROR.USER_INPUT_EXCEPTION;
            case GATEWAY_CONNECTION_ERROR:
                return UE_ERROR.GATEWAY_CONNECTION_ERROR;
            case INVALID_AMOUNT:
                return UE_ERROR.INVALID_AMOUNT;
            case NOT_CONNECTED:
                return UE_ERROR.NOT_CONNECTED;
            case TRANSACTION_CANCEL_BUTTON:
                return UE_ERROR.TRANSACTION_CANCEL_BUTTON;
            case INVALID_MAG_STRIPE:
                return UE_ERROR.INVALID_MAG_STRIPE;
            case TRANSACTION_INVALID_PIN:
                return UE_ERROR.TRANSACTION_INVALID_PIN;
            case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
                return UE_ERROR.TRANSACTION_REQUESTS_CHANGE_INTERFACE;
            case GATEWAY_401_UNAUTHORIZED:
                return UE_ERROR.GATEWAY_401_UNAUTHORIZED;
            case BAD_SWIPE:
                return UE_ERROR.BAD_SWIPE;
            case MP200_COMMAND_TIMEOUT:
                return UE_ERROR.MP200_COMMAND_TIMEOUT;
            case UPDATE_FAILED:
                return UE_ERROR.UPDATE_FAILED;
            case LOW_BATTERY:
                return UE_ERROR.LOW_BATTERY;
            case NOT_ENOUGH_SPACE_FOR_UPDATE:
                return UE_ERROR.NOT_ENOUGH_SPACE_FOR_UPDATE;
            case TIMEOUT_GATEWAY:
                return UE_ERROR.TIMEOUT_GATEWAY;
            case USB_CONNECTION_CLOSED:
                return UE_ERROR.USB_CONNECTION_CLOSED;
            case UPDATE_ALREADY_STARTED:
                return UE_ERROR.UPDATE_ALREADY_STARTED;
            // Any UpdateError not listed above is reported as UNHANDLED_ERROR rather than dropped.
            default:
                return UE_ERROR.UNHANDLED_ERROR;
        }
    }

    /**
     * Global error creation.
     *
     * @param type Error Type we wish to Create
     * @param detail Detail we wish to attach
     */
    ErrorCodeException newError(UpdateError type, String detail){return new ErrorCodeException(type, detail);}

    /**
     * Logs the error and passes its error code to the callback.
     *
     * @param excep The various exceptions thrown.
     */
    void handleError(ErrorCodeException excep) {
        // An exception without an error code is ignored entirely: nothing is logged or sent.
        if (excep.getErrorCode() != null) {
            logInfo("Base Middleware Exception Caught: " + excep.getErrorCode());
            logError("Dev Reason: " + excep.getDetail() + "");
            excep.printStackTrace();

            if (callback != null) {
                // The code goes to the listener as it is, without passing through toUserError, and
                // the second argument is always false here.
                callback.onEventReceived(excep.getErrorCode(), false);
            } else {
                logError("Callback null while handling exception");
            }
        }
    }

    /**
     * Info messages go through writeLog with this class's simple name as the tag.
     */
    void logInfo(String msg){
        if(logger == null){ logger = new TraceLogger(SdkState.getInstance().getLogListener());}
        logger.writeLog(ErrorHandler.class.getSimpleName(), msg);
    }

    /**
     * Single-argument errors go through logTrace instead, under the same tag.
     */
    void logError(String error){
        if(logger == null){ logger = new TraceLogger(SdkState.getInstance().getLogListener());}
        logger.logTrace(ErrorHandler.class.getSimpleName(), error);
    }

    /**
     * This two-argument form sends to writeLog with the caller's tag.
     */
    @Override
    void logError(String tag, String log) {
        if(logger == null){ logger = new TraceLogger(SdkState.getInstance().getLogListener());}
        logger.writeLog(tag, log);
    }

    /**
     * This two-argument form sends to logTrace with the caller's tag.
     */
    @Override
    protected void logInfo(String tag, String log) {
        if(logger == null){ logger = new TraceLogger(SdkState.getInstance().getLogListener());}
        logger.logTrace(tag, log);
    }
}
