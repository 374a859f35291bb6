package com.talvilin.middleware.gateway;

/**
 *  Interface used to publish various events during the communications process.
 */
interface TransactionListener {
    /**
     * Method that is called when communications have been initialized
     * and the terminal is ready to take new commands
     */
    void onReady();

    /**
     * Method that is called when the reader's update is finished.
     */
    void onUpdateFinished();

    /**
     * Method that is called when an error has occurred.
     *
     * @param exception     MiddlewareException2 indicating the type of error that has occurred
     * @param fatalError    Indication of whether this error is fatal
     */
    void onError(MiddlewareException2 exception, boolean fatalError);

    /**
     * Method that is called to send a packet of data to the reader.
     *
     * @param data      Array of bytes representing the message to send to the Terminal
     */
    void onSendBytes(byte[] data);

    /**
     * Method that is called when an error has occurred that terminates the transaction.
     *
     * @param exception     MiddlewareException2 indicating reason for transaction failure
     */
    void onFailure(MiddlewareException2 exception);

    /**
     * Method that is called when progress has been update on the current transaction
     *
     * @param remote        Response indicating a transaction has received an update on progress
     * @param status        Status message
     * @param progress      Value indicating what percentage the operation has progressed
     */
    void onProgress(String remote, String status, float progress);
}
