package com.talvilin.middleware.protectedclasses;

import android.util.Log;

import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check for and queue up files that are necessary to download for this update.
 * main function: checkNeedsUpdate()
 */
class Updater_Checker {

	String TAG							= Updater_Checker.class.getSimpleName();
	void log(String msg) {
		Log.d(TAG, msg);
	}
	void logT(String msg) {
		Log.d(TAG, msg);

	}
	void log2(String msg) {
		//TODO: clean up
		Log.d(TAG, msg);
	}
	/**
	 * Checks if files currently installed on the MP200 need UPDATE
	 *
	 * @param merchantSettings    	-settings indicating the terminal configuration that was passed in
	 * @param merchantCapabilities	-settings indicating the max capabilities of the merchant with regard to terminal features
	 * @param mp200_user_config    	-the user_config.txt file from the MP200 in JSONObject format
	 * @param manifest            	-the config manifest
	 * @return 						-the list of files to be updated
	 * 			          			-null 	if there are none
	 */
	ArrayList<JSONObject> checkNeedsUpdate(
			TerminalConfig merchantSettings,
			TerminalConfig merchantCapabilities,
			JSONObject mp200_user_config,
			JSONObject manifest)

					throws MP200_BaseMiddlewareException {
		log2("checkNeedsUpdate");

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//check that userSettings are allowed per merchant.
		if (merchantSettings != null) {
			// This runs only when settings were passed in. On an incompatibility, EMV is forced
			// off before the exception is rethrown, so the caller sees emvEnabled false even
			// though the check failed.
			try {
				checkSettingsCompatibleOrThrow(merchantSettings, merchantCapabilities);
				log("User settings are compatible with merchant capabilities");
			} catch (MP200_BaseMiddlewareException e) {
				log("User requested terminal configuration settings which are not compatible with pocessing capabilities, EMV disabled: " + e.getDevReason());
				UEM_Singleton.emvEnabled = false;
				throw e;
			}
		}else{log2("Merchant settings are null");}
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


		ArrayList<JSONObject> userChanges = null;


		// TODO: STOP BYPASSING  MP200 USER CONFIG CHECK
		boolean bypassMP200FileCheck=true;
		// While this flag is true, mp200_user_config is never read. The list comes only from the
		// settings, the capabilities and the manifest.
		if(bypassMP200FileCheck) {
			try {
				userChanges = getOnlyTerminalConfig(merchantSettings, merchantCapabilities, manifest);
			} catch (JSONException e) {
				throw new MP200_BaseMiddlewareException(SOME_ERROR.BAD_JSON,
						"Bad JSON while getting newer files from manifest",
						e);
			}
		}else {	//if supplied file onfigurations, current files and maifesgt then check which files do not match
				//and therefore need to be changed.
			try {

				// Explicit settings take precedence. Capabilities are used only when no settings
				// were supplied.
				userChanges = getNewerFilesFromManifest(merchantSettings == null ? merchantCapabilities : merchantSettings, mp200_user_config, manifest,false);

			} catch (JSONException e) {
				throw new MP200_BaseMiddlewareException(SOME_ERROR.BAD_JSON,
						"Bad JSON while getting newer files from manifest",
						e);
			}
		}


		// Null and an empty list both come back as null, so callers need only a null check to mean
		// nothing to change. getOnlyTerminalConfig always returns a list, so on that path only the
		// empty case reaches here.
		if (userChanges == null) {//if null then checkUserUpdateThread is interrupted
			log("checkUserUpdateThread Thread interrupted");
			return null;
		} else if (userChanges.size() > 0) {
			return userChanges;
		} else {
			log("No changes necessary");
			return null;
		}


	}

