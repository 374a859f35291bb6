/*
 * Drives one MP200 card terminal session for the app. A connect call stores the source key, pin
 * and host in static fields of UEM_Singleton, builds a shared data handler first and then a
 * Bluetooth or USB helper chosen by connType, and starts the link. The helpers and the updater
 * call back into this object: connected() either starts updater.startUpdates() or reports
 * onConnected, and outgoing bytes are routed to whichever helper matches connType. Transaction
 * events are forwarded to MP200_TransactionLogic when one exists, and errors go to the updater,
 * the transaction logic or the app callback. Much of the state (isUpdating, transStarted,
 * ignoreData, skipUpdateCheck, deviceInfo) lives in UEM_Singleton and is shared with those
 * collaborators, so setCallback should precede connecting, because several paths call uemCallback
 * without a null check.
 */
package com.talvilin.middleware.protectedclasses;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary request handler for internal processes.
 */
class MP200_Device extends MP200_BaseExceptionHandler implements MP200_ErrorStream, MP200_ConnectionInterface, MP200_DeviceInterface {

    /**
     * Read by startTransaction, which resets it to OK immediately before testing it.
     */
    private MIDDLEWARE_STATUS middlewareStatus = MIDDLEWARE_STATUS.OK;
    /**
     * App callback for status, connection, error, receipt and progress events; only statusChanged
     * checks it for null before use.
     */
    private UEMiddlewareInterface uemCallback;
    private final OnLog logger;
    /**
     * Created lazily by the four log overrides from the logger held in UEM_Singleton.
     */
    private UELogP logs;
    private MP200_BTHelper bth;
    private MP200_USBHelper usbh;
    private MP200_Updater updater;
    private MP200_DataHandler dataHandler;
    private MP200_TransactionLogic transLogic;
    /**
     * Set true only by connected() and cleared by disconnected() and disconnect();
     * startTransaction and onSendBytes refuse to proceed while it is false.
     */
    private boolean isConnected = false;
    private final String TAG = MP200_Device.class.getSimpleName();
    private boolean fallbackMode = false;
    /**
     * Only cleared here, by onUpdateFinished and onMiddlewareVersionOK; every update guard in this
     * class reads UEM_Singleton.isUpdating instead.
     */
    private boolean isUpdating = false;
    /**
     * Local flag set by startTransaction and cleared by onTransactionComplete; the
     * duplicate-transaction guard reads UEM_Singleton.transStarted, not this field.
     */
    private boolean transactionStarted = false;

    private Thread configThread;
    private Thread checkConfigThread;
    private boolean doCallback = true;

    /**
     * -1 means no connect has happened yet; writes and reconnect() do nothing for any value other
     * than BT (1) or USB (2).
     */
    private int connType = -1;
    private final int USB = 2, BT = 1;

    private Context context;

    /**
     * @param context Application ctx/Activity for Android-specific processes that require its use.
     */
    MP200_Device(Context context, OnLog logger) {
        log2("MP200 Device Constructor");
        // The updater is built eagerly so clearCachedFiles and compareHashWithLast can read cached
        // files before any connection exists.
        updater = new MP200_Updater(this, this, this);

        this.logger = logger;
        this.context = context;
        // set up logger singleton to catch all possible logs.
        UEM_Singleton.getInstance().setLogger(logger);
        // Cached files such as userterminalconfig.json are read from this directory by
        // compareHashWithLast and connected().
        UEM_Singleton.filesDir = context.getFilesDir().toString();
        log2("Getting updater reference");
        log2("Constructor complete");
    }

    /**
     * Refuses with DEVICE_CONNECTED both while an update runs and while a device is connected.
     * After disconnect() has nulled the updater, nothing is cleared and nothing is reported.
     */
    void clearCachedFiles() {
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        if (isConnected()) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        log2("clearCachedFiles called");
        if (updater != null) {
            log("Clearing Cached Files");
            updater.clearCachedFiles();
        }
    }

