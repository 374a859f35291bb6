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
    public static final Object lock = new Object();
    public static String deviceName;
    public static String deviceAddress;
    public static HashMap cachedValues;
    public static int state = 0;
    protected static int timeoutSeconds = 45;
    private OnLog logListener;
    static String lastError = null;
    static String serverName;
    static CardEntryMode mode = null;
    static HashMap tags;
    static HashMap receiptData = null;
    static HashMap parameters = null;
    private static boolean connecting = false;
    private static boolean ready = false;
    static HashMap eventHandlers;
    static boolean busy;
    static String receiptText;
    static boolean transactionStarted = false;
    static boolean readerReady = false;
    static boolean cardPresent = false;
    static boolean hardResetDone = false;
    static boolean waitingForCard = false;
    static boolean autoReconnect = true;
    static boolean partialResults = false;
    static boolean approved = false;
    static boolean declined = false;
    static boolean connected = false;
    static TerminalConfig terminalConfig;
    public static boolean debugMode = false;
    static String sessionToken;
    static boolean updating;
    static TRANS_STATUS currentStatus;
    static TRANS_STATUS previousStatus;
    static String statusMessage;
    static String lastStatusMessage;
    static boolean signed;
    static UE_ERROR lastErrorCode;
    static boolean voided;
    static boolean voiceConfirmationStarted;
    static boolean voiceConfirmationComplete;
    static boolean cleared = false;
    static String serverUrl;
    static ArrayList availableDevices;
    static boolean readerStateChanged;
    static JSONObject statusJson;
    static TerminalConfig pendingConfig;
    static JSONObject requestJson;
    static JSONObject responseJson;
    static TerminalConfig defaultConfig;
    static TerminalConfig backupConfig;
    static String softwareVersion;
    protected static String software;
    static HashMap deviceInfo;
    static boolean pinRequired;
    static boolean cancelled;
    static boolean online;
    static String sessionKey;
    static String merchantKey;
    static HashMap options;
    static boolean enabled = true;
    static boolean detected;
    static boolean paired;
    static boolean magSwipe;
    static boolean emvKernelLoaded;
    static String lastResponse;
    static HashMap lastTags;
    static String logStream;
    static String userConfigJson;
    private int retryCount = -1;
    private boolean verified = false;
    private boolean captureSent = false;
    private String lastMessage = "";
    UEMiddlewareInterface callback;

    public static void resetTransaction(){
        requestJson = null;
        receiptText = null;
        transactionStarted = false;
        readerReady = false;
        cardPresent = false;
        hardResetDone = false;
        waitingForCard = false;
        partialResults = false;
        approved = false;
        declined = false;
        availableDevices = null;
        pendingConfig = null;
        softwareVersion = null;
        software = null;
        statusJson = null;
        deviceInfo = null;
        connected = false;
        responseJson = null;
        defaultConfig = null;
        backupConfig = null;
        voided = false;
        voiceConfirmationStarted = false;
        voiceConfirmationComplete = false;
        cleared = false;
    }

    static void resetAll() {
        options = null;
        lastErrorCode = null;
        partialResults = false;
        serverName = null;
        hardResetDone = false;
        waitingForCard = false;
        autoReconnect = true;
        readerReady = false;
        cardPresent = false;
        transactionStarted = false;
        busy = false;
        parameters = null;
        sessionToken = null;
        updating = false;
        lastError = null;
        mode = CardEntryMode.NONE;
        receiptData = null;
        parameters = null;
        connecting = false;
        ready = false;
        eventHandlers = null;
        connected = false;
        magSwipe = false;
        emvKernelLoaded = false;
        lastResponse = null;
        lastTags = null;
    }

    private SdkState() {
    }

    static SdkState getInstance() {
        if (instance == null) {
            instance = new SdkState();
            return instance;
        } else {
            return instance;
        }
    }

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

    int getRetryCount() {
        return this.retryCount;
    }

    void setRetryCount(int retries) {
        retryCount = retries;
    }

    boolean isVerified() {
        return this.verified;
    }

    void setVerified(boolean verify) {
        verified = verify;
    }

    void setLastMessage(String message) {
        lastMessage = message;
    }
    String getLastMessage(){return lastMessage;}

    void notifyUser(String message) {
        if( this.callback != null ) {
        }
    }

    void setCaptureSent(boolean sent) {
        captureSent = sent;
    }

    void setUpdating(boolean b) {
        updating = b;
    }

    public static synchronized void setStatus(TRANS_STATUS status) {
        previousStatus = currentStatus;
        currentStatus = status;
    }

}
