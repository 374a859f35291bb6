package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * As an uncaught-exception handler it reports every crash as UNHANDLED_EXCEPTION_CAUGHT. It also
 * maps middleware error codes to the user-facing UE_ERROR set.
 */
public class ErrorHandler extends BaseMiddleware implements Thread.UncaughtExceptionHandler {

    /**
     * Read once when the instance is built, so a device registered later is not seen here.
     * handleException tolerates null.
     */
    private final Device callback = UpdaterRegistry.getDevice();
    private LogHelper logger;

    ErrorHandler() {

    }

    @Override
    public void uncaughtException(Thread arg0, Throwable arg1) {
        logInfo("-  -  -  Uncaught Exception -  -  - ");
        // The throwable is neither rethrown nor passed on. Its stack trace is only logged, and the
        // reported code is the same whatever its type.
        StringWriter trace = new StringWriter();
        arg1.printStackTrace(new PrintWriter(trace));
        logInfo("Uncaught in thread " + arg0.getName() + ": " + trace);
        handleException(new MiddlewareException2(ErrorCode.UNHANDLED_EXCEPTION_CAUGHT, "Unhandled Exception was caught"));
    }

    /**
     * Maps the errors within the middleware to the specific ones available to
     * the user.
     * <p>
     * Some errors are returned as null because they are already handled, and
     * thus don't need to be given to the user
     *
     * @param error the middleware error
     * @return the user UE_ERROR specific error if it should be notified to the
     * user. If null, the error isn't returned to the user
     */
    UE_ERROR toUserError(ErrorCode error) {

        logInfo("Filtering error for user output " + error);

        // A null error throws NullPointerException at the switch. A null return means the error is
        // suppressed. Any code not listed falls to default and is shown as UNHANDLED_ERROR, so a
        // new ErrorCode must be added to the null group to stay hidden.
        switch (error) {
            // ------//
            // Not to be displayed to user
            // ------//
            case HTTP_CONNECTION_ERROR:
            case HANDLED:
            case CASTLES_NEEDS_UPDATE:
            case MIDDLEWARE_NEEDS_UPDATE:
            case REPORT_THIS_ERROR:
            case FORMATTING_EXCEPTION:
            case NULL_FIELD:
            case CONNECTION_FAILED:
            case UPDATE_FILE_NOT_FOUND_GATEWAY:
            case GATEWAY_COMMUNICATION_ERROR:
            case GATEWAY_404_NOT_FOUND:
            case LRC_ERROR:
            case MP200_TRANSACTION_ERROR:
            case GATEWAY_TEMPORARILY_OFFLINE:
            case LRC_ERROR_B:
            case MANIFEST_OUT_OF_SYNC:
            case UNABLE_TO_RESTART_TRANSACTION:
            case INVALID_ENTRY_METHOD:
            case INVALID_MP200_INPUT_PARAMETER:
            case INVALID_PARAMETER:
            case INVALID_FILE:
            case CONNECTION_LOST:
            case INVALID_CONDITION:
            case GENERAL_IO_EXCEPTION:
            case BT_ERROR_WRITING:
            case BT_ERROR_CLOSING_SOCKET:
            case SHA_256_HASH_ERROR:
            case UPDATE_PARAMETER_MISSING:
            case UPDATE_FILE_NOT_FOUND:
            case GATEWAY_RESULTS_NULL:
            case NO_ERROR_FINISH:
            case ERROR_DECODING_MP200:
            case BAD_JSON:
            case MP200_HOST_CANCEL:
            case UNKNOWN_A_ERROR:
            case SECURITY_ERROR:
            case UNKNOWN_F_ERROR:
            case UNKNOWN_B_ERROR:
            case HTTP_GENERAL_ERROR:
            case MP200_DEVICE_RESET:
                // Every code in the group above is suppressed.
                return null;


            // ------//
            // Timeout Error
            // ------//
            case TIMEOUT_GATEWAY:
                return UE_ERROR.TIMEOUT_GATEWAY;

            // ------//
            // Bad card swipe
            // ------//
            case BAD_SWIPE:
                return UE_ERROR.BAD_SWIPE;

            // ------//
            // Cannot start because already started
            // ------//
            case ALREADY_STARTED:
                return UE_ERROR.ALREADY_STARTED;

            // ------//
            // Unhandled Exception
            // ------//
            case UNHANDLED_EXCEPTION:
                return UE_ERROR.UNHANDLED_EXCEPTION;
            case UNHANDLED_EXCEPTION_CAUGHT:
                return UE_ERROR.UNHANDLED_EXCEPTION_CAUGHT;
            // ------//
            // General Exception caught
            // -------//
            case GENERAL_EXCEPTION_CAUGHT:
                return UE_ERROR.GENERAL_EXCEPTION_CAUGHT;

            // -----//
            // For unhandled errors that get reported to the user
            // -----//
            case UNHANDLED_ERROR:
                return UE_ERROR.UNHANDLED_ERROR;

            case INVALID_TERMINAL_CONFIG:
                return UE_ERROR.INVALID_TERMINAL_CONFIG;

            case INVALID_MAG_STRIPE:
                return UE_ERROR.INVALID_MAG_STRIPE;

            case TRANSACTION_CARD_ERROR:
                return UE_ERROR.TRANSACTION_CARD_ERROR;

            case TRANSACTION_CARD_REMOVED:
                return UE_ERROR.TRANSACTION_CARD_REMOVED;

            // ------//
            // No Bluetooth Devices that can be connected to were found
            // ------//
            case NO_DEVICES_FOUND:
                return UE_ERROR.NO_DEVICES_FOUND;

            // ------//
            // Refnum is required, but none provided with the sale request
            // ------//
            case REFNUM_REQUIRED:
                return UE_ERROR.REFNUM_REQUIRED;

            // ------//
            // Invalid command sent to MP200
            // ------//
            case INVALID_COMMAND:
                return UE_ERROR.INVALID_COMMAND;

            // ------//
            // User hit cancel during a transaction
            // ------//
            case TRANSACTION_CANCEL_BUTTON:
                return UE_ERROR.TRANSACTION_CANCEL_BUTTON;

            // ------//
            // MP200 System Error
            // ------//
            case MP200_SYSTEM_ERROR:
                return UE_ERROR.MP200_SYSTEM_ERROR;

            // ------//
            // MP200 tampered
            // ------//
            case MP200_TAMPERED:
                return UE_ERROR.MP200_TAMPERED;

            // ------//
            // Invalid Pin Entered in MP200
            // ------//
            case TRANSACTION_INVALID_PIN:
                return UE_ERROR.TRANSACTION_INVALID_PIN;

            // Shown to the user, unlike HTTP_CONNECTION_ERROR and GATEWAY_COMMUNICATION_ERROR,
            // which are suppressed.
            case GATEWAY_CONNECTION_ERROR:
                return UE_ERROR.GATEWAY_CONNECTION_ERROR;

            // ------//
            // Battery is low
            // ------//
            case LOW_BATTERY:
                return UE_ERROR.LOW_BATTERY;

            // ------//
            // Invalid amount used during a transaction
            // ------//
            case INVALID_AMOUNT:
                return UE_ERROR.INVALID_AMOUNT;

            // ------//
            // Not enough space for an update
            // ------//
            case NOT_ENOUGH_SPACE_FOR_UPDATE:
                return UE_ERROR.NOT_ENOUGH_SPACE_FOR_UPDATE;

            // ------//
            // MP200 command has timed out
            // ------//
            case MP200_COMMAND_TIMEOUT:
                return UE_ERROR.MP200_COMMAND_TIMEOUT;

            // ------//
            // Update failed
            // ------//
            case UPDATE_FAILED:
                return UE_ERROR.UPDATE_FAILED;

            // ------//
            // Update Already Started Failed
            // ------//
            case UPDATE_ALREADY_STARTED:
                return UE_ERROR.UPDATE_ALREADY_STARTED;

            // ------//
            // Sending Data to MP200, but is not connected
            // ------//
            case NOT_CONNECTED:
                return UE_ERROR.NOT_CONNECTED;

            // ------//
            // Invalid Parameter sent as an update parameter
            // ------//
            case INVALID_UPDATE_PARAMETER:
                return UE_ERROR.INVALID_UPDATE_PARAMETER;

            // ------//
            // User entered an invalid input (wrong type, or
            // incorrectly formatted)
            // -----//
            case USER_INPUT_EXCEPTION:
                return UE_ERROR.USER_INPUT_EXCEPTION;

            // ------//
            // The transaction requires the interface to change or be set
            // ------//
            case TRANSACTION_REQUESTS_CHANGE_INTERFACE:
                return UE_ERROR.TRANSACTION_REQUESTS_CHANGE_INTERFACE;

            case USB_CONNECTION_CLOSED:
                return UE_ERROR.USB_CONNECTION_CLOSED;

            case GATEWAY_401_UNAUTHORIZED:
                return UE_ERROR.GATEWAY_401_UNAUTHORIZED;

            case ALREADY_CONNECTED:
                // The user-facing name differs from the middleware one.
                return UE_ERROR.DEVICE_CONNECTED;

            default:
                return UE_ERROR.UNHANDLED_ERROR;
        }
    }

