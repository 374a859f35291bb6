/*
 * Builds the updater's background tasks and holds the helper that does their work: fetching
 * merchant capabilities, the update manifest, the merchant terminal config and the MP200 device
 * config. createTask maps a UTASK to one of four inner task classes. Each task's run sets
 * isStarted, calls into the shared Updater_TaskHelper or the file utilities, and then sets
 * isFinished. When runAsync is set, three of the tasks push their result to the listener through
 * handleResult; otherwise a caller runs executeTask and reads the result with executeReturnTask.
 * The helper keeps the manifest in memory after the first lookup and reads and writes shared state
 * on UEM_Singleton.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner classes are non-static, so every task and the helper reach helper, fileUtils and
 * fileTransferUtil through this factory instance.
 */
final class Updater_TaskFactory extends Updater_TaskExceptionHandler {

	final Updater_TaskHelper helper;
	final FileUtils fileUtils;
	final Updater_FileTransferUtil fileTransferUtil;
	
	Updater_TaskFactory(Updater_FileTransferUtil fileTransferUtil) {
		// The same transfer object serves as both the file utilities and the device transfer
		// utility.
		fileUtils = fileTransferUtil;
		// The helper is built before this.fileTransferUtil is assigned. This works because the
		// helper reads that field only inside getMP200Config, which runs after construction has
		// finished.
		helper = new Updater_TaskHelper(fileUtils);
		this.fileTransferUtil = fileTransferUtil;
	}
	
	
	/**
	 * Returns null for any UTASK that has no case here, so callers must check the result before
	 * running it.
	 */
	Updater_Task createTask(Updater_TaskListener taskListener, UTASK name, Object[] varArgs, boolean runAsync) {
		switch(name) {
		
			case GET_MERCHANT_CAPABILITIES:
				return new GetMerchantCapabilities(taskListener, varArgs, runAsync);
				
			case GET_MANIFEST:
				return new GetManifest(taskListener, varArgs, runAsync);
				
			case GET_MERCHANT_TERM_CONFIG:
				return new GetMerchTermConfig(taskListener, varArgs, runAsync);
				
			case GET_MP200_CONFIG:
				return new GetMP200Config(taskListener, varArgs, runAsync);
		}
		return null;
	}

	/**
	 * Loads the MP200 device config as JSON through helper.getMP200Config. The result is null when
	 * neither the singleton string nor the device file parses.
	 */
	class GetMP200Config extends Updater_Task {

		protected GetMP200Config(Updater_TaskListener taskListener, Object varArgs, boolean runAsync) {
			super(taskListener, varArgs, runAsync);
		}
		
		@Override
		UTASK getName() {
			return UTASK.GET_MP200_CONFIG;
		}

		@Override
		public void run() {
			isStarted = true;
			retObj = helper.getMP200Config();
			// isFinished is set before the async callback, so the listener already sees the task
			// as finished when handleResult runs.
			isFinished = true;
			
			if(runAsync) {
				taskListener.handleResult(getName(), retObj);
			}
		}

		@Override
		void executeTask() {
			run();
		}

		@Override
		Object executeReturnTask() {
			// Returns whatever run stored, so the value is null until executeTask or run has
			// completed.
			return retObj;
		}


		@Override
		public void kill() {
			
		}
		
	}

	/**
	 * Looks up the update manifest through the helper's chain: memory, then cache, then gateway,
	 * then the hardcoded copy.
	 */
	class GetManifest extends Updater_Task {
		
		JSONObject manifest;
		String TAG = GetManifest.class.toString();
		
		GetManifest(Updater_TaskListener taskListener, Object[] varArgs, boolean runAsync) {
			super(taskListener, varArgs, runAsync);
		}
		
		@Override
		UTASK getName() {
			return UTASK.GET_MANIFEST;
		}

		@Override
		public void run() {
			isStarted = true;
			
			try {
				manifest = helper.getManifest();
				if(runAsync) {
					taskListener.handleResult(getName(), manifest);
				}
			} catch (MP200_BaseMiddlewareException e) {
				// On failure no handleResult is sent. The exception goes to handle, and manifest
				// keeps its earlier value.
				log2(TAG, "Exception in GetManifest");
				handle(e);
			}
			// This line runs after both success and failure, so isFinished ends up true either
			// way.
			isFinished = true;
		}

		@Override
		void executeTask() {
			run();
		}

