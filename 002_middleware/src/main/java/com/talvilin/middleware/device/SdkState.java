/*
 * Holds the middleware's shared state. Almost every field is static and therefore shared by all
 * code in the package, while the log listener, fallback data, capture flag and callback live on a
 * singleton that getInstance creates lazily. resetTransaction and resetAll each restore a
 * different, partly overlapping set of static fields. destroy drops only the singleton, so static
 * values outlive it. Status changes go through the synchronized setStatus, which keeps the prior
 * value.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.CardEntryMode;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class SdkState {
    private static SdkState instance;
    /**
     * Public shared monitor object; nothing in this class locks on it.
     */
    public static final Object lock = new Object();
    public static String deviceName;
    public static String filesDir;
    public static HashMap ksnInfo;
    public static int timeoutMiddleware = 0;
    /**
     * Defaults to 45 seconds; neither reset method changes it.
     */
    protected static int timeoutSeconds = 45;
    private OnLog logListener;
    static String refNum = null;
    static String serverName;
    /**
     * Starts as null, but resetAll sets it to CardEntryMode.NONE, so code that reads it must
     * handle both values.
     */
    static CardEntryMode entryMethod = null;
    static HashMap authTags;
    static HashMap settlementResults = null;
    static HashMap gatewayTransResults = null;
    private static boolean connecting = false;
    private static boolean ready = false;
    static HashMap eventHandlers;
    static boolean isUpdating;
    static String command;
    static boolean isReceivingDeviceInfo = false;
    static boolean isReadingFile = false;
    static boolean isWritingFile = false;
    static boolean transStarted = false;
    static boolean bypassNextConnectUpdate = false;
    /**
     * Starts true, and resetAll sets it back to true.
     */
    static boolean transFinished = true;
    static boolean partialResults = false;
    static boolean contactlessEnabled = false;
    static boolean msrDebitEnabled = false;
    static boolean skipUpdateCheck = false;
    static TerminalConfig terminalConfig;
    public static boolean updaterWaitForReboot = false;
    static String pin;
    static boolean updating;
    static TRANS_STATUS currentStatus;
    static TRANS_STATUS previousStatus;
    static String statusMessage;
    static String lastStatusMessage;
    static boolean isConnectedAndReady;
    static UE_ERROR lastErrorCode;
    static boolean voided;
    static boolean voiceConfirmationStarted;
    static boolean voiceConfirmationComplete;
    static boolean emvEnabled = false;
    static String logStream;
    static ArrayList manifestEntriesWritten;
    static boolean readerStateChanged;
    static JSONObject statusJson;
    static TerminalConfig pendingConfig;
    static JSONObject mp200ConfigJson;
    static JSONObject responseJson;
    static TerminalConfig defaultConfig;
    static TerminalConfig userTerminalConfigIn;
    static String settlementGatewayRawResponse;
    protected static String merchantInfo;
    static HashMap deviceInfo;
    static boolean ignoreData;
    static boolean promptTip;
    static boolean tipAdjust;
    static String sourceKey;
    static String merchantKey;
    static HashMap transInfo;
    static boolean returnResults = true;
    static boolean changeInterface;
    static boolean sentTransOnline;
    static boolean transFinishing;
    static boolean userCancelledTransaction;
    static String gatewayRawResponse;
    static HashMap iccData;
    static String merchantCapabilities;
    static String userConfigJson;
    /**
     * Instance fields reset only when destroy drops the singleton and getInstance builds a new
     * one; lastTransFallback starts at -1.
     */
    private int lastTransFallback = -1;
    private boolean fallback = false;
    private boolean captureSent = false;
    private String fallbackReason = "";
    UEMiddlewareInterface callback;

    /**
     * Clears cached configuration, device info and per-transaction flags. It leaves transInfo,
     * pin, refNum, the connecting and ready flags, and terminalConfig unchanged; of these,
     * resetAll clears all but terminalConfig.
     */
    public static void resetTransaction(){
        mp200ConfigJson = null;
        command = null;
        isReceivingDeviceInfo = false;
        isReadingFile = false;
        isWritingFile = false;
        transStarted = false;
        bypassNextConnectUpdate = false;
        partialResults = false;
        contactlessEnabled = false;
        msrDebitEnabled = false;
        manifestEntriesWritten = null;
        pendingConfig = null;
        settlementGatewayRawResponse = null;
        merchantInfo = null;
        statusJson = null;
        deviceInfo = null;
        skipUpdateCheck = false;
        responseJson = null;
        defaultConfig = null;
        userTerminalConfigIn = null;
        voided = false;
        voiceConfirmationStarted = false;
        voiceConfirmationComplete = false;
        emvEnabled = false;
    }

    /**
     * Clears connection, gateway result and transaction fields. Both reset methods clear
     * partialResults, transStarted, bypassNextConnectUpdate, the file and device-info flags, and
     * skipUpdateCheck. Neither touches terminalConfig, merchantKey, currentStatus or any instance
     * field.
     */
    static void resetAll() {
        transInfo = null;
        lastErrorCode = null;
        partialResults = false;
        serverName = null;
        transStarted = false;
        bypassNextConnectUpdate = false;
        transFinished = true;
        isReadingFile = false;
        isWritingFile = false;
        isReceivingDeviceInfo = false;
        isUpdating = false;
        gatewayTransResults = null;
        pin = null;
        updating = false;
        refNum = null;
        entryMethod = CardEntryMode.NONE;
        settlementResults = null;
        gatewayTransResults = null;
        connecting = false;
        ready = false;
        eventHandlers = null;
        skipUpdateCheck = false;
        transFinishing = false;
        userCancelledTransaction = false;
        gatewayRawResponse = null;
        iccData = null;
    }

    private SdkState() {
    }

    /**
     * Creates the instance on the first call and returns that same object until destroy is called.
     */
    static SdkState getInstance() {
        if (instance == null) {
            instance = new SdkState();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Only the instance reference is cleared. The log listener and fallback data are lost, but
     * every static field keeps its value, and a TraceLogger created later gets a null listener
     * until setLogListener is called again.
     */
    static void destroy() {
        Log.d("Destroy", "Destroying instance");
        instance = null;
    }

    OnLog getLogListener() {
        return logListener;
    }

    void setLogListener(OnLog logListener) {
        this.logListener = logListener;
    }

    int getLastTransFallback() {
        return this.lastTransFallback;
    }

    void setLastTransFallback(int retries) {
        lastTransFallback = retries;
    }

    boolean isFallback() {
        return this.fallback;
    }

    void setFallback(boolean verify) {
        fallback = verify;
    }

    void setFallbackReason(String message) {
        fallbackReason = message;
    }
    String getFallbackReason(){return fallbackReason;}

    void notifyUser(String message) {
        if( this.callback != null ) {
        }
    }

    void setCaptureSent(boolean sent) {
        captureSent = sent;
    }

    /**
     * Writes the static updating flag, not isUpdating.
     */
    void setUpdating(boolean b) {
        updating = b;
    }

    /**
     * Synchronized on the class, so the previous and current pair moves together for callers of
     * this method; setting A and then B leaves previousStatus A and currentStatus B.
     */
    public static synchronized void setStatus(TRANS_STATUS status) {
        previousStatus = currentStatus;
        currentStatus = status;
    }

}
