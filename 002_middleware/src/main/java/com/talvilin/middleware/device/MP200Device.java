/*
 * Drives an MP200 card terminal over Bluetooth or USB for a payment SDK, sitting between the app's
 * UEMiddlewareInterface callback, the transport objects and the update and transaction managers.
 * Connection calls store the credentials and host in the shared SdkState, pick a transport through
 * connType, and lazily build a MessageHandler and then a BluetoothConnection or UsbHelper on top
 * of it. Device callbacks (onReady, onFinish, onInit) move the object between connected, retrying
 * and disconnected, and onReady decides whether to resume an update, start a config write or
 * report connected. Outgoing bytes flow through onDataReceived(byte[]) to the active transport,
 * transaction events go to the TransactionManager, and errors are routed to the update manager,
 * the transaction manager or the callback. Most flags live in SdkState, so this class and the
 * managers read and write the same state.
 */
package com.talvilin.middleware.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.CardEntryMode;
import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Acts as its own transaction, device-event and error listener, so the managers it creates call
 * back into this one object.
 */
class MP200Device extends ErrorHandler implements TransactionListener, DeviceEvents, ErrorListener {
    /**
     * Reset to OK at the start of every transaction attempt in startTransaction.
     */
    private MIDDLEWARE_STATUS middlewareStatus = MIDDLEWARE_STATUS.OK;
    private UEMiddlewareInterface callback;
    UpdateManager2 updateManager;
    private BluetoothConnection bluetooth;
    /**
     * Set only by onReady and cleared by onFinish and disconnect; onBytesSent refuses to send
     * while it is false.
     */
    private boolean connected = false;
    private final String tag = MP200Device.class.getSimpleName();
    private boolean stopRequested = false;
    private boolean updateRunning = false;
    /**
     * Set by disconnect so the following onFinish reports onDisconnected even though connected has
     * already been cleared; onFinish resets it.
     */
    private boolean userDisconnect = false;
    private boolean transactionPending = false;
    private boolean reconnectAllowed = true;
    /**
     * Holds -1 until a connect call picks a transport, so the transport switches match no case and
     * do nothing before then.
     */
    private int connType = -1;
    /**
     * Constant values, which lets them serve as case labels in the switch statements below.
     */
    private final int usbConnType = 2;
    private final int btConnType = 1;
    private UsbHelper usbHelper;
    private Context context;
    /**
     * Remembered by connectDevice so reconnect can retry the same paired device rather than doing
     * a general Bluetooth connect.
     */
    private BluetoothDevice pendingDevice;
    private final OnLog logListener;
    private TraceLogger logger;
    private MessageHandler messageHandler;
    private TransactionManager transactionManager;

    /**
     * Counts reconnect attempts; onInit stops retrying once it reaches 5, and onReady and
     * connectDevice reset it to 0.
     */
    int retryCount = 0;
    final Object connectLock = new Object();
    Thread connectThread;

    /**
     * SneakyThrows lets the MiddlewareException thrown below leave the constructor without a
     * throws clause. Context and logger are required, but the callback is stored without a null
     * check.
     */
    @SneakyThrows
    MP200Device(Context context, OnLog logger, UEMiddlewareInterface callback) {
        logError("MP200 Device Constructor");

        if (context == null) {
            logError(" - context is null!");
            throw new MiddlewareException("Context parameter is null");
        }

        if (logger == null) {
            logError(" - logger OnLog delegate is null");
            throw new MiddlewareException("logger parameter is null");
        }

        this.callback = callback;
        // Registers this instance as the event listener before the update manager is built, then
        // passes itself to UpdateManager2 in three listener roles.
        ServiceLocator.setEventListener(this);
        this.updateManager = new UpdateManager2(this, this, this, callback);
        this.logListener = logger;
        this.context = context;
        SdkState.getInstance().setLogListener(logger);
        // Cached config files are read from this directory by isSameConfig, onReady and
        // getTerminalConfig.
        SdkState.filesDir = context.getFilesDir().toString();

        logError("Constructor complete");
    }

    /**
     * Refuses while an update runs or a device is connected, reporting DEVICE_CONNECTED in both
     * cases. After disconnect has nulled updateManager, this clears nothing until something
     * rebuilds the manager.
     */
    public void clearCachedFiles() {
        if (SdkState.isUpdating) {
            this.onError(UE_ERROR.DEVICE_CONNECTED);
            return;

        } else {
            if (isConnected()) {
                this.onError(UE_ERROR.DEVICE_CONNECTED);
                return;

            } else {
                logError("clearCachedFiles called");
                if (this.updateManager != null) {
                    logInfo("Clearing Cached Files");
                    this.updateManager.clearUpdateFiles();
                    return;
                }
            }
        }
    }