		@Override
		Object executeReturnTask() {
			return manifest;
		}

		@Override
		public void kill() {
			
		}
	}

	/**
	 * Resolves the merchant's TerminalConfig, taken from the singleton or the cached
	 * userterminalconfig.json.
	 */
	class GetMerchTermConfig extends Updater_Task {

		GetMerchTermConfig(Updater_TaskListener taskListener, Object[] varArgs, boolean runAsync) {
			super(taskListener, varArgs, runAsync);
		}
		
		@Override
		UTASK getName() {
			return UTASK.GET_MERCHANT_TERM_CONFIG;
		}

		@Override
		public void run() {
			isStarted = true;
			// The config reaches callers only through the async handleResult call below.
			retObj = helper.getMerchantTermConfig();
			if(runAsync) {
				taskListener.handleResult(getName(), retObj);
			}
			isFinished = true;
		}

		@Override
		void executeTask() {
			run();
		}

		@Override
		Object executeReturnTask() {
			return null;
		}

		@Override
		public void kill() {
			
		}
		
	}

	/**
	 * Makes sure merchant capabilities are available, reporting through onTaskFinished or
	 * onExceptionCaught rather than handleResult. The JSON is read back through executeReturnTask.
	 */
	class GetMerchantCapabilities extends Updater_Task {

		JSONObject capabilities;
		final UTASK name = UTASK.GET_MERCHANT_CAPABILITIES;
		String TAG = GetMerchantCapabilities.class.getSimpleName();
		
		@Override
		final UTASK getName() {
			return name;
		}

		GetMerchantCapabilities(Updater_TaskListener taskListener, Object[] varArgs, boolean runAsync) {
			super(taskListener, varArgs, runAsync);
		}
		
		@Override
		void executeTask() {
			
			run();
		}
		
		@Override
		Object executeReturnTask() {
			log2(TAG, "Executing return task, merchantTermCapabilities: " + capabilities);
			return capabilities;
		}

		@Override
		public void kill() {
			isFinished = true;
		}

		@Override
		public void run() {
			isStarted = true;

			try {
				log (TAG, "Getting cached merchant capabilities");
				try {
					// The cached merchconfig.json is tried first. A missing file leaves
					// capabilities null and falls through to the gateway.
					capabilities = fileUtils.getCachedFile(UEM_Singleton.filesDir, "merchconfig.json", true);
				} catch (FileNotFoundException e) {
					// carry on!
				}
				
				// On a cache hit the task notifies the listener and returns early, skipping the
				// gateway call.
				if(capabilities != null) {
					log (TAG, "cached merchant capabilities found");
					taskListener.onTaskFinished();
					return;
				} else {
					log(TAG, "No cached merchant capabilities found, getting capabilites from gateway");
				}
				
				// The gateway call also writes merchconfig.json and sets
				// UEM_Singleton.merchantCapabilities, so the next run is served from the cache
				// above.
				capabilities = helper.getUserCapabilitiesOrInfo(UEM_Singleton.filesDir, UEM_Singleton.sourceKey, UEM_Singleton.pin, true);
				
				if(capabilities == null) {
					log(TAG, "Merchant capabilities not found on gateway.");
					// This is thrown inside the outer try, so it ends in the catch below and
					// reaches the listener as onExceptionCaught with requiresInteraction true.
					throw new MP200_BaseMiddlewareException(SOME_ERROR.NO_MERCH_CAPABILITIES, "No merchant capailities could be found, disabling EMV");
				}else {
					log(TAG, "Merchant capabilities found on gateway");					
				}
				
				taskListener.onTaskFinished();
				isFinished = true;
				
			} catch(MP200_BaseMiddlewareException e2) {
				log(TAG, "Could not retrieve merchant capabilities from the gateway, disabling EMV capability");
				
				// With no listener, the failure is only logged.
				if(taskListener!=null) taskListener.onExceptionCaught(e2, true);
				else {
					log2("GetMerchantCapabilities Tasklistener null");
				}
				
				isFinished = true;
			}
		}
	}
	/**
	 * Adds the manifest lookup chain, the capabilities-to-TerminalConfig parsing, HTTP reading
	 * helpers, auth key building and the config readers on top of the shared helper methods.
	 */
	class Updater_TaskHelper extends Updater_TaskHelperMethods {
		final String TAG = Updater_TaskHelper.class.getSimpleName();
		/**
		 * Set by the first lookup that yields a value and never cleared, so later calls return
		 * that same object even if the cache or gateway copy changes.
		 */
		private JSONObject manifest = null;
		
