package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

class ManifestLoader extends BaseManifestLoader {
    final String tag = ManifestLoader.class.getSimpleName();
    private JSONObject manifest = null;
    final TaskFactory middleware;

    ManifestLoader(TaskFactory middleware, UpdateManager store){
        super(store);
        this.middleware = middleware;
    }

    //region fetch the manifest
    /**
     *
     * Fetches the manifest needed to do the updates, checks the local file system or fetches from
     * the gateway, falling back to the built-in manifest
     *
     * @return the manifest as a JSON Object
     */
    final JSONObject getManifest() throws UpdaterException {
        logInfo(tag, "Getting local manifest");
        if (manifest != null){
            return manifest;
        }
        logInfo(tag, "Getting middleware manifest from cache");
        try {
            manifest = loadCachedManifest(SdkState.filesDir);
        } catch (FileNotFoundException e) {
            logInfo(tag, "File not found");
        }
        if (manifest != null){
            return manifest;
        }

        try{
            logInfo(tag, "Cached Manifest is null, fetching from gateway");
            manifest = fetchGatewayManifest();
            if (manifest != null){
                return manifest;
            }
        } catch (ErrorCodeException ex){
            logError(tag, "Error getting update manifest from the gateway, proceed to hardcoded");
        }
        try {
            manifest = getDefaultManifest();
            logInfo(tag, "manifest = " + manifest.toString(1));
        } catch (JSONException e){
            logError(tag, "Malformed manifest");
            throw new UpdaterException(UpdateError.BAD_JSON, "JSONException thrown when parsing manifest to JSON", e);
        }
        return manifest;
    }

    /**
     * Builds the built-in manifest used when neither the cache nor the gateway provide one
     *
     * @return the built-in manifest, or null if it cannot be parsed
     */
    final JSONObject getDefaultManifest() {
        String manifestStr = "{\n" +
                "   \"middleware\":{\n" +
                "      \"versionRange\":\"20160721\"\n" +
                "   },\n" +
                "   \"pub_full\":{\n" +
                "      \"tip_adjust\":{\n" +
                "         \"local\":false,\n" +
                "         \"reboot\":false,\n" +
                "         \"filename\":\"glbl_tipadj_pub_full_20160721.CAP\",\n" +
                "         \"dest\":\"pub.CAP\",\n" +
                "         \"configkey\":\"PubFull\"\n" +
                "      },\n" +
                "      \"all_cvm\":{\n" +
                "         \"local\":false,\n" +
                "         \"reboot\":false,\n" +
                "         \"filename\":\"glbl_allcvm_pub_full_20160721.CAP\",\n" +
                "         \"dest\":\"pub.CAP\",\n" +
                "         \"configkey\":\"PubFull\"\n" +
                "      }\n" +
                "   },\n" +
                "   \"term_config\":{\n" +
                "      \"tip_adjust\":{\n" +
                "         \"local\":false,\n" +
                "         \"reboot\":false,\n" +
                "         \"filename\":\"glbl_tipadj_tc_20160721.CAP\",\n" +
                "         \"dest\":\"pub.CAP\",\n" +
                "         \"configkey\":\"TermConfig\"\n" +
                "      },\n" +
                "      \"all_cvm\":{\n" +
                "         \"local\":false,\n" +
                "         \"reboot\":false,\n" +
                "         \"filename\":\"glbl_allcvm_tc_20160721.CAP\",\n" +
                "         \"dest\":\"pub.CAP\",\n" +
                "         \"configkey\":\"TermConfig\"\n" +
                "      }\n" +
                "   },\n" +
                "   \"firmware\":{\n" +
                "      \"local\":false,\n" +
                "      \"reboot\":true,\n" +
                "      \"filename\":\"glbl_fw_update_20160721.zip\",\n" +
                "      \"dest\":\"update.zip\",\n" +
                "      \"configkey\":\"Firmware\"\n" +
                "   },\n" +
                "   \"app\":{\n" +
                "      \"local\":false,\n" +
                "      \"reboot\":true,\n" +
                "      \"filename\":\"glbl_prod_app_20160721.CAP\",\n" +
                "      \"dest\":\"App.CAP\",\n" +
                "      \"configkey\":\"AppVers\"\n" +
                "   },\n" +
                "   \"config_changes\":{\n" +
                "      \"tip_adjust\":{\n" +
                "         \"cardsel_no\":{\n" +
                "            \"local\":false,\n" +
                "            \"filename\":\"CardSel_NO_20160721.CAP\",\n" +
                "            \"dest\":\"pub.CAP\",\n" +
                "            \"configkey\":\"CardSelect\"\n" +
                "         }\n" +
                "      },\n" +
                "      \"all_cvm\":{\n" +
                "         \"cardsel_yes\":{\n" +
                "            \"local\":false,\n" +
                "            \"filename\":\"CardSel_YES_20160721.CAP\",\n" +
                "            \"dest\":\"pub.CAP\",\n" +
                "            \"configkey\":\"CardSelect\"\n" +
                "         },\n" +
                "         \"cardsel_no\":{\n" +
                "            \"local\":false,\n" +
                "            \"filename\":\"CardSel_NO_20160721.CAP\",\n" +
                "            \"dest\":\"pub.CAP\",\n" +
                "            \"configkey\":\"CardSelect\"\n" +
                "         }\n" +
                "      }\n" +
                "   },\n" +
                "   \"logos\":{\n" +
                "      \"local\":false,\n" +
                "      \"filename\":\"talvilin_logos_20160721.CAP\",\n" +
                "      \"dest\":\"pub.CAP\",\n" +
                "      \"configkey\":\"Logos\"\n" +
                "   }\n" +
                "}";

        MP200Updater updater = middleware.updater;

        try {
            JSONObject manifestObj = new JSONObject(manifestStr);
            return manifestObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion

    /**
     * Get the user's terminal configuration
     *
     * @return the user's terminal config
     */
    public TerminalConfig getTerminalConfig(){
        logError("Getting merchant terminal config");
        TerminalConfig ret = SdkState.userTerminalConfigIn;
        if(ret != null){
            return ret;
        }
        JSONObject jsonConfig = null;
        try {
            jsonConfig = middleware.updater.readCachedJson(SdkState.filesDir, "userterminalconfig.json", false);
        } catch (FileNotFoundException e) { }
        if(ret != null){
            return ret;
        }
        ret = MP200Updater.parseTerminalConfig(jsonConfig);
        return ret;
    }

    /**
     * Get JSON representation of the user terminal configuration
     *
     * @return a JSONObject version of the user config
     */
    JSONObject getUserConfig(){
        String rawJson = SdkState.userConfigJson;
        if(rawJson != null){
            try {
                return new JSONObject(rawJson);
            } catch (JSONException e) {
                logError("Error parsing JSON while getting MP200 config from singleton");
            }
        }

        logError("Getting config file from MP200");
        rawJson = middleware.updater.getFileFromMp200("user_config.txt");

        logError("UserConfig = " + rawJson);
        JSONObject js = null;
        try {
            return new JSONObject(rawJson);
        } catch (JSONException e) {
            logError("Error parsing JSON after getting MP200 config from MP200.. assuming we want the config change anyway");
        }
        return js;
    }

}