    /**
     * Throws on a null config; otherwise reports DEVICE_CONNECTED while updating or connected,
     * because the config only takes effect on the next connection.
     */
    protected void applyTerminalConfig(TerminalConfig tconfig, boolean ignoreCache) throws MiddlewareException {
        if (tconfig == null) {
            throw new MiddlewareException("Terminal Config parameter is null");
        }

        // If we don't have an UpdateManager, then attempt to instantiate it
        if (this.updateManager == null) {
            this.updateManager = new UpdateManager2(this, this, this, callback);
        }

        // If the MP200 is busy updating, then report an error
        if (SdkState.isUpdating) {
            this.onError(UE_ERROR.DEVICE_CONNECTED);

            // If the device is already connected, then report an error
        } else if (this.isConnected()) {
            this.onError(UE_ERROR.DEVICE_CONNECTED);

            // Otherwise compare with the cached config and decide whether to
            // check for updates on the next connection
        } else {
            checkConfig(tconfig);

            // Force the update check when asked to, or when the config changed
            if (ignoreCache || !this.isSameConfig(tconfig)) {
                // A changed config is only stored here; skipUpdateCheck = false makes the next
                // onReady take the startConfigWrite path instead of reporting connected at once.
                SdkState.terminalConfig = tconfig;
                logInfo("Terminal config is different from last, performing update check on connect");
                SdkState.skipUpdateCheck = false;

            } else {
                logInfo("Terminal config is same as last, skipping update check");
                // With an unchanged config no update check is needed, so the flags are applied
                // locally right away.
                SdkState.skipUpdateCheck = true;
                this.applyConfig(tconfig);
            }

            // Recording the config here also stops onReady from loading the cached config file on
            // the next connection.
            SdkState.userTerminalConfigIn = tconfig;
        }
    }

    private void checkConfig(TerminalConfig tconfig) {
    }

    /**
     * Loads the cached config and treats it as the same only if both the configHash value and Java
     * hashCode match the given config. A missing cache file, a null JSON result or an unparsable
     * config all count as different.
     */
    private boolean isSameConfig(TerminalConfig tconfig) {
        // Despite its name, this holds the hash of the incoming config, which is compared with the
        // cached one below.
        String oldHash = this.configHash(tconfig);

        boolean same;

        try {
            JSONObject json = this.updateManager.readCachedJson(
                    SdkState.filesDir, "userterminalconfig.json",
                    false);

            if (json == null) {
                logInfo("No previous terminal config");
                same = false;
            } else {
                logInfo("Found cached terminal config");

                TerminalConfig last = UpdateManager.parseTerminalConfig(json);

                if (last == null) {
                    same = false;
                } else {
                    String lastHash = this.configHash(last);
                    same = true;

                    if (!lastHash.equals(oldHash) || last.hashCode() != tconfig.hashCode()) {
                        same = false;
                    }
                }
            }

        } catch (FileNotFoundException e) {
            logInfo("No match with previous terminal config");
            same = false;
        }

        return same;
    }

    /**
     * Builds a colon-separated string from the name, device name and the EMV, debit MSR, tip
     * adjust and contactless flags, then passes it to UpdateManager.md5. For example, name "Cfg",
     * device "MP200", true, false, true, true gives "Cfg:MP200:true:false:true:true". Other
     * TerminalConfig fields do not affect the result.
     */
    public String configHash(TerminalConfig config) {
        String configStr = config.getConfigName() + ":"
                + config.getDeviceName() + ":" + config.isEnable_emv() + ":"
                + config.isEnable_debit_msr() + ":"
                + config.isEnable_tip_adjust() + ":"
                + config.isEnable_contactless();
        return UpdateManager.md5(configStr);
    }

    /**
     * Builds the handler on first use; BluetoothConnection, UsbHelper and connectToDevice all
     * depend on it existing first.
     */
    private MessageHandler getMessageHandler() {
        if (this.messageHandler == null) {
            this.messageHandler = new MessageHandler(this, this.logListener, this.getUpdateManager(), this);
        }

        return this.messageHandler;
    }

    /**
     * disconnect sets updateManager to null, so callers should go through this getter to get a
     * rebuilt instance.
     */
    private UpdateManager2 getUpdateManager() {
        // If the UpdateManager is null, then construct a new UpdateManager to
        // the MP200 device
        if (this.updateManager == null) {
            this.updateManager = new UpdateManager2(this, this, this, callback);
        }

        return this.updateManager;
    }

    /**
     * Returns the bonded Bluetooth devices whose name contains "MP200"; unpaired terminals are not
     * found here.
     */
    ArrayList findMpDevices() {
        Set<BluetoothDevice> paired;
        BluetoothAdapter bth;

        ArrayList<BluetoothDevice> toReturn;

        bth = BluetoothAdapter.getDefaultAdapter();
        paired = bth.getBondedDevices();
        toReturn = new ArrayList<BluetoothDevice>();

        for (BluetoothDevice device : paired) {
            if (device.getName() != null && device.getName().contains("MP200")) {
                toReturn.add(device);
            }
        }

        return toReturn;
    }

