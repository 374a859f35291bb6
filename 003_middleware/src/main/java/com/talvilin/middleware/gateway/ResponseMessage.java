/*
 * Wraps one reply from the card reader as flags and parsed fields that callers read through
 * getters. The two-argument constructor routes on the command number to a decode method, which
 * sets the encrypted and contactless flags and then passes the text to CardDataParser in
 * parseFields. parseFields also stores the parsed fields in MiddlewareState.authTags and may mark
 * fallback or PIN from tag 9F39. The other constructors build read-result or write-result replies
 * without parsing. Several answers depend on the shared MiddlewareState, so isWriteResult can
 * change while an update is running.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.HexDump;

import java.util.HashMap;

/**
 * This class will receive a response that was filtered and check the command byte to see what
 * kind of translation is needed.
 *
 * {@link #ResponseMessage(int, String)}
 *
 */
class ResponseMessage {
    /**
     * A reply with this command, or with an "MSR" payload, skips parsing and is marked decoded.
     */
    private final int ABORT_CODE = -1337;
	
	private final String TAG = ResponseMessage.class.getSimpleName();
	private LogHelper logger;
	private int command = -1;
	
	private ErrorCode errorCode;
	private String errorText;
	
	//status flags for easier access
	private boolean decoded = false;
	private boolean hasError = false;
	private boolean needsRetry = false;
	private boolean ignoreData;
	
	//device specific data
	private String data;
	private HashMap<String, String> fields;
	
	private boolean encrypted;
	private boolean contactless;

	private boolean writeResult;
	private int resultCode;
	
	private boolean needPin;
	private boolean finished;
	
	private boolean readResult;
	private int pendingCode;
	
	/**
	 * Read-result reply: no command is set, so getCommand stays -1. The pending code, data and
	 * ignoreData are kept so they can be handed to the chunk callback.
	 */
	ResponseMessage(int pendingCode, String data, boolean readResult, boolean ignoreData) {
		super();
		logDebug("isReadResult = " + readResult);
		this.decoded = true;
		this.ignoreData = ignoreData;
		setReadResult(readResult);
		setPendingCode(pendingCode);
		this.data = data;
	}

	/**
	 * Data equal to "WriteResult" makes i the result code. For any other data except MSR or the
	 * abort command, parsing happens only when MiddlewareState has no requested MD5 files;
	 * otherwise the data is only logged. data must not be null, because equals is called on it.
	 */
	ResponseMessage(int i, String data) {
		super();
		logDebug("Is data writeresult? " + data.equals("WriteResult"));
		this.command = i;
		this.data = data;
		if (data.equals("WriteResult")) {
			this.decoded = true;
			this.writeResult = true;
			this.resultCode = i;
		} else if (!data.equals("MSR") && i != ABORT_CODE) {
			logInfo("data !MSR and i !MSR.. Length = " + data.length());
			if (MiddlewareState.md5RequestedFiles.size() > 0) {
				logDecomposition(data);
			} else {
				decomposeData(data);
			}
		} else {
			decoded = true;
		}
	}

	protected void logDecomposition(String data) {
		logInfo("Decomposing MD5 with" + data);
	}

	/**
	 * The stamps "WriteResult" and "WriteOK" both mark a write result, with command as the result
	 * code. Any other stamp leaves the reply undecoded and unparsed. stamp must not be null.
	 */
	ResponseMessage(int command, String data, String stamp) {
		super();
		this.command = command;
		this.data = data;
		if (stamp.equals("WriteResult")) {
			decoded = true;
			this.writeResult = true;
			this.resultCode = command;
		} else if (stamp.equals("WriteOK")) {
			decoded = true;
			this.writeResult = true;
			this.resultCode = command;
		}
	}
	
	int getResultCode() {
		return resultCode;
	}
	
	/**
	 * True for explicit write results, and also for any reply that is not a read result while
	 * MiddlewareState.isUpdating is set. So during an update, a parsed reply is treated as a write
	 * result.
	 */
	boolean isWriteResult() {
		return writeResult || MiddlewareState.isUpdating && !readResult;
	}

	ErrorCode getError() {
		return errorCode;
	}

	boolean hasErrorFlag() {
		return hasError;
	}

