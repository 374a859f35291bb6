/*
 * Supplies the shared helper methods for the updater: choosing and downloading the manifest for
 * the merchant's processor, reading the cached manifest, and fetching merchant capabilities or
 * info over REST. getUserCapabilitiesOrInfo writes what it fetches to a file and to UEM_Singleton.
 * getManifestFromGateway reads UEM_Singleton.merchantCapabilities, so capabilities must be fetched
 * before the manifest can come from the gateway.
 */
package com.talvilin.middleware.protectedclasses;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class Updater_TaskHelperMethods extends MP200_UpdaterExceptionHandler  {
	private final String TAG = Updater_TaskHelperMethods.class.getSimpleName();
	private final int blocksize = 4096;
	
	protected final FileUtils fileUtils;
	
	Updater_TaskHelperMethods(FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	
	/**
	 * Downloads the manifest named for the merchant's processor and parses it.
	 */
	final JSONObject getManifestFromGateway() throws MP200_BaseMiddlewareException {
				
		String filename = getManifestFilenameFromProcessorName();
		logT("manifest name = " + filename);
		
		// An unknown processor throws before any download. The downloaded bytes are decoded with
		// the platform default charset.
		byte[] result = fileUtils.getFileFromNet(filename);
		String content = new String(result);
		JSONObject jresult;
		try {
			jresult = new JSONObject(content);
			logT("Got manifest form the gateway" + jresult.toString(1));
		} catch (JSONException e) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_FILE, "Bad JSON in manifest file", e);
		}
		
		return jresult;
	}
	
	final JSONObject getMiddlewareManifestFromCache(String filesDir) throws FileNotFoundException {
		// A missing cache file surfaces as FileNotFoundException, which callers treat as a cache
		// miss.
		return fileUtils.getCachedFile(filesDir, "middlware_manifest.json", false);
	}
	
	/**
	 * Switches on UEM_Singleton.merchantCapabilities
	 */
	@SuppressLint("DefaultLocale")
	private String getManifestFilenameFromProcessorName() throws MP200_BaseMiddlewareException {
		
		if(UEM_Singleton.merchantCapabilities == null) {
			logT("No merchant capabilities no processor, can't get manifest filename");
			throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "No merchant capabilities no processor, can't get manifest filename");
		} 
		else if(UEM_Singleton.merchantCapabilities.toLowerCase().contains("global")) {
			return "glbl_mp200_1_a.json";
		}
		else if(UEM_Singleton.merchantCapabilities.toLowerCase().contains("fdms")) {
			return "glbl_mp200_1_a.json";
		}
		
		else {
			logT("unrecognized processor, can't get manifest filename, could be bad json");
			throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "unrecognized processor, can't get manifest filename, could be bad json");
		}
		
	}

	/**
	 * Also writes to internal cache. No read from
	 * cache.
	 */
	JSONObject getUserCapabilitiesOrInfo(String filesDir, String sourceKey, String pin, boolean capabilities) throws MP200_BaseMiddlewareException { 
		logT("getUserCapabilitiesOrInfo called");

		final URL url;
		try {
			
			logT("Connecting to: " + (UEM_Singleton.host.contains("http") ? "" : "https://") + UEM_Singleton.host + "/api/1HA8MGK9/merchant_capabilities");
			
			if(capabilities) {
				url = new URL((UEM_Singleton.host.contains("http") ? "" : "https://") + UEM_Singleton.host + "/api/1HA8MGK9/merchant_capabilities");
			} else {
				url = new URL((UEM_Singleton.host.contains("http") ? "" : "https://") + UEM_Singleton.host + "/api/1HA8MGK9/info");
			}
		} catch (MalformedURLException e) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.GATEWAY_CONNECTION_ERROR,"Malformed URL while getting user settings", e);
		}

		logT("Getting User" + (capabilities ? " Capabilites " : " Info") + " From " + url.toString());


		UEAdvancedAPI api = new UEAdvancedAPI();
		// A null reply falls back to the built-in defaults below rather than failing.
		JSONObject content = api.sendRESTRequest(url.toString(), "GET", sourceKey, pin, null);
		
		if(content == null) {
			logT("WARNING:  failed to pull " + (capabilities ? "capabilities" : "info") + ", using defaults");
			try {
				if(capabilities) {
					// The default capabilities have a creditcard entry but no emv key, so
					// getMaxUserCapabilities rejects them as not EMV capable. Their text contains
					// neither "global" nor "fdms", so a gateway manifest lookup throws and
					// getManifest falls back to the hardcoded copy.
					content = new JSONObject("{\"console_version\": \"1\",\"creditcard\": {\"processor\": \"Test Bed\",\"version\": \"3.3\",\"industry\": \"Retail (Swipe)\",\"pin_debit\": false,\"currencies\": [\"\"]}}");
				} else {
					content = new JSONObject("{\"environment\": \"Production\",\"datacenter\": \"CA4\",\"api_version\": \"1.0\",\"time\": \"15:20:19-0800\"}");
				}
				
			} catch (JSONException e) {
				logT("JSONException: " + e.getLocalizedMessage());
			}
		}
		
		log2("Got content? " + (content == null ? " Null" : content.toString()));

		try { 
			if(capabilities) {
				logT("Writing capabilities");
				// If the write throws, the singleton assignment on the next line is skipped. The
				// failure is only logged, and the content is still returned.
				fileUtils.writeToFile(filesDir, "merchconfig.json", content.toString());
				UEM_Singleton.merchantCapabilities = content.toString(); 
			}
			else {
				logT("Writing info");
				fileUtils.writeToFile(filesDir, "merchinfo.json", content.toString());
				UEM_Singleton.merchantInfo = content.toString(); 
			}
			log(TAG, "Finished caching merchant " + (capabilities ? "capabilities" : "info"));
		}catch(MP200_BaseMiddlewareException e) {
			log(TAG, "Could not write merchant " + (capabilities ? "capabilities" : "info") + " to internal storage, check permissions");
		}

		return content;
	}

	final void logT(String text) {
		
		// The value logged in parentheses is the current thread's scheduling priority.
		int threadid = android.os.Process.getThreadPriority(android.os.Process.myTid()); 
		
		Log.d(TAG, "(" + threadid + ") |"+text);
	}
	
}