    /**
     * Sets the Terminal Configuration settings
     *
     * @param terminalConfig Settings to put into the included TerminalConfig, created from Source Key.
     */
    protected void setTerminalConfig(TerminalConfig terminalConfig, boolean force) {
        // Decides whether the next connect must run an update check. A forced call, or a config
        // whose hash differs from the cached userterminalconfig.json, becomes the target config
        // and clears skipUpdateCheck; an unchanged config sets skipUpdateCheck so connected() will
        // not start updates. Like clearCachedFiles, it is rejected while updating or connected.
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        if (isConnected()) {
            onError(UE_ERROR.DEVICE_CONNECTED);
            return;
        }
        determineSkipUpdate(terminalConfig);
        if (force || !compareHashWithLast(terminalConfig)) {
            UEM_Singleton.targetTerminalConfig = terminalConfig;
            log("Terminal config is different from last, performing update check on connect");
            UEM_Singleton.skipUpdateCheck = false;
        } else {
            log("Terminal config is same as last, skipping update check");
            UEM_Singleton.skipUpdateCheck = true;
        }
        // Stored in every accepted case; a non-null value stops connected() from loading the
        // cached config in its place.
        UEM_Singleton.userTerminalConfigIn = terminalConfig;
    }

    private void determineSkipUpdate(TerminalConfig terminalConfig) {
    }

    /**
     * Returns true only when a cached config exists, parses, and matches on both the md5 field
     * hash and hashCode(). A missing file, a null cached JSON object or an unparseable config all
     * yield false, which setTerminalConfig treats as changed.
     */
    private boolean compareHashWithLast(TerminalConfig terminalConfig) {
        getHash(terminalConfig);
        try {
            // get prev tc.
            JSONObject prevConfig = updater.getCachedFile(UEM_Singleton.filesDir, "userterminalconfig.json", false);
            if (prevConfig == null) {
                log("No previous terminal config");
                return false;
            } else {
                log("Found cached terminal config");
            }
            TerminalConfig prev = FileUtils.jsonToTerminalConfig(prevConfig);
            if (prev == null) {
                return false;
            }
            // use this for gross comparison, then further compare names in the case of collisions.
            String hashPrev = getHash(prev);
            String hashThis = getHash(terminalConfig);
            // The md5 comparison is coarse; the hashCode() check is an extra comparison for
            // configs whose md5 strings collide.
            return hashPrev.equals(hashThis) && (prev.hashCode() == terminalConfig.hashCode());
        } catch (FileNotFoundException e) {
            log("No match with previous terminal config");
            return false;
        }
    }

    /**
     * Joins config name, device name and the emv, debit MSR, tip adjust and contactless flags with
     * ':' and passes the result through FileUtils.md5. For example a config named Cfg for device
     * MP200 with flags true, false, false, true hashes the string
     * "Cfg:MP200:true:false:false:true".
     */
    public String getHash(TerminalConfig terminalConfig) {
        String hash = terminalConfig.getConfigName() + ":" + terminalConfig.getDeviceName() + ":" +
                terminalConfig.isEnable_emv() + ":" +
                terminalConfig.isEnable_debit_msr() + ":" +
                terminalConfig.isEnable_tip_adjust() + ":" +
                terminalConfig.isEnable_contactless();
        return FileUtils.md5(hash);
    }

    // TODO: check updater state before connection attempt here.
    private void initBluetooth() throws MP200_BaseMiddlewareException {
        UEM_Singleton.getInstance();
        connType = BT;
        // Order is important here.
        dataHandler = getDataHandler();
        bth = getBTHelper();
        bth.connect(context);
    }

    /**
     * Lazily builds the handler and hands it getUpdater(), so a handler created after disconnect()
     * receives a freshly built updater rather than null.
     */
    private MP200_DataHandler getDataHandler() {
        if (dataHandler == null) {
            dataHandler = new MP200_DataHandler(this, logger, getUpdater(), this);
        }
        return dataHandler;
    }

    /**
     * Calls getDataHandler first so the new helper is never constructed with a null handler; an
     * existing helper is reused unchanged.
     */
    private MP200_BTHelper getBTHelper() {
        // need to make sure that the dataHandler is not null when we are getting bthelper
        getDataHandler();
        if (bth == null) {
            bth = new MP200_BTHelper(dataHandler, logger);
        }
        return bth;
    }

    /**
     * Marks the connection as USB and makes sure the shared data handler exists before
     * getUSBHelper constructs the USB helper with it.
     */
    private void initUSB() {
        UEM_Singleton.getInstance();
        log("Initializing USB connection..");
        connType = USB;
        // Order is important here.
        dataHandler = getDataHandler();
        log("connecting");
        getUSBHelper().connect(context);
        log2("Connect was called");

    }

