/*
 * Adds an update-specific step to the base error handling: CONNECTION_LOST cancels the update
 * through the registered UpdateCallback, and every error is logged and passed on to the base
 * handler.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

class UpdaterErrorHandler extends ErrorHandler {

    final UpdateCallback callback2;

    UpdaterErrorHandler() {
        // The callback is looked up once, at construction, so one must already be registered by
        // then.
        callback2 = UpdaterRegistry.getInstance().getUpdateCallback();
    }

    @Override
    void handleException(MiddlewareException2 ex) {
        handleUpdaterError(ex);
    }

    void handleUpdaterError(MiddlewareException2 ex) {
        logUpdaterError(ex);
        ErrorCode errCode = ex.getErrorCode();
        switch(errCode) {
            case CONNECTION_LOST:
                callback2.onCancelUpdate();
                break;
        }
        // Logged for every code, CONNECTION_LOST included.
        logInfo("Updater Error - " + errCode + " not handled by Updater_TaskExceptionHandler");
        super.handleException(ex);
    }

    private void logUpdaterError(MiddlewareException2 ex) {
        logDebug("handleUpdaterError - Error: " + ex.getErrorCode());
        logDebug("                   - Dev Reason: " + ex.getDevReason());
        logDebug("                   - ");
    }

    @Override
    UE_ERROR toUserError(ErrorCode errCode) {
        return super.toUserError(errCode);
    }
}
