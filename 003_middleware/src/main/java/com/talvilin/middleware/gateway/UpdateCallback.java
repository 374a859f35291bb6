/*
 * Updater event callbacks; UpdateExceptionHandler calls onInvalidFile when an update fails with
 * INVALID_FILE.
 */
package com.talvilin.middleware.gateway;

interface UpdateCallback {

    void writeOk(boolean didWriteSucceed);

    void onRebootHappening();

    void onCancelUpdate();

    void onInvalidFile();

    void onChunkReceived(int offset, String deviceData, boolean success);

}
