package com.talvilin.middleware.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class BaseManifestLoader extends UpdaterErrorHandler
{

    //region Members
    private final String tag = BaseManifestLoader.class.getSimpleName();
    private final int bufferSize = 4096;
    protected final UpdateManager store;
    //endregion

    //region ctor
    /**
     * Class constructor
     * @param store the update manager used for downloads and file access
     */
    BaseManifestLoader(UpdateManager store){
        this.store = store;
    }
    //endregion

    final JSONObject fetchGatewayManifest() throws ErrorCodeException {
        String manifestStr = "";
        String manifestName = getManifestFileName();
        logDebug("manifest name = " + manifestName);
        byte[] bytes = store.downloadFile(manifestName);
        manifestStr = new String(bytes);
        try {
            JSONObject manifestObj = new JSONObject(manifestStr);
            logDebug("Got manifest form the gateway" + manifestObj.toString(1));
            return manifestObj;
        } catch (JSONException e) {
            throw new ErrorCodeException(UpdateError.INVALID_FILE, "Bad JSON in manifest file", e);
        }
    }

    final JSONObject loadCachedManifest(String deviceAddress) throws FileNotFoundException {
        return store.readCachedJson(deviceAddress, "middlware_manifest.json", false);
    }

    @SuppressLint("DefaultLocale")
    private String getManifestFileName() throws ErrorCodeException{
        if (SdkState.merchantCapabilities == null) {
            logDebug("No merchant capabilities no processor, can't get manifest filename");
            throw new ErrorCodeException(UpdateError.UPDATE_FILE_NOT_FOUND,"No merchant capabilities no processor, can't get manifest filename");
        }
        if(SdkState.merchantCapabilities.toLowerCase().contains("global")){
            return "glbl_mp200_1_a.json";
        }
        if(SdkState.merchantCapabilities.toLowerCase().contains("fdms")){
            return "glbl_mp200_1_a.json";
        }
        logDebug("unrecognized processor, can't get manifest filename, could be bad json");
        throw new ErrorCodeException(UpdateError.UPDATE_FILE_NOT_FOUND, "unrecognized processor, can't get manifest filename, could be bad json");
    }

    //region logging helpers
    final void logDebug(String msg){
        int processtID = android.os.Process.myTid();
        int threadPriority = android.os.Process.getThreadPriority(processtID);
        Log.d(tag, "(" + threadPriority + ") |" + msg);
    }
    //endregion

    JSONObject fetchMerchantCapabilitiesOrInfo(String address, String authentication_id, String authentication_key, boolean isCapabilities) throws ErrorCodeException {
        JSONObject merchant;
        logDebug("getUserCapabilitiesOrInfo called");
        URL url;
        try {
            logDebug("Connecting to: " + (SdkState.serverName.contains("http") ? "" :"https://") + SdkState.serverName + "/api/YOUR_APP_ID/merchant_capabilities");
            if (isCapabilities){
                url = new URL((SdkState.serverName.contains("http") ? "" :"https://") + SdkState.serverName+ "/api/YOUR_APP_ID/merchant_capabilities");
            } else {
                url = new URL((SdkState.serverName.contains("http") ? "" :"https://") + SdkState.serverName+ "/api/YOUR_APP_ID/info");
            }
        } catch (MalformedURLException e) {
            throw new ErrorCodeException(UpdateError.GATEWAY_CONNECTION_ERROR, "Malformed URL while getting user settings", e);
        }
        logDebug("Getting User" + (isCapabilities ? " Capabilites " : " Info") + " From " + url.toString());
        RestClient client = new RestClient();
        merchant = client.sendRestRequest(url.toString(), "GET", authentication_id, authentication_key, null);
        if (merchant == null ){
            logDebug("WARNING:  failed to pull " + (isCapabilities ? "capabilities" : "info") +", using defaults");
            try {
                if (isCapabilities){
                    merchant = new JSONObject("{\"console_version\": \"1\",\"creditcard\": {\"processor\": \"Test Bed\",\"version\": \"3.3\",\"industry\": \"Retail (Swipe)\",\"pin_debit\": false,\"currencies\": [\"\"]}}");
                } else {
                    merchant = new JSONObject("{\"environment\": \"Production\",\"datacenter\": \"CA4\",\"api_version\": \"1.0\",\"time\": \"15:20:19-0800\"}");
                }
            } catch (JSONException e) {
                logDebug("JSONException: " + e.getLocalizedMessage());
            }
        }
        logInfo(tag, "Got content? " + (merchant == null ? " Null" : merchant.toString()));
        try{
            if (isCapabilities){
                logDebug("Writing capabilities");
                store.writeToFile(address, "merchconfig.json", merchant.toString());
                SdkState.merchantCapabilities = merchant.toString();
            } else{
                logDebug("Writing info");
                store.writeToFile(address, "merchinfo.json", merchant.toString());
                SdkState.merchantInfo = merchant.toString();
            }

            logError(tag, "Finished caching merchant " + (isCapabilities ? "capabilities" : "info"));
        } catch (ErrorCodeException ex){
            logError(tag,  "Could not write merchant " + (isCapabilities ? "capabilities" : "info") +" to internal storage, check permissions");
        }


        return merchant;
    }


}
