/*
 * Timer task that, when it fires while the transaction is neither finished nor returning partial
 * results, logs a timeout, flags cancellation, records a middleware timeout error, kills the
 * transaction and clears the started flag.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import java.util.TimerTask;

class TransactionTimeoutTask extends TimerTask
{
	final TransactionManager transaction;
	
	TransactionTimeoutTask(TransactionManager transaction)
	{
		this.transaction = transaction;
	}
	
    @Override
    public void run()
    {
    	if(!SdkState.transFinished & !SdkState.partialResults)
    	{
    		transaction.logError("Transaction timed out, cancelling transaction");
    		transaction.cancelRequested = true;
    		SdkState.lastErrorCode = UE_ERROR.TIMEOUT_MIDDLEWARE;
    		transaction.killTransaction();
    		SdkState.transStarted = false;
    	}
    }


}
