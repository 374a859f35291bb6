/*
 * Connects the app to a card terminal over Bluetooth or USB and handles the connection life cycle,
 * transactions, updates and receipts. It checks caller parameters and keeps session values (source
 * key, PIN, host, terminal config, flags) in the static MiddlewareState. A shared DeviceHandler
 * feeds the chosen link. Connection events (onReady, onDisconnected, onConnectionFailed) drive
 * update checks, cached-config loading and bounded reconnects. Card events go to a lazily built
 * TransactionController. Errors go to that controller, to the UpdateManager during an update, or
 * are mapped to UE_ERROR for the callback. Expected order: construct, optionally setTerminalConfig
 * while disconnected, connect, wait for onConnected, then start transactions.
 */
package com.talvilin.middleware.gateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own transaction listener, device event sink and device, so it passes itself to
 * UpdateManager, DeviceHandler and TransactionController.
 */
class MP200Device extends ErrorHandler implements TransactionListener, DeviceEvents, Device {
    private final String tag = MP200Device.class.getSimpleName();

    private boolean flagO = false;

    /**
     * Used for the files directory and handed to each connection's connect and disconnect calls.
     */
    private Context context;

    /**
     * Both link objects are built lazily and set to null on disconnect, so the next connect starts
     * from a fresh object.
     */
    private UsbHelper usbConnection;
    private BluetoothDevice bluetoothDevice;
    private BluetoothConnection bluetoothConnection;
    /**
     * One handler serves whichever link is active; disconnect drops it and getDataHandler rebuilds
     * it.
     */
    private DeviceHandler dataHandler;
    /**
     * disconnect sets this to null; getUpdater rebuilds it, so code that may run after a
     * disconnect reads it through getUpdater.
     */
    private UpdateManager updater;
    private final OnLog logger2;
    private TransactionController transactionHandler;
    /**
     * The constructor does not check this for null; setCallback replaces it and rejects null.
     */
    private UEMiddlewareInterface callback3;
    private LogHelper logWriter;

    /**
     * Needs a context and a logger; a missing one raises a MiddlewareException. The constructor
     * declares no checked exceptions, so the catch below rethrows it unchanged through
     * rethrowUnchecked.
     */
    MP200Device(Context context, OnLog logger, UEMiddlewareInterface callback) {
        super();
        try {
            // Runs before logWriter is set, so logDebug builds a LogHelper from whatever listener
            // the singleton holds at this point. The assignment a few lines down then replaces it.
            logDebug("MP200 Device Constructor");
            if (context == null) {
                logDebug(" - context is null!");
                throw new MiddlewareException("Context parameter is null");
            }
            if (logger == null) {
                logDebug(" - logger OnLog delegate is null");
                throw new MiddlewareException("logger parameter is null");
            }
            this.callback3 = callback;
            updater = new UpdateManager(this, this, this, callback);
            logger2 = logger;
            this.context = context;
            // Registers the logger in the singleton so LogHelper instances that are built lazily
            // later write to the same sink.
            MiddlewareState.getInstance().setLogListener(logger);
            logWriter = new LogHelper(logger);
            // Every cached JSON read below (userterminalconfig.json, deviceinfo.json) resolves
            // against this directory.
            MiddlewareState.filesDir   = context.getFilesDir().toString();
            logDebug("Constructor complete");
        } catch (Throwable e) {
            // Also catches the MiddlewareException thrown above and passes it on as the same
            // object, not wrapped.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Works only while idle and disconnected. During an update or a live connection it reports
     * DEVICE_CONNECTED and returns.
     */
    void clearCachedFiles() {
        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        if (isConnected()) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        logDebug("clearCachedFiles called");
        // getUpdater rebuilds the manager if a disconnect cleared it, so the updater field used on
        // the next lines is set.
        if (getUpdater() != null) {
            logInfo("Clearing Cached Files");
            updater.clearCachedFiles();
        }
    }

    /**
     * Precondition: not updating and not connected; otherwise DEVICE_CONNECTED goes to the
     * callback and the config is not stored. A forced or changed config clears skipUpdateCheck, so
     * the next onReady runs startUpdates. An unchanged config applies its flags and loads the
     * cached device info at once.
     */
    protected void setTerminalConfig(TerminalConfig config, boolean forceConfig) throws MiddlewareException {
        if (config == null) {
            throw new MiddlewareException("Terminal Config parameter is null");
        }
        // isSameTerminalConfig reads the cache through updater, and disconnect may have set it to
        // null.
        if (updater == null) {
            updater = new UpdateManager(this, this, this, callback3);
        } 
        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        if (isConnected()) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }

        MiddlewareState.reset();

        if (forceConfig || !isSameTerminalConfig(config)) {
            MiddlewareState.activeConfig = config;
            logInfo("Terminal config is different from last, performing update check on connect");
            MiddlewareState.skipUpdateCheck = false;
        } else {
            logInfo("Terminal config is same as last, skipping update check");
            MiddlewareState.skipUpdateCheck = true;
            applyTerminalConfigValues(config);
            fetchDeviceInfo();
        }

        // Stored on every path that gets this far. onReady then sees a session config and does not
        // load the cached file.
        MiddlewareState.userTerminalConfig = config;
    }

    /**
     * Compares in two steps: first the hashed key of name, device name and four flags, then
     * TerminalConfig.hashCode. For example, if the cached config has emv true and the new one has
     * emv false, the seeds differ and the method returns false. No cache file, a null read or an
     * unparsable cache all count as different.
     */
    private boolean isSameTerminalConfig(TerminalConfig config) {
        @SuppressWarnings("unused")
        String configKeyActive = buildConfigKey(config);
        try {
            JSONObject configKeyCached = updater.readJsonFile(MiddlewareState.filesDir, "userterminalconfig.json", false);
            if (configKeyCached == null) {
                logInfo("No previous terminal config");
                return false;
            }
            logInfo("Found cached terminal config");
            TerminalConfig terminalConfig = BaseDeviceTask.parseTerminalConfig(configKeyCached);
            if (terminalConfig == null) {
                return false;
            }
            String cachedConfigKey = buildConfigKey(terminalConfig);
            String activeConfigKey = buildConfigKey(config);
            if (!cachedConfigKey.equals(activeConfigKey)) {
            	return false;
            }
            // Even when the keys match, the configs must still agree by hashCode, so fields
            // outside the key also count.
            return terminalConfig.hashCode() == config.hashCode();
        } catch (FileNotFoundException e) {
            logInfo("No match with previous terminal config");
            return false;
        }
    }

    /**
     * Joins six values with colons, for example "Retail:Dev1:true:false:false:true", then hashes
     * that text. A null name becomes the text "null" through string concatenation. config itself
     * must not be null.
     */
    public String buildConfigKey(TerminalConfig config) {
        String seed = config.getConfigName() +
                ":" + config.getDeviceName() +
                ":" + config.isEnable_emv() +
                ":" + config.isEnable_debit_msr() +
                ":" + config.isEnable_tip_adjust() +
                ":" + config.isEnable_contactless();
        return BaseDeviceTask.hashConfigKey(seed);
    }

    /**
     * Built once and shared by both link types. It receives this object as two of its
     * collaborators, and receives the current updater.
     */
    private DeviceHandler getDataHandler() {
        if (dataHandler == null) {
            dataHandler = new DeviceHandler(this, logger2, getUpdater(), this);
        }
        return dataHandler;
    }

    /**
     * Never returns null; callers use it wherever the updater field may have been cleared by
     * disconnect.
     */
    protected UpdateManager getUpdater() {
        if (updater == null) {
            updater = new UpdateManager(this, this, this, callback3);
        }
        return updater;
    }

    /**
     * Looks only at devices that are already paired; no discovery runs. Devices with a null name
     * are skipped, and the rest must contain the fixed name text.
     */
    ArrayList<BluetoothDevice> getBondedMp200Devices() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        ArrayList<BluetoothDevice> mp200devices = new ArrayList<BluetoothDevice>();
        for(BluetoothDevice d : pairedDevices) {
            if (d.getName() != null && d.getName().contains("MP200")) {
                mp200devices.add(d);
            }
        }
        return mp200devices;
    }

