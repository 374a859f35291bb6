package com.talvilin.middleware.protectedclasses;

/** <p> Base class for middleware exceptions. General class for managing exceptions and handling errors in the middleware. Also can store a base exception as well.</p>
 */

class MP200_BaseMiddlewareException extends Exception{
	private static final long serialVersionUID = 1L;
	private SOME_ERROR error = null;
	private String reason = "not set";
	private Exception baseException;
	/**
	 * 
	 * @param err - Enum SOME_ERROR listing the errors that could be thrown in the middleware. 
	 */
	public MP200_BaseMiddlewareException(SOME_ERROR err, String reason, Exception baseException){
		error = err;
		this.baseException = baseException;
		// A null reason keeps "not set", whereas the two-argument constructor stores null as
		// given.
		if(reason != null){
			this.reason = reason;
		}
		// baseException must be non-null, because its stack trace is printed during construction.
		baseException.printStackTrace();
		
	}
	public MP200_BaseMiddlewareException(SOME_ERROR err){
		this.error = err;
	}
	public MP200_BaseMiddlewareException(SOME_ERROR err, String reason){
		this.reason = reason;
		this.error = err;
	}
	public SOME_ERROR getMiddlewareError(){return error;}
	public String getDevReason(){return reason;}
	public Exception getBaseException(){return baseException;}
}