    /**
     * Rejects a null payment map. If a transaction has already started it reports
     * TRANSACTION_ALREADY_IN_PROCESS, and while updating it reports UPDATING.
     */
    void startTransaction(HashMap payment, boolean isMoto, boolean isEcomm) throws MiddlewareException {
        if (payment == null) {
            throw new MiddlewareException("Transaction info parameter is null");
        }

        if (!SdkState.transStarted) {
            // When not connected, the request is marked pending and NOT_CONNECTED is reported
            // through the transaction manager, which is created here if needed.
            if (!connected) {
                transactionPending = true;
                SdkState.lastErrorCode = UE_ERROR.NOT_CONNECTED;
                this.getTransactionManager().reportError(UpdateError.NOT_CONNECTED);
            } else {
                if (SdkState.isUpdating) {
                    onError(UE_ERROR.UPDATING);
                    return;
                }

                // Assume we can run a transaction
                middlewareStatus = MIDDLEWARE_STATUS.OK;

                if (middlewareStatus == MIDDLEWARE_STATUS.OK) {
                    transactionPending = true;
                    // The manager is kept in the field so later device events and callbacks can be
                    // forwarded to it.
                    transactionManager = getTransactionManager();
                    transactionManager.startTransaction(payment, isMoto, isEcomm);

                    // Not reached while the status is always set to OK above
                } else {
                    switch (middlewareStatus) {
                        case MIDDLEWARE_NEEDS_UPDATE:
                            notifyStatus("Need Middleware Update!");
                            break;
                        case CASTLES_NEEDS_UPDATE:
                            notifyStatus("Need Castles Update!");
                            break;
                    }
                }
            }
        } else {
            onError(UE_ERROR.TRANSACTION_ALREADY_IN_PROCESS);
        }
    }

    /**
     * Created with the current connType, so a manager built before a connect call receives -1 and
     * keeps that value.
     */
    private TransactionManager getTransactionManager() {
        if (this.transactionManager == null) {
            this.transactionManager = new TransactionManager(this.connType, this.callback, this.logListener, this, this);
        }

        return this.transactionManager;
    }

    @Override
    void handleError(ErrorCodeException e) {
        if (e.getErrorCode() != null) {
            logInfo("Base Middleware Exception Caught: " + e.getErrorCode());
            logError("Dev Reason: " + e.getDetail() + "");

            e.printStackTrace();

            if (callback != null) {
                UE_ERROR err = toUserError(e.getErrorCode());

                if (err != null) {
                    callback.onError(err);
                }
            } else {
                logError("Callback null while handling exception");
            }
        }
    }

    /**
     * Reports UPDATING while an update runs but still asks the update manager. Only a non-null
     * result combined with forceUpdate is delivered at once; otherwise the result comes later
     * through a separate callback.
     */
    void fetchCapabilities(boolean merchant, boolean forceUpdate) throws MiddlewareException {
        if (SdkState.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }

        JSONObject ret = getUpdateManager().getCapabilitiesOrInfo(merchant, forceUpdate);

        // We got a valid response immediately back
        if (ret != null && forceUpdate) {
            if (merchant) {
                callback.onMerchantCapabilitiesReceived(ret);
            } else {
                callback.onGatewayInfoReceived(ret);
            }

            // We have to make an online check, and return the full information
            // later in a separate callback
        } else {
            logError("Capabilities/info null in singleton, wait for callback");
        }
    }

    /**
     * Any failure, checked or not, is rethrown as a MiddlewareException with a fixed message, so
     * the cause is lost to the caller.
     */
    public void getMerchantCapabilities() throws MiddlewareException {
        try {
            this.fetchCapabilities(true, true);
        } catch (Exception e) {
            throw new MiddlewareException("Merchant capabilities not available");
        }
    }

    public void getGatewayInfo() throws MiddlewareException {
        try {
            this.fetchCapabilities(false, true);
        } catch (Exception e) {
            throw new MiddlewareException("Gatway info not available");
        }
    }

    /**
     * Sets the transport type before connecting so writes and reconnects pick Bluetooth, and
     * ensures the message handler exists before the BluetoothConnection that wraps it.
     */
    private void connectBluetooth() throws ErrorCodeException {
        SdkState session = SdkState.getInstance();
        this.connType = this.btConnType;

        this.messageHandler = this.getMessageHandler();

        this.bluetooth = this.getBluetooth();

        this.bluetooth.connect(this.context);
    }

    private BluetoothConnection getBluetooth() {
        // Called for its side effect: it guarantees messageHandler is non-null before the
        // connection is built on it.
        this.getMessageHandler();

        if (bluetooth == null) {
            bluetooth = new BluetoothConnection(this.messageHandler, this.logListener);
        }

        return bluetooth;
    }

    /**
     * Starts USB discovery through UsbHelper.findDevice; connected is only set later, when onReady
     * fires.
     */
    private void connectUsb() {
        SdkState session = SdkState.getInstance();

        this.logInfo("Initializing USB connection..");
        this.connType = this.usbConnType;

        this.messageHandler = this.getMessageHandler();
        this.logInfo("connecting");

        this.getUsbHelper().findDevice(this.context);

        this.logError("Connect was called");
    }