	private void decomposeData(String data) {
		logInfo("Decomposing Data");
		// A command with no case leaves decoded false, encrypted and contactless at their
		// defaults, and fields null.
		switch(command) {
			case 0:
				decodeSwipe(data);
				break;
			case 42:
				decodeEmv(data);
				break;
			case 43:
				decodeFlaggedTrack(data);
				break;
			case 44:
				decodeMaskedSwipe(data);
				break;
			case 45:
				decodeSwipeKsn(data);
				break;
			case 52:
                decodeCardData(data);
                break;
			case 46:
				decodeTrackOnly(data);
				break;
			case 53:
				decodeBlankSwipe(data);
				break;
			case 54:
				decodeEncryptedEmv(data);
				break;
			case 242:
				decodeDeviceInfo(data);
				break;
		   default:
			   break;
		}
	}
	
	private void decodeDeviceInfo(String data) {
		this.decoded = true;
		this.encrypted = false;
		this.contactless = false;
		this.hasError = false;
		
		//cut up the data for parsing
		parseDeviceInfo(data);
	}

	/**
	 * Reads fixed-width slices of 16, 32, 32, 16, 16, 2, 2 and 32 characters, so data needs at
	 * least 148 characters or substring throws StringIndexOutOfBoundsException. For example, the
	 * vendor ID is characters 0 to 15, the serial number is 48 to 79, and the battery level is 114
	 * to 115.
	 */
	private void parseDeviceInfo(String data) {
		int start = 0;
		int stop = 16;
		
		//Get Vendor ID
		String vendorID = data.substring(start, stop);
		start = stop;
		stop = stop + 32;
		
		//get ProductID
		String productID = data.substring(start, stop);
		start = stop;
		stop = stop + 32;
		
		//get Serial Number
		String serialNum = data.substring(start, stop);
		start = stop;
		stop = stop + 16;
		
		//get HWVersion
		String hwVersion = data.substring(start, stop);
		start = stop;
		stop = stop + 16;
		
		//get SWVersion
		String swVersion = data.substring(start, stop);
		start = stop;
		stop = stop + 2;
		
		//parse Device State
		String deviceState = data.substring(start, stop);
		start = stop;
		stop = stop + 2;
		
		//parseBatteryState
		String batteryLevel = data.substring(start, stop);
		start = stop;
		stop = stop + 32;
		
		//Misc
		String misc = data.substring(start, stop);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("vendorID", vendorID);
		map.put("productID", productID);
		map.put("serialNum", serialNum);
		map.put("hwVersion", hwVersion);
		map.put("swVersion", swVersion);
		map.put("deviceState", deviceState);
		map.put("batteryLevel", batteryLevel);
		map.put("misc", misc);
		
		fields = map;
		
		
		for(String key : map.keySet()){
			logDebug("Key = " + key + " | Value = " + map.get(key));
		}
	}

	private void decodeSwipeKsn(String data) {
		this.decoded = true;
		this.encrypted = true;
		this.contactless = true;
		
		// Parses the stored field, which the two-argument constructor has already set to the same
		// string as data.
		parseFields(this.data);
	}

	private void decodeTrackOnly(String data) {
		this.encrypted = true;
		this.contactless = true;
	}

	private void decodeMaskedSwipe(String data) {
		this.encrypted = true;
		this.contactless = true;
		parseFields(data);
	}

	/**
	 * Parses the response as neither encrypted nor contactless.
	 * @param data
	 */
	private void decodeSwipe(String data) {
		//set some flags for the parser
		this.encrypted = false;
		this.contactless = false;
		parseFields(data);
	}

	/** 
	 * Parses the stored response data as encrypted, not contactless.
	 */
	private void decodeEmv(String data) {
		this.encrypted = true;
		this.contactless = false;
		parseFields(this.data);
	}

	private void decodeFlaggedTrack(String data) {
		this.encrypted = true;
		this.contactless = false;
		parseFields(data);
	}

	/**
	 * @param data
	 */
	private void decodeCardData(String data) {
		this.encrypted = true;
		this.contactless = false;
		parseFields(data);
	}

	private void decodeBlankSwipe(String data) {
		this.encrypted = false;
		this.contactless = false;
		parseFields(data);
		
	}
	
