/*
 * Routes middleware failures to an error stream fetched once at construction, logging through a
 * lazily built UELogP. Uncaught thread exceptions are wrapped as UNHANDLED_EXCEPTION_CAUGHT and
 * passed to handle, while handleException sends middleware exceptions to handle and any other
 * exception to onError as GENERAL_EXCEPTION_CAUGHT. filterError separately maps internal
 * SOME_ERROR values to user-facing UE_ERROR codes. When the stream is null, errors are logged and
 * no callback fires.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.UE_ERROR;

public class MP200_BaseExceptionHandler extends MP200_Logger implements Thread.UncaughtExceptionHandler  {
	/**
	 * Fixed at construction and may be null, so every callback site checks it before calling
	 * onError.
	 */
	private final MP200_ErrorStream ecb;
	/**
	 * Built on the first call to any log method from the singleton's logger, then reused.
	 */
	private UELogP logs;

	MP200_BaseExceptionHandler(){
		ecb = InterfaceBridge.getErrorStream();
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		log("-  -  -  Uncaught Exception -  -  - ");
		ex.printStackTrace();

		MP200_BaseMiddlewareException e = new MP200_BaseMiddlewareException(SOME_ERROR.UNHANDLED_EXCEPTION_CAUGHT, "Unhandled Exception was caught");

		handle(e);

	}

	/**
	 * Returns the matching UE_ERROR for user-visible errors and null for internal ones, so callers
	 * must treat null as "nothing to show". For example, LOW_BATTERY gives UE_ERROR.LOW_BATTERY,
	 * BAD_JSON gives null, and a constant not listed here gives UNHANDLED_ERROR.
	 */
	UE_ERROR filterError(SOME_ERROR err) {

		log("Filtering error for user output " + err);

		switch(err){
		case HTTP_GENERAL_ERROR:
		case BAD_JSON:
		case MP200_HOST_CANCEL:
		case GATEWAY_404_NOT_FOUND:
		case MP200_DEVICE_RESET:
		case NULL_FIELD:
		case UPDATE_FILE_NOT_FOUND_GATEWAY:
		case NO_ERROR_FINISH:
		case MANIFEST_OUT_OF_SYNC:
		case GATEWAY_COMMUNICATION_ERROR:
		case INVALID_MP200_INPUT_PARAMETER:
		case UNABLE_TO_RESTART_TRANSACTION:
		case MIDDLEWARE_NEEDS_UPDATE:
		case CASTLES_NEEDS_UPDATE:
		case UPDATE_FILE_NOT_FOUND:
		case GATEWAY_TEMPORARILY_OFFLINE:
		case INVALID_ENTRY_METHOD:
		case INVALID_FILE:
		case CONNECTION_FAILED:
		case HANDLED:
		case CONNECTION_LOST:
		case LRC_ERROR:
		case LRC_ERROR_B:
		case MP200_TRANSACTION_ERROR:
		case UNKNOWN_A_ERROR:
		case SECURITY_ERROR:
		case INVALID_PARAMETER:
		case UNKNOWN_B_ERROR:
		case UNKNOWN_F_ERROR:
		case HTTP_CONNECTION_ERROR:
		case FORMATTING_EXCEPTION:
		case ERROR_DECODING_MP200:
		case GATEWAY_RESULTS_NULL:
		case INVALID_CONDITION:
		case BT_ERROR_CLOSING_SOCKET:
		case BT_ERROR_WRITING:
		case SHA_256_HASH_ERROR:
		case UPDATE_PARAMETER_MISSING:
		case REPORT_THIS_ERROR:
		case GENERAL_IO_EXCEPTION:
			// Internal and transport-level errors share this branch and produce no user-facing
			// code.
			return null;
		case MP200_SYSTEM_ERROR:return UE_ERROR.MP200_SYSTEM_ERROR;
		case MP200_TAMPERED:return UE_ERROR.MP200_TAMPERED;
		case INVALID_COMMAND:return UE_ERROR.INVALID_COMMAND;
		case NO_DEVICES_FOUND:return UE_ERROR.NO_DEVICES_FOUND;
		case TRANSACTION_CARD_ERROR:return UE_ERROR.TRANSACTION_CARD_ERROR;
		case TRANSACTION_CARD_REMOVED:return UE_ERROR.TRANSACTION_CARD_REMOVED;
		case INVALID_TERMINAL_CONFIG:return UE_ERROR.INVALID_TERMINAL_CONFIG;
		case GENERAL_EXCEPTION_CAUGHT:return UE_ERROR.GENERAL_EXCEPTION_CAUGHT;
		case UNHANDLED_ERROR:return UE_ERROR.UNHANDLED_ERROR;
		case UNHANDLED_EXCEPTION:return UE_ERROR.UNHANDLED_EXCEPTION;
		case UNHANDLED_EXCEPTION_CAUGHT:return UE_ERROR.UNHANDLED_EXCEPTION_CAUGHT;
		case ALREADY_STARTED:return UE_ERROR.ALREADY_STARTED;
		case INVALID_UPDATE_PARAMETER:return UE_ERROR.INVALID_UPDATE_PARAMETER;
		case USER_INPUT_EXCEPTION:return UE_ERROR.USER_INPUT_EXCEPTION;
		case TIMEOUT_GATEWAY:return UE_ERROR.TIMEOUT_GATEWAY;
		case BAD_SWIPE:return UE_ERROR.BAD_SWIPE;
		case GATEWAY_CONNECTION_ERROR:return UE_ERROR.GATEWAY_CONNECTION_ERROR;
		case INVALID_AMOUNT:return UE_ERROR.INVALID_AMOUNT;
		case NOT_CONNECTED:return UE_ERROR.NOT_CONNECTED;
		case TRANSACTION_CANCEL_BUTTON:return UE_ERROR.TRANSACTION_CANCEL_BUTTON;
		case INVALID_MAG_STRIPE:return UE_ERROR.INVALID_MAG_STRIPE;
		case TRANSACTION_INVALID_PIN:return UE_ERROR.TRANSACTION_INVALID_PIN;
		case LOW_BATTERY:return UE_ERROR.LOW_BATTERY;
		case NOT_ENOUGH_SPACE_FOR_UPDATE:return UE_ERROR.NOT_ENOUGH_SPACE_FOR_UPDATE;
		case MP200_COMMAND_TIMEOUT:return UE_ERROR.MP200_COMMAND_TIMEOUT;
		case TRANSACTION_REQUESTS_CHANGE_INTERFACE:return UE_ERROR.TRANSACTION_REQUESTS_CHANGE_INTERFACE;
		case UPDATE_FAILED:return UE_ERROR.UPDATE_FAILED;
		case USB_CONNECTION_CLOSED:return UE_ERROR.USB_CONNECTION_CLOSED;
		case GATEWAY_401_UNAUTHORIZED:return UE_ERROR.GATEWAY_401_UNAUTHORIZED;
		case UPDATE_ALREADY_STARTED:return UE_ERROR.UPDATE_ALREADY_STARTED;

		// Catches constants missing from both lists above.
		default:
			return UE_ERROR.UNHANDLED_ERROR;
		}


	}

	/**
	 * Unlike the one-argument overload, this passes the caller's UI flag through, prints no stack
	 * trace and logs nothing when the stream is null. An exception with a null error is dropped
	 * without any log line.
	 */
	protected void handle(MP200_BaseMiddlewareException e, boolean informUIFlag) {
		if(e.getMiddlewareError() != null){
			log("Base Middleware Exception Caught: " + e.getMiddlewareError());
			log2("Dev Reason: " + e.getDevReason() + "");
			log("Calling back error");
			if(ecb != null){
				ecb.onError(e.getMiddlewareError(),informUIFlag);
			}else{
				return;
			}
		}else{
			return;
		}
	}

	/**
	 * Only builds the exception; the caller decides whether to throw it or pass it to handle.
	 */
	MP200_BaseMiddlewareException makeException(SOME_ERROR err, String reason) {
		return new MP200_BaseMiddlewareException(err, reason);
	}

	/**
	 * Always reports with the UI flag false and prints the stack trace before the callback.
	 */
	void handle(MP200_BaseMiddlewareException e) {
		if(e.getMiddlewareError() != null){
			log("Base Middleware Exception Caught: " + e.getMiddlewareError());
			log2("Dev Reason: " + e.getDevReason() + "");
			
			e.printStackTrace();
			
			if(ecb != null){
				ecb.onError(e.getMiddlewareError(), false);
			}else{
				log2("Callback null while handling exception");
			}
		}else{
			return;
		}

	}
	/**
	 * Non-middleware exceptions go through the onError overload that takes no UI flag.
	 */
	void handleException(Exception ex){
		if(ex instanceof MP200_BaseMiddlewareException){
			handle((MP200_BaseMiddlewareException)ex);
		}else{
			log("General exception caught, please report this error");
			ex.printStackTrace();

			if(ecb != null){
				ecb.onError(SOME_ERROR.GENERAL_EXCEPTION_CAUGHT);
			}
		};
	}

	/**
	 * The one-argument log methods tag entries with this class's simple name; the two-argument
	 * overrides below use the caller's tag.
	 */
	void log(String msg){
		if(logs == null){
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log(MP200_BaseExceptionHandler.class.getSimpleName(), msg);
	}
	void log2(String msg){
		if(logs == null){
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log2(MP200_BaseExceptionHandler.class.getSimpleName(), msg);
	}
	@Override
	void log(String TAG, String msg){
		if(logs == null){
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log(TAG, msg);
	}

	@Override
	protected void log2(String TAG, String msg){
		if(logs == null){
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log2(TAG, msg);
	}
}
