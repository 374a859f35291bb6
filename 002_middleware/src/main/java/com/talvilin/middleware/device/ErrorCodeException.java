package com.talvilin.middleware.device;

/**
 * Exception carrying an error code and a detail text.
 * 
 */
class ErrorCodeException extends Exception {

	private UpdateError errorCode = null;

	private String detail = "not set";

	private Exception cause;

	/**
	 * Keeps the given cause and prints its stack trace. The detail stays "not set" when null is passed.
	 */
	public ErrorCodeException(UpdateError errorCode, String detail, Exception cause) {
		super();
		this.errorCode = errorCode;
		this.cause = cause;

		if (detail != null) this.detail = detail;
		cause.printStackTrace();
	}

	public ErrorCodeException(UpdateError errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public ErrorCodeException(UpdateError errorCode, String detail) {
		super();
		this.detail = detail;
		this.errorCode = errorCode;
	}

	public UpdateError getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}
}