		Updater_TaskHelper(FileUtils fileUtils) {
			super(fileUtils);
		}
		
		
		private JSONObject getManifest() throws MP200_BaseMiddlewareException {
			
			log2(TAG, "Getting local manifest");
			if (manifest != null) {
				return manifest;
			}
			
			log2(TAG, "Getting middleware manifest from cache");
			//else see if there's one cached
			try {
				manifest = getMiddlewareManifestFromCache(UEM_Singleton.filesDir);
			} catch (FileNotFoundException e) {
				// that's ok
				log2(TAG, "File not found");
			}
			
			
			if(manifest != null) {
				return manifest;
			}
			
			else {
				try {
					log2(TAG, "Cached Manifest is null, fetching from gateway");
					// This needs UEM_Singleton.merchantCapabilities to be filled first. Otherwise
					// getManifestFromGateway throws, and the code falls back to the hardcoded
					// manifest.
					manifest = getManifestFromGateway();
					
					if(manifest != null) {
						return manifest;
					}
				} catch(MP200_BaseMiddlewareException e) {
					log(TAG, "Error getting update manifest from the gateway, proceed to hardcoded");
				}
				
				//hardcoded
				try {
					
					manifest = getHardCodedManifest();
					// toString(1) can throw JSONException, which is rethrown as a BAD_JSON
					// MP200_UpdaterException. GetManifest catches it as an
					// MP200_BaseMiddlewareException.
					log2(TAG, "manifest = " + manifest.toString(1));
				} catch (JSONException e) {
					log(TAG, "Malformed manifest");
					throw new MP200_UpdaterException(SOME_ERROR.BAD_JSON, "JSONException thrown when parsing manifest to JSON", e);
				}
			}
			
			return manifest;
		}
		
