/*
 * Error handling for update tasks. Each error is logged with its code and detail. CONNECTION_LOST
 * also triggers onReset on the update listener taken from ServiceLocator at construction. Every
 * error is then passed on to the ErrorHandler base.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

class TaskExceptionHandler extends ErrorHandler {

	final UpdateListener listener;



	TaskExceptionHandler() {
		// Every task and factory extends this class, so each construction runs init() again before
		// the lookup.
		ServiceLocator.init();
		listener = ServiceLocator.getUpdateListener();
	}



	@Override
	void handleError(ErrorCodeException e) {
		handleTaskError(e);
	}

	void handleTaskError(ErrorCodeException e) {
		logUpdaterError(e);
		UpdateError errName = e.getErrorCode();
		switch (errName) {
			case CONNECTION_LOST:


				listener.onReset();
				break;
			default:
				break;
		}
		logInfo("Updater Error - " + errName + " not handled by Updater_TaskExceptionHandler");
		super.handleError(e);
	}



	private void logUpdaterError(ErrorCodeException e) {
		logError("handleUpdaterError - Error: " + e.getErrorCode());
		logError("                   - Dev Reason: " + e.getDetail());
		logError("                   - ");
	}

	@Override
	UE_ERROR toUserError(UpdateError errName) {
		return super.toUserError(errName);
	}
}