    /**
     * Checks run in this order: null info throws, then already started, then not connected, then
     * updating. The quickChip flag is stored before these checks, so a rejected call still changes
     * MiddlewareState.quickChipEnabled.
     */
    void startTransaction(HashMap<String, String> transactionInfo, boolean swipeEnabled, boolean manualEntryAllowed, boolean quickChip) throws MiddlewareException, IOException {
        if (transactionInfo == null) {
            throw new MiddlewareException("Transaction info parameter is null");
        }
        MiddlewareState.quickChipEnabled = quickChip;
        logInfo("QuickChip is: " + (quickChip ? "enabled" : "disabled"));

        if (MiddlewareState.transStarted) {
            onError(UE_ERROR.TRANSACTION_ALREADY_IN_PROCESS);
            return;
        }
        if (!MiddlewareState.isConnected) {
            // This failure is reported through the transaction controller, not onError. The
            // controller may be created here with whatever connType is current, which can be -1.
            transactionRequested = true;
            MiddlewareState.lastError = UE_ERROR.NOT_CONNECTED;
            getTransactionHandler().finishWithError(ErrorCode.NOT_CONNECTED);
            return;
        }

        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.UPDATING);
            return;
        }
        status = MIDDLEWARE_STATUS.OK;

        if (status == MIDDLEWARE_STATUS.OK) {
            transactionRequested = true;
            transactionHandler = getTransactionHandler();
            transactionHandler.beginTransaction(transactionInfo, swipeEnabled, manualEntryAllowed, quickChip);
            // Start transaction
        }
        else {

            switch(status)
            {
                case MIDDLEWARE_NEEDS_UPDATE:
                    notifyStatusChanged("Need Middleware Update!");
                    break;
                case CASTLES_NEEDS_UPDATE:
                    notifyStatusChanged("Need Castles Update!");
                    break;
            }
        }
    }

    /**
     * Same as startTransaction with quickChip set to false.
     */
    void startTransactionNoQuickChip(HashMap<String, String> transactionInfo, boolean swipeEnabled, boolean manualEntryAllowed) throws MiddlewareException, IOException {
        startTransaction(transactionInfo, swipeEnabled, manualEntryAllowed, false);
    }

    /**
     * The controller captures connType when it is created. An existing controller is reused even
     * if a later connect changes the link type.
     */
    private TransactionController getTransactionHandler() {
        if (transactionHandler == null) {
            transactionHandler = new TransactionController(connType, callback3, logger2, this, this);
        }
        return transactionHandler;
    }

    /**
     * A null error code is ignored. A code that toUserError maps to null is logged but never
     * reaches the callback.
     */
    @Override
    void handleException(MiddlewareException2 e) {
        if (e.getErrorCode() == null) {
            return;
        }

        logInfo("Base Middleware Exception Caught: " + e.getErrorCode());
        logDebug("Dev Reason: " + e.getDevReason() + "");
        if (callback3 == null) {
            logDebug("Callback null while handling exception");
            return;
        }
        UE_ERROR ueError = toUserError(e.getErrorCode());
        if (ueError != null) {
            callback3.onError(ueError);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through. At the call site
        // the compiler infers an unchecked T, which lets checked exceptions escape undeclared
        // methods.
        throw (T) exception;
    }

    /**
     * requestInfo may return data at once. It is delivered only when it is non-null and
     * checkForUpdates is true, and merchant selects which callback runs. Otherwise the result is
     * expected later through a callback.
     */
    void requestCapabilities(boolean merchant, boolean checkForUpdates) throws MiddlewareException {
        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }
        JSONObject data = getUpdater().requestInfo(merchant, checkForUpdates);
        if(data != null && checkForUpdates) {
            if(merchant) {
                callback3.onMerchantCapabilitiesReceived(data);
            } else {
                callback3.onGatewayInfoReceived(data);
            }
        } else {
            logDebug("Capabilities/info null in singleton, wait for callback");
        }
    }

    /**
     * Any failure, runtime ones included, is replaced by a generic MiddlewareException, and the
     * original cause is not attached.
     */
    public void getMerchantCapabilities() throws MiddlewareException {
        try {
            requestCapabilities(true, true);
        } catch (Exception ignored) {
            throw new MiddlewareException("Merchant capabilities not available");
        }
    }

    public void getGatewayInfo() throws MiddlewareException {
        try {
            requestCapabilities(false, true);
        } catch (Exception ignored) {
            throw new MiddlewareException("Gatway info not available");
        }
    }

    private void connectBluetooth() throws MiddlewareException2 {
        // The returned instance is discarded; only the side effects of getInstance matter here.
        MiddlewareState.getInstance();
        connType = connTypeBluetooth;
        // The data handler must exist before the link, because BluetoothConnection is built around
        // it.
        dataHandler = getDataHandler();
        bluetoothConnection = getBluetoothConnection();
        bluetoothConnection.connect(context);
    }

    private BluetoothConnection getBluetoothConnection() {
        // Called first so the dataHandler field is set before it is passed to the
        // BluetoothConnection constructor.
        getDataHandler();
        if (bluetoothConnection == null) {
            bluetoothConnection = new BluetoothConnection(dataHandler, logger2);
        }
        return bluetoothConnection;
    }

    private void connectUsb() {
        MiddlewareState.getInstance();
        logInfo("Initializing USB connection..");
        connType = connTypeUsb;
        dataHandler = getDataHandler();
        logInfo("connecting");
        // getUsbConnection builds the helper around the current data handler when none exists.
        getUsbConnection().connect(context);
        logDebug("Connect was called");
    }

    private UsbHelper getUsbConnection() {

        logDebug("Getting USB Helper");
        if (dataHandler == null) {
            logDebug("Data Handler is null");
            dataHandler = getDataHandler();
        }
        if (usbConnection == null) {
            logDebug("USB Helper is null");
            // The helper gets this object as its event listener, so onReady and onDisconnected
            // arrive here.
            usbConnection = new UsbHelper(dataHandler, this);
        }
        logDebug("Returning USB Helper");
        return usbConnection;
    }

    private void disconnectBluetooth() {
        // Precondition: bluetoothConnection is non-null; disconnect checks this before calling.
        bluetoothConnection.stop();
        logDebugTagged(tag, "BTH is going null!!");
        bluetoothConnection = null;
    }

    @SuppressWarnings("unused")
	protected void connect(String connectionType, String ksn, String pin, String host) throws MiddlewareException {
        if (host != null && !host.matches("^[a-zA-Z0-9\\-\\.]+$")) {
            throw new MiddlewareException("Host can only contain alphanumeric characters, dots, and dashes");
        }
        if (connectionType == null) {
            throw new MiddlewareException("Connection type parameter is null");
        }
        if (ksn == null) {
            throw new MiddlewareException("Source Key parameter is null");
        }
        if (pin == null) {
            throw new MiddlewareException("PIN parameter is null");
        }
        if (host == null) {
            throw new MiddlewareException("Host parameter is null");
        }
        
        logDebug("Connecting MP200 with " + connectionType);
        
        notifyStatusChanged("Connecting MP200 with " + connectionType);
        // Stored before connecting so later work, such as sendReceipt, reads the same key, PIN and
        // host.
        MiddlewareState.sourceKey = ksn;
        MiddlewareState.pin = pin;
        logDebug("Setting host to " + host);
        MiddlewareState.host = host;

        // Matching is exact and case-sensitive. Any other type still stores the values and sends a
        // status update, but opens no link.
        if (connectionType.equals("BT")) {
            connType = connTypeBluetooth;
            try {
                connectBluetooth();
            } catch (MiddlewareException2 e) {
                handleException(e);
            }
        } else if (connectionType.equals("USB")) {
            connType = connTypeUsb;
            connectUsb();
        }
    }

    @SuppressWarnings("unused")
	protected void connectWithDevice(BluetoothDevice bluetoothDevice, String ksn, String pin, String host) throws MiddlewareException {
        if (bluetoothDevice == null) {
            throw new MiddlewareException("Bluetooth parameter device is null");
        }
        if (ksn == null) {
            throw new MiddlewareException("Source Key parameter is null");
        }
        if (pin == null) {
            throw new MiddlewareException("PIN parameter is null");
        }
        if (host == null) {
            throw new MiddlewareException("Host parameter is null");
        }
        reconnectAttempts = 0;
        MiddlewareState.sourceKey = ksn;
        MiddlewareState.pin = pin;
        MiddlewareState.host = host;
        this.bluetoothDevice = bluetoothDevice;
        connType = connTypeBluetooth;
        connectToDevice(bluetoothDevice);
    }

    /**
     * Counts attempts since the last onReady or connectWithDevice; connect does not reset it.
     */
    int reconnectAttempts = 0;

    private void reconnect() throws MiddlewareException2 {
        // Pre-increment, so the first retry logs 1. A connType of -1 matches no case and does
        // nothing.
        logInfo("Trying reconnect() " + ++reconnectAttempts);
        switch (connType) {
            case connTypeUsb:
                connType = connTypeUsb;
                connectUsb();
                break;
            case connTypeBluetooth:
                // Without a remembered device, Bluetooth falls back to the general connect path.
                if (bluetoothDevice == null) {
                    connectBluetooth();
                } else {
                    connectToDevice(bluetoothDevice);
                }
                break;
        }
    }

    /**
     * Calls onDisconnected directly. During a user disconnect, disconnectRequested is true, so the
     * app is told once and the flag is cleared.
     */
    private  void disconnectUsb() {
        if (usbConnection != null) {
            usbConnection.disconnect(context);
            usbConnection = null;
        }
        logInfo("usb device is null");
        onDisconnected();
    }

    /**
     * Sets disconnectRequested first, so the resulting onDisconnected counts as user-requested. It
     * then cancels any update, cancels an active transaction with DEVICE_DISCONNECTED as the last
     * error, and drops updater, state and data handler before closing the link.
     */
    void disconnect() {
        logInfo("disconnect was called by the user, connType =  " + connType);
        disconnectRequested = true;
        if (MiddlewareState.isUpdating) {
            updater.cancelUpdate();
        }
        logInfo("disconnect() transStarted = " + MiddlewareState.transStarted);
        if (MiddlewareState.transStarted) {
            // Set before cancelGracefully, so the controller can report why the transaction ended.
            MiddlewareState.lastError = UE_ERROR.DEVICE_DISCONNECTED;
            if (transactionHandler == null) {
                transactionHandler = getTransactionHandler();
            }
            transactionHandler.cancelGracefully();
        }
        MiddlewareState.isUpdating = false;
        updater = null;
        MiddlewareState.destroy();
        dataHandler = null;
        switch (connType) {
            case connTypeUsb:
                if(usbConnection != null) {
                    logInfo("Disconnecting USB");
                    disconnectUsb();
                    MiddlewareState.isConnected = false;
                } else {
                    logDebug("USBH null when disconnect called");
                }
                break;
            case connTypeBluetooth:
                if(bluetoothConnection != null) {
                    logInfo("Disconnecting BT");
                    disconnectBluetooth();
                } else
                    logDebug("BTH null");
                break;
        }
        // Cleared for every link type, including when no link was chosen (-1) or the link object
        // was already null.
        MiddlewareState.isConnected = false;
    }

    /**
     * The current updater is attached again because disconnect may have replaced it since the
     * handler was built.
     */
    private void connectToDevice(BluetoothDevice device) {
        getDataHandler();
        if (bluetoothConnection == null)
            bluetoothConnection = getBluetoothConnection();
        dataHandler.setUpdater(getUpdater());
        bluetoothConnection.connectToDevice(device);
    }

    /**
     * Retries while fewer than five attempts are counted, sleeping 500 ms on the calling thread
     * each time. With counts 0 to 4 it retries, and at 5 it reports NO_DEVICES_FOUND. Errors from
     * reconnect are dropped, and an interrupt prints a trace and stops retrying.
     */
    @Override
    public void onConnectionFailed() {
        logDebug("onConnectionFailed called ");
        try {
            if (reconnectAttempts < 5) {
                logInfo("Trying to reconnect");
                Thread.sleep(500);
                reconnect();
            } else {
                onError(UE_ERROR.NO_DEVICES_FOUND);
            }
        } catch (MiddlewareException2 e) {

        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private boolean disconnectRequested = false;

    /**
     * There are three paths. A user-requested disconnect always notifies the app. A repeated event
     * while already disconnected is ignored. An unexpected drop while connected marks the state
     * disconnected. It then either tells the app, setting ignoreData if a transaction is running,
     * or, during an update, tells only the updater.
     */
    @Override
    public void onDisconnected() {
        if (disconnectRequested) {
            disconnectRequested = false;
            notifyStatusChanged("Disconnected");
            callback3.onDisconnected();

            return;
        }
        if (!MiddlewareState.isConnected) {
            return;
        }

        MiddlewareState.isConnected = false;
        logInfoTagged(tag, "disconnected() called");
        if (!MiddlewareState.isUpdating) {
            notifyStatusChanged("Disconnected");
            callback3.onDisconnected();
            logDebug("DISCONNECTED!!");
            logDebug("TRANS STARTED? " + MiddlewareState.transStarted);
            if(MiddlewareState.transStarted) {
                MiddlewareState.ignoreData = true;
                logDebug("Setting ignore data true");
            }
        } else {
            getUpdater().setConnected(false);
        }
    }

    @Override
    public void onReady() {

        reconnectAttempts = 0;
        logDebug("Connected called");
        MiddlewareState.isConnected = true;
        // Decides whether this is the last device by comparing the last four characters of
        // deviceName with the cached serialNum. "X-1234" and "SN001234" both end in "1234", so
        // they count as the same. Both need at least four characters, and the cached info needs a
        // serialNum entry.
        if (MiddlewareState.deviceName != null) {
            if (MiddlewareState.deviceInfo != null) {

                String deviceSerial = MiddlewareState.deviceName;
                String last4 = deviceSerial.substring(deviceSerial.length() - 4);
                logDebug("Last 4 of this MP200 Device name = " + last4);

                String lastSerial = MiddlewareState.deviceInfo.get("serialNum");
                String last4Last = lastSerial.substring(lastSerial.length() - 4);
                logDebug("Last 4 of Last MP200 Device name = " + last4Last);

                boolean isSameDevice = last4Last.equals(last4);
                logDebug("Is this device the last device we connected? " + isSameDevice);

                // On a different device, the cached info and KSN data are cleared and fetched
                // again on a background thread, so onReady does not block.
                if (!isSameDevice) {
                    MiddlewareState.deviceInfo = null;
                    MiddlewareState.ksnInfo = null;
                    new Thread() {
                        public void run() {
                            getUpdater().getDeviceInfo(false);
                        }
                    }.start();
                }
            }
        }
        // With no config set this session, the cached file's flags are applied.
        if (MiddlewareState.userTerminalConfig == null) {
            try {
                JSONObject terminalConfigMap = updater.readJsonFile(MiddlewareState.filesDir, "userterminalconfig.json", false);
                if(terminalConfigMap == null){
                    logDebug("No cached terminal config found");
                } else {
                    TerminalConfig terminalConfig = updater.parseTerminalConfig(terminalConfigMap);
                    logDebug("Applying cached config: " + terminalConfigMap.toString());
                    applyTerminalConfigValues(terminalConfig);
                }
            } catch (Exception e) {
                logDebug("Unable to load/find a cached terminal config found");
            }
            // Set even when no cache was found, so this connect skips the update check.
            MiddlewareState.skipUpdateCheck = true;
        }

        if (MiddlewareState.updaterWaitForReboot) {
            logDebug(" - updater is waiting for reboot");
        }
        logDebug(" - checking terminal config");
        if(MiddlewareState.isUpdating) {
            logInfo(" - Updating device in progress");
        }
        if(MiddlewareState.skipUpdateCheck) {
            logDebug(" - Skipping software update check");
        }
        if(MiddlewareState.bypassNextConnectUpdate) {
            logDebug(" - BYPASSSING update because we are on our second pass");
        }
        // Any of these four flags skips startUpdates. Without an update running, onConnected is
        // sent and the one-time bypass is cleared. With an update running, the update resumes with
        // no connected callback.
        if (MiddlewareState.updaterWaitForReboot || MiddlewareState.isUpdating || MiddlewareState.skipUpdateCheck || MiddlewareState.bypassNextConnectUpdate) {
            // ignoreData stays as it is during a transaction; onDisconnected may have set it to
            // true mid-transaction.
            if (!MiddlewareState.transStarted) {
                logDebug("Connected and transaction not started, Setting ignoreData false");
                MiddlewareState.ignoreData = false;
            }
            MiddlewareState.isConnectedAndReady = true;
            logDebug("connected() but isUpdating = " + MiddlewareState.isUpdating);
            if (!MiddlewareState.isUpdating) {
                MiddlewareState.bypassNextConnectUpdate = false;
                notifyStatusChanged("Connected");
                callback3.onConnected();

            } else {
                logDebug("Still updating, not calling back connected");
                notifyStatusChanged("Resuming updates");
                this.updater.performUpdate(null, true);
            }
            return;
        }
        // On this path onConnected is not called here and isConnectedAndReady is not set here.
        getUpdater().startUpdates();
    }

    /**
     * A null config is logged and ignored. Otherwise the four feature flags are copied into the
     * global state that later transactions read.
     */
    private void applyTerminalConfigValues(TerminalConfig terminalConfig) {
        logInfo("Applying Terminal Config");
        if (terminalConfig == null) {
            return;
        }
        MiddlewareState.contactlessEnabled = terminalConfig.isEnable_contactless();
        logInfo(" - contactlessEnabled = " + MiddlewareState.contactlessEnabled);

        MiddlewareState.debitMsrEnabled = terminalConfig.isEnable_debit_msr();
        logInfo(" - msrDebitEnabled = " + MiddlewareState.debitMsrEnabled);

        MiddlewareState.emvEnabled = terminalConfig.isEnable_emv();
        logInfo(" - emvEnabled = " + MiddlewareState.emvEnabled);

        MiddlewareState.tipAdjustEnabled = terminalConfig.isEnable_tip_adjust();
        logInfo(" - tipAdjust = " + MiddlewareState.tipAdjustEnabled);
    }

    /**
     * Rebuilds the whole deviceInfo map from deviceinfo.json. If the file is missing or reads as
     * null, the existing map is kept. Entries whose value getString cannot read are skipped.
     */
    private void fetchDeviceInfo() {
        BaseDeviceTask deviceInfoTask = new BaseDeviceTask(this, this);
        try {
            JSONObject results = deviceInfoTask.readJsonFile(MiddlewareState.filesDir, "deviceinfo.json", false);
            if (results == null) {
                return;
            }
            HashMap<String, String> deviceInfo = new HashMap<String, String>();
            logDebug("Parsing keys");
            for (Iterator iterator = results.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                if (!(key instanceof String))
                    break;
                logDebug(" - " + key);
                try {
                    deviceInfo.put(key, results.getString(key));
                } catch (JSONException e) {}
            }
            MiddlewareState.deviceInfo = deviceInfo;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag lives in static MiddlewareState, shared by every caller of this method.
     */
    synchronized boolean isConnected() {
        return MiddlewareState.isConnected;
    }

    @Override
    public void onTransactionCancelled(ErrorCode cancelReason) {
        logInfoTagged(tag, "onTransactionCancelled()" + cancelReason.toString());
        if (transactionHandler != null) {
            switch (cancelReason) {
                case USER_REQUESTED_REBOOT:
                    transactionHandler.onUserCancel();
                    transactionHandler.finishWithError(cancelReason);
                    // Reboot bytes go out between finishing the transaction and the graceful
                    // cancel, and the last error is set to MP200_COMMAND_TIMEOUT before that
                    // cancel.
                    sendRebootCommand();
                    MiddlewareState.lastError = UE_ERROR.MP200_COMMAND_TIMEOUT;
                    transactionHandler.cancelGracefully();
                    break;
                case TRANSACTION_CARD_REMOVED:
                    if (MiddlewareState.authorized) {
                        transactionHandler.onCardRemoved();
                        break;
                    }
                    transactionHandler.onUserCancel();
                    transactionHandler.finishWithError(cancelReason);
                    break;
                case MP200_COMMAND_TIMEOUT:
                    MiddlewareState.lastError = UE_ERROR.MP200_COMMAND_TIMEOUT;
                    transactionHandler.cancelGracefully();
                    break;
                case TRANSACTION_CANCEL_BUTTON:
                    transactionHandler.onUserCancel();
                    transactionHandler.finishWithError(cancelReason);
                    break;
                case MP200_HOST_CANCEL:
                    notifyStatusChanged("Transaction Cancelled Successfully");
                    break;
                default:
                    logDebug("Uncaught condition in MP200_Device.onTransactionCancelled()");
                    handleException(new MiddlewareException2(cancelReason, "Uncaught condition in MP200_Device.onTransactionCancelled()"));
                    break;
            }
        }

       MiddlewareState.transStarted = false;
       MiddlewareState.transFinished = true;
    }

    /**
     * Goes through onSendBytes, so nothing is sent while disconnected; NOT_CONNECTED is reported
     * instead.
     */
    private void sendRebootCommand() {
        onSendBytes(EmvCommandBuilder.emptyTrailer());
    }


    void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        if (callback == null) {
            throw new MiddlewareException("callback parameter is null");
        }
        this.callback3 = callback;
    }

    /**
     * With no controller, onTransactionCancelled does nothing but reset flags, so the reboot bytes
     * are sent here instead. With a controller, they are sent from the USER_REQUESTED_REBOOT
     * branch.
     */
    void rebootDevice(boolean isAutoBoot) {
        if (transactionHandler == null) {
            sendRebootCommand();
        }
        onTransactionCancelled(ErrorCode.USER_REQUESTED_REBOOT);
    }
    private MIDDLEWARE_STATUS status = MIDDLEWARE_STATUS.OK;

    /**
     * -1 means no link chosen yet; it matches neither case in the send, reconnect and disconnect
     * switches.
     */
    private int connType = -1;
    private final int connTypeUsb = 2;
    private final int connTypeBluetooth = 1;
    private boolean updateRunning = false; // Terminal is being updated

    /**
     * Each logging override builds a LogHelper from the singleton's listener when none exists yet.
     * This covers calls made before the constructor assigns logWriter.
     */
    @Override
    protected void logInfo(String message) {
        if (logWriter == null) {
            logWriter = new LogHelper(MiddlewareState.getInstance().getLogListener());
        }
        logWriter.logInfo(MP200Device.class.getSimpleName(), message);
    }

    @Override
    protected void logDebug(String message) {
        if (logWriter == null) {
            logWriter = new LogHelper(MiddlewareState.getInstance().getLogListener());
        }
        logWriter.logDebug(MP200Device.class.getSimpleName(), message);
    }

    @Override
    protected void logInfoTagged(String tag, String message) {

        if (logWriter == null) {
            logWriter = new LogHelper(MiddlewareState.getInstance().getLogListener());
        }
        logWriter.logInfo(tag, message);
    }

    @Override
    protected void logDebugTagged(String tag, String message) {
        if (logWriter == null) {
            logWriter = new LogHelper(MiddlewareState.getInstance().getLogListener());
        }
        logWriter.logDebug(tag, message);
    }

    /**
     * Tolerates a null callback, unlike most callback calls in this class. The message itself is
     * not logged here.
     */
    private void notifyStatusChanged(String message) {
        logInfo("Status Changed:");
        if (callback3 != null) {
            callback3.onStatusChanged(message);
        }
    }

    /**
     * Sends the exception's code through handleCancelOrError, which routes it to the updater
     * during an update.
     */
    private void reportException(MiddlewareException2 e) {
        ErrorCode code = e.getErrorCode();
        handleCancelOrError(code);
    }

    @Override
    public void onUpdateFinished() {
        logInfo("Update Finished!");
        updateRunning = false;
    }

    /**
     * A null USB helper, or a failed send, leads to an error report instead of a throw. A device
     * exception goes to the controller when one exists.
     */
    private void writeUsb(byte[] bytes) {
        if (usbConnection != null) {
            // The bytes are logged as text decoded with the platform's default charset.
            logInfo("Writing to USB " + new String(bytes));
            int numBytes = -99;
            try {
                numBytes = getUsbConnection().send2(bytes);
                logDebug("------USB------Bytes Sent = " + numBytes);
                return;
            } catch (MiddlewareException2 e) {
                if (transactionHandler != null) {
                    transactionHandler.onDeviceException(e);
                    return;
                }
                reportException(e);
            }
        } 
        logDebug("Not connected in WriteUSB, usbh is null");
        ErrorCode code = ErrorCode.NOT_CONNECTED;
        handleCancelOrError(code);
    }

    /**
     * A missing link object is built here unconnected, so the write below is attempted on it and
     * any MiddlewareException2 is reported.
     */
    private void writeBluetooth(byte[] bytes) {
        if (bluetoothConnection == null) {
            getDataHandler();
            bluetoothConnection = getBluetoothConnection();
        }
        try {
            bluetoothConnection.write(bytes);
        } catch (MiddlewareException2 e) {
            if (transactionHandler != null) {
                transactionHandler.onDeviceException(e);
            } else {
                reportException(e);
            }
            return;
        }
    }

    private boolean transactionRequested = false;

    @Override
    public void onSendCommandToMp200(byte[] data) {
        switch (connType) {
            case connTypeBluetooth:
                writeBluetooth(data);
                break;
            case connTypeUsb:
                writeUsb(data);
                break;
        }
    }

    @Override
    public void onSendBytes(byte[] data) {
        if (MiddlewareState.isConnected) {
            onSendCommandToMp200(data);
        } else {
            logInfo("Not connected when command sent");
            handleException(createException(ErrorCode.NOT_CONNECTED, "Device is not connected, cannot send command"));
        }
    }

    @Override
    public void onIccOfflineApproval(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.onIccOfflineApproval(message);
        }
    }

    @Override
    public void onIccOfflineDecline(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.onIccOfflineDecline(message);
        }
    }

    @Override
    public void onNfcOfflineApproval(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.onNfcOfflineApproval(message);
        }
    }

    @Override
    public void onNfcOfflineDecline(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.onNfcOfflineDecline(message);
        }
    }

    @Override
    public void onEntryMethodRevealed(UEMConstants.CardReadMode cardReadMode) {
        if (transactionHandler != null) {
            transactionHandler.onEntryMethodRevealed(cardReadMode);
        }
    }

    @Override
    public void onMagSwipeComplete() {
        if (transactionHandler != null) {
            transactionHandler.onMagSwipeComplete();
        }
    }

    @Override
    public void onSeePhoneNFC(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.onSeePhoneNFC(message);
        }
    }

    @Override
    public void onChangeInterfaceFromContactless(HashMap<String, String> results) {
        if (transactionHandler != null) {
            transactionHandler.onChangeInterfaceFromContactless(results);
        }
    }

    @Override
    public void onContactlessFinished() {
        if (transactionHandler != null) {
            transactionHandler.onContactlessFinished();
        }
    }

    public void partialResultsIn(boolean approved) {
        if (transactionHandler != null) {
            transactionHandler.onPartialResults(approved);
        }
    }

    /**
     * The reference number is stripped to digits and needs at least five. "RN-12-34" becomes
     * "1234" and is rejected; "A123456" becomes "123456" and is used. The renderer uses the host
     * stored by connect.
     */
    public void sendReceiptTemplate(String templateName, String refNum, String ksn, String pin, String format) throws MiddlewareException {
        if (templateName == null) {
            throw new MiddlewareException("template is required");
        }
        if (refNum == null) {
            throw new MiddlewareException("RefNum is required");
        }
        String trimmedRefNum = refNum.replaceAll("[^0-9]", "");
        if (trimmedRefNum.length() < 5) {
            throw new MiddlewareException("Invalid transaction RefNum");
        }
        if (format == null) {
            throw new MiddlewareException("returnType is required");
        }
        ReceiptRenderer receiptRenderer = new ReceiptRenderer(this, MiddlewareState.host, ksn, pin);
        receiptRenderer.renderReceipt(trimmedRefNum, templateName, format);
    }

    /**
     * Uses the source key and PIN stored by the last connect or connectWithDevice call.
     */
    public void sendReceipt(String templateName, String refNum, String format) throws MiddlewareException {
        sendReceiptTemplate(templateName, refNum, MiddlewareState.sourceKey, MiddlewareState.pin, format);
    }

    @Override
    public void goOnline(ResponseMessage message) {
        if (transactionHandler != null) {
            transactionHandler.goOnline(message);
        }
    }

    protected void userRequestedCancelTransaction() {
        if (transactionHandler != null) {
            transactionHandler.onUserCancel();
        }
    }

    /**
     * Refused during an update. Only one fetch thread runs at a time; a call while it is alive
     * just logs, and results arrive through the callback.
     */
    void getDeviceDetails() {
        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.UPDATING);
            return;
        }
        if (thread != null && thread.isAlive()) {
            logDebug("Already started. Wait for onDeviceInfoReceived()");
            return;
        }
        thread = new Thread() {
            @Override
            public void run() {
                getUpdater().getDeviceInfo(true);
            }
        };
        thread.start();
    }

    Thread thread;
    final Object lock = new Object();

    @Override
    public void onError(MiddlewareException2 exception, boolean allowUpdater) {
        ErrorCode code = exception.getErrorCode();
        dispatchTransactionError(code, !allowUpdater);
    }

    @Override
    public void handleCancelOrError(ErrorCode code) {
        if (updater != null && MiddlewareState.isUpdating) {
            logDebug("Update method has been called");
            updater.onError(code);
        } else {
            if (code == ErrorCode.TRANSACTION_CANCEL_BUTTON || code == ErrorCode.TRANSACTION_CARD_REMOVED) {
                transactionHandler.onUserCancel();
            } else {
                if (code == null || code == ErrorCode.HANDLED) {
                    return;
                }
                UE_ERROR ueError = toUserError(code);
                if (ueError != null) {
                    callback3.onError(ueError);
                }
            }
        }
    }

    @Override
    public void dispatchTransactionError(ErrorCode code, boolean skipUpdater) {
        if (code == null || code == ErrorCode.HANDLED) {
            return;
        }
        if (skipUpdater) {
            UE_ERROR ueError = toUserError(code);
            if (ueError != null) {
                switch (ueError) {
                    default:
                        callback3.onError(ueError);
                        break;
                }
            }
            return;
        }
        if (transactionHandler != null) {
            logDebug("TransLogic is not null, try and handle there");
            if (transactionHandler.handleError(code)) {
                return;
            }
        }
        logDebug("TransLogic did not handle the error");
        if (updater != null) {
            logDebug("Updater not null, sending to updater");
            updater.onError(code);
        } else {
            logDebug("Updater is null.. Filter and callback");
            UE_ERROR ueError = toUserError(code);
            if (ueError != null) {
                callback3.onError(ueError);
            }
        }
    }

    @Override
    public void onError(UE_ERROR code) {
        if (code == null) {
            logDebug("Null error ecountered, ignoring");
            return;
        }
        if (code == UE_ERROR.HANDLED) {
            logDebug("Already handled by this time");
            return;
        }
        callback3.onError(code);
    }

    @Override
    public void onDeviceInfo(HashMap<String, String> deviceInfo) {
        callback3.onDeviceInfoReceived(deviceInfo);
    }

    @Override
    public void mergeDeviceInfo(HashMap<String, String> data) {
        logInfo("Received Device Info Response details");
        if (MiddlewareState.deviceInfo == null) {
            MiddlewareState.deviceInfo = data;
            return;
        }
        MiddlewareState.deviceInfo.putAll(data);
    }

    @Override
    public void sendCancelCommand() {
        logDebug("Sending cancel command");
        onSendCommandToMp200(EmvCommandBuilder.emptyPayload());
    }

    @Override
    public void onRestartTransaction() {
        if (transactionHandler != null) {
            transactionHandler.restartTransaction();
        }
    }

    private static final String SDK_VERSION = "2.3";

    /**
     * During an update it reports UPDATING but still returns the version.
     */
    public String getSdkVersion() {
        if (MiddlewareState.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }
        MiddlewareState.getInstance();
        return SDK_VERSION;
    }

    public String getLogStream() {
        return MiddlewareState.logStream;
    }

    @Override
    public void cancelUpdate() {
        logDebug("Getting updater and cancelling update");
        getUpdater().cancelUpdate();
        logDebug("Disconnecting");
    }

    @Override
    public void onReceipt(String receiptData) {
        callback3.onReceiptReceived(receiptData);
    }

    /**
     * Sends the failure to handleException, which maps its code to a user error.
     */
    @Override
    public void onFailure(MiddlewareException2 exception) {
        handleException(exception);
    }

    @Override
    public void onProgress(String title, String details, float progress) {
        callback3.onProgressBarUpdateAvailable(title, details, progress);
    }

    /**
     * The session config takes priority; otherwise it parses the cached file. It returns null when
     * neither exists.
     */
    public TerminalConfig getTerminalConfig() {
        if (MiddlewareState.userTerminalConfig != null) {
            return MiddlewareState.userTerminalConfig;
        } else {
            try {
                JSONObject rawConfig = getUpdater().readJsonFile(MiddlewareState.filesDir, "userterminalconfig.json", false);
                if (rawConfig == null) {
                    // no user config
                    return null;
                } else {
                    // We have a saved config
                    return BaseDeviceTask.parseTerminalConfig(rawConfig);
                }
            } catch (FileNotFoundException ignored) {
                return null;
            }
        }
    }
}
