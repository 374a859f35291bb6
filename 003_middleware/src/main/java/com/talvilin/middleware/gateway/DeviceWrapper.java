/*
 * Wraps one payment terminal object behind package-level calls, and only the name "MP200" creates
 * one: an MP200Device built from the context, log listener and middleware callback. Each other
 * method casts the stored object to MP200Device and forwards to it, so connect, transaction,
 * receipt, configuration and update calls all reach that one device. Only isConnected checks for a
 * missing device, so the other methods need the constructor to have been given "MP200". Logging
 * goes through a LogHelper that is created lazily from MiddlewareState's log listener.
 */
package com.talvilin.middleware.gateway;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceWrapper {
    private static final int icmp = 0;
    private static final int castles = 1;

    private Activity parent;
    private int device_type = -99;
    private Object device;
    private boolean emvEnabled = true;
    private LogHelper logs;

    protected DeviceWrapper(String device_name, Context p_parent, OnLog logListen, UEMiddlewareInterface middlewareCallback) throws MiddlewareException {
        // Creates the MiddlewareState singleton if needed before the first log2 call, because the
        // lazy LogHelper reads its listener from that instance.
        MiddlewareState.getInstance();
        log2("DeviceWrapper Constructor, called");
        // A null name is the only input that stops construction; a null context or listener is
        // only logged and then passed on to the device.
        if (device_name == null) {
            log2(" - device null");
            throw new MiddlewareException("Device name parameter is null");
        }
        if (p_parent == null) {
            log2(" - parent null");
        }
        if (logListen == null) {
            log2(" - logger null");
        }
        // The match is case-sensitive, and any other name leaves device null; only isConnected
        // guards against that.
        if (device_name.equals("MP200")) {
            log2("Device is MP200...");
            log2("Device is null, getting instance ");
            device = new MP200Device(p_parent, logListen, middlewareCallback);
            return;
        } else
            log2("Device not equal MP200..");
    }

    protected void setTerminalConfig(TerminalConfig config, boolean cache) throws MiddlewareException {
        ((MP200Device) device).setTerminalConfig(config, cache);
    }

    protected void clearCachedFiles() {
        ((MP200Device) device).clearCachedFiles();
    }

    /**
     * Info-level messages go to UELog and are also appended to MiddlewareState.logStream and sent
     * to the listener's onLogTrace; the log2 variants use the debug level, which only reaches
     * UELog.
     */
    private void log(String message) {
        // The logger is built on first use from the singleton's listener, not from the
        // constructor's logListen argument, so a listener set in MiddlewareState after logs exists
        // is not picked up.
        if (logs == null)
            logs = new LogHelper(MiddlewareState.getInstance().getLogListener());

        logs.logInfo(this.getClass().getSimpleName(), message);
    }

    private void log2(String message) {
        if (logs == null)
            logs = new LogHelper(MiddlewareState.getInstance().getLogListener());

        logs.logDebug(this.getClass().getSimpleName(), message);
    }

    private void log(String tag, String message) {
        if (logs == null)
            logs = new LogHelper(MiddlewareState.getInstance().getLogListener());

        logs.logInfo(tag, message);
    }

    public void log2(String tag, String message) {
        if (logs == null)
            logs = new LogHelper(MiddlewareState.getInstance().getLogListener());

        logs.logDebug(tag, message);
    }

    /**
     * The three-argument overloads pass a fixed host-like string as the mode; the four-argument
     * ones let the caller choose it.
     */
    protected void connectDevice(String name, String url, String key) throws MiddlewareException {
        ((MP200Device) device).connect(name, url, key, "www.gateway.example");
    }

    protected void connectDevice(String name, String url, String key, String mode) throws MiddlewareException {
        ((MP200Device) device).connect(name, url, key, mode);
    }

    /**
     * These overloads hand a BluetoothDevice object to connectWithDevice rather than passing a
     * name string to connect.
     */
    protected void connectDevice(BluetoothDevice name, String url, String key) throws MiddlewareException {
        ((MP200Device) device).connectWithDevice(name, url, key, "www.gateway.example");
    }

    protected void connectDevice(BluetoothDevice name, String url, String key, String mode) throws MiddlewareException {
        ((MP200Device) device).connectWithDevice(name, url, key, mode);
    }

    protected void disconnectDevice() {
            ((MP200Device) device).disconnect();
    }

    protected void partialResultsIn(boolean value) {
            ((MP200Device) device).partialResultsIn(value);
    }

    /**
     * Uses the device's no-QuickChip start path. An IOException is logged at info level, so it
     * lands in the log stream, and is then rethrown as a MiddlewareException with the same
     * message.
     */
    protected void startTransaction(HashMap<String, String> parameters, boolean tipEntry, boolean tipAdjust) throws MiddlewareException {
        try {
            ((MP200Device) device).startTransactionNoQuickChip(parameters , tipEntry, tipAdjust);
        } catch (IOException e) {
            log("Problem Starting Transaction - " +e.getMessage());
            e.printStackTrace();
            throw new MiddlewareException("Problem Starting Transaction - " + e.getMessage());
        }
    }

    /**
     * Same error handling as the three-flag overload, but it calls the device's regular
     * startTransaction and passes refundCapture through.
     */
    protected void startTransaction(HashMap<String, String> parameters, boolean tipEntry, boolean tipAdjust, boolean refundCapture) throws MiddlewareException {
        try {
            ((MP200Device) device).startTransaction(parameters , tipEntry, tipAdjust, refundCapture);
        } catch (IOException e) {
            log("Problem Starting Transaction - " +e.getMessage());
            e.printStackTrace();
            throw new MiddlewareException("Problem Starting Transaction - " + e.getMessage());
        }
    }

    protected void cancelTransaction() {
            ((MP200Device) device).userRequestedCancelTransaction();
    }

    public ArrayList<BluetoothDevice> getAvailableDevices() {
            return ((MP200Device) device).getBondedMp200Devices();
    }

    protected void setCallback(UEMiddlewareInterface ueCallbackEvent) throws MiddlewareException {
            ((MP200Device) device).setCallback(ueCallbackEvent);
    }

    /**
     * Always asks for a reboot with the flag set to true; callers cannot choose the other value.
     */
    protected void performTerminalReboot() {
            ((MP200Device) device).rebootDevice(true);
    }

    /**
     * There are two receipt forms: this one sends a named template with its text and payment URL,
     * and the next sends a receipt for an existing transaction key. Both pass the source key and
     * PIN through.
     */
    protected void getReceiptSuper(String templateName, String templateString, String paymentURL, String sourceKey, String pinNum) throws MiddlewareException {
            ((MP200Device) device).sendReceiptTemplate(templateName, templateString, paymentURL, sourceKey, pinNum);
    }

    protected void getReceiptSuper(String transactionKey, String sourceKey, String pinNum) throws MiddlewareException {
            ((MP200Device) device).sendReceipt(transactionKey, sourceKey, pinNum);
    }

    /**
     * The only method that accepts a null device; it reports false instead of calling into it.
     */
    protected boolean isConnected() {
        if (device == null)
            return false;
        else
            return ((MP200Device) device).isConnected();
    }

    protected void getDeviceDetails() {
            ((MP200Device) device).getDeviceDetails();
    }


    protected void getMerchantCapabilities() throws MiddlewareException {
        ((MP200Device) device).getMerchantCapabilities();
    }

    protected void getGatewayInfo() throws MiddlewareException {
        ((MP200Device) device).getGatewayInfo();
    }

    public TerminalConfig getTerminalConfig() {
        return ((MP200Device) device).getTerminalConfig();
    }

    public String getSoftware(){
        return ((MP200Device) device).getSdkVersion();
    }

    public String getLogStream(){
        return ((MP200Device) device).getLogStream();
    }

    public void cancelUpdate(){
        ((MP200Device)device).cancelUpdate();
    }
}