    /**
     * Reuses an existing USB helper; otherwise builds one around the data handler, creating that
     * handler first if it is missing.
     */
    private MP200_USBHelper getUSBHelper() {
        log2("Getting USB Helper");
        if (dataHandler == null) {
            log2("Data Handler is null");
            dataHandler = getDataHandler();
        }
        if (usbh == null) {
            log2("USB Helper is null");
            usbh = new MP200_USBHelper(dataHandler, this);
        }
        log2("Returning USB Helper");
        return usbh;
    }

    /**
     * Recreates the updater on demand, because disconnect() sets it to null.
     */
    private MP200_Updater getUpdater() {
        if (updater == null) {
            updater = new MP200_Updater(this, this, this);
        }
        return updater;
    }

    /**
     * Callers check bth for null first; clearing it makes the next Bluetooth connect construct a
     * new helper.
     */
    private void stopBluetooth() {
        bth.stop();
        log2(TAG, "BTH is going null!!");
        bth = null;
    }

    /**
     * @param connection Connection type; BT or USB.
     * @param sourceKey Merchant UE Source Key
     * @param pin PIN configured for provided source
     */
    protected void connect(String connection, String sourceKey, String pin) {
        // Delegates using the default gateway host.
        connect(connection, sourceKey, pin, "www.gateway.example");
    }

    /**
     * Initialize a connection between the MP200 and the tablet.
     * @param connection Connection type; BT or USB.
     * @param sourceKey Merchant UE Source Key
     * @param pin PIN configured for provided source
     * @param host gateway URL
     */
    protected void connect(String connection, String sourceKey, String pin, String host) {
        log2("Connecting MP200 with " + connection);
        statusChanged("Connecting MP200 with " + connection);
        UEM_Singleton.sourceKey = sourceKey;
        UEM_Singleton.pin = pin;
        log2("Setting host to " + host);
        UEM_Singleton.host = host;// TODO: has the sourceKey/pin changed?
        // Only the exact strings "BT" and "USB" start a connection; any other value still stores
        // the key, pin and host but leaves connType unchanged and connects nothing.
        if (connection.equals("BT")) {
            connType = BT;// 0x01
            try {
                initBluetooth();
            } catch (MP200_BaseMiddlewareException e) {
                handle(e);
            }
        } else if (connection.equals("USB")) {
            connType = USB;
            initUSB();
        }
    }

    protected void connect(BluetoothDevice btDevice, String sourceKey, String pin) {
        connect(btDevice, sourceKey, pin, "www.gateway.example");
    }

    /**
     * Connects to one chosen paired device. Unlike the string overload it sends no "Connecting"
     * status, and its initBluetooth overload throws no checked exception.
     */
    protected void connect(BluetoothDevice btDevice, String sourceKey, String pin, String host) {
        UEM_Singleton.sourceKey = sourceKey;
        UEM_Singleton.pin = pin;
        UEM_Singleton.host = host;
        connType = BT;
        initBluetooth(btDevice);
    }

    /**
     * Repeats the original init for the stored connType, reusing existing helpers where present;
     * with connType still -1 it does nothing. tryConnect is its caller.
     */
    private void reconnect() throws MP200_BaseMiddlewareException {
        log("Trying reconnect()");
        switch(connType) {
            case BT: initBluetooth();
                break;
            case USB:
                connType = USB;
                initUSB();
                break;
            default: break;
        }
    }

    /**
     * Unlike the context-based overload, this also sets the updater on the data handler before
     * connecting to the given device, and it reuses any helper already assigned.
     */
    private void initBluetooth(BluetoothDevice btDevice) {
        // Order is important here.
        // TODO: in the event that bth is already assigned, this can cause unexpected behavior. check for valid before this portion.
        getDataHandler();
        if (bth == null) {
            bth = getBTHelper();
        }
        dataHandler.setUpdater(getUpdater());
        bth.connect(btDevice);
    }

