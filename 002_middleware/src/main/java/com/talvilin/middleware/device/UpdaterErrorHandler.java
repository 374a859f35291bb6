/*
 * Turns updater errors into listener callbacks and state changes before passing them to the base
 * ErrorHandler. reportError wraps a code and message in an ErrorCodeException. handleError first
 * filters the code, which may notify listeners, clear SdkState.isUpdating and reset the event
 * listener, and then logs and delegates to the superclass. An error with a null code skips both
 * filtering and delegation.
 */
package com.talvilin.middleware.device;

class UpdaterErrorHandler extends ErrorHandler {
    private ErrorListener state;
    private UpdateListener updateCallback;

    UpdaterErrorHandler() {
        state = ServiceLocator.getEventListener();
        updateCallback = ServiceLocator.getUpdateListener();
    }

    /**
     * Report an error that might be thrown in order to trigger callbacks
     */
    public void reportError(UpdateError errorCode, String message) {
        handleError(new ErrorCodeException(errorCode, message));
    }

    @Override
    protected void handleError(ErrorCodeException error) {
        // The true or false result of filterError is ignored, so every error with a code still
        // reaches super.handleError.
        if (error.getErrorCode() != null) {
            filterError(error.getErrorCode());
        }


        if (error.getErrorCode() != null) {
            logMessage("Base Middleware Exception Caught: " + error.getErrorCode());
            logMessage("Dev Reason: " + error.getDetail() + "");
            super.handleError(error);
        } else {
            logMessage("Callback null while handling exception");
        }
    }

    void logMessage(String message) {
        logWithTag("MP200_UpdaterExceptionHandler", message);
    }

    /**
     * Filter updater error codes. Errors handled here return true; all others
     * clear the busy flag and reset the event listener.
     *
     * @param error UpdateError object
     */
    private boolean filterError(UpdateError error) {

        logError("Filtering Updater Error " + error);
        switch (error) {
            // Both already-started codes only clear the pending event and leave the running
            // update's state alone.
            case ALREADY_STARTED:
            case UPDATE_ALREADY_STARTED:
                state.onEventCleared(error);
                return true;
            case HANDLED:
                return true;
            case INVALID_FILE:
                ServiceLocator.getUpdateListener().onFinished();
                break;
            default:
                logError("Cancel update because of error: " + error);
                break;
        }


        // Reached for INVALID_FILE, after its onFinished call, and for every unlisted code: the
        // update is marked as no longer running and the event listener is reset.
        SdkState.isUpdating = false;
        ServiceLocator.getEventListener().onReset2();
        return false;
    }
}