    /**
     * Creates the message handler before the helper because UsbHelper is built around it; the
     * helper is then reused until releaseUsb clears it.
     */
    private UsbHelper getUsbHelper() {
        this.logError("Getting USB Helper");

        if (messageHandler == null) {
            this.logError("Data Handler is null");
            messageHandler = this.getMessageHandler();
        }

        if (this.usbHelper == null) {
            this.logError("USB Helper is null");
            this.usbHelper = new UsbHelper(this.messageHandler, this);
        }

        this.logError("Returning USB Helper");
        return this.usbHelper;
    }

    /**
     * Nulls the field after disconnecting so the next connect builds a fresh BluetoothConnection.
     */
    private void releaseBluetooth() {
        bluetooth.disconnect();
        this.logInfo(this.tag, "BTH is going null!!");
        bluetooth = null;
    }

    /**
     * Checks the host format before the null checks; a null host skips the regex and is then
     * rejected by the later check. A host such as "pay-01.test" passes, while one with a colon,
     * slash or space is rejected. Only "BT" and "USB" start a connection; any other header stores
     * the credentials and host and stops.
     */
    protected void connect(String header, String source, String key, String environment) throws MiddlewareException {
        if (environment != null && !environment.matches("^[a-zA-Z0-9\\-\\.]+$")) {
            throw new MiddlewareException("Host can only contain alphanumeric characters, dots, and dashes");
        }

        if (header == null) {
            throw new MiddlewareException("Connection type parameter is null");
        }

        if (source == null) {
            throw new MiddlewareException("Source Key parameter is null");
        }

        if (key == null) {
            throw new MiddlewareException("PIN parameter is null");
        }

        if (environment == null) {
            throw new MiddlewareException("Host parameter is null");
        }

        logError("Connecting MP200 with " + header);
        notifyStatus("Connecting MP200 with " + header);
        SdkState.sourceKey = source;
        SdkState.pin = key;
        logError("Setting host to " + environment);
        SdkState.serverName = environment;

        if (header.equals("BT")) {
            this.connType = this.btConnType;

            try {
                this.connectBluetooth();
            } catch (ErrorCodeException de) {
                // Bluetooth failures are reported through handleError rather than thrown to the
                // caller.
                this.handleError(de);
            }

        } else if (header.equals("USB")) {
            this.connType = this.usbConnType;
            this.connectUsb();
        }
    }

    /**
     * Connects to one chosen paired device and remembers it for retries; unlike connect, it does
     * not set SdkState.serverName and does not validate the host format.
     */
    protected void connectDevice(BluetoothDevice device, String source, String key, String environment) throws MiddlewareException {
        if (device == null) {
            throw new MiddlewareException("Bluetooth parameter device is null");
        }

        if (source == null) {
            throw new MiddlewareException("Source Key parameter is null");
        }

        if (key == null) {
            throw new MiddlewareException("PIN parameter is null");
        }

        if (environment == null) {
            throw new MiddlewareException("Host parameter is null");
        }

        // Resetting the counter gives this explicit request a full set of retries in onInit.
        this.retryCount = 0;
        SdkState.sourceKey = source;
        SdkState.pin = key;
        this.pendingDevice = device;
        this.connType = this.btConnType;
        this.connectToDevice(device);
    }

    /**
     * The counter is incremented before logging, so the first retry logs 1. Bluetooth retries the
     * remembered device if there is one, otherwise it does a general Bluetooth connect; with
     * connType still -1 nothing is retried.
     */
    private void reconnect() throws ErrorCodeException {
        this.logInfo("Trying reconnect() " + (++this.retryCount));

        switch (this.connType) {
            case btConnType:
                if (pendingDevice == null) {
                    connectBluetooth();

                } else {
                    this.connectToDevice(pendingDevice);
                }
                break;
            case usbConnType:
                this.connType = usbConnType;
                this.connectUsb();
                break;
        }
    }

    /**
     * Calls onFinish directly after releasing the helper so the app is told about the disconnect;
     * with userDisconnect set by disconnect, that path reports onDisconnected.
     */
    private void releaseUsb() {
        if (this.usbHelper != null) {
            this.usbHelper.disconnect(this.context);
            this.usbHelper = null;
        }
        this.logInfo("usb device is null");
        this.onFinish();
    }

    /**
     * Sets userDisconnect first so the resulting onFinish reports a user disconnect. A running
     * update is cancelled before isUpdating is cleared, and a started transaction is ended with
     * DEVICE_DISCONNECTED as the last error.
     */
    void disconnect() {
        this.logInfo("disconnect was called by the user, connType =  " + this.connType);

        this.userDisconnect = true;

        if (SdkState.isUpdating) {
            updateManager.cancelUpdate();
        }

        if (SdkState.transStarted) {
            SdkState.lastErrorCode = UE_ERROR.DEVICE_DISCONNECTED;
            transactionManager.killTransaction();
        }

        SdkState.isUpdating = false;

        // Dropping the update manager and message handler makes the next connect build new ones
        // through their getters.
        updateManager = null;
        SdkState.destroy();

        this.messageHandler = null;

        switch (this.connType) {
            case btConnType:
                if (bluetooth != null) {
                    logInfo("Disconnecting BT");
                    this.releaseBluetooth();
                } else {
                    this.logError("BTH null");
                }
                break;
            case usbConnType:
                if (this.usbHelper != null) {
                    logInfo("Disconnecting USB");
                    this.releaseUsb();

                    connected = false;
                } else {
                    logError("USBH null when disconnect called");
                }
                break;
        }

        connected = false;
    }

