/*
 * Downloads and caches gateway data that the updater needs: merchant capabilities or merchant info
 * from the REST API, and the update manifest JSON. The manifest file name is chosen from the
 * cached capabilities. In this class only fetchMerchantData with caps set to true assigns
 * MiddlewareState.merchantCapabilities, so it must run before fetchManifest or the name lookup
 * throws. All file reads, writes and downloads go through the BaseDeviceTask given to the
 * constructor. Failures surface as MiddlewareException2 carrying an ErrorCode.
 */
package com.talvilin.middleware.gateway;

import android.annotation.SuppressLint;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

class ManifestFetcher extends UpdateExceptionHandler {

    private final String tag = ManifestFetcher.class.getSimpleName();
    private final int bufferSize = 4096;
    /**
     * This is the device task that performs the download, the JSON file read and the cache writes
     * for this fetcher.
     */
    final protected BaseDeviceTask storage;

    ManifestFetcher(BaseDeviceTask basedevice){
        // The inherited UpdateExceptionHandler constructor copies the device and update callback
        // from UpdaterRegistry at this point. Register both before creating a fetcher.
        super();
        this.storage = basedevice;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the download and file calls escape
     * without being declared.
     */
    @SneakyThrows
    final JSONObject fetchManifest() throws MiddlewareException2 {
        JSONObject manifestJSON = null;

        String manFile = getManifestFileName();
        logDebug2("manifest name = " + manFile);

        //download manifest from  gateway
        byte[] manifestBytes = storage.downloadFile(manFile);
        // Decodes with the platform default charset, which is UTF-8 on Android.
        String manifestString = new String(manifestBytes);
        //parse manifest string into JSONObject
        try{
            manifestJSON = new JSONObject(manifestString);
            // toString(1) pretty-prints with a one-space indent, which is for the debug log only.
            logDebug2("Got manifest form the gateway" +manifestJSON.toString(1));
        }catch (JSONException e1){
            //Manifest is broken
            throw(new MiddlewareException2(ErrorCode.INVALID_FILE, "Bad JSON in manifest file", e1));
        }
        return manifestJSON;
    }

    final JSONObject readManifestJson(String path) throws FileNotFoundException {
        // The local copy is read under this fixed name from the given path, which differs from the
        // processor-specific name that gets downloaded.
        String manifestName = "middlware_manifest.json";
        return storage.readJsonFile(path, manifestName, false);
    }

    /**
     * Gets the manifest filename for the merchant's processor, taken from the cached merchant capabilities
     *
     * @return the file name for getting the update
     */
    @SuppressLint("DefaultLocale")
    private String getManifestFileName() throws MiddlewareException2 {
        String file;
        if (MiddlewareState.merchantCapabilities != null) {
            // Matches "global" anywhere in the whole capabilities JSON text, case-insensitively,
            // not only in the processor field. For example, the fallback capabilities written by
            // fetchMerchantData have processor "Test Bed", so this check fails and
            // UPDATE_FILE_NOT_FOUND is thrown.
            if (MiddlewareState.merchantCapabilities.toLowerCase().contains("global")) {
                file = "glbl_mp200_1_a.json";
            } else {
                logDebug2("unrecognized processor, can't get manifest filename, could be bad json");
                throw new MiddlewareException2(ErrorCode.UPDATE_FILE_NOT_FOUND, "unrecognized processor, can't get manifest filename, could be bad json");
            }
        } else {
            logDebug2("No merchant capabilities no processor, can't get manifest filename");
            throw new MiddlewareException2(ErrorCode.UPDATE_FILE_NOT_FOUND, "No merchant capabilities no processor, can't get manifest filename");
        }
        return file;
    }




    /**
     * SneakyThrows lets the MiddlewareException2 for a malformed URL propagate even though this
     * method declares no exceptions.
     */
    @SneakyThrows
    JSONObject fetchMerchantData(String path, String apiKey, String apiPin, boolean caps,
                                 String software, String hardware) {

        log(tag, "getUserCapabilitiesOrInfo called");

        //Build the parameters
        String parameters = "?" + "terminal=" + MiddlewareState.defaultDeviceName
                + "&middleware=" + "android-" + "2.3";
        URL url = null;
        try {
            //Setup the url based on which merchant data we are trying to get
            log(tag, "Connecting to: " + ((MiddlewareState.host.contains("http")) ? "" : "https://") + MiddlewareState.host + "/api/1HA8MGK9/merchant_capabilities" + parameters);
            if (caps) {
                url = new URL(((MiddlewareState.host.contains("http")) ? "" : "https://") + MiddlewareState.host + "/api/1HA8MGK9/merchant_capabilities" + parameters);
            } else {
                // The info URL carries no query parameters, unlike the capabilities URL.
                url = new URL(((MiddlewareState.host.contains("http")) ? "" : "https://") + MiddlewareState.host + "/api/1HA8MGK9/info");
            }
        } catch (MalformedURLException e1) {
            throw (new MiddlewareException2(ErrorCode.GATEWAY_CONNECTION_ERROR, "Malformed URL while getting user settings", e1));
        }

        log(tag, "Getting User" + (caps ? " Capabilites " : " Info") + " From " + url.toString());

        RestClient restclient = new RestClient();
        JSONObject response = null;

        //Place parameters into JSON object
        JSONObject parameterJson = new JSONObject();
        try {
            parameterJson.put("terminal", MiddlewareState.defaultDeviceName);
            parameterJson.put("middleware", "android-2.3");

            log(tag, "Adding parameters: " + parameterJson.toString());
        } catch (JSONException e1) {
        }

        //Make service request
        response = restclient.sendRestRequest(url.toString(), "GET", apiKey, apiPin, null);

        // A null response means the request produced nothing, so a built-in default JSON object is
        // used. Callers and the cache then still get an object, but the default capabilities do
        // not match the manifest name lookup.
        if (response == null) {
            log(tag, "WARNING:  failed to pull " + (caps ? "capabilities" : "info") + ", using defaults");
            try {
                if (caps) {
                    response = new JSONObject("{\"console_version\": \"1\",\"creditcard\": {\"processor\": \"Test Bed\",\"version\": \"3.3\",\"industry\": \"Retail (Swipe)\",\"pin_debit\": false,\"currencies\": [\"\"]}}");
                } else {
                    response = new JSONObject("{\"environment\": \"Production\",\"datacenter\": \"CA4\",\"api_version\": \"1.0\",\"time\": \"15:20:19-0800\"}");
                }
            } catch (JSONException e) {
                log(tag, "JSONException: " + e.getLocalizedMessage());
            }
        }
        log(tag, "Got content? " + ((response == null)? " Null" : response.toString()));

        //write merchant data to storage and to the static state
        try {
            // The file is written before the static state is set. If writeFile throws,
            // MiddlewareState keeps its previous value, while the fresh response is still
            // returned.
            if (caps) {
                logDebug2("Writing capabilities");
                storage.writeFile(path, "merchconfig.json", response.toString());
                log(tag, "Merchant capabilities are: " + response.toString());
                MiddlewareState.merchantCapabilities = response.toString();
            } else {
                logDebug2("Writing info");
                storage.writeFile(path, "merchinfo.json", response.toString());
                MiddlewareState.merchantInfo = response.toString();
            }
            log(tag, "Finished caching merchant " + (caps ? "capabilities" : "info"));
        } catch (MiddlewareException2 e1) {
            log(tag, "Could not write merchant " + (caps ? "capabilities" : "info") + " to internal storage, check permissions");
        }
        return response;
    }

    /**
     * Sends debug output under this class's tag.
     */
    final void logDebug2 (String message){
        debug(tag, message);
    }
}