		/**
		 * Parses a fixed manifest with middleware, pub_full, term_config, firmware, app,
		 * config_changes and logos sections, each entry naming a filename, dest and configkey.
		 * Returns null if parsing fails.
		 */
		final JSONObject getHardCodedManifest() {
		
			
			try {
				return new JSONObject("{\n   \"middleware\":{\n      \"versionRange\":\"20160721\"\n   },\n   \"pub_full\":{\n      \"tip_adjust\":{\n         \"local\":false,\n         \"reboot\":false,\n         \"filename\":\"glbl_tipadj_pub_full_20160721.CAP\",\n         \"dest\":\"pub.CAP\",\n         \"configkey\":\"PubFull\"\n      },\n      \"all_cvm\":{\n         \"local\":false,\n         \"reboot\":false,\n         \"filename\":\"glbl_allcvm_pub_full_20160721.CAP\",\n         \"dest\":\"pub.CAP\",\n         \"configkey\":\"PubFull\"\n      }\n   },\n   \"term_config\":{\n      \"tip_adjust\":{\n         \"local\":false,\n         \"reboot\":false,\n         \"filename\":\"glbl_tipadj_tc_20160721.CAP\",\n         \"dest\":\"pub.CAP\",\n         \"configkey\":\"TermConfig\"\n      },\n      \"all_cvm\":{\n         \"local\":false,\n         \"reboot\":false,\n         \"filename\":\"glbl_allcvm_tc_20160721.CAP\",\n         \"dest\":\"pub.CAP\",\n         \"configkey\":\"TermConfig\"\n      }\n   },\n   \"firmware\":{\n      \"local\":false,\n      \"reboot\":true,\n      \"filename\":\"glbl_fw_update_20160721.zip\",\n      \"dest\":\"update.zip\",\n      \"configkey\":\"Firmware\"\n   },\n   \"app\":{\n      \"local\":false,\n      \"reboot\":true,\n      \"filename\":\"glbl_prod_app_20160721.CAP\",\n      \"dest\":\"App.CAP\",\n      \"configkey\":\"AppVers\"\n   },\n   \"config_changes\":{\n      \"tip_adjust\":{\n         \"cardsel_no\":{\n            \"local\":false,\n            \"filename\":\"CardSel_NO_20160721.CAP\",\n            \"dest\":\"pub.CAP\",\n            \"configkey\":\"CardSelect\"\n         }\n      },\n      \"all_cvm\":{\n         \"cardsel_yes\":{\n            \"local\":false,\n            \"filename\":\"CardSel_YES_20160721.CAP\",\n            \"dest\":\"pub.CAP\",\n            \"configkey\":\"CardSelect\"\n         },\n         \"cardsel_no\":{\n            \"local\":false,\n            \"filename\":\"CardSel_NO_20160721.CAP\",\n            \"dest\":\"pub.CAP\",\n            \"configkey\":\"CardSelect\"\n         }\n      }\n   },\n   \"logos\":{\n      \"local\":false,\n      \"filename\":\"talvilin_logos_20160721.CAP\",\n      \"dest\":\"pub.CAP\",\n      \"configkey\":\"Logos\"\n   }\n}");	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Turns capabilities JSON into the merchant's maximum TerminalConfig. For example,
		 * {"creditcard":{"processor":"X"},"emv":{"contactless":true}} gives
		 * TerminalConfig("MP200", true, false, false, true) and stores "X" as
		 * UEM_Singleton.processor.
		 */
		final TerminalConfig getMaxUserCapabilities(JSONObject capabilities) {
			log2(TAG,"Get user capabilities or info");
			log2(TAG,"getMerchantCapabilities called");

			try { 
				if (capabilities == null) {
					UEM_Singleton.emvEnabled = false;
					throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_FILE, "merchant capabilities JSONObject is null");
				}

				try {
					log2(TAG,"Got user capabilities: " + capabilities.toString(1));

					String processor;
					boolean cap_pin_debit_cc;

					if (capabilities.has("creditcard")) {
						JSONObject cc = capabilities.getJSONObject("creditcard");

						processor = cc.has("processor") ? cc.getString("processor") : "";
						// The processor is stored before the emv check, so it stays set even when
						// that check later fails.
						UEM_Singleton.processor = processor;

						cap_pin_debit_cc = cc.has("pin_debit") ? cc.getBoolean("pin_debit") : false;

					} else {
						log(TAG, "No Credit Card Capabilities!");
						UEM_Singleton.emvEnabled = false;
						throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_FILE, "user capabilities do not include creditcard");
					}

					final boolean emv_capable;
					final boolean cap_tipAdjust;
					final boolean cap_contactless;

					if (capabilities.has("emv")) {
						final JSONObject emv = capabilities.getJSONObject("emv");


						// The presence of an "emv" object alone makes the merchant EMV capable.
						// tip_adjust and contactless default to false when absent.
						emv_capable 	= true;
						cap_tipAdjust	 = emv.has("tip_adjust")	? emv.getBoolean("tip_adjust") : false;
						cap_contactless	 = emv.has("contactless")	? emv.getBoolean("contactless") : false;

					} else {
						log(TAG, "Merchant does not have EMV capabilities");
						UEM_Singleton.emvEnabled = false;
						throw new MP200_UpdaterException(SOME_ERROR.MERCHANT_NOT_CAPABLE, "The merchant is not capable of EMV");
					}

					log2(TAG, "returning max merchant capabilities");

					UEM_Singleton.merchantMaxCapableConfig = new TerminalConfig("MP200", emv_capable, cap_pin_debit_cc, cap_tipAdjust, cap_contactless);
					return UEM_Singleton.merchantMaxCapableConfig;


				} catch(JSONException je) {
					throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "Bad JSON while checking merchant capability", je);	
				}
			} catch(MP200_BaseMiddlewareException e) {
				// Every failure path ends here: a null input, a missing creditcard or emv key, or
				// a wrong JSON type. The result is a handle call, EMV disabled and a null return.
				handle(e);
				UEM_Singleton.emvEnabled = false;
			}

			return null;
		}
		
		private String getErrorStream(HttpURLConnection connection) throws IOException {
					
			
			InputStream errorstream = connection.getErrorStream();
			// Returns null when the connection has no error body.
			if(errorstream == null) {
				log2(TAG,"Error Stream is null..");
				return null;
			}
			String response = "";
			String line;
			BufferedReader br=new BufferedReader(new InputStreamReader(errorstream));
		    while ((line=br.readLine()) != null) {
		        // Lines are joined with no separator, so line breaks in the body are lost.
		        response+=line;
		    }
		    return response;
		}
		