    /**
     * Points the handler's results at the update manager before connecting, so responses from the
     * new link reach it from the first message.
     */
    private void connectToDevice(BluetoothDevice device) {
        this.getMessageHandler();

        if (bluetooth == null) {
            bluetooth = this.getBluetooth();
        }

        this.messageHandler.setResultListener(this.getUpdateManager());
        bluetooth.connectToDevice(device);
    }

    // -----------Device Connection Methods--------------------//

    @Override
    public void onInit() {
        // Handles a failed connection by waiting 500 ms and retrying. With retryCount starting at
        // 0, attempts 1 to 5 run, and the next failure reports NO_DEVICES_FOUND. Reconnect errors
        // are dropped here.
        logError("onConnectionFailed called ");
        try {
            if (this.retryCount < 5) {
                logInfo("Trying to reconnect");
                Thread.sleep(500);
                reconnect();
            } else {
                onError(UE_ERROR.NO_DEVICES_FOUND);
            }
        } catch (ErrorCodeException de) {
            //nothing to do here
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
        // A user-requested disconnect is always reported, even though disconnect has already
        // cleared connected.
        if (this.userDisconnect) {
            this.userDisconnect = false;
            notifyStatus("Disconnected");
            callback.onDisconnected();
        } else {
            // An unexpected drop is reported only once; a second onFinish while already
            // disconnected returns here.
            if (!this.connected) {
                return;
            }

            this.connected = false;

            this.logWithTag(this.tag, "disconnected() called");

            // During an update the app is not told about the drop; the update manager is informed
            // instead so it can wait for the device to come back.
            if (!SdkState.isUpdating) {
                notifyStatus("Disconnected");
                callback.onDisconnected();
                logError("DISCONNECTED!!");
                logError("TRANS STARTED? " + SdkState.transStarted);

                if (SdkState.transStarted) {
                    // A transaction was running when the link dropped, so later incoming data is
                    // ignored.
                    SdkState.ignoreData = true;
                    logError("Setting ignore data true");
                }
            } else {
                getUpdateManager().onConnectionChanged(false);
            }
        }
    }

    @Override
    public void onReady() {
        // A successful connection resets the retry budget used by onInit.
        this.retryCount = 0;
        logError("Connected called");

        this.connected = true;

        // Compares the last four characters of the current device name with four characters of the
        // cached serialNum that skip its final character. For example, name "MP200-1234" gives
        // "1234", and serialNum "SN1234Z" (length 7) gives substring(2, 6) = "1234", so the device
        // counts as the same. On a mismatch the cached device and KSN info are dropped and fetched
        // again.
        if (SdkState.deviceName != null && SdkState.deviceInfo != null) {
            String deviceName = SdkState.deviceName;
            String currentLast4 = deviceName.substring(deviceName.length() - 4);
            logError("Last 4 of this MP200 Device name = " + currentLast4);
            String lastDeviceName = (String) SdkState.deviceInfo.get("serialNum");
            String lastLast4 = lastDeviceName.substring(lastDeviceName.length() - 5, lastDeviceName.length() - 1);

            logError("Last 4 of Last MP200 Device name = " + lastLast4);
            logError("Is this device the last device we connected? " + lastLast4.equals(currentLast4));
            if (!lastLast4.equals(currentLast4)) {
                SdkState.deviceInfo = null;
                SdkState.ksnInfo = null;
                getUpdateManager().fetchDeviceInfo(false);
            }
        }

        // With no config supplied by the app in this session, the cached config file is applied if
        // one exists, and the update check is always skipped.
        if (SdkState.userTerminalConfigIn == null) {
            try {
                JSONObject json = this.updateManager.readCachedJson(SdkState.filesDir, "userterminalconfig.json", false);

                if (json == null) {
                    logError("No cached terminal config found");

                } else {
                    TerminalConfig tconfig = UpdateManager2.parseTerminalConfig(json);
                    logError("Applying cached config: " + json.toString());
                    this.applyConfig(tconfig);
                }
            } catch (Exception ex) {
                logError("Unable to load/find a cached terminal config found");
            }

            SdkState.skipUpdateCheck = true;
        }

        if (SdkState.updaterWaitForReboot)
            logError(" - updater is waiting for reboot");

        logError(" - checking terminal config");

        if (SdkState.isUpdating) {
            logInfo(" - Updating device in progress");
        }

        if (SdkState.skipUpdateCheck) {
            logError(" - Skipping software update check");
        }


        if (SdkState.bypassNextConnectUpdate) {
            logError(" - BYPASSSING update because we are on our second pass");
        }
        // Any of these flags skips the software update check on this connection
        if (SdkState.updaterWaitForReboot || SdkState.isUpdating || SdkState.skipUpdateCheck || SdkState.bypassNextConnectUpdate) {
            if (!SdkState.transStarted) {
                logError("Connected and transaction not started, Setting ignoreData false");
                // Incoming data is accepted again only if no transaction carried over from a
                // dropped connection.
                SdkState.ignoreData = false;
            }

            SdkState.isConnectedAndReady = true;
            logError("connected() but isUpdating = " + SdkState.isUpdating);

            if (!SdkState.isUpdating) {
                // The bypass flag covers a single connection, so it is cleared once connected is
                // reported.
                SdkState.bypassNextConnectUpdate = false;
                this.notifyStatus("Connected");

                this.callback.onConnected();
            } else {
                logError("Still updating, not calling back connected");
                this.notifyStatus("Resuming updates");
                // An update interrupted by the reconnect is resumed with a null list and true,
                // instead of reporting connected.
                this.updateManager.performTermUpdate((ArrayList) null, true);
            }

        } else {
            this.getUpdateManager().startConfigWrite();

        }

    }

    /**
     * Copies only the four feature flags into SdkState; a null config is ignored.
     */
    private void applyConfig(TerminalConfig tconfig) {
        logInfo("Applying Terminal Config");
        if (tconfig == null) {
            return;
        }

        SdkState.contactlessEnabled = tconfig.isEnable_contactless();
        logInfo(" - contactlessEnabled = " + SdkState.contactlessEnabled);

        SdkState.msrDebitEnabled = tconfig.isEnable_debit_msr();
        logInfo(" - msrDebitEnabled = " + SdkState.msrDebitEnabled);

        SdkState.emvEnabled = tconfig.isEnable_emv();
        logInfo(" - emvEnabled = " + SdkState.emvEnabled);

        SdkState.tipAdjust = tconfig.isEnable_tip_adjust();
        logInfo(" - tipAdjust = " + SdkState.tipAdjust);
    }

    boolean isConnected() {
        return this.connected;
    }

    @Override
    public void onDeviceEvent(UpdateError errorCode) {
        if (this.transactionManager != null) {
            switch (errorCode) {
                case TRANSACTION_CANCEL_BUTTON:
                case TRANSACTION_CARD_REMOVED:
                    transactionManager.requestCancel();
                    transactionManager.reportError(errorCode);
                    break;
                case MP200_COMMAND_TIMEOUT:
                    SdkState.lastErrorCode = UE_ERROR.MP200_COMMAND_TIMEOUT;
                    transactionManager.killTransaction();
                    break;
                default:
                    logError("Uncaught condition in MP200_Device.onTransactionCancelled()");
                    handleError(new ErrorCodeException(errorCode, "Uncaught condition in MP200_Device.onTransactionCancelled()"));
                    break;
            }
        }
    }

    /**
     * Replaces the app callback; a null callback is rejected here, unlike in the constructor.
     */
    void setCallback(UEMiddlewareInterface newCallback) throws MiddlewareException {
        if (newCallback == null)
            throw new MiddlewareException("callback parameter is null");

        this.callback = newCallback;
    }

    void reportNotSupported(boolean suppressError) {
        onError(UE_ERROR.NOT_SUPPORTED);
    }

    /**
     * Each logging override builds its TraceLogger on first use from the log listener held by
     * SdkState; the single-argument versions use the class name as the tag.
     */
    @Override
    protected void logInfo(String message) {
        if (this.logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }

        this.logger.writeLog(MP200Device.class.getSimpleName(), message);
    }

    @Override
    protected void logError(String message) {
        if (this.logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }

        this.logger.logTrace(MP200Device.class.getSimpleName(), message);
    }

    @Override
    protected void logWithTag(String tag, String message) {
        if (this.logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }

        this.logger.writeLog(tag, message);
    }

    /**
     * Unlike the single-argument logInfo, this writes through logTrace.
     */
    @Override
    protected void logInfo(String tag, String message) {
        if (this.logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }

        this.logger.logTrace(tag, message);
    }

    private void notifyStatus(String status) {
        this.logInfo("Status Changed:");
        if (callback != null) {
            callback.onStatusChanged(status);
        }
    }

    /**
     * Routes a transport error through onEventCleared, so it goes to the update manager while
     * updating or to the app otherwise.
     */
    private void reportError(ErrorCodeException e) {
        onEventCleared(e.getErrorCode());
    }

    @Override
    public void onComplete() {
        this.logInfo("Update Finished!");
        this.updateRunning = false;
    }

    /**
     * Despite its name, this sends bytes out over the active transport; with connType still -1
     * nothing is written.
     */
    @Override
    public void onDataReceived(byte[] data) {
        switch (this.connType) {
            case btConnType:
                this.writeBluetooth(data);
                break;
            case usbConnType:
                this.writeUsb(data);
                break;
        }
    }

    /**
     * Checks the connected flag before writing; onCancel calls onDataReceived directly and does
     * not go through this check.
     */
    @Override
    public void onBytesSent(byte[] bytes) {
        if (this.connected) {
            onDataReceived(bytes);
        } else {
            this.logInfo("Not connected when command sent");
            this.handleError(this.newError(UpdateError.NOT_CONNECTED, "Device is not connected, cannot send command"));
        }
    }

    /**
     * Writes only when a USB helper exists. Success returns at once, and a failure goes to the
     * transaction manager if there is one. Without a transaction manager, the error is reported
     * and the method then continues to report NOT_CONNECTED.
     */
    private void writeUsb(byte[] bytes) {
        if (this.usbHelper != null) {
            this.logInfo("Writing to USB " + new String(bytes));
            // Holds -99 until sendBytes returns a count.
            int sent = -99;

            try {
                sent = this.getUsbHelper().sendBytes(bytes);
                this.logError("------USB------Bytes Sent = " + sent);
                return;
            } catch (ErrorCodeException e) {
                if (this.transactionManager != null) {
                    this.transactionManager.handleError(e);
                    return;
                }
                this.reportError(e);
            }
        }

        this.logError("Not connected in WriteUSB, usbh is null");
        this.onEventCleared(UpdateError.NOT_CONNECTED);
    }

    /**
     * Builds the Bluetooth connection if it is missing, then writes. Write failures go to the
     * transaction manager when one exists, otherwise through reportError.
     */
    private void writeBluetooth(byte[] bytes) {
        if (this.bluetooth == null) {
            this.getMessageHandler();
            this.bluetooth = this.getBluetooth();
        }

        try {
            this.bluetooth.write(bytes);
        } catch (ErrorCodeException e) {
            if (this.transactionManager != null) {
                this.transactionManager.handleError(e);
            } else {
                this.reportError(e);
            }
        }
    }

    /**
     * The transaction callbacks below forward to the transaction manager and are dropped while
     * none exists.
     */
    @Override
    public void onComplete(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onComplete(response);
        }
    }