	private void decodeEncryptedEmv(String data) {
		this.encrypted = true;
		this.contactless = true;
		parseFields(data);
	}

	/**
	 * Parse the TLV data that has been returned from the reader. This is done in a method
	 * so that there is a single point to check if a retry is needed.
	 * 
	 * @param data should be a TLV formatted message under TLV
	 */
	private void parseFields(String data) {
		// The parser result is used as non-null from here on, since size() is called on it before
		// any other check.
		CardDataParser parser = CardDataParser.getInstance();
		fields = parser.parse(data, encrypted, contactless);
		// A result with zero or one field marks the reply finished. checkResponse in the handler
		// turns that into the contactless-finish path.
		if (fields.size() <= 1) {
			this.hasError = false;
			this.finished = true;
		} else {
			// Shared state: the handler later passes authTags to onChangeInterfaceFromContactless
			// when the interface has to change.
			MiddlewareState.authTags = fields;
			
			if (fields.containsKey("DF79")) {
				this.fields.put("DF79", HexDump.asciiToHex("20160719"));
			}
		
			
			if (fields == null) {
				errorText = "E99|Bad Swipe";
				errorCode = ErrorCode.BAD_SWIPE;
				hasError = true;
			} else {
				if (fields != null) {
					this.decoded = true;
					logDebug("Is Decoded");
				} else {
					logDebug("Not Decoded");
				}
				
				//9F39 decides whether a retry or a pin is needed
				if (fields.containsKey("9F39")) {
					// The 9F39 value is parsed as decimal, so a non-numeric value throws
					// NumberFormatException. Values 80 and 90 set needsRetry, which isFallback
					// reports, and store fallback with the reason noread or noapps. Value 91 flags
					// that a PIN is needed. Other values change nothing.
					int altNum = Integer.parseInt(fields.get("9F39"));
					logTagged(TAG, "9F39 = " + altNum);
					switch (altNum) {
						case 80:
							needsRetry = true;
							MiddlewareState me = MiddlewareState.getInstance();
                            me.setFallback(needsRetry);
                            me.setFallbackReason("noread");
							break;
						case 90:
							needsRetry = true;
							MiddlewareState state = MiddlewareState.getInstance();
                            state.setFallback(needsRetry);
                            state.setFallbackReason("noapps");
							break;
						case 91: setNeedPin(true);
							break;
						default:
							break;
					}
				}
			}
		}
	}
	

	int getCommand() {
		return command;
	}

	/**
	 * Loggers are created lazily from the shared log listener. Unlike the handler's loggers, these
	 * log without checking a debug flag.
	 */
	private void logInfo(String msg) {
		if (this.logger == null) {
			this.logger = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		this.logger.logInfo(this.getClass().getSimpleName(), msg);
	}

	private void logDebug(String msg) {
		if (this.logger == null) {
			this.logger = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		this.logger.logDebug(this.getClass().getSimpleName(), msg);
	}

	private void logTagged(String TAG, String msg) {
		if (this.logger == null) {
			this.logger = new LogHelper(MiddlewareState.getInstance().getLogListener());
		}
		this.logger.logDebug(TAG, msg);
	}

	String getTrackData() {
		return fields.get("trackdata");
	}
	boolean isEncrypted() {
		return encrypted;
	}
	
	HashMap<String, String> getFields() {
		return fields;
	}
	
	boolean isDecoded() {
		return decoded;
	}
	
	/**
	 * The handler calls this after decoding. False clears fallback in MiddlewareState, while true
	 * leaves the flag that parseFields set.
	 */
	boolean isFallback() {
		return needsRetry;
	}
	
	boolean isContactless() {
		return contactless;
	}
	
	String getKsn() {
		return this.fields.get("KSN");
	}	

	private void setNeedPin(boolean needPin) {
		this.needPin = needPin;
	}
	
	int getPendingCode() {
		return pendingCode;
	}
	
	private void setPendingCode(int pendingCode) {
		this.pendingCode = pendingCode;
	}
	
	boolean isReadResult() {
		return readResult;
	}
	
	private void setReadResult(boolean readResult) {
		this.readResult = readResult;
	}

	String getData() {
		return this.data;
	}
	
	boolean isIgnoreData() {
		return ignoreData;
	}

	public boolean isFinished() {
		return this.finished;
	}
}