		/**
		 * Writes one "key : value" line per header value, so a key with two values produces two
		 * lines.
		 */
		String parseRequestBody(HttpURLConnection connection) {
			Map<String, List<String>> props = connection.getRequestProperties();
			StringBuilder out = new StringBuilder();
			
			for(String key: props.keySet()) {
				List<String> list = props.get(key);
				
				for(String val: list) {
					out.append(key + " : " + val + "\n");
				}
			}
			
			return out.toString();
		}
		private String parseErrorBody(String jobj) {
			
			try { 
			JSONObject body = new JSONObject(jobj);
			// Returns the body's "error" field. If the text is not JSON or lacks that field, a
			// message with the raw text is returned instead.
			return body.getString("error");
			}catch(JSONException e) {
				log2(TAG,"Error Body can not be parsed: " + jobj);
				return "Error Body can not be parsed " + jobj;
			}
		}
		
		private JSONObject getContent(HttpURLConnection connection) throws IOException, JSONException {
			InputStream inputStream = connection.getInputStream();
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(inputStream));

			
			String output = "";
			String inputLine;
			
			while ((inputLine = in.readLine()) != null) {
				output += inputLine;
			}
			
			// The reader is closed and the connection disconnected before the text is parsed, so a
			// parse failure still releases the connection.
			in.close();
			connection.disconnect();
			
			JSONObject j = new JSONObject(output);
			log2(TAG,j.toString(1));
			
			return j;
		}
		
		private String getAuthKey(String sourceKey, String pin) throws MP200_BaseMiddlewareException {
			// The seed is the text of a random double and is joined between the source key and pin
			// before hashing.
			String seed = Math.random() + "";
			log2(TAG, "Seed: " + seed);
			String prehash = sourceKey + seed + pin;
			String apihash = "s2/" + seed + "/" + sha256(prehash);
			// Yields Base64 of "sourceKey:s2/<seed>/<sha256 hex>".
			String authKey = Base64.encodeBytes((sourceKey + ":" + apihash).getBytes());
			
			return authKey;
		}
		
		
		private String sha256(String base) throws MP200_BaseMiddlewareException  {
			try {
				 MessageDigest digest = MessageDigest.getInstance("SHA-256");
			     byte[] hash = digest.digest(base.getBytes("UTF-8"));
			     StringBuffer hexString = new StringBuffer();

			     for (int i = 0; i < hash.length; i++) {
			    	 String hex = Integer.toHexString(0xff & hash[i]);
			    	 // Pads single-digit bytes. Byte 0x0A gives "a", which becomes "0a", so 32
			    	 // digest bytes always give 64 lowercase hex characters.
			    	 if(hex.length() == 1) hexString.append('0');
			    	 hexString.append(hex);
			     }

			     return hexString.toString();
			} catch(Exception ex){
			   throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "Error during SHA256 encoding in Updater", ex);
			}
		}
		
		public TerminalConfig getMerchantTermConfig() {
			log2("Getting merchant terminal config");
			TerminalConfig config = UEM_Singleton.userTerminalConfigIn;
			// A config already held by the singleton wins over the cached file.
			if(config != null) return config;
			
			JSONObject usrTermConfig = null;
			try {
				usrTermConfig = fileUtils.getCachedFile(UEM_Singleton.filesDir, "userterminalconfig.json", false);
			} catch (FileNotFoundException e) {
				//expected
			}
			if(config != null) return config;
			
			// When the file is missing, usrTermConfig is still null here and is passed on as is.
			config = FileUtils.jsonToTerminalConfig(usrTermConfig);
				
			return config;		
		}
		/**
		 * Gets the MP200 config from the singleton, or else from the device.
		 */
		JSONObject getMP200Config() {
			
			// The singleton string is tried first. If it fails to parse, only a log line is
			// written and the code falls through to reading from the device.
			String configString = UEM_Singleton.MP200ConfigString;
			if(configString!= null) {
				try {
					return new JSONObject(configString);
				} catch (JSONException e) {
					log2("Error parsing JSON while getting MP200 config from singleton");
				}
			}
				JSONObject configOut = null;
				
				log2("Getting config file from MP200");
				// Fetches user_config.txt from the MP200 through the transfer utility.
				String userconfig = fileTransferUtil.getFileFromMP200("user_config.txt");
				log2("UserConfig = " + userconfig);
				
				try {
					configOut = new JSONObject(userconfig);
				}catch (JSONException e) {
					log2("Error parsing JSON after getting MP200 config from MP200.. assuming we want the config change anyway");
				}
				
				// Null when the device text does not parse as JSON.
				return configOut;
			
		}
				
	}
}