    /**
     * Lists only paired devices, with no discovery, keeping those whose name contains "MP200"
     * (case-sensitive). A device reporting no name is skipped.
     */
    ArrayList<BluetoothDevice> getAvailableDevices() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedSet = mAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        for ( BluetoothDevice device : bondedSet) {
            // bonded devices may report no name
            if (device.getName() != null && device.getName().contains("MP200")) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Disconnects and drops the helper, then calls disconnected() so the app is told, unless an
     * update is running.
     */
    private void stopUSB() {
        if (usbh != null) {
            usbh.disconnect(context);
            usbh = null;
        }
        log("usb device is null");
        disconnected();
    }

    /**
     * Attempts to close the connection between the MP200 and the tablet
     */
    void disconnect() {
        log("disconnect was called by the user, connType =  " + connType);
        if (UEM_Singleton.isUpdating) {
            updater.cancelUpdate();
        }
        UEM_Singleton.isUpdating = false;
        updater = null;
        UEM_Singleton.destroy();
        dataHandler = null;
        switch(connType) {
            case BT:
                if (bth != null) {
                    log("Disconnecting BT");
                    stopBluetooth();
                } else {
                    log2("BTH null");
                }
                break;
            case USB:
                if (usbh != null) {
                    log("Disconnecting USB");
                    stopUSB();
                    isConnected = false;
                } else {
                    log2("USBH null when disconnect called");
                }
                break;
            default: break;
        }
        isConnected = false;
    }

    /**
     * Take in all the information needed to construct a Transaction object and start the process of talking with the MP200
     */
    void startTransaction(HashMap<String, String> transInfo, boolean manualKey, boolean promptTip) throws IOException {
        if (UEM_Singleton.transStarted) {
            onError(UE_ERROR.TRANSACTION_ALREADY_IN_PROCESS);
            return;
        } else if (!isConnected) {
            // This is set even though the transaction cannot run, before the NOT_CONNECTED finish
            // is issued.
            transactionStarted = true;
            UEM_Singleton.transactionError = UE_ERROR.NOT_CONNECTED;
            getTransLogic().doFinishTransaction(SOME_ERROR.NOT_CONNECTED);
            return;
        }
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.UPDATING);
            return;
        }
        // TODO: checks for middleware/castles versions.
        middlewareStatus = MIDDLEWARE_STATUS.OK;
        if(middlewareStatus == MIDDLEWARE_STATUS.OK) {
            transactionStarted = true;
            transLogic = getTransLogic();
            transLogic.startTransaction(transInfo, manualKey, promptTip);
        } else {
            switch (middlewareStatus) {
                case MIDDLEWARE_NEEDS_UPDATE:
                    statusChanged("Need Middleware Update!");
                    break;
                case CASTLES_NEEDS_UPDATE:
                    statusChanged("Need Castles Update!");
                    break;
            }
        }
    }

    /**
     * connType and uemCallback are passed in only when the logic is first built; later changes to
     * either are not handed to an existing instance.
     */
    private MP200_TransactionLogic getTransLogic() {
        if (transLogic == null) {
            transLogic = new MP200_TransactionLogic(connType, uemCallback, logger, this, this);
        }
        return transLogic;
    }

    /**
     * Fetches the user's capabilities or info from the updater.
     * @param capabilities true for capabilities, false for info
     */
    JSONObject getUserCapabilitiesOrInfo(String sourceKey, String pin, boolean capabilities) {
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }
        return getUpdater().getUserCaps(sourceKey, pin, capabilities);
    }

    @Override
    public void connected() {
        log2("Connected called");
        isConnected = true;
        // apply the terminal config that is cached TODO: is this smart? or really platform specific behavior?
        if (UEM_Singleton.userTerminalConfigIn == null) {
            TerminalConfig cachedConfig = null;
            try {
                JSONObject json = updater.getCachedFile(UEM_Singleton.filesDir, "userterminalconfig.json", false);
                cachedConfig = MP200_Updater.jsonToTerminalConfig(json);
                log2("Applying cached config");
                if (cachedConfig.isEnable_tip_adjust()) {
                    UEM_Singleton.tipAdjust = true;
                } else {
                    UEM_Singleton.tipAdjust = false;
                }
                if (cachedConfig.isEnable_emv()) {
                    UEM_Singleton.emvEnabled = true;
                } else {
                    UEM_Singleton.emvEnabled = false;
                }
                if (cachedConfig.isEnable_contactless()) {
                    UEM_Singleton.contactlessEnabled = true;
                } else {
                    UEM_Singleton.contactlessEnabled = false;
                }
            } catch (FileNotFoundException e) {
            }
            // Forced even when no cached file was found, so a connect without setTerminalConfig
            // never triggers the update check.
            UEM_Singleton.skipUpdateCheck = true;
        }
        if (UEM_Singleton.updaterWaitForReboot) {
            log2(" - updater is waiting for reboot");
        }
        if (UEM_Singleton.checkTerminalVsMerchantVsUser) {
            log2(" - checking terminal config");
        }
        if (UEM_Singleton.isUpdating) {
            log(" - Updating device in progress");
        }
        if (UEM_Singleton.skipUpdateCheck) {
            log2(" - Skipping software update check");
        }
        if (UEM_Singleton.bypassNextConnectUpdate) {
            log2(" - BYPASSSING update because we are on our second pass");
        }

        // Updates start only when not waiting for a reboot, the terminal check flag is set, no
        // update is running, and neither skip flag is set. The early return means the app is not
        // told it is connected until a later connected() call.
        if (!UEM_Singleton.updaterWaitForReboot
                && UEM_Singleton.checkTerminalVsMerchantVsUser
                && !UEM_Singleton.isUpdating
                && !UEM_Singleton.skipUpdateCheck && !UEM_Singleton.bypassNextConnectUpdate) {
            getUpdater().startUpdates();
            return;
        }
        // ignoreData is cleared only when no transaction is running, so data ignored after a
        // mid-transaction disconnect stays ignored.
        if (!UEM_Singleton.transStarted) {
            log2("Connected and transaction not started, Setting ignoreData false");
            UEM_Singleton.ignoreData = false;
        }
        UEM_Singleton.isConnectedAndReady = true;
        log2("connected() but isUpdating = " + UEM_Singleton.isUpdating);
        // bypassNextConnectUpdate is cleared only on a normal connect; during an update the
        // terminal update is resumed instead of reporting onConnected.
        if (!UEM_Singleton.isUpdating) {
            UEM_Singleton.bypassNextConnectUpdate = false;
            statusChanged("Connected");
            uemCallback.onConnected();// TODO: handle this somehow.
        } else {
            log2("Still updating, not calling back connected");
            statusChanged("Resuming updates");
            updater.doPerformTermUpdate(null, true);
        }
    }

    @Override
    public void onStatusChanged(String status) {
        statusChanged(status);
    }

    /**
     * A null config is handled as an INVALID_TERMINAL_CONFIG exception; otherwise contactless,
     * debit MSR, EMV and tip adjust flags are copied into UEM_Singleton.
     */
    private void applyTerminalConfigSettings(TerminalConfig tc) {
        log("Applying Terminal Config");
        if (tc == null) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_TERMINAL_CONFIG, "Terminal Config is null"));
        } else {
            UEM_Singleton.contactlessEnabled = tc.isEnable_contactless();
            log("contactlessEnabled = " + UEM_Singleton.contactlessEnabled);
            UEM_Singleton.msrDebitEnabled = tc.isEnable_debit_msr();
            log("msrDebitEnabled = " + UEM_Singleton.msrDebitEnabled);
            UEM_Singleton.emvEnabled = tc.isEnable_emv();
            log("promptTip = " + UEM_Singleton.promptTip);
            UEM_Singleton.tipAdjust = tc.isEnable_tip_adjust();
            log("tipAdjust = " + UEM_Singleton.tipAdjust);
        }
    }

    /**
     * @return true/false representing whether or not the device is connected.
     */
    boolean isConnected() {
        return isConnected;
    }

    @Override
    public void disconnected() {
        isConnected = false;
        // TODO: reconnect logic here.
        log(TAG, "disconnected() called");
        // TODO: check for device connection delay;
        if (UEM_Singleton.isUpdating) {
            getUpdater().setIsConnected(false);
        } else {
            statusChanged("Disconnected");
            uemCallback.onDisconnected();
            log2("DISCONNECTED!!");
            log2("TRANS STARTED? " + UEM_Singleton.transStarted);
            if (UEM_Singleton.transStarted) {
                UEM_Singleton.ignoreData = true;
                log2("Setting ignore data true");
            }
        }
    }

    @Override
    public void onTransactionCancelled(SOME_ERROR reason) {
        if (transLogic != null) {
            switch(reason) {
                case TRANSACTION_CANCEL_BUTTON:
                case TRANSACTION_CARD_REMOVED:
                    transLogic.userRequestedCancel();
                    transLogic.doFinishTransaction(reason);
                    break;
                case MP200_COMMAND_TIMEOUT:
                    UEM_Singleton.transactionError = UE_ERROR.MP200_COMMAND_TIMEOUT;
                    transLogic.killTransactionGracefully();
                    break;
                default:
                    log2("Uncaught condition in MP200_Device.onTransactionCancelled()");
                    handle(new MP200_BaseMiddlewareException(reason, "Uncaught condition in MP200_Device.onTransactionCancelled()"));
                    break;
            }
        }
    }

    /**
     * Logs that the previous task has completed
     * @param sData String data from the MP200
     * @param bytes Byte data from the MP200
     */
    @Override
    public void done(String sData, byte[] bytes) {
        log(TAG, "Done");
    }

    /**
     * Reports an error through the status callback and the log
     * @param sError Error type to pass
     */
    @Override
    public void popUpError(String sError) {
        statusChanged("Error: " + sError);
        log(TAG, "Error: " + sError);
    }

    /**
     * Logs progress while the middleware and the receiving server communicate.
     */
    @Override
    public void progress() {
        log(TAG, "progress");
    }

    /**
     * @param callback UEM Interface to pass event updates back
     */
    void setCallback(UEMiddlewareInterface callback) {
        uemCallback = callback;
    }

    // TODO: reset device hook.
    void hardReset(boolean doCleanup) {
        onError(UE_ERROR.NOT_SUPPORTED);
    }

    private void displayAds() {

    }

    @Override
    protected void log(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log(MP200_Device.class.getSimpleName(), text);
    }

    @Override
    protected void log2(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(MP200_Device.class.getSimpleName(), text);
    }

    @Override
    protected void log(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log(tag, text);
    }

    @Override
    protected void log2(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(tag, text);
    }

    /**
     * Only the "Status Changed:" marker is logged; the status text itself goes to the app callback
     * when one is set.
     */
    private void statusChanged(String string) {
        log("Status Changed:");
        if (uemCallback != null) {
            uemCallback.onStatusChanged(string);
        }
    }

    /**
     * Set the connection type of this helper. 1 = bt, 2 = usb.
     * @param connType type of connection
     */
    void setConnectionType(int connType) {
        this.connType = connType;
    }

    /**
     * Converts the exception to its middleware error and routes it through onError(SOME_ERROR).
     */
    private void onHandleBaseMiddlewareException(MP200_BaseMiddlewareException e) {
        onError(e.getMiddlewareError());
    }

    @Override
    public void onUpdateFinished() {
        log("Update Finished!");
        isUpdating = false;
    }

    @Override
    public void onMiddlewareVersionOK() {
        isUpdating = false;
    }

    @Override
    public void onSendCommandToMP200(byte[] cmd) {
        switch(connType) {
            case BT: writeBT(cmd);
                break;
            case USB: writeUSB(cmd);
                break;
            default: break;
        }
    }

    @Override
    public void onSendBytes(byte[] dataBytes) {
        if (isConnected) {
            onSendCommandToMP200(dataBytes);
        } else {
            log("Not connected when command sent");
            handle(makeException(SOME_ERROR.NOT_CONNECTED, "Device is not connected, cannot send command"));
        }
    }

    /**
     * Requires an existing USB helper and reports NOT_CONNECTED otherwise. Send failures go to the
     * transaction logic when one exists, else to onError.
     */
    private void writeUSB(byte[] cmd) {
        if (usbh != null) {
            log("Writing to USB " + new String(cmd));
            int sentBytes = -99;
             try {
                sentBytes = getUSBHelper().send(cmd);
                log2("------USB------Bytes Sent = " + sentBytes);
            } catch (MP200_BaseMiddlewareException e) {
                 if (transLogic != null) {
                     transLogic.handleBaseMiddlewareExceptionFromDeviceClass(e);
                 } else {
                     onHandleBaseMiddlewareException(e);
                 }
            }
        } else {
            log2("Not connected in WriteUSB, usbh is null");
            onError(SOME_ERROR.NOT_CONNECTED);
        }
    }

    /**
     * Builds the data handler and BT helper if missing, without calling connect on them; write
     * failures are routed like those in writeUSB.
     */
    private void writeBT(byte[] cmd) {
        if (bth == null) {
            // make sure the helper and its data handler exist before writing
            getDataHandler();
            bth = getBTHelper();
        }
        try {
            bth.write(cmd);          // Send data to the device over BT.
        } catch (MP200_BaseMiddlewareException e1) {
            if (transLogic != null) {
                transLogic.handleBaseMiddlewareExceptionFromDeviceClass(e1);
            } else {
                onHandleBaseMiddlewareException(e1);
            }
        }
    }

    /**
     * This and the following decoded-event callbacks forward to the transaction logic only when
     * one exists; otherwise the event is dropped.
     */
    @Override
    public void onIccOfflineApproval(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.onIccOfflineApproval(response);
        }
    }

    @Override
    public void onIccOfflineDecline(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.onIccOfflineDecline(response);
        }
    }

    @Override
    public void onNfcOfflineApproval(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.onNfcOfflineApproval(response);
        }
    }

    @Override
    public void onNfcOfflineDecline(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.onNfcOfflineDecline(response);
        }
    }

    @Override
    public void onEntryMethodRevealed(UEMConstants.ENTRY_MODE entryMode) {
        if (transLogic != null) {
            transLogic.onEntryMethodRevealed(entryMode);
        }
    }

    @Override
    public void enableFallbackTransaction(MP200_Decoded response, String reason) {
        if (transLogic != null) {
            transLogic.enableFallbackTransaction(response, reason);
        }
    }

    @Override
    public void onMagSwipeComplete() {
        if (transLogic != null) {
            transLogic.onMagSwipeComplete();
        }
    }

    @Override
    public void onSeePhoneNFC(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.onSeePhoneNFC(response);
        }
    }

    @Override
    public void onChangeInterfaceFromContactless(HashMap<String, String> tagData) {
        if (transLogic != null) {
            transLogic.onChangeInterfaceFromContactless(tagData);
        }
    }

    public void partialResultsIn(boolean partialResults) {
        if (transLogic != null) {
            transLogic.partialResultsIn(partialResults);
        }
    }

    /**
     * Builds a transaction logic with connType 0 when none exists; that instance is then kept, and
     * getTransLogic reuses it for later transactions. Null reference number, host, template or
     * return type reports USER_INPUT_EXCEPTION, while sourceKey and pin are not checked.
     */
    public void getReceiptSuper(String umRefNum, String sourceKey, String pin, String hostURL, String template, String returnType) {
        if (transLogic == null) {
            transLogic = new MP200_TransactionLogic(0, uemCallback, logger, this, this);
        }
        if (umRefNum == null || hostURL == null || template == null || returnType == null) {
            onError(SOME_ERROR.USER_INPUT_EXCEPTION);
        } else {
            transLogic.getReceipt(umRefNum, sourceKey, pin, hostURL, template, returnType);
        }
    }

    @Override
    public void goOnline(MP200_Decoded response) {
        if (transLogic != null) {
            transLogic.goOnline(response);
        }
    }

    @Override
    public void onTransactionComplete(UEMTransactionResult transResults) {
        transactionStarted = false;
        uemCallback.onTransactionComplete(transResults);
    }

    @Override
    public void onAbort() {
        if (transLogic != null) {
            transLogic.killTransactionGracefully();
        }
    }

    protected void userRequestedCancelTransaction() {
        if (transLogic != null) {
            transLogic.userRequestedCancel();
        }
    }

    /**
     * Returns the shared UEM_Singleton map itself, filled by onDeviceDetailsReceived, or null
     * before any details arrive. A running update is reported but does not stop the return.
     */
    HashMap<String, String> getDeviceDetails() {
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }
        UEM_Singleton.getInstance();
        if (UEM_Singleton.deviceInfo == null) {
            log("No Details to return, connect first.");
            return null;
        }
        return UEM_Singleton.deviceInfo;
    }

    public void setTipAdjust(boolean tipAdjust) {
        UEM_Singleton.tipAdjust = tipAdjust;
    }

    @Override
    public void tryConnect() {
        log2("TryConnect() called");
        try {
            reconnect();
        } catch (MP200_BaseMiddlewareException e) {
            handle(e);
        }
    }

    @Override
    public void onBaseMiddlewareExceptionCaught(MP200_BaseMiddlewareException e) {
        log("Caught BaseMiddlewareException");
        onError(e.getMiddlewareError());
    }

    @Override
    public void onBaseMiddlewareExceptionCaught(MP200_BaseMiddlewareException e, boolean killTransaction) {
        onError(e.getMiddlewareError(), !killTransaction);
    }

    @Override
    public void onError(SOME_ERROR error) {
        if (updater != null && UEM_Singleton.isUpdating) {
            log2("Update method has been called");
            updater.onError(error);
        } else if (error == SOME_ERROR.TRANSACTION_CANCEL_BUTTON ||  error == SOME_ERROR.TRANSACTION_CARD_REMOVED) {
            transLogic.userRequestedCancel();
        } else if (error != null && error != SOME_ERROR.HANDLED) {
            UE_ERROR out = filterError(error);
            if (out != null) {
                uemCallback.onError(out);
            }
        }
    }

    @Override
    public void onError(SOME_ERROR error, boolean handled) {
        if (error != null && error != SOME_ERROR.HANDLED) {
            if (handled) {
                UE_ERROR out = filterError(error);
                if (out != null) {
                    switch (out) {
                        default:
                            uemCallback.onError(out);
                    }
                }
            } else {
                if (transLogic != null) {
                    log2("TransLogic is not null, try and handle there");
                    transLogic.onError(error);
                } else {
                    log2("TransLogic did not handle the error");
                    if (updater != null) {
                        log2("Updater not null, sending to updater");
                        updater.onError(error);
                    } else {
                        log2("Updater is null.. Filter and callback");
                        UE_ERROR out = filterError(error);
                        if (out != null) {
                            uemCallback.onError(out);
                        }

                    }
                }
            }
        }
    }

    /**
     * getUpdater() never returns null, so updates start whenever checkTerminalVsMerchantVsUser is
     * set.
     */
    public void setSourceAndPin(String sourceKey, String pin) {
        UEM_Singleton.getInstance();
        UEM_Singleton.sourceKey = sourceKey;
        UEM_Singleton.pin = pin;
        if (getUpdater() != null && UEM_Singleton.checkTerminalVsMerchantVsUser) {
            log2("setSourceAndPin calling doAllTheUpdateThings");
            getUpdater().startUpdates();
        }
    }

    @Override
    public void onError(UE_ERROR error) {
        if (error == null) {
            log2("Null error ecountered, ignoring");
        } else if (error == UE_ERROR.HANDLED) {
            log2("Already handled by this time");
        } else {
            uemCallback.onError(error);
        }
    }

    @Override
    public void onDeviceDetailsReceived(HashMap<String, String> data) {
        log("Received Device Info Response details");
        if (UEM_Singleton.deviceInfo == null) {
            UEM_Singleton.deviceInfo = data;
        } else {
            UEM_Singleton.deviceInfo.putAll(data);
        }
    }

    @Override
    public void onIgnoreTheData() {
        log2("Sending cancel command");
        onSendCommandToMP200(MP200_CommandBuilder.getCancelTransCommand());
    }

    @Override
    public void onRestartTransaction() {
        if (transLogic != null) {
            transLogic.restartTransaction();
        }
    }

    /**
     * Returns a fixed version string; a running update is reported but the value is still
     * returned.
     */
    public String getSoftware() {
        if (UEM_Singleton.isUpdating) {
            onError(UE_ERROR.UPDATING);
        }
        UEM_Singleton.getInstance();// TODO: UEM Version
        return "v2.2";
    }

    public String getLogStream() {
        return UEM_Singleton.logStream;
    }

    /**
     * Cancels through the updater and then runs the full disconnect, which cancels again if
     * UEM_Singleton.isUpdating is still set.
     */
    @Override
    public void cancelUpdate() {
        log2("Getting updater and cancelling update");
        getUpdater().cancelUpdate();
        log2("Disconnecting");
        disconnect();
    }

    @Override
    public void onReceiptReceived(String receipt) {
        uemCallback.onReceiptReceived(receipt);
    }

    @Override
    public void handleError(MP200_BaseMiddlewareException error) {
        handle(error);
    }

    @Override
    public void onProgressUpdate(String title, String msg, float progress) {
        uemCallback.onProgressBarUpdateAvailable(title, msg, progress);
    }

    /**
     * Parses UEM_Singleton.MP200ConfigString and passes the contactEMV, msrDebit, tipAdjust and
     * ctlsEMV booleans positionally in that order. A missing string, malformed JSON or a missing
     * key returns null.
     */
    public TerminalConfig getTerminalConfig() {
        String configString = UEM_Singleton.MP200ConfigString;
        JSONObject tconfig;
        if (configString != null) {
            try {
                tconfig = new JSONObject(configString);
                return new TerminalConfig("MP200",
                        tconfig.getBoolean("contactEMV"),
                        tconfig.getBoolean("msrDebit"),
                        tconfig.getBoolean("tipAdjust"),
                        tconfig.getBoolean("ctlsEMV"));
            } catch (JSONException e) {
                log2("Exception parsing config to JSON or termConfig object");
                return null;
            }
        } else {
            log2("Terminal Config does not exist in singleton");
            return null;
        }
    }

    /**
     * The KSN command goes through onSendBytes, so it is refused when no device is connected.
     */
    protected void getKSN(byte cmd) {
        byte[] ksn = MP200_CommandBuilder.getKSNCmd(cmd);
        onSendBytes(ksn);
    }
}
