/*
 * Middleware error for reader tasks; it hands the error code, reason and cause to its parent.
 */
package com.talvilin.middleware.gateway;

class ReaderTaskException extends MiddlewareException2 {

	public ReaderTaskException(ErrorCode error, String reason, Exception e) {
		super(error, reason, e);
	}

}