	/**
	 * Picks manifest entries in this priority: explicit settings first, then merchant
	 * capabilities, then a fallback of card select off with EMV and tip adjust off. Every branch
	 * sets UEM_Singleton.tipAdjust. A missing manifest key throws JSONException.
	 */
	private ArrayList<JSONObject> getOnlyTerminalConfig(TerminalConfig merchantSettings, TerminalConfig merchantCapabilities, JSONObject manifest) throws JSONException {
		ArrayList<JSONObject> userChanges =new ArrayList<>();
		if (merchantSettings != null) {
			log("merchantSettings are  set, using merchant settings");
			// Tip adjust wins here: only the tip_adjust term config is queued, and no card select
			// entry is added.
			if (merchantSettings.isEnable_tip_adjust()) {
				//Do tip adj
				UEM_Singleton.tipAdjust = true;//TODO: Make sure this is necessary
				userChanges.add(manifest.getJSONObject("term_config").getJSONObject("tip_adjust"));
			} else {
				//do  all card
				UEM_Singleton.tipAdjust = false;//TODO: Make sure this is necessary
				userChanges.add(manifest.getJSONObject("term_config").getJSONObject("all_cvm"));
				if (merchantSettings.isEnable_debit_msr()) {
					userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));
				} else {
					userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
				}
			}
		}else {
			//use merchant capabilities;
			if (merchantCapabilities != null) {
				UEM_Singleton.tipAdjust = false;
				log("merchantSettings are not set, using max merchant capabilities");
				// In this branch card select is queued before the term config, the reverse of the
				// order in the settings branch.
				if (merchantCapabilities.isEnable_emv()) {//user emv always
					if (merchantCapabilities.isEnable_debit_msr()) { //do card select
						userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));
					} else {
						userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
					}
					userChanges.add(manifest.getJSONObject("term_config").getJSONObject("all_cvm"));
				} else {
					// Without EMV, only a card select entry is queued and no term config.
					log("Merchant capabilites indicate EMV is disabled.");
					UEM_Singleton.emvEnabled = false;

					if (merchantCapabilities.isEnable_debit_msr()) {//do card select
						userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));
					} else {
						userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
					}
				}
			}else{
				log2("Merchant capabilities and merchant settings are null, defaulting to emv off and debit off");
				UEM_Singleton.tipAdjust=false;
				UEM_Singleton.emvEnabled=false;
				userChanges.add(manifest.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
			}
		}
		return userChanges;
	}

	/**
	 * Gets a list of files to download.
	 * Checks each file's time stamp against MP200's user config JSON's time stamp, and if the manifest one is newer
	 * the file goes into the list.
	 * If no files are downloadable an empty array is returned.
	 * @param mp200s_file  txt file from mp200
	 * @param manifest file
	 * @throws JSONException
	 */
	private ArrayList<JSONObject> getNewerFilesFromManifest(TerminalConfig merchantSettings,
															JSONObject mp200s_file,
															JSONObject manifest,
															boolean pubUpdate)
			throws JSONException, MP200_BaseMiddlewareException {

		// The target config comes from the settings if given, otherwise from the values stored in
		// the MP200 file. With neither, EMV is turned off and the call throws.
		boolean tipAdjust, msr_card_select_on;
		UEMConstants.TERMINAL_CONFIGS TC;
		if (merchantSettings != null) {
			logT("Got a User Config");
			tipAdjust = merchantSettings.isEnable_tip_adjust();
			msr_card_select_on = merchantSettings.isEnable_debit_msr();
			TC = tipAdjust ? UEMConstants.TERMINAL_CONFIGS.TIP_ADJUST : UEMConstants.TERMINAL_CONFIGS.ALL_CVM;
			// Tip adjust always turns MSR card select off. For example, tipAdjust true with debit
			// MSR true gives false.
			msr_card_select_on = TC != UEMConstants.TERMINAL_CONFIGS.TIP_ADJUST && msr_card_select_on;
		}
		//null pointer checks
		else {//TODO: decide whether to keep or remove
			if (mp200s_file != null) {
				log2("No user config detected");
				tipAdjust = mp200s_file.getBoolean("tipAdjust");
				msr_card_select_on = mp200s_file.getString("CardSelect").contains("YES");
				TC = tipAdjust ? UEMConstants.TERMINAL_CONFIGS.TIP_ADJUST : UEMConstants.TERMINAL_CONFIGS.ALL_CVM;
				msr_card_select_on = TC != UEMConstants.TERMINAL_CONFIGS.TIP_ADJUST && msr_card_select_on;
			} else {//null pointer checks
				log2("No user config detected");
				log2("No mp200 config detected");
				UEM_Singleton.emvEnabled = false;
				throw new MP200_BaseMiddlewareException(SOME_ERROR.NO_UPDATE_CONDITIONS_MET, "No mp200 file, no term config form user, no merch capabilites found");
			}

		}
		UEM_Singleton.tipAdjust = tipAdjust;
		ArrayList<JSONObject> fileList = new ArrayList<>();
		JSONObject mani;
		String mp200;
		//Compare all files in the two user_configs and downloading the ones that have a newer date on the manifest
		/**firmware**/
		mani = manifest.getJSONObject("firmware");
		// mp200s_file must be non-null from here on, even when merchantSettings was supplied.
		mp200 = mp200s_file.getString("Firmware");
		if (needsUpdate(mp200,mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(manifest.getJSONObject("firmware"));}
		/**app ........*/
		mani = manifest.getJSONObject("app");
		mp200 = mp200s_file.getString("AppVers");
		if (needsUpdate(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(manifest.getJSONObject("app"));}
		/**logos........*/
		mani = manifest.getJSONObject("logos");
		mp200 = mp200s_file.getString("Logos");
		if (needsUpdate(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(manifest.getJSONObject("logos"));}

		log("Checking TC for changes.."+TC.toString());
		log("Full Update?"+pubUpdate);
		switch (TC) {
			case ALL_CVM:
				// A full update compares the pub_full entry in place of the term config entry.
				if(pubUpdate){//perform rollback.
					mani = manifest.getJSONObject("pub_full").getJSONObject("all_cvm");
					mp200 = mp200s_file.getString("PubFull");
					if (needsUpdate(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(mani);} //pub_full
				}else{//perform TC update
					mani = manifest.getJSONObject("term_config").getJSONObject("all_cvm");//term config
					mp200 = mp200s_file.getString("TermConfig");
					if (needsUpdateTC(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(mani);}

				}

				// A stored CardSelect that names the opposite setting (YES versus NO) is replaced
				// without comparing version numbers. Otherwise only a higher manifest number
				// queues the file.
				mp200 = mp200s_file.getString("CardSelect");//CardSelect
				if (msr_card_select_on) {
					mani = manifest.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_yes");
					if (mp200.contains("NO"))
					{logT("needs update "+mani.getString("filename")); fileList.add(mani);break;}
					if (needsUpdate(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(mani);}
					break;
				} else {
					mani = manifest.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_no");
					if (mp200.contains("YES"))
						{logT("needs update "+mani.getString("filename")); fileList.add(mani);break;}
					if (needsUpdate(mp200,  mani.getString("filename"))) {logT("needs update "+mani.getString("filename")); fileList.add(mani);}
					break;
				}


			// When pubUpdate is set, the pub_full entry is queued with no version check, and the
			// term config check below still runs.
			case TIP_ADJUST:
				if(pubUpdate){//perform rollback.
					mani = manifest.getJSONObject("pub_full").getJSONObject("tip_adjust");//pub_full
					mp200 = mp200s_file.getString("PubFull");
					logT("needs update "+mani.getString("filename")); fileList.add(mani);
				}
					mani = manifest.getJSONObject("term_config").getJSONObject("tip_adjust");//term config
					mp200 = mp200s_file.getString("TermConfig");
					// A TermConfig value containing YES is replaced unconditionally. Otherwise
					// needsUpdateTC decides.
					if(  ( mp200.contains("YES"))){logT("needs update "+mani.getString("filename")); fileList.add(mani);}//if user config == YES then update file
					else if(needsUpdateTC(mp200,  mani.getString("filename")))								   //if user config == NO then update file to no too
						{logT("needs update "+mani.getString("filename")); fileList.add(mani);}
					// With tip adjust, card select is always targeted off. A stored YES is
					// replaced without a version check.
					mani = manifest.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_no");//CardSelect
					mp200 = mp200s_file.getString("CardSelect");
				if(  ( mp200.contains("YES"))) {logT("needs update "+mani.getString("filename")); fileList.add(mani);break;}
				    if(needsUpdate(mp200,  mani.getString("filename")))  {logT("needs update "+mani.getString("filename")); fileList.add(mani);}
					break;

			default://TODO maybe set fullupdate max
				logT("No Such Terminal Configuration");
				break;
		}
		return fileList;
	}


	/**
	 * Names are split on '_'. A different first or second token forces an update regardless of
	 * numbers, and only when both match does the trailing number decide. For example,
	 * "glbl_tipadj_tc_5" against "glbl_allcvm_tc_3" gives true because the second tokens differ. A
	 * name with no '_' throws ArrayIndexOutOfBoundsException at index 1.
	 */
	private boolean needsUpdateTC(String mp200Setting,String manifestEntry){
		String mp200_proc_name=mp200Setting.split("_")[0];
		String mani_proc_name =manifestEntry.split("_")[0];
		boolean equal=mp200_proc_name.equals(mani_proc_name);
		log2(mp200_proc_name+",equals("+mani_proc_name+") = "+equal);
		if(!(mp200_proc_name.equals(mani_proc_name)))return true;

		String mp200_tc_name=mp200Setting.split("_")[1];
		String mani_tc_name =manifestEntry.split("_")[1];
		equal=mp200_tc_name.equals(mani_tc_name);
		log2(mp200_tc_name+",equals("+mani_tc_name+") = "+equal);
		if(!(mp200_tc_name.equals(mani_tc_name)))return true;
		return needsUpdate(mp200Setting,manifestEntry);
	}
	/**
	 * Compares the numbers after the last '_' of both names.
	 *
	 * @return true if the manifest entry's number is greater than the MP200's
	 */
	private boolean needsUpdate(
			String mp200Setting,
			String manifestEntry){
		// Takes the text after the last '_' and drops everything from the first '.'. For example,
		// "x_20160721.bin" gives 20160721. A name with no '_' uses the whole string, and a
		// non-numeric result throws NumberFormatException. Equal numbers return false, so only a
		// strictly higher manifest number queues the file.
		String mp200_num 		= mp200Setting.substring(mp200Setting.lastIndexOf('_') + 1).split("\\.")[0];
		String mani_num 		= manifestEntry.substring(manifestEntry.lastIndexOf('_') + 1).split("\\.")[0];
		int mp200 				= Integer.parseInt(mp200_num);
		int mani 				= Integer.parseInt(mani_num);
		log2(mp200Setting+" < "+manifestEntry+" = "+(mp200 < mani));
		return  (mp200 < mani);
	}

	/**
	 * @param jsonString JSON holding "SupportsUEVersionRange"
	 * @param checkFirst unused
	 */
	private MIDDLEWARE_STATUS checkVersionRange(String jsonString, boolean checkFirst) throws MP200_BaseMiddlewareException {
		// A "lo-hi" value is a range checked against 20160719. Below lo gives
		// MIDDLEWARE_NEEDS_UPDATE, above hi gives CASTLES_NEEDS_UPDATE, and anything else gives
		// OK. For example, "20160701-20160801" gives OK. Any other number of '-' parts falls to
		// the single-value path. NumberFormatException is not caught here.
		log2("Checking version range..");
		try {
			org.json.JSONObject params 	= new org.json.JSONObject(jsonString);
			String vers 				= params.getString("SupportsUEVersionRange");
			String[] versns 			= vers.split("-");
			MIDDLEWARE_STATUS status 	= null;
			if(versns.length==2){
				int castles_version_lo		= Integer.parseInt(versns[0]);
				int castles_version_hi		= Integer.parseInt(versns[1]);
				log2("Version hi = "+castles_version_hi );
				log2("Middleware Version = "+ 20160719 );
				log2("Version lo = "+castles_version_lo );
				if    	(20160719	< castles_version_lo)		status= MIDDLEWARE_STATUS.MIDDLEWARE_NEEDS_UPDATE; //If on the mp200, versions can be downgrade
				else if (20160719	>	castles_version_hi)	status= MIDDLEWARE_STATUS.CASTLES_NEEDS_UPDATE; 		//If on the mp200, versions can be upgraded

				else if (20160719	>=	castles_version_lo && 20160719 <=	castles_version_hi)	status= MIDDLEWARE_STATUS.OK; 		//within the supported range
			}else{
				int castles_version = Integer.parseInt(vers);
				//FOR TESTING, due to incorrect testing config manifest
				castles_version=20160422;
				log2("Version on MP200 user_config.txt = "+ castles_version);
				log2("Middleware Version = "+ 20160719 );
				if     (20160719 == castles_version)	status= MIDDLEWARE_STATUS.OK;
				else if(20160719 <  castles_version) 	status= MIDDLEWARE_STATUS.MIDDLEWARE_NEEDS_UPDATE; //If on the mp200, versions can be downgrade
				else if(20160719 >  castles_version) 	status= MIDDLEWARE_STATUS.CASTLES_NEEDS_UPDATE; 		//If on the mp200, versions can be upgraded
			}

			return status;
		}catch (JSONException e){ throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_FILE, "Bad JSON when checking verison range", e); }
	}

	/**
	 * Checks that the terminal config given to the middle ware does not exceed the capabilities of the merchant.
	 * If the user request EMV but the merchant does not have EMV capabilities, and exception will be thrown.
	 *
	 * @return true if the settings are compatible
	 * @throws MP200_BaseMiddlewareException
	 */
	private boolean checkSettingsCompatibleOrThrow(TerminalConfig users_settings_in, TerminalConfig merchantCapabilities) throws MP200_BaseMiddlewareException {
		// A null for either argument throws before any flag changes.
		if(users_settings_in==null) 	{
			log2("checkSettingsCompatibleOrThrow() users_settings_in is NULL");
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "users_settings_in is NULL");
		}
		if(merchantCapabilities==null) 	{
			log2("checkSettingsCompatibleOrThrow() merchantCapabilities is NULL");
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "merchantCapabilities is NULL");
		}
		log2("users_settings_in: "+users_settings_in);
		log2("merchantCapabilities: "+merchantCapabilities);

		// emvEnabled takes the user's value as soon as the EMV check passes. If a later
		// contactless, debit or tip check then throws, the flag stays set until the caller's catch
		// clears it.
		if (users_settings_in.isEnable_emv() && !merchantCapabilities.isEnable_emv()) {
			UEM_Singleton.emvEnabled =false;
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "User enabled EMV but merchant does not have EMV capabilities.");
		}else
			UEM_Singleton.emvEnabled =users_settings_in.isEnable_emv();

		if (users_settings_in.isEnable_contactless() && !merchantCapabilities.isEnable_contactless()) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "User enabled Contactless but merchant does not have contactless capabilities.");
		}
		if (users_settings_in.isEnable_debit_msr() && !merchantCapabilities.isEnable_debit_msr()) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "User enabled MSR Debit but merchant does not have MSR Debit capabilities.");
		}

		if (users_settings_in.isEnable_tip_adjust() && !merchantCapabilities.isEnable_tip_adjust()) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "User requests tip adjust but merchant not capable.");

		}

		return true;
	}

	private JSONObject getHardCodedMP200UserConfigJSON() throws JSONException
	{
		org.json.JSONObject config=new org.json.JSONObject();
		config.put("msrDebit", true);
		config.put("PubFull", "glbl_allcvm_pub_full_20160721");
		config.put("CardSelect", "glbl_allcvm_pub_full_20160721");
		config.put("contactEMV", "CardSel_NO_20160721");
		config.put("DeviceID", "glbl_allcvm_pub_full_20160721");
		config.put("SupportsUEVersionRange", "20160721");
		config.put("tipAdjust", false);
		config.put("creditDebitMSR", "glbl_tipadj_tc_20160728");
		config.put("TermConfig", true);
		config.put("emvDebit", true);
		config.put("ctlsEMV", "glbl_prod_app_20160721");
		config.put("AppVers", "talvilin_logos_20160721");
		config.put("Logos", "glbl_fw_update_20160721");
		config.put("Processor", "Global");
		return config;


	}
}
