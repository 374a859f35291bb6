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

    private static MiddlewareState instance = null;
    public static final Object lock = new Object();

    public static String floof;

    private OnLog logListener;
    private int state = -1;
    private boolean debugFlag = false;
    static String sessionId = null;

    static String lastMessage;
    static UEMConstants.CardReadMode entryMode = UEMConstants.CardReadMode.NONE;

    static HashMap<String, String> receiptFields;
    static HashMap<String, String> receiptData = null;

    static HashMap<String, String> responseHeaders = null;

    private static boolean sessionOpen = false;
    private static boolean connecting = false;

    static HashMap<String, String> pendingResponse;

    static boolean tipAllowed;
    static String currentAmount;

    static boolean connectionLost = false;
    static boolean readerReady = false;
    static boolean cardInserted = false;
    static boolean swipeDetected = false;
    static boolean pinRequired = false;
    static String deviceSerial;
    static String deviceKey;
    static TerminalConfig activeConfig;
    static boolean signatureRequired = true;
    public static boolean debugMode = false;
    static boolean isDebugMode = false;
    static boolean printing = false;
    public static HashMap<String, String> extraParams;
    static boolean logEnabled = true;
    static String currentSettings;
    private static boolean deviceBusy;


    static boolean voided = false;
    static boolean approved = false;
    static boolean refunded = false;
    static boolean authorized = false;
    static boolean captured = false;
    static boolean returnResults = true;
    static boolean pinDataPresent = false;
    static HashMap<String, String> lastAuthTags;
    static HashMap<String, String> iccTags;

    public static String defaultDeviceName = "mp200";
    public static int retryCount = 0;
    protected static int timeoutSeconds = 45;

    private MiddlewareState() {
    }

    static TRANS_STATUS transStatus;
    static TRANS_STATUS prevTransStatus;
    public static boolean updating = false;
    public static boolean pendingInit = true;
    public static String ksnValue;
    static String merchantKey;
    static UE_ERROR lastError;
    static boolean contactlessEnabled;
    static boolean debitMsrEnabled;
    static boolean emvFlag;
    static boolean emvEnabled = false;
    static boolean tipAdjustEnabled;
    static boolean cardPresent = false;
    static boolean capabilitiesLoaded = false;
    static String lastReceipt;
    static boolean connectedFlag;
    static boolean readyFlag;
    static boolean busyFlag;
    public static ArrayList<String> pendingEvents = new ArrayList<>();
    static ArrayList<JSONObject> pendingJson;
    static boolean awaitingResponse;
    static boolean paused = false;
    static LinkedHashMap<String, String> pendingRequests = new LinkedHashMap<>();
    static boolean versionCheck = false;
    static boolean versionIncompatible = false;
    static JSONObject responseJson;
    public static LinkedHashMap<String, String> settingsMap = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> orderedValues = new LinkedHashMap<>();
    public static boolean orderedValuesReady = false;
    static TerminalConfig userConfig;
    static JSONObject merchantCapsJson;
    static JSONObject manifestJson;
    static TerminalConfig gatewayConfig;
    static TerminalConfig mergedConfig;
    static String gatewayUrl;
    public static boolean cancelled = false;
    static HashMap<String, String> configMap;
    static String stateName;
    static String stateDetail;

    protected static String softwareVersion;


    static HashMap<String, String> headers;

    public static void reset() {
        pendingInit = false;

        merchantCapsJson = null;

        currentAmount = null;

        connectionLost = false;
        readerReady = false;
        cardInserted = false;
        swipeDetected = false;
        pinRequired = false;
        printing = false;
        voided = false;
        approved = false;

        pendingJson = null;

        userConfig = null;

        gatewayUrl = null;

        softwareVersion = null;

        responseJson = null;

        configMap = null;

        refunded = false;
        authorized = false;
        captured = false;

        manifestJson = null;
        gatewayConfig = null;

        mergedConfig = null;

        contactlessEnabled = false;
        debitMsrEnabled = false;
        emvFlag = false;
        emvEnabled = false;
    }

    static void resetAll(){
        cardPresent = false;
        headers = null;
        lastError = null;
        printing = false;
        lastMessage = null;
        swipeDetected = false;
        pinRequired = false;
        signatureRequired = true;
        readerReady = false;
        cardInserted = false;
        connectionLost = false;
        tipAllowed = false;
        responseHeaders = null;

        currentSettings = null;

        deviceBusy = false;
        sessionId = null;
        entryMode = UEMConstants.CardReadMode.NONE;
        receiptData = null;
        responseHeaders = null;
        sessionOpen = false;
        connecting = false;

        pendingResponse = null;

        refunded = false;
        authorized = false;
        captured = false;

        capabilitiesLoaded = false;
    }

    static MiddlewareState getInstance() {
        if (instance == null) {
            instance = new MiddlewareState();
            return instance;
        } else
            return instance;
    }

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

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    boolean getDebugFlag() {
        return debugFlag;
    }

    void setDebugFlag(boolean flag) {
        debugFlag = flag;
    }

    UEMiddlewareInterface callback;
    static String logStream = "";

    void setLogStream(String logStreamName) {
        logStream = logStreamName;
    }

    String getLogStream() {
        return logStream;
    }

    void setBusy(boolean isBusy) {
        deviceBusy = isBusy;
    }

    public static synchronized void setTransStatus(TRANS_STATUS transStatus){
        prevTransStatus = MiddlewareState.transStatus;
        MiddlewareState.transStatus = transStatus;
    }
}
