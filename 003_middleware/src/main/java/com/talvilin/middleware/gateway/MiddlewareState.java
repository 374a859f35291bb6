/*
 * Holds the gateway layer's shared session data. A lazily created singleton carries the log
 * listener, fallback tracking and callback, while almost everything else (transaction progress
 * flags, gateway and settlement results, configs, capability JSON, MD5 bookkeeping, connection
 * flags) lives in static fields that other classes read and write directly. reset clears
 * connection, configuration and capability state, and resetAll clears transaction and settlement
 * state; the two overlap on update, file, cancel and authorization flags. destroy drops only the
 * instance, so static data persists until one of the resets runs. setTransStatus keeps the
 * previous status alongside the current one.
 */
package com.talvilin.middleware.gateway;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

class MiddlewareState {

    /**
     * Created on the first getInstance call; destroy sets it back to null so the next call builds
     * a fresh object.
     */
    private static MiddlewareState instance = null;
    public static final Object lock = new Object();

    public static String floof;

    private OnLog logListener;
    /**
     * Each new instance starts with -1 here and with fallback false, and both values go away with
     * the instance on destroy.
     */
    private int lastTransFellback = -1;
    private boolean fallback = false;
    static String refNum = null;

    static String gatewayRawResponse;
    static UEMConstants.CardReadMode entryMode = UEMConstants.CardReadMode.NONE;

    static HashMap<String, String> transInfo;
    static HashMap<String, String> gatewayTransResults = null;

    static HashMap<String, String> settlementResults = null;

    private static boolean sessionOpen = false;
    private static boolean connecting = false;

    static HashMap<String, String> authTags;

    static boolean promptTip;
    static String mp200ConfigString;

    static boolean isReceivingDeviceInfo = false;
    static boolean isReadingFile = false;
    static boolean isWritingFile = false;
    static boolean transFinishing = false;
    static boolean transStarted = false;
    static String deviceName;
    static String filesDir;
    static TerminalConfig activeConfig;
    /**
     * Starts true, and resetAll puts it back to true, unlike transStarted and transFinishing,
     * which both return to false.
     */
    static boolean transFinished = true;
    public static boolean updaterWaitForReboot = false;
    static boolean isDebugMode = false;
    static boolean isUpdating = false;
    public static HashMap<String, String> ksnInfo;
    static boolean logEnabled = true;
    static String settlementGatewayRawResponse;
    private static boolean settlementSent;


    static boolean skipUpdateCheck = false;
    static boolean bypassNextConnectUpdate = false;
    static boolean userRequestedCancel = false;
    static boolean authorized = false;
    static boolean captured = false;
    static boolean returnResults = true;
    static boolean pinDataPresent = false;
    static HashMap<String, String> lastAuthTags;
    static HashMap<String, String> iccTags;

    public static String defaultDeviceName = "mp200";
    public static int middlewareTimeout = 0;
    protected static int timeoutSeconds = 45;

    private MiddlewareState() {
    }

    static TRANS_STATUS transStatus;
    static TRANS_STATUS prevTransStatus;
    public static boolean waitingForMd5 = false;
    /**
     * Defaults to true, but reset sets it to false, so after a reset it stays false until code
     * assigns it again.
     */
    public static boolean waitForCardRemoval = true;
    public static String sourceKey;
    static String pin;
    static UE_ERROR lastError;
    static boolean contactlessEnabled;
    static boolean debitMsrEnabled;
    static boolean emvFlag;
    /**
     * SettingsChecker sets this together with contactlessEnabled, debitMsrEnabled,
     * tipAdjustEnabled and quickChipEnabled. reset clears emvEnabled, contactlessEnabled and
     * debitMsrEnabled, resetAll clears quickChipEnabled, and neither clears tipAdjustEnabled.
     */
    static boolean emvEnabled = false;
    static boolean tipAdjustEnabled;
    static boolean enableCashbackMenu = false;
    static boolean quickChipEnabled = false;
    static String command;
    static boolean changeInterface;
    static boolean sentTransOnline;
    static boolean ignoreData;
    public static ArrayList<String> md5RequestedFiles = new ArrayList<>();
    static ArrayList<JSONObject> maniStemsWritten;
    static boolean isConnectedAndReady;
    static boolean paused = false;
    static LinkedHashMap<String, String> md5List = new LinkedHashMap<>();
    static boolean versionCheck = false;
    static boolean versionIncompatible = false;
    static JSONObject mp200ConfigJson;
    public static LinkedHashMap<String, String> deviceMd5s = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> orderedValues = new LinkedHashMap<>();
    public static boolean orderedValuesReady = false;
    static TerminalConfig userConfig;
    static JSONObject merchantCapsJson;
    static JSONObject manifestJson;
    static TerminalConfig gatewayConfig;
    static TerminalConfig userTerminalConfig;
    static String merchantCapabilities;
    public static boolean isConnected = false;
    static HashMap<String, String> deviceInfo;
    static String logStream;
    static String host;

