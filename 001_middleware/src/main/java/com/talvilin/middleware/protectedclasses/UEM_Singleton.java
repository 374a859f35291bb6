/*
 * Holds the middleware's shared state, mostly in static fields: configuration objects, transaction
 * results, routing flags and transaction status. Any class in the package can read or write these
 * fields directly; for example, Updater_Checker sets emvEnabled and tipAdjust. A single lazily
 * created instance carries the per-session data: the callback, the logger and fallback tracking.
 * refresh() returns the transaction-scoped statics to an idle state, and destroy() only drops the
 * instance. Static fields therefore outlive destroy(), and the next getInstance() call builds a
 * new instance that starts with default fallback data.
 */
package com.talvilin.middleware.protectedclasses;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class UEM_Singleton {

	public static String processor;
	public static String filesDir;
	public static String deviceName;
	static boolean sentTransOnline;
	UEMiddlewareInterface uemCallback;
	//Merchant Info
	protected static String merchantInfo;
	public static boolean updaterWaitForReboot =false;
	///Constants
	static final String softwareID	= "v2.2";
	static final String url_update = "https://downloads.payments.example/castles_update/";

	static ArrayList<JSONObject> mani_stems_written = null;
	/**configs**/
	static JSONObject middlewareManifest			= null;
	static JSONObject MP200ConfigJSONObject		= null;
	static JSONObject userInfo						= null;
	static HashMap<String, String> transInfo			= null;
	static HashMap<String,String> iccdata				= null;
	HashMap<String, Boolean> userSettings;

	//merchant properties
	static TerminalConfig userTerminalConfigIn			= null;
	static TerminalConfig merchantMaxCapableConfig		= null;
	static TerminalConfig targetTerminalConfig		= null;
	static TerminalConfig user_cached_settings		= null;

	////State Flags
	static boolean  contactlessEnabled = false;
	static boolean msrDebitEnabled 	= false;
	static boolean emvDebitEnabled = false;
	// variables that dictate messages to be sent to or received from MP200
	static HashMap<String, String> gatewayTransResults	= null;
	static HashMap<String, String> settlementResults	= null;

	static TRANS_STATUS transStatus;
	static TRANS_STATUS prevTransStatus;


	static UE_ERROR transactionError;
	static boolean tipAdjust					= false;
	static HashMap<String, String> authTags;
	static String sourceKey, pin;
	/**
	 * Final, so every class that synchronizes on it shares one monitor for the life of the
	 * process.
	 */
	public static final Object waitLock 				= new Object();

	///route flags
	static boolean isConnectedAndReady 		= false;
	static boolean isReceivingDeviceInfo 		= false;
	static boolean isReadingFile 					= false;
	static boolean isWritingFile 					= false;
	static boolean transFinishing 					= false;
	static boolean transStarted 					= false;
	/**
	 * Starts true so that the state before any transaction reads as finished; refresh() sets it
	 * back to true.
	 */
	static boolean transFinished 					= true;
	static boolean isUpdating 						= false;
	static boolean skipUpdateCheck 					= false;
	static boolean bypassNextConnectUpdate 			= false;
	static boolean promptTip 						= false;
	static boolean changeInterface;
	static boolean ignoreData;


	//Broadcast States
	static String command 							= null;

	static boolean emvEnabled 						= false;
	static boolean returnResults 					= true;
	private static boolean isMagSwipe 				= false;

	static boolean checkTerminalVsMerchantVsUser 	= true;
	/**
	 * Null until the first refresh(), which sets it to NONE, so callers that read it before any
	 * refresh must handle null.
	 */
	static UEMConstants.ENTRY_MODE entryMethod 		= null;
	static String UMrefNum 							= null;

	//device info
	static HashMap<String,String>	deviceInfo		= null;

	static String merchantCapabilities = null;

	///logs
	static String logStream 						= null;
	static String MP200ConfigString 				= null;
	static String host								= null;
	static String gatewayRawResponse 				= null;
	static String settlementGatewayRawResponse 		= null;
	/**
	 * Starts at -1, which equals FRESH_BOOT, so a new instance reports a fresh boot until
	 * setLastTransFellback is called.
	 */
	private int lastTransFellback 					= -1;
	private boolean currIsFallback = false;
	private String fallbackReason = "";



	/**
	 * Synchronized on the class, so two concurrent callers cannot interleave the shift. After
	 * calls with A and then B, prevTransStatus is A and transStatus is B.
	 */
	public static synchronized void updateStatus(TRANS_STATUS progress)
	{
		prevTransStatus=transStatus;
		transStatus=progress;
	}






	/* Singleton stuff */
	static final int FRESH_BOOT				= -1;
	static final int PREV_WAS_FALLBACK		= 1;
	static final int PREV_NOT_FALLBACK	= 2;




	private static boolean settlementSent = false;
	private static boolean resultsSent = false;
	private static UEM_Singleton instance = null;
	private OnLog logger;


	private UEM_Singleton() {
	}

	/**
	 * Clears only the transaction-scoped fields. Configs, deviceInfo, transStatus, emvEnabled,
	 * tipAdjust and the connection flags keep their values across transactions.
	 */
	static void refresh() {
		iccdata 					=  null;
		transactionError 			= null;

		isUpdating 					= false;
		gatewayRawResponse			= null;

		transFinishing 				= false;
		transStarted 				= false;
		transFinished 				= true;

		isReadingFile 				= false;
		isWritingFile 				= false;
		isReceivingDeviceInfo 		= false;

		promptTip 					= false;

		settlementResults 			= null;
		settlementGatewayRawResponse= null;
		settlementSent				= false;
		UMrefNum 					= null;
		// Set to NONE rather than null, so after a refresh the field always holds an enum value.
		entryMethod 				= UEMConstants.ENTRY_MODE.NONE;
		gatewayTransResults			= null;
		settlementResults 			= null;

		resultsSent 				= false;
		isMagSwipe					= false;
		authTags 					= null;

	}



	/**
	 * Creates the instance on the first call, or on the first call after destroy(), and then
	 * returns that same object.
	 */
	static UEM_Singleton getInstance() {
		if (instance == null) {

			instance = new UEM_Singleton();
			return instance;
		}
		return instance;
	}
	/**
	 * Only the instance reference is cleared: the callback, logger and fallback fields go with it,
	 * while every static field keeps its value.
	 */
	static void destroy(){
		Log.d("Destroy","Destroying instance");
		instance = null;
	}

	OnLog getLogger() {
		return logger;
	}

	void setLogger(OnLog logger) {
		this.logger = logger;
	}





	int getLastTransFellback() {
		return lastTransFellback;
	}
	void setLastTransFellback(int lastTransFellback) {
		this.lastTransFellback = lastTransFellback;
	}


	protected String getSourceKey(){
		return null;
	}

	protected String getPin(){
		return null;
	}

	boolean isFallback() {
		return currIsFallback;
	}

	/**
	 * This overload takes a boolean and writes the flag, while the no-argument form reads it.
	 */
	void isFallback(boolean isFallback) {
		currIsFallback = isFallback;
	}

	void setFallbackReason(String fallbackReason) {
		this.fallbackReason = fallbackReason;
	}

	String getFallbackReason() {
		return fallbackReason;
	}

	//all the getters and setters stuff
	protected	void setUEMCallback(UEMiddlewareInterface uemCallback){
		this.uemCallback=uemCallback;
	}

	void logToScreen(String content){

		if(uemCallback==null)return;
	}

	protected	boolean settlementSent(){
		return settlementSent;
	}
	/**
	 * Writes the static flag, which is shared by every instance and is cleared by refresh().
	 */
	void settlementSent(boolean settlementSent2){
		this.settlementSent=settlementSent2;
	}

	/**
	 * Returns the shared map itself, which is null until something assigns deviceInfo.
	 */
	protected static HashMap<String, String> getDeviceInfo() {
		return deviceInfo;
	}









}