    /**
     * Used to create a new middleware exception
     */
    MiddlewareException2 createException(ErrorCode errorCode, String devReason) {
        // Only builds the exception; the caller must throw it or pass it to handleException.
        return new MiddlewareException2(errorCode, devReason);

    }

    /**
     * Used to handle a middleware exception that is thrown
     * <p>
     * If the exception has a specific error, it is given to the callback.
     * Called by other classes
     */
    void handleException(MiddlewareException2 ex) {
        // Exceptions without an error code are ignored and not even logged. The raw ErrorCode is
        // dispatched; toUserError is not applied here.
        if (ex.getErrorCode() != null) {
            logInfo("Base Middleware Exception Caught: " + ex.getErrorCode());
            logDebug("Dev Reason: " + ex.getDevReason() + "");
            if (callback != null) {
                callback.dispatchTransactionError(ex.getErrorCode(), false);
            } else {
                logDebug("Callback null while handling exception");
            }
        }

    }

    /**
     * Used to log all error handling info
     */
    void logInfo(String msg) {
        // Built on first use and kept, so a log listener set on MiddlewareState later is not
        // picked up by this instance.
        if (logger == null) {
            logger = new LogHelper(MiddlewareState.getInstance()
                    .getLogListener());
        }

        logger.logInfo(ErrorHandler.class.getSimpleName(), msg);
    }

    void logDebug(String msg) {
        if (logger == null) {
            logger = new LogHelper(MiddlewareState.getInstance()
                    .getLogListener());
        }

        logger.logDebug(ErrorHandler.class.getSimpleName(), msg);
    }

    /**
     * Unlike logInfo and logDebug, these overrides log under the caller's tag.
     */
    @Override
    void info(String tag, String msg) {
        if (logger == null) {
            logger = new LogHelper(MiddlewareState.getInstance()
                    .getLogListener());
        }

        logger.logInfo(tag, msg);
    }

    @Override
    protected void debug(String tag, String msg) {
        if (logger == null) {
            logger = new LogHelper(MiddlewareState.getInstance()
                    .getLogListener());
        }

        logger.logDebug(tag, msg);
    }

}
