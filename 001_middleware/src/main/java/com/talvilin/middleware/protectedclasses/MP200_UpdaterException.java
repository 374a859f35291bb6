/*
 * Wraps a middleware error code, with an optional reason and cause, by passing each constructor's
 * arguments straight to the base exception.
 */
package com.talvilin.middleware.protectedclasses;

class MP200_UpdaterException extends MP200_BaseMiddlewareException {

	public MP200_UpdaterException(SOME_ERROR err,
			String reason, Exception baseException) {
		super(err, reason, baseException);
	}
	
	
	public MP200_UpdaterException(SOME_ERROR err) {
		super(err);
	}
	
	public MP200_UpdaterException(SOME_ERROR err, String reason) {
		super(err, reason);
	}
	


}