    @Override
    public void onFailed(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onFailed(response);
        }
    }

    @Override
    public void onCancelled(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onCancelled(response);
        }
    }

    @Override
    public void onProgress(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onProgress(response);
        }
    }

    @Override
    public void onDeviceInfo(CardEntryMode cardEntryMode) {
        if (this.transactionManager != null) {
            this.transactionManager.onDeviceInfo(cardEntryMode);
        }
    }

    @Override
    public void onMessage(DeviceResponse response, String s) {
        if (this.transactionManager != null) {
            this.transactionManager.onMessage(response, s);
        }
    }

    @Override
    public void onReset() {
        if (this.transactionManager != null) {
            this.transactionManager.onReset();
        }
    }

    @Override
    public void onResponse(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onResponse(response);
        }
    }

    @Override
    public void onDataReceived(HashMap data) {
        if (this.transactionManager != null) {
            this.transactionManager.onDataReceived(data);
        }
    }

    public void onPartialResults(boolean b) {
        if (this.transactionManager != null) {
            this.transactionManager.onPartialResults(b);
        }
    }

    /**
     * Strips every non-digit from refNum before checking that at least five digits remain. For
     * example, "RN-12-34" becomes "1234" and is rejected, while "A123456" becomes "123456" and
     * passes. The receipt client is built from the host and credentials in SdkState, not from the
     * sourceKey and devLog arguments.
     */
    public void printReceipt(String templateId, String refNum, String sourceKey, String devLog, String token) throws MiddlewareException {
        if (templateId == null) {
            throw new MiddlewareException("template is required");
        }

        if (refNum == null) {
            throw new MiddlewareException("RefNum is required");
        }

        refNum = refNum.replaceAll("[^0-9]", "");

        if (refNum.length() < 5) {
            throw new MiddlewareException("Invalid transaction RefNum");
        }

        if (token == null) {
            throw new MiddlewareException("returnType is required");
        }

        new ReceiptClient(this, SdkState.serverName, SdkState.sourceKey, SdkState.pin).renderReceipt(refNum, templateId, token);
    }

    /**
     * Passes SdkState.sourceKey and SdkState.pin as printReceipt's sourceKey and devLog arguments.
     */
    public void printReceiptDefault(String templateId, String refNum, String token) throws MiddlewareException {
        printReceipt(templateId, refNum, SdkState.sourceKey, SdkState.pin, token);
    }

    @Override
    public void onStarted(DeviceResponse response) {
        if (this.transactionManager != null) {
            this.transactionManager.onStarted(response);
        }
    }

    /**
     * Clears pending messages by asking the transaction manager to cancel; nothing happens without
     * one.
     */
    protected void clearMessages() {
        if (this.transactionManager != null) {
            this.transactionManager.requestCancel();
        }
    }

    /**
     * Starts at most one FetchDeviceInfoThread at a time; while one is alive, a second call only
     * logs.
     */
    void startDeviceInfoThread() {
        if (SdkState.isUpdating) {
            this.onError(UE_ERROR.UPDATING);
            return;
        }

        if (this.connectThread == null || !this.connectThread.isAlive()) {
            this.connectThread = new FetchDeviceInfoThread(this);
            this.connectThread.start();
        } else {
            logError("Already started. Wait for onDeviceInfoReceived()");
        }
    }

    @Override
    public void onCancel2() {
        logError("TryConnect() called");
        try {
            this.reconnect();
        } catch (ErrorCodeException de) {
            handleError(de);
        }
    }

    @Override
    public void onError(ErrorCodeException e, boolean isFatal) {
        this.onEventReceived(e.getErrorCode(), !isFatal);
    }

    @Override
    public void onEventCleared(UpdateError errorCode) {
        if (this.updateManager != null && SdkState.isUpdating) {
            logError("Update method has been called");
            this.updateManager.filterError(errorCode);
        } else {
            if (errorCode == UpdateError.TRANSACTION_CANCEL_BUTTON || errorCode == UpdateError.TRANSACTION_CARD_REMOVED) {
                this.transactionManager.requestCancel();
            } else if (errorCode != null && errorCode != UpdateError.HANDLED) {
                UE_ERROR err = toUserError(errorCode);

                if (err != null) {
                    callback.onError(err);
                }
            }
        }
    }

    @Override
    public void onEventReceived(UpdateError errorCode, boolean fallback) {
        if (errorCode != null && errorCode != UpdateError.HANDLED) {
            if (fallback) {
                UE_ERROR err = toUserError(errorCode);

                if (err != null) {
                    switch (err) {
                        default:
                            callback.onError(err);
                            break;
                    }
                }
            } else {
                boolean handled = false;
                if (this.transactionManager != null) {
                    logError("TransLogic is not null, try and handle there");
                    handled = transactionManager.handleTransactionError(errorCode);
                }

                if (!handled) {
                    logError("TransLogic did not handle the error");
                    if (this.updateManager != null) {
                        logError("Updater not null, sending to updater");
                        this.updateManager.filterError(errorCode);
                    } else {
                        logError("Updater is null.. Filter and callback");
                        UE_ERROR err = toUserError(errorCode);
                        if (err != null) {
                            callback.onError(err);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onError(UE_ERROR err) {
        if (err == null) {
            logError("Null error ecountered, ignoring");
        } else if (err == UE_ERROR.HANDLED) {
            logError("Already handled by this time");
        } else {
            callback.onError(err);
        }
    }

    @Override
    public void onStatusMap(HashMap statusMap) {
        callback.onDeviceInfoReceived(statusMap);
    }

    /**
     * Merges device info responses into the cached map rather than replacing it, so keys from
     * earlier responses such as serialNum, which onReady compares, are kept.
     */
    @Override
    public void onResultMap(HashMap resultsMap) {
        this.logInfo("Received Device Info Response details");
        if (SdkState.deviceInfo == null) {
            SdkState.deviceInfo = resultsMap;
        } else {
            SdkState.deviceInfo.putAll(resultsMap);
        }
    }

    /**
     * Sends an empty message as the cancel command through the active transport, without checking
     * the connected flag.
     */
    @Override
    public void onCancel() {
        logError("Sending cancel command");
        this.onDataReceived(PaymentMessageBuilder.emptyBytes());
    }

    /**
     * Restarts the current transaction through the transaction manager, if there is one.
     */
    @Override
    public void onPause() {
        if (this.transactionManager != null) {
            this.transactionManager.restartTransaction();
        }
    }

    /**
     * Reports UPDATING during an update but still returns the fixed version string.
     */
    public String getVersion() {
        if(SdkState.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }

        SdkState session = SdkState.getInstance();
        return "v2.2";
    }

    public String getLogStream() {
        return SdkState.logStream;
    }

    @Override
    public void onReset2() {
        logError("Getting updater and cancelling update");
        getUpdateManager().cancelUpdate();
        logError("Disconnecting");
        this.disconnect();
    }

    @Override
    public void onMessage(String message) {
        this.callback.onReceiptReceived(message);
    }

    @Override
    public void onFailure(ErrorCodeException e) {
        handleError(e);
    }

    @Override
    public void onProgress(String message, String hdr, float percent) {
        callback.onProgressBarUpdateAvailable(message, hdr, percent);
    }

    /**
     * Prefers the config the app supplied in this session; otherwise parses the cached file,
     * returning null when the file is missing or empty.
     */
    public TerminalConfig getTerminalConfig() {
        if (SdkState.userTerminalConfigIn != null) {
            return SdkState.userTerminalConfigIn;
        }

        TerminalConfig tconfig = null;

        try {
            JSONObject json = this.getUpdateManager().readCachedJson(
                    SdkState.filesDir, "userterminalconfig.json",
                    false);

            if (json == null) {
                return null;

            } else {
                tconfig = UpdateManager.parseTerminalConfig(json);
            }

        } catch (FileNotFoundException fnfe) {
            tconfig = null;
        }

        return tconfig;
    }


}
