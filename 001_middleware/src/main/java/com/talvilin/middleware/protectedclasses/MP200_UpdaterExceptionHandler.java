/*
 * Routes updater exceptions through a filter that decides whether the update is cancelled, then on
 * to the base handler. HANDLED and the two already-started errors leave the update running;
 * INVALID_FILE and every other error clear isUpdating and cancel through the error stream.
 */
package com.talvilin.middleware.protectedclasses;

class MP200_UpdaterExceptionHandler extends MP200_BaseExceptionHandler {
	
	private MP200_ErrorStream ecb = InterfaceBridge.getErrorStream();
	
	private MP200_UpdaterInterface iface = InterfaceBridge.getUpdaterInterface();

	public void handle(SOME_ERROR error, String devNotes) {
		handle(new MP200_BaseMiddlewareException(error, devNotes));
	}
	
	/**
	 * To specify if updater should leave update or not 
	 * @param e
	 * @param handled if error handled by updater, then don't send the error handler to hear
	 */
	protected void handle(MP200_BaseMiddlewareException e, boolean handled) {
		// A caller that has already dealt with the error passes handled true to skip the filter,
		// and with it the cancel, while the base handler still runs.
		if (!handled && e.getMiddlewareError() != null) {
			filterErrorUpdater(e.getMiddlewareError());
		}
		
		if (e.getMiddlewareError() != null) {
			super.handle(e);
		}
		
		
	}
	

	
	@Override
	protected void handle(MP200_BaseMiddlewareException e) {
		// Filtering, and with it any cancel, happens before logging and base handling; an
		// exception without an error code is only logged.
		if (e.getMiddlewareError() != null) {
			filterErrorUpdater(e.getMiddlewareError());
		}
		
		if (e.getMiddlewareError() != null) {
			ulog("Base Middleware Exception Caught: " + e.getMiddlewareError());
			ulog("Dev Reason: " + e.getDevReason() + "");
			super.handle(e);
		} else {
			ulog("Callback null while handling exception");
		}
		
		
	}

	void ulog(String msg) {
		log(MP200_UpdaterExceptionHandler.class.getSimpleName(), msg);
	}
	
	private boolean filterErrorUpdater(SOME_ERROR e) {
		
		log2("Filtering Updater Error " + e);
		switch (e) {
		case HANDLED:
			return true;
		case INVALID_FILE:
			// Notifies the updater interface, then breaks out to the cancel below.
			iface.onInvalidFile();
			break;
		case UPDATE_ALREADY_STARTED:
		case ALREADY_STARTED:
			ecb.onError(e);
			return true;
		default:
			log2("Cancel update because of error: " + e);
		}

		UEM_Singleton.isUpdating = false;
		InterfaceBridge.getErrorStream().cancelUpdate();
		return false;
	}
	
	@Override
	protected void handleException(Exception exception) {
		if (exception instanceof MP200_BaseMiddlewareException) {
			handle((MP200_BaseMiddlewareException)exception);
		} else {
			super.handleException(exception);
		}
	}


	

}