    protected static String merchantInfo;


    static HashMap<String, String> headers;

    /**
     * Clears connection and configuration data (merchant capabilities, terminal configs, device
     * info, manifest and MP200 config) plus the card-interface flags. Transaction results,
     * settlement data, headers and the log stream are left as they are.
     */
    public static void reset() {
        waitForCardRemoval = false;

        merchantCapsJson = null;

        mp200ConfigString = null;

        isReceivingDeviceInfo = false;
        isReadingFile = false;
        isWritingFile = false;
        transFinishing = false;
        transStarted = false;
        isUpdating = false;
        skipUpdateCheck = false;
        bypassNextConnectUpdate = false;

        maniStemsWritten = null;

        userConfig = null;

        merchantCapabilities = null;

        merchantInfo = null;

        mp200ConfigJson = null;

        deviceInfo = null;

        userRequestedCancel = false;
        authorized = false;
        captured = false;

        manifestJson = null;
        gatewayConfig = null;

        userTerminalConfig = null;

        contactlessEnabled = false;
        debitMsrEnabled = false;
        emvFlag = false;
        emvEnabled = false;
    }

    /**
     * Clears per-transaction and settlement state and restores the idle defaults: entry mode NONE,
     * transFinished true, and the session and connecting flags false.
     */
    static void resetAll(){
        enableCashbackMenu = false;
        headers = null;
        lastError = null;
        isUpdating = false;
        gatewayRawResponse = null;
        transFinishing = false;
        transStarted = false;
        transFinished = true;
        isReadingFile = false;
        isWritingFile = false;
        isReceivingDeviceInfo = false;
        promptTip = false;
        settlementResults = null;

        settlementGatewayRawResponse = null;

        settlementSent = false;
        refNum = null;
        entryMode = UEMConstants.CardReadMode.NONE;
        gatewayTransResults = null;
        settlementResults = null;
        sessionOpen = false;
        connecting = false;

        authTags = null;

        userRequestedCancel = false;
        authorized = false;
        captured = false;

        quickChipEnabled = false;
    }

    /**
     * Creates the single instance on the first call and returns that same object on later calls
     * until destroy runs.
     */
    static MiddlewareState getInstance() {
        if (instance == null) {
            instance = new MiddlewareState();
            return instance;
        } else
            return instance;
    }

    /**
     * Discards only the instance-held values (log listener, fallback data, callback); static
     * fields such as fallbackReason keep their values.
     */
    static void destroy(){
        Log.d("Destroy", "Destroying instance");
        instance = null;
    }

    OnLog getLogListener() {
        return logListener;
    }

    void setLogListener(OnLog listener) {
        logListener = listener;
    }

    int getLastTransFellback() {
        return lastTransFellback;
    }

    void setLastTransFellback(int lastTransFellback) {
        this.lastTransFellback = lastTransFellback;
    }

    boolean isFallback() {
        return fallback;
    }

    void setFallback(boolean flag) {
        fallback = flag;
    }

    UEMiddlewareInterface callback;
    /**
     * Static even though instance methods set and read it, so a reason set before destroy is still
     * returned by a new instance.
     */
    static String fallbackReason = "";

    void setFallbackReason(String logStreamName) {
        fallbackReason = logStreamName;
    }

    String getFallbackReason() {
        return fallbackReason;
    }

    /**
     * Because settlementSent is private, it changes only here and in resetAll.
     */
    void setSettlementSent(boolean isBusy) {
        settlementSent = isBusy;
    }

    /**
     * Synchronized on the class, so two concurrent calls cannot interleave between the two
     * assignments. For example, setting status A and then B leaves prevTransStatus A and
     * transStatus B, and setting B again makes both B.
     */
    public static synchronized void setTransStatus(TRANS_STATUS transStatus){
        prevTransStatus = MiddlewareState.transStatus;
        MiddlewareState.transStatus = transStatus;
    }
}
