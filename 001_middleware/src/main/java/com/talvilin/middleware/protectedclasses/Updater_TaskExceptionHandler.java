/*
 * Routes updater middleware exceptions: logs the error code and developer reason, and on
 * CONNECTION_LOST cancels the update through the interface taken from InterfaceBridge. It then
 * always passes the exception on to the base handler.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.UE_ERROR;

class Updater_TaskExceptionHandler extends MP200_BaseExceptionHandler {

	final MP200_UpdaterInterface callback;

	Updater_TaskExceptionHandler()
	{
		InterfaceBridge.getInstance();
		callback = InterfaceBridge.getUpdaterInterface();
	}

	@Override
	void handle(MP200_BaseMiddlewareException e)
	{
		this.handleUpdaterError(e);
	}


	/**
	 * Every error code reaches super.handle; the switch only adds the cancel call for
	 * CONNECTION_LOST, and the log line after it is written for that case too.
	 */
	void handleUpdaterError(MP200_BaseMiddlewareException e)
	{
		logException(e);

		SOME_ERROR err = e.getMiddlewareError();
		switch(err)
		{
		case CONNECTION_LOST:
			callback.onCancelUpdate();
			break;
		default:
			break;
		}
		log("Updater Error - " + err + " not handled by Updater_TaskExceptionHandler");
		super.handle(e);
	}

	private void logException(MP200_BaseMiddlewareException e)
	{
		log2("handleUpdaterError - Error: " + e.getMiddlewareError());
		log2("                   - Dev Reason: " + e.getDevReason());
		log2("                   - ");
	}



	@Override
	UE_ERROR filterError(SOME_ERROR err) 
	{
		return super.filterError(err);
	}

}
