package com.talvilin.middleware.gateway;

/**
 * Error and update events of the reader, raised by the handlers and the updater.
 */
interface Device {

    /**
     * An error of the reader or of a handler.
     *
     * @param code        the error
     * @param skipUpdater true to report it to the user at once, false to let the transaction or the updater handle it first
     */
    void dispatchTransactionError(ErrorCode code, boolean skipUpdater);

    /**
     * An error that cancels the current transaction or update.
     */
    void handleCancelOrError(ErrorCode code);

    /**
     * Ends the running update.
     */
    void cancelUpdate();
}
