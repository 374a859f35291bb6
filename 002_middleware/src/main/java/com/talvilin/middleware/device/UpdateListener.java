/*
 * Callbacks that report update results, per-step progress, completion, cancellation and reset.
 */
package com.talvilin.middleware.device;

interface UpdateListener {
    void onUpdateResult(boolean result);

    void onStepProgress(int progress, String message, boolean result);

    void onFinished();

    void onCancelled();

    void onReset();
}
