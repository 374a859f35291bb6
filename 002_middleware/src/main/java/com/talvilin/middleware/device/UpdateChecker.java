/*
 * Works out which terminal configuration entries from a manifest JSON should be applied to a
 * payment terminal. It first checks the user's requested settings against the merchant's
 * capabilities, then builds the list of entries from the manifest. Along the way it writes the
 * shared static flags SdkState.emvEnabled and SdkState.tipAdjust, which other code reads after
 * findUpdates returns. collectUserUpdates takes a different route: it compares version numbers
 * embedded in the terminal's reported file names against the manifest file names, using
 * isOlderVersion and isDifferentVersion.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.TerminalFeature;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Log tag; getSimpleName gives "UpdateChecker".
     */
    String tag = UpdateChecker.class.getSimpleName();

    /**
     * logUpdate, logChange and logTrace all write at debug level under the same tag.
     */
    void logUpdate(String msg) {
        Log.d(tag, msg);
    }

    void logChange(String msg){
        Log.d(tag,msg);
    }

    void logTrace(String msg) {
        Log.d(tag, msg);
    }

    /**
     * Returns a non-empty list of manifest JSON objects, or null when the built list is empty or
     * null. Any incompatibility between user settings and merchant capabilities is rethrown as
     * ErrorCodeException. A JSONException from a missing manifest key is wrapped as
     * UpdateError.BAD_JSON.
     */
    public ArrayList findUpdates(TerminalConfig users_settings_in, TerminalConfig merchant_settings_in, JSONObject mp200_json, JSONObject manifest_json) throws ErrorCodeException {
        logTrace("checkNeedsUpdate");
        //check capability vs user specified vs mp200 needs
        if (users_settings_in != null) {
            try {
                // With non-null user settings, a null merchant_settings_in also throws here, so
                // every later step sees either no user settings or user settings already checked
                // against capabilities.
                checkSettingsCompatible(users_settings_in, merchant_settings_in);
                logUpdate("User settings are compatible with merchant capabilities");
            } catch (ErrorCodeException e) {
                logUpdate("User requested terminal configuration settings which are not compatible with pocessing capabilities, EMV disabled: "+ e.getDetail());
                // Set to false for every incompatibility, not only an EMV one, because this catch
                // covers all four checks.
                SdkState.emvEnabled=false;
                throw e;
            }

        } else {
            logTrace("Merchant settings are null");
        }

        ArrayList<JSONObject> updateListing = null;
        // the comparison against the terminal's own files is switched off; the settings decide the files
        if (false) {
            try {
                updateListing = (users_settings_in == null)?
                        collectUserUpdates(merchant_settings_in,mp200_json,manifest_json,Boolean.valueOf(false)):
                        collectUserUpdates(users_settings_in,mp200_json,manifest_json,Boolean.valueOf(false));
            } catch (JSONException e) {
                throw new ErrorCodeException(UpdateError.BAD_JSON, "Bad JSON while getting newer files from manifest", e);
            }

        } else {
            try {
                // The user settings go in as the first parameter (named merchantSettings) and the
                // merchant capabilities as the second, so user choices take priority over
                // capabilities.
                updateListing = collectMerchantUpdates(users_settings_in, merchant_settings_in, manifest_json);
            } catch (JSONException e) {
                throw new ErrorCodeException(UpdateError.BAD_JSON, "Bad JSON while getting newer files from manifest", e);
            }
        }

        // collectMerchantUpdates adds at least one entry in every branch, so from that path the
        // caller gets a list back.
        if (updateListing == null) {
            logUpdate("checkUserUpdateThread Thread interrupted");
            return null;
        }else if (updateListing.size() > 0) {
            return updateListing;
        } else {
            logUpdate("No changes necessary");
            return null;
        }
    }

    /**
     * Chooses manifest entries from settings alone, with no version comparison. Precedence is: the
     * first config if non-null, else the capabilities config, else a fixed default. Any missing
     * manifest key throws JSONException, which findUpdates wraps.
     */
    private ArrayList<JSONObject> collectMerchantUpdates(TerminalConfig merchantSettings,TerminalConfig merchantCapabilities, JSONObject manifest_json) throws JSONException {
        ArrayList<JSONObject> updateListing  = new ArrayList<JSONObject>();
        if (merchantSettings != null) {
            logUpdate("merchantSettings are  set, using merchant settings");
            // Tip adjust adds only the term_config tip_adjust entry; no card-select entry is added
            // on this path.
            if (merchantSettings.isEnable_tip_adjust()) {
                SdkState.tipAdjust = true;
                updateListing.add(manifest_json.getJSONObject("term_config").getJSONObject("tip_adjust"));

            } else {
                SdkState.tipAdjust = false;
                updateListing.add(manifest_json.getJSONObject("term_config").getJSONObject("all_cvm"));

                // Without tip adjust the term_config all_cvm entry comes first, then exactly one
                // of cardsel_yes or cardsel_no, depending on the debit MSR setting.
                if(merchantSettings.isEnable_debit_msr()){
                    updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));

                }else{
                    updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
                }

            }
        } else {
            // Reached only when no user settings were given; tip adjust is always off here,
            // whatever the capabilities say.
            if(merchantCapabilities != null){
                SdkState.tipAdjust = false;
                logUpdate("merchantSettings are not set, using max merchant capabilities");
                // With EMV the card-select entry is added before term_config all_cvm, the reverse
                // of the order used for user settings.
                if (merchantCapabilities.isEnable_emv()) {

                    if(merchantCapabilities.isEnable_debit_msr()){
                        updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));

                    }else{
                        updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
                    }
                    updateListing.add(manifest_json.getJSONObject("term_config").getJSONObject("all_cvm"));
                } else {
                    logUpdate("Merchant capabilites indicate EMV is disabled.");
                    // Without EMV only the card-select entry is added, and the shared EMV flag is
                    // cleared.
                    SdkState.emvEnabled = false;
                    if(merchantCapabilities.isEnable_debit_msr()){
                        updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_yes"));

                    }else{
                        updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));
                    }
                }
            }else{
                // With neither config, exactly one entry is produced (cardsel_no), and both shared
                // flags are cleared.
                logTrace("Merchant capabilities and merchant settings are null, defaulting to emv off and debit off");
                SdkState.tipAdjust = false;
                SdkState.emvEnabled = false;
                updateListing.add(manifest_json.getJSONObject("config_changes").getJSONObject("all_cvm").getJSONObject("cardsel_no"));

            }
        }
        return updateListing;
    }

    /**
     * Builds the list by comparing the terminal's reported file names in mp200_json against the
     * manifest filenames. Settings come from user_settings_in if present, otherwise from
     * mp200_json's tipAdjust and CardSelect fields. If both are null it throws
     * NO_UPDATE_CONDITIONS_MET. When master_update is true, the pub_full entries are used in place
     * of the term_config comparison for the ALL_CVM case.
     */
    private ArrayList<JSONObject> collectUserUpdates(TerminalConfig user_settings_in,
    JSONObject mp200_json, JSONObject manifest_json, boolean master_update) throws JSONException, ErrorCodeException {
        boolean tipAdjust = false;
        boolean cardSelect = false;
        TerminalFeature TC;
    if (user_settings_in != null) {
        logChange( "Got a User Config");
        tipAdjust = user_settings_in.isEnable_tip_adjust();
        cardSelect = user_settings_in.isEnable_debit_msr();
        TC = (tipAdjust) ? TerminalFeature.TIP_ADJUST : TerminalFeature.ALL_CVM;
        // Card select is kept only for ALL_CVM; tip adjust forces it off, so TIP_ADJUST always
        // pairs with cardsel_no.
        cardSelect = (TC == TerminalFeature.TIP_ADJUST || !cardSelect)? false : true;
        }else{
        if (mp200_json != null) {
            logTrace( "No user config detected");
            tipAdjust = mp200_json.getBoolean("tipAdjust");
            // For example, a CardSelect value containing "YES" anywhere counts as card select on.
            cardSelect = mp200_json.getString("CardSelect").contains("YES");
            TC = (tipAdjust) ? TerminalFeature.TIP_ADJUST : TerminalFeature.ALL_CVM;
            cardSelect = (TC == TerminalFeature.TIP_ADJUST || !cardSelect)? false : true;
            } else {
            logTrace( "No user config detected");
            logTrace( "No mp200 config detected");
            SdkState.emvEnabled = false;
            throw new ErrorCodeException(UpdateError.NO_UPDATE_CONDITIONS_MET, "No mp200 file, no term config form user, no merch capabilites found");
            }
        }

        // TC is assigned on both non-throwing paths above, so it is set by this point.
        SdkState.tipAdjust = (TC == TerminalFeature.TIP_ADJUST);
        ArrayList updateListing = new ArrayList<JSONObject>();

        JSONObject toTest;

        // Firmware, app and logos are each added only when the terminal's number is strictly
        // lower. For example, a terminal "fw_3.bin" against manifest "fw_5.bin" gives 3 < 5, so it
        // is added; an equal or higher number is not.
        toTest = manifest_json.getJSONObject("firmware");
        if (isOlderVersion(mp200_json.getString("Firmware"), toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));

        updateListing.add(manifest_json.getJSONObject("firmware"));
        }

        toTest = manifest_json.getJSONObject("app");
        if (isOlderVersion(mp200_json.getString("AppVers"), toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));

        updateListing.add(manifest_json.getJSONObject("app"));
        }

        toTest = manifest_json.getJSONObject("logos");
        if (isOlderVersion(mp200_json.getString("Logos"), toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(manifest_json.getJSONObject("logos"));
        }

        logUpdate( "Checking TC for changes.."+TC.toString());
        logUpdate( "Full Update?"+master_update);

        switch (TC) {
        case ALL_CVM:
        // A full update compares PubFull with an older-only test; otherwise TermConfig uses
        // isDifferentVersion, so a change of name prefix also triggers the entry.
        if (master_update) {
        toTest = manifest_json.getJSONObject("pub_full").getJSONObject("all_cvm");
        if (isOlderVersion(mp200_json.getString("PubFull"), toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }
        } else {
        toTest = manifest_json.getJSONObject("term_config").getJSONObject("all_cvm");
        if (isDifferentVersion(mp200_json.getString("TermConfig"), toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }
        }

        // The card-select entries are read from under config_changes.tip_adjust even in the
        // ALL_CVM case.
        String mp200_cs_string = mp200_json.getString("CardSelect");
        if (cardSelect) {
        toTest = manifest_json.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_yes");
        // A terminal reporting the opposite card-select state gets the entry with no version
        // check; otherwise the entry is added only if it is newer.
        if (mp200_cs_string.contains("NO")) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        } else if (isOlderVersion(mp200_cs_string, toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }
        } else {
        toTest = manifest_json.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_no");
        if (mp200_cs_string.contains("YES")) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        } else if (isOlderVersion(mp200_cs_string, toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }
        }
        break;

        case TIP_ADJUST:

        // In the TIP_ADJUST case with a full update, pub_full tip_adjust is added without any
        // version comparison.
        if (master_update) {
            toTest = manifest_json.getJSONObject("pub_full").getJSONObject("tip_adjust");
            String mp200_pf_string = mp200_json.getString("PubFull");
            logChange( "needs update "+toTest.getString("filename"));
            updateListing.add(toTest);


        }
        toTest = manifest_json.getJSONObject("term_config").getJSONObject("tip_adjust");
        String mp200_tc_string = mp200_json.getString("TermConfig");
        // A TermConfig value containing "YES" forces the tip_adjust term_config entry; otherwise
        // it is added when the name prefix or the number differs.
        if (mp200_tc_string.contains("YES")) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        } else if (isDifferentVersion(mp200_tc_string, toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }

        // TIP_ADJUST always targets cardsel_no: it is added if the terminal reports "YES", or if
        // the manifest number is higher.
        toTest = manifest_json.getJSONObject("config_changes").getJSONObject("tip_adjust").getJSONObject("cardsel_no");

        mp200_cs_string = mp200_json.getString("CardSelect");
        if (mp200_cs_string.contains("YES")) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        } else if (isOlderVersion(mp200_cs_string, toTest.getString("filename"))) {
        logChange( "needs update "+toTest.getString("filename"));
        updateListing.add(toTest);
        }
        break;
        default:
        logChange( "No Such Terminal Configuration");
        }

        return updateListing;
    }


    /**
     * True when the first or second '_'-separated parts differ, otherwise when str1's number is
     * lower. For example, "a_b_4" vs "a_c_4" gives true at the second part, and "a_b_4" vs "a_b_6"
     * falls through to 4 < 6, also true. Both strings need at least one '_', or indexing [1]
     * throws ArrayIndexOutOfBoundsException.
     */
    private boolean isDifferentVersion(String str1, String str2) {
        String test1[] = str1.split("_");
        String test2[] = str2.split("_");
        boolean result;

        result = test1[0].equals(test2[0]);
        logTrace( test1[0] + ",equals(" + test2[0] + ") = " + result);
        if (result != true)
        return true;

        result = test1[1].equals(test2[1]);
        logTrace( test1[1] + ",equals(" + test2[1] + ") = " + result);

        if (result != true)
        return true;

        // With equal prefixes, a higher or equal number on the terminal side means no difference,
        // so a downgrade is not reported.
        return isOlderVersion(str1, str2);
    }

    /**
     * Compares only the integer before the first '.' following the last '_'. Without a '_',
     * lastIndexOf gives -1 and the whole string is used. For example, "cfg_7.txt" vs "cfg_10.txt"
     * compares 7 with 10 numerically, giving true, where a string comparison would not.
     */
    private boolean isOlderVersion(String str_1, String str_2) {
    //keep the part after the last '_' and drop the extension
    String numbers[] = str_1.substring(str_1.lastIndexOf('_') + 1).split("\\.");
    String ver1 = numbers[0];
    numbers = str_2.substring(str_2.lastIndexOf('_') + 1).split("\\.");
    String ver2 = numbers[0];
    // A non-numeric segment makes parseInt throw NumberFormatException, which is not a
    // JSONException, so findUpdates does not wrap it.
    int ver1_int = Integer.parseInt(ver1);
    int ver2_int = Integer.parseInt(ver2);
        logTrace( str_1 + " < " + str_2 + " = " + (ver1_int < ver2_int));
    return (ver1_int < ver2_int);
    }

    /**
     * Checks EMV, contactless, debit MSR and tip adjust in that order and throws
     * INVALID_TERMINAL_CONFIG at the first feature the user enables but the merchant lacks. A
     * feature the user leaves off always passes.
     */
    private boolean checkSettingsCompatible(TerminalConfig users_settings_in, TerminalConfig merchantCapabilities) throws ErrorCodeException {
        if (users_settings_in == null) {
            logTrace("checkSettingsCompatibleOrThrow() users_settings_in is NULL");
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "users_settings_in is NULL");
        }

        if (merchantCapabilities == null) {
            logTrace("checkSettingsCompatibleOrThrow() merchantCapabilities is NULL");
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "merchantCapabilities is NULL");
        }
        logTrace("users_settings_in: " + users_settings_in);
        logTrace("merchantCapabilities: " + merchantCapabilities);


        if ( users_settings_in.isEnable_emv() && !merchantCapabilities.isEnable_emv()) {
            SdkState.emvEnabled = false;
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "User enabled EMV but merchant does not have EMV capabilities.");

        } else {
            // Set before the later checks run, so a later failure would leave this value in place
            // were it not for the catch in findUpdates, which then clears it.
            SdkState.emvEnabled = users_settings_in.isEnable_emv();
        }

        if ( users_settings_in.isEnable_contactless() && !merchantCapabilities.isEnable_contactless()) {
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "User enabled Contactless but merchant does not have contactless capabilities.");
        }

        if( users_settings_in.isEnable_debit_msr() && !merchantCapabilities.isEnable_debit_msr() ) {
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "User enabled MSR Debit but merchant does not have MSR Debit capabilities.");
        }

        if(  users_settings_in.isEnable_tip_adjust() && !merchantCapabilities.isEnable_tip_adjust()) {
            throw new ErrorCodeException(UpdateError.INVALID_TERMINAL_CONFIG, "User requests tip adjust but merchant not capable.");
        }
        // Only ever returns true; every failure is signalled by an exception.
        return true;
    }
}
