/*
 * Callbacks through which a transaction reports readiness, progress, failures, recoverable or
 * fatal errors, completion and cancellation.
 */
package com.talvilin.middleware.device;

interface TransactionListener {
   public void onReady();
   public void onProgress(String status, String event,float report);
   public void onFailure(ErrorCodeException error);
   public void onError(ErrorCodeException error, boolean recoverable);
   public void onComplete();
   public void onCancel2();
}
