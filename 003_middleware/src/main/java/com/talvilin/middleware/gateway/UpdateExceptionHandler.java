package com.talvilin.middleware.gateway;

/**
 * Handles exceptions raised while updating.
 *
 */
class UpdateExceptionHandler extends ErrorHandler {

    private Device device;
    private UpdateCallback updateCallback;

    /**
     * The device and callback are read from UpdaterRegistry once, so both must be registered
     * before this handler is built.
     */
    public UpdateExceptionHandler() {
        device = UpdaterRegistry.getDevice();
        updateCallback = UpdaterRegistry.getUpdateCallback();
    }

    /**
     * Wraps an updater error in an exception and handles it.
     *
     * @param errorCode the error that occurred
     * @param devReason detailed error explanation for devs
     */
    public void reportError(ErrorCode errorCode, String devReason) {
        MiddlewareException2 exc = new MiddlewareException2(errorCode, devReason);
        handleException(exc);
    }

    @Override
    protected void handleException(MiddlewareException2 exception) {

        // The filter's result is ignored, so even handled codes still go to the base handler
        // below.
        if (exception.getErrorCode() != null) {
            filterUpdaterError(exception.getErrorCode());
        }

        if (exception.getErrorCode() != null) {
            logMessage("Base Middleware Exception Caught: " + exception.getErrorCode());
            logMessage("Dev Reason: " + exception.getDevReason() + "");
            super.handleException(exception);
        } else {
            logMessage("Callback null while handling exception");
        }

    }

    void logMessage(String message) {
        log("MP200_UpdaterExceptionHandler", message);
    }

    /**
     * Reacts to an updater error.
     *
     * @return true if the error was handled without ending the update
     */
    private boolean filterUpdaterError(ErrorCode errorCode) {
        logDebug("Filtering Updater Error " + errorCode);
        switch (errorCode) {

            // These codes leave the update running and skip the cancel below.
            case ALREADY_STARTED:
            case UPDATE_ALREADY_STARTED:
                device.handleCancelOrError(errorCode);
                return true;

            case HANDLED:
                return true; // handled

            // After the callback, the update is still cancelled below.
            case INVALID_FILE:
                updateCallback.onInvalidFile(); // retry Update
                break;

            default:
                logDebug("Cancel update because of error: " + errorCode);
                break;
        }

        MiddlewareState.isUpdating = false;
        // Cancels on the device currently registered, which may differ from the one captured at
        // construction.
        UpdaterRegistry.getDevice().cancelUpdate();
        return false;
    }

}
