/*
 * Builds and runs update tasks that fetch device, KSN, merchant, terminal, MP200 and manifest
 * data, and each task reports back to its TaskListener owner. createTask maps a RequestType to an
 * inner task, and execute just calls run. Some tasks do their work on the calling thread and
 * others start worker threads. All tasks share one ManifestLoader per factory and read or write
 * static MiddlewareState fields such as filesDir and the cached merchant strings. Md5FilesTask
 * downloads files on parallel threads and uses the factory-wide gatewayError flag so that only the
 * first failure is reported.
 */
package com.talvilin.middleware.gateway;

import android.os.Looper;
import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class TaskFactory extends UpdaterErrorHandler {

    /**
     * Because there is one loader per factory, its cached manifest is shared by every task this
     * factory creates.
     */
    private final ManifestLoader manifestLoader;
    private final DeviceUpdater client;
    /**
     * Set by the first failing download in Md5FilesTask and cleared at the start of each
     * requestFiles call.
     */
    private boolean gatewayError = false;

    TaskFactory(DeviceUpdater client) {
        this.manifestLoader = new ManifestLoader(client);
        this.client = client;
    }

    /**
     * Returns a new task and runs nothing until execute or run is called. lockObject is passed
     * through to the task, and for merchant capabilities it must be a boolean[] holding two flags.
     * Device-info tasks are built non-retryable whatever retryable says. Any other type, including
     * the MD5 download type, returns null.
     */
    UpdateTask createTask(TaskListener listener, RequestType requestType,
                          Object lockObject, boolean retryable) {
        switch (requestType) {
            case GET_KSN_INFO:
                return new KsnInfoTask(listener, lockObject, retryable);
            case GET_DEVICE_INFO:
                return new DeviceInfoTask(listener, lockObject, false);
            case GET_MERCHANT_CAPABILITIES:
                return new MerchantCapabilitiesTask(listener, lockObject, retryable);
            case GET_MANIFEST:
                return new ManifestTask(listener, lockObject, retryable);
            case GET_MERCHANT_TERM_CONFIG:
                return new TermConfigTask(listener, lockObject, retryable);
            case GET_MP200_CONFIG:
                return new Mp200ConfigTask(listener, lockObject, retryable);
            default:
                return null;
        }
    }

    @Override
    public void logInfo(String info) {
        Log.d(getClass().getSimpleName(), info);
    }

    /**
     * Fetches device info on a separate thread and hands it to the owner through onResult.
     */
    class DeviceInfoTask extends UpdateTask {

        private final Object lockObject;

        protected DeviceInfoTask(TaskListener listener, Object lockObject, boolean retryable) {
            super(listener, lockObject, retryable);
            this.lockObject = lockObject;
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_DEVICE_INFO;
        }

        /**
         * Returns at once. The worker sets result, wakes one thread waiting on lockObject, calls
         * onResult, and only then marks finished. Because notify comes before onResult, a waiter
         * can resume before the listener has seen the result.
         */
        @Override
        public void run() {
            running = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Gives this worker thread its own Looper, which Android requires before a
                    // Handler can be created on that thread.
                    Looper.prepare();
                    result = client.getDeviceInfo();
                    synchronized (lockObject) {
                        lockObject.notify();
                    }
                    owner.onResult(RequestType.GET_DEVICE_INFO,result);
                    finished = true;
                }
            };
            t.start();
        }

        @Override
        void execute() {
            run();
        }
    }


    /**
     * Uses the same worker-thread pattern as DeviceInfoTask, but for KSN info.
     */
    class KsnInfoTask extends UpdateTask {

        private final Object lockObject;

        protected KsnInfoTask(TaskListener listener, Object lockObject, boolean retryable) {
            super(listener, lockObject, retryable);
            this.lockObject = lockObject;
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_KSN_INFO;
        }

        /**
         * finished is set as soon as the worker is started, so the KSN result is only known once
         * onResult fires.
         */
        @Override
        public void run() {
            running = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    result = client.getKsnInfo();
                    synchronized (lockObject) {
                        // notify wakes just one waiter and has no effect if no thread is waiting
                        // yet.
                        lockObject.notify();
                    }
                    owner.onResult(RequestType.GET_KSN_INFO,result);
                }
            };
            t.start();
            finished = true;
        }

        @Override
        void execute() {
            run();
        }
    }

    /**
     * Loads merchant capabilities (EMV on) or gateway info (EMV off). It prefers a cached JSON
     * file and falls back to the gateway, stores the JSON string in MiddlewareState, and tells the
     * owner according to the flags.
     */
    public class MerchantCapabilitiesTask extends UpdateTask {

        /**
         * True selects merchconfig.json and merchantCapabilities. False selects merchinfo.json and
         * merchantInfo.
         */
        private final Boolean emvEnabled;
        JSONObject capabilities;
        String logTag = "MP200_" + MerchantCapabilitiesTask.class.getSimpleName();
        /**
         * When false, success only calls onTaskFinished and failure only calls onError, with no
         * data or gateway-error callbacks.
         */
        private boolean notifyListener = false;
        final RequestType type = RequestType.GET_MERCHANT_CAPABILITIES;

        @Override
        final RequestType createCommand() {
            return this.type;
        }

        /**
         * The object argument serves both as the base-class lock and as a boolean[] holding
         * emvEnabled then notifyListener. Any other type fails with a ClassCastException, and an
         * array shorter than two fails with an index error.
         */
        public MerchantCapabilitiesTask(TaskListener taskListener, Object object, boolean retryable) {
            super(taskListener, object, retryable);
            this.emvEnabled = ((boolean[]) object)[0];
            this.notifyListener = ((boolean[]) object)[1];
            return;
        }

        @Override
        void execute() {
            run();
        }

        /**
         * Both success paths end with onTaskFinished. On failure, onTaskFinished is not called;
         * instead the owner gets onError with retry true and, if notifyListener is set,
         * onGatewayError. Only MiddlewareException2 is caught here.
         */
        @Override
        public void run() {
            this.running = true;
            try {
                this.logInfoTagged(this.logTag, "Getting cached merchant capabilities");
                try {
                    // A missing file leaves capabilities unchanged, which is null on a first run,
                    // so control drops to the gateway fetch.
                    this.capabilities = TaskFactory.this.client.readJsonFile(MiddlewareState.filesDir, this.emvEnabled ? "merchconfig.json" : "merchinfo.json", true);
                } catch (FileNotFoundException e) {
                    this.logDebugTagged(this.logTag, "File not found");
                }
                if (this.capabilities != null) {
                    this.logInfoTagged(this.logTag, "cached merchant capabilities found");
                    if (this.emvEnabled) {
                        MiddlewareState.merchantCapabilities = this.capabilities.toString();
                    } else {
                        MiddlewareState.merchantInfo = this.capabilities.toString();
                    }
                    if (notifyListener) {
                        if (this.emvEnabled) {
                            owner.onMerchantCapabilities(this.capabilities);
                        } else {
                            owner.onGatewayInfo(this.capabilities);
                        }
                    }
                    owner.onTaskFinished();
                    this.finished = true;
                    return;
                }
                this.logInfoTagged(this.logTag, "No cached merchant capabilities found, getting capabilites from gateway");

                //this is where we get the capabilities from the gateway
                this.capabilities = TaskFactory.this.manifestLoader.fetchMerchantData(MiddlewareState.filesDir,
                        MiddlewareState.sourceKey, MiddlewareState.pin, this.emvEnabled, "2.3", "mp200");
                // A null gateway reply is turned into NO_MERCH_CAPABILITIES and handled by the
                // catch below, just like a failed fetch.
                if (this.capabilities == null) {
                    this.logInfoTagged(this.logTag, "Merchant capabilities not found on gateway.");
                    throw new MiddlewareException2(ErrorCode.NO_MERCH_CAPABILITIES, "No merchant capailities could be found, disabling EMV");
                }
                this.logInfoTagged(this.logTag, "Merchant capabilities found on gateway");
                if (this.emvEnabled) {
                this.logInfoTagged(this.logTag, "Merchant capabilities are: "+capabilities.toString());

                    MiddlewareState.merchantCapabilities = this.capabilities.toString();
                    if (this.notifyListener) {
                        owner.onMerchantCapabilities(this.capabilities);
                    }
                } else {
                    MiddlewareState.merchantInfo = this.capabilities.toString();
                    if (this.notifyListener) {
                        owner.onGatewayInfo(this.capabilities);
                    }
                }
                owner.onTaskFinished();
                this.finished = true;
                return;
            } catch (MiddlewareException2 exception) {
                this.logInfo("Exception Caught: "+exception.getDevReason());
                this.logInfoTagged(this.logTag, "Could not retrieve merchant capabilities from the gateway, disabling EMV capability");
                if(owner != null) {
                    owner.onError(exception, true);
                }

                logDebug("GetMerchantCapabilities Tasklistener null");
                // The gateway-error callback only goes out when notifyListener is set and an owner
                // exists.
                if (this.notifyListener && owner != null) {
                    this.owner.onGatewayError(UE_ERROR.GATEWAY_CONNECTION_ERROR);
                } else if(notifyListener){
                    logInfo("TaskListener null? "+owner);
                }
            }
            this.finished = true;
        }
    }

    /**
     * Reads the MP200 user config JSON through the shared loader on the calling thread.
     */
    class Mp200ConfigTask extends UpdateTask {

        protected Mp200ConfigTask(TaskListener listener, Object lockObject, boolean retryable) {
            super(listener, lockObject, retryable);
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_MP200_CONFIG;
        }

        /**
         * Any MiddlewareException2 becomes a null result. finished is set before the callback.
         * onResult is sent only when retryable is true, so a non-retryable task leaves its value
         * in result without telling the owner.
         */
        @Override
        public void run() {
            running = true;
            try {
                result = manifestLoader.loadMp200Config();
            } catch (MiddlewareException2 middlewareException) {
                result = null;
            }
            finished = true;
            if (retryable) {
                owner.onResult(createCommand(), result);
            }
        }

        @Override
        void execute() {
            run();
        }
    }

    /**
     * Loads the merchant terminal config on the calling thread.
     */
    class TermConfigTask extends UpdateTask {

        TermConfigTask(TaskListener listener, Object lockObject, boolean retryable) {
            super(listener, lockObject, retryable);
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_MERCHANT_TERM_CONFIG;
        }

        /**
         * A null result means no config was found in memory or on disk. onResult fires only when
         * retryable is true, and finished is set after the callback.
         */
        @Override
        public void run() {
            running = true;
            result = manifestLoader.loadTerminalConfig();
            if (retryable) {
                owner.onResult(createCommand(), result);
            }
            finished = true;
        }

        @Override
        void execute() {
            run();
        }
    }

    /**
     * Loads the update manifest through the shared loader, which may return a cached copy or the
     * fixed fallback.
     */
    class ManifestTask extends UpdateTask {

        String logTag = ManifestTask.class.toString();
        JSONObject manifest;

        ManifestTask(TaskListener listener, Object object, boolean retryable) {
            super(listener, object, retryable);
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_MANIFEST;
        }

        /**
         * Success reaches the owner only when retryable is true. A MiddlewareException2 goes to
         * handleException instead of onResult. finished is set in both cases.
         */
        @Override
        public void run() {
            running = true;
            try {
                manifest = manifestLoader.loadManifest();
                if (retryable) {
                    owner.onResult(createCommand(), manifest);
                }
            } catch (MiddlewareException2 e) {
                logDebugTagged(logTag, "Exception in GetManifest");
                handleException(e);
            }
            finished = true;
        }

        @Override
        void execute() {
            run();
        }
    }

    /**
     * Downloads every file in a name-to-hash map in parallel and delivers all the bytes together
     * once each file has arrived.
     */
    class Md5FilesTask extends UpdateTask {

        /**
         * Maps file name to hash in insertion order. Its size is the count that onFileReceived
         * waits for.
         */
        private LinkedHashMap<String, String> configMap;
        /**
         * Maps file name to downloaded bytes and is only written inside the synchronized
         * onFileReceived.
         */
        private HashMap<String, byte[]> fileData;

        /**
         * The map argument is also passed to the base class as its lock object, and it must be a
         * LinkedHashMap of strings.
         */
        protected Md5FilesTask(TaskListener listener, Object map, boolean retryable) {
            super(listener, map, retryable);
            this.configMap = (LinkedHashMap<String, String>) map;
            this.fileData = new HashMap<String, byte[]>();
        }

        @Override
        RequestType createCommand() {
            return RequestType.GET_MD5_FILE_FROM_GATEWAY;
        }

        /**
         * Only starts the download threads. running and finished are not touched here, and the
         * result arrives later through onResult.
         */
        @Override
        public void run() {
            logInfo("Starting GetMD5sFromGateway");
            requestFiles(configMap);

        }

        /**
         * Starts one named thread per key and returns at once. An empty map starts no threads, so
         * onResult is never called. gatewayError is cleared first so that a failure from an
         * earlier call does not block this batch.
         */
        public void requestFiles(LinkedHashMap<String, String> files) {
            logInfo("Getting files from net");
            gatewayError = false;
            for (final String param : files.keySet()) {
                logInfo("Getting " + param + " from net");
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        logInfo("Thread for " + param + " started");
                        String hash = configMap.get(param);
                        try {
                            // The download path ends with the file's hash, and the name is passed
                            // to the client separately.
                            byte[] bytes = client.downloadBytes("https://pos.gateway.example/api/v2/downloads/" + hash + "/",param);
                            logInfo("Got file");
                            onFileReceived(param, bytes);
                        } catch (MiddlewareException2 middlewareException2) {
                            logInfo("Exception caught: "+middlewareException2.getDevReason());
                            middlewareException2.printStackTrace();
                            // Only the first failure in a batch reaches onError, and later
                            // failures are only logged.
                            if (!gatewayError) {
                                gatewayError = true;
                                owner.onError(middlewareException2, true);
                            }
                        }
                    }
                };
                t.setName("Thread for " + param);
                t.start();
            }
        }

        /**
         * Stores the received file bytes and calls back once every requested file has arrived
         *
         * @param filename The config id associated with received file data
         * @param fileBytes The received file data
         */
        public synchronized void onFileReceived(String filename, byte[] fileBytes) {
            logInfo("Received " + filename + " Adding to list");
            // synchronized serializes the worker threads so the HashMap puts and the size check
            // cannot interleave. A failed download adds no entry, so with a three-entry map
            // onResult fires on the third distinct name, or never if any download failed.
            fileData.put(filename, fileBytes);

            if (gatewayError) {
                logInfo("We encountered an exception when getting one of the files..");
                return;
            }

            // A name received twice overwrites its entry, so the count grows only with distinct
            // names.
            if (fileData.size() == configMap.size()) {
                logInfo("got all the files.. calling back to taskListener: " + owner);
                result = fileData;
                owner.onResult(RequestType.GET_MD5_FILE_FROM_GATEWAY, result);
            }
        }

        @Override
        void execute() {
            run();
        }
    }

    /**
     * Resolves the update manifest, the terminal config and the MP200 config, each checked in
     * memory before slower sources.
     */
    class ManifestLoader extends ManifestFetcher {

        final String tag = ManifestLoader.class.getSimpleName();
        /**
         * Once this is non-null, it is returned on every later call for the life of this loader.
         */
        private JSONObject cachedManifest = null;

        ManifestLoader(BaseDeviceTask device) {
            super(device);
        }

        /**
         * Checks memory first, then the file under filesDir, then the gateway, then the fixed
         * fallback, and caches and returns the first non-null value. A gateway error is logged and
         * treated like a null reply. A not-found file is swallowed, but a MiddlewareException2
         * from the file read is not caught here.
         */
        private JSONObject loadManifest() throws MiddlewareException2 {
            logDebugTagged(tag, "Getting local manifest");
            if (cachedManifest != null) {
                return cachedManifest;
            }
            logDebugTagged(tag, "Getting middleware manifest from cache");
            try {
                cachedManifest = readManifestJson(MiddlewareState.filesDir);
            } catch (FileNotFoundException e) {
                logDebugTagged(tag, "File not found");
            }

            if (cachedManifest != null) {
                return cachedManifest;
            }

            try {
                logDebugTagged(tag, "Cached Manifest is null, fetching from gateway");
                cachedManifest = fetchManifest();
                if(cachedManifest != null) {
                    return cachedManifest;
                }
            } catch (MiddlewareException2 e) {
                logInfoTagged(tag, "Error getting update manifest from the gateway, proceed to hardcoded");
            }

            cachedManifest = getManifestFileName();
            try {
                // toString(1) pretty-prints with a one-space indent. A JSONException from it
                // becomes a ReaderTaskException with BAD_JSON.
                logDebugTagged(tag, "manifest = " + cachedManifest.toString(1));
            } catch (JSONException e) {
                logInfoTagged(tag, "Malformed manifest");
                throw new ReaderTaskException(ErrorCode.BAD_JSON,
                        "JSONException thrown when parsing manifest to JSON", e);
            }
            return cachedManifest;
        }

        /**
         * This method will be used if we fail to fetch the manifest from the gateway.
         *
         * @return JSONObject containing the hardcoded fallback manifest
         */
        final JSONObject getManifestFileName() {
            // Returns null only if the literal below fails to parse as JSON.
            try {
                String fname = "{\n" +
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
                return new JSONObject(fname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Prefers MiddlewareState.userTerminalConfig and otherwise parses userterminalconfig.json
         * from filesDir, returning null when neither exists. The parsed config is not stored back,
         * so the file is reread on each such call.
         */
        public TerminalConfig loadTerminalConfig() {
            logDebug("Getting merchant terminal config");
            TerminalConfig config = MiddlewareState.userTerminalConfig;
            if (config != null) {
                return config;
            }

            JSONObject mergedJSON = null;
            try {
                mergedJSON = client.readJsonFile(MiddlewareState.filesDir,
                        "userterminalconfig.json", false);
            } catch (FileNotFoundException e) {
                // no stored terminal config
            }

            return mergedJSON == null ? null : DeviceUpdater.parseTerminalConfig(mergedJSON);
        }

        /**
         * Uses the MP200 config string held in MiddlewareState when it parses. A missing or
         * unparsable string falls back to reading user_config.txt from the device.
         */
        JSONObject loadMp200Config() throws MiddlewareException2 {
            String userConfigSringJSON = MiddlewareState.mp200ConfigString;
            if (userConfigSringJSON != null) {
                try {
                    return new JSONObject(userConfigSringJSON);
                } catch (JSONException e) {
                    logDebug("Error parsing JSON while getting MP200 config from singleton");

                }
            }

            Object result = null;
            logDebug("Getting config file from MP200");
            String strConfig = client.getFileFromMp200("user_config.txt");
            logDebug("UserConfig = " + strConfig);

            try {
                result = new JSONObject(strConfig);
            } catch (JSONException e) {
                logDebug("Error parsing JSON after getting MP200 config from MP200.. assuming we want the config change anyway");
            }
            // result stays null if parsing failed, so the cast returns null.
            return (JSONObject) result;
        }
    }
}
