/*
 * Wraps one device object behind calls that the middleware uses to connect, configure, run and
 * cancel transactions, print receipts and query device and gateway details. The constructor
 * creates an MP200Device only when the name is exactly "MP200". Each device method then casts the
 * stored object to MP200Device and forwards the call, so all of them rely on that case; only
 * isConnected checks for a missing device. Logging goes through one TraceLogger, created lazily
 * from the log listener held by the SdkState singleton.
 */
package com.talvilin.middleware.device;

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

    /**
     * Typed as Object but only ever assigned an MP200Device, which is what lets the casts in the
     * forwarding methods succeed.
     */
    private Object device;
    private int device_type = -99;
    private Activity parent;
    private boolean emvEnabled = true;
    private static final int icmp = 0;
    private static final int castles = 1;
    private TraceLogger logs;

    protected DeviceWrapper(String device_name, Context parent, OnLog logListener, UEMiddlewareInterface callback) throws MiddlewareException {
        // Creates the SdkState singleton if it does not exist yet; the TraceLogger built by the
        // first logTrace below reads its listener from that singleton, not from the logListener
        // argument.
        SdkState.getInstance();
        logTrace("DeviceWrapper Constructor, called");

        // A null name is the only argument rejected; a null parent or log listener is only traced
        // and is still passed on to MP200Device.
        if (device_name == null) {
            logTrace(" - device null");
            throw new MiddlewareException("Device name parameter is null");
        }

        if (parent == null) {
            logTrace(" - parent null");
        }

        if (logListener == null) {
            logTrace(" - logger null");
        }


        // The match is case-sensitive, so "mp200" or any other name leaves device null, and every
        // forwarding method except isConnected then calls through a null reference.
        if (device_name.equals("MP200")) {
            logTrace("Device is MP200...");
            logTrace("Device is null, getting instance ");
            device = new MP200Device(parent, logListener, callback);
        } else {
            logTrace("Device not equal MP200..");
        }
    }

    protected void setTerminalConfig(TerminalConfig terminalConfig, boolean applyIfChanged) throws MiddlewareException {
        ((MP200Device) device).applyTerminalConfig(terminalConfig, applyIfChanged);
    }

    protected void clearCachedFiles() {
        ((MP200Device) device).clearCachedFiles();
    }

    /**
     * Without a server URL, this overload and the BluetoothDevice one below pass a fixed default
     * gateway host to the device.
     */
    protected void connectDevice(String deviceName, String merchantKey, String deviceType) throws MiddlewareException {
        ((MP200Device) device).connect(deviceName, merchantKey, deviceType, "www.payment-gateway.example");
    }

    protected void connectDevice(String deviceName, String merchantKey, String deviceType, String serverUrl) throws MiddlewareException {
        ((MP200Device) device).connect(deviceName, merchantKey, deviceType, serverUrl);
    }

    /**
     * Takes an already discovered BluetoothDevice instead of a name and forwards to the device's
     * connectDevice rather than connect.
     */
    protected void connectDevice(BluetoothDevice deviceAddress, String merchantKey, String deviceType) throws MiddlewareException {
        ((MP200Device) device).connectDevice(deviceAddress, merchantKey, deviceType, "www.payment-gateway.example");
    }

    protected void connectDevice(BluetoothDevice deviceAddress, String merchantKey, String deviceType, String serverUrl) throws MiddlewareException {
        ((MP200Device) device).connectDevice(deviceAddress, merchantKey, deviceType, serverUrl);
    }

    protected void disconnectDevice() {
        ((MP200Device) device).disconnect();
    }

    /**
     * Turns partial results from the SDK on or off.
     *
     * @param partialResults - True to receive partial results
     */
    protected void partialResultsIn(boolean partialResults) {
        ((MP200Device) device).onPartialResults(partialResults);
    }

    /**
     * Start a transaction on the peripheral
     *
     * @param requestParameters The request data to be sent to the peripheral
     * @throws MiddlewareException If an error occurs
     */
    protected void startTransaction(HashMap requestParameters, boolean requestSignature, boolean forceRequestEMV) throws MiddlewareException {
        // Only IOException is handled here: it is logged and printed, and the method returns
        // normally, so the caller sees no failure; a MiddlewareException from the device still
        // propagates.
        try {
            // keeps the IOException handler reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            ((MP200Device) device).startTransaction(requestParameters, requestSignature, forceRequestEMV);
        } catch (IOException e) {
            log("Problem Starting Transaction - " + e.getMessage());
            e.printStackTrace();
        }

    }

    protected void cancelTransaction() {
        ((MP200Device) device).clearMessages();
    }

    public ArrayList getAvailableDevices() {
        return ((MP200Device) device).findMpDevices();
    }

    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        ((MP200Device) device).setCallback(callback);
    }

    /**
     * Hard resets the device.
     */
    protected void performHardReset() {
        ((MP200Device) device).reportNotSupported(true);
    }

    /**
     * The five-argument form forwards printer settings to printReceipt; the three-argument form
     * below forwards to printReceiptDefault.
     */
    protected void getReceiptSuper(String enabled, String port, String baudrate, String printerId, String reserved) throws MiddlewareException {
        ((MP200Device) device).printReceipt(enabled, port, baudrate, printerId, reserved);
    }

    protected void getReceiptSuper(String enabled, String url, String port) throws MiddlewareException {
        ((MP200Device) device).printReceiptDefault(enabled, url, port);
    }

    /**
     * The only method that tolerates a null device, reporting it as not connected.
     */
    protected boolean isConnected() {
        if (device == null)
            return false;
        else
            return ((MP200Device) device).isConnected();
    }

    protected void getDeviceDetails() {
        ((MP200Device) device).startDeviceInfoThread();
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

    public String getSoftware() {
        return ((MP200Device) device).getVersion();
    }

    public String getLogStream() {
        return ((MP200Device) device).getLogStream();
    }

    /**
     * Logs through the TraceLogger, creating it on first use.
     *
     * @param message
     */
    private void log(String message) {
        // The logger is created once and then kept, so later changes to the SdkState log listener
        // never reach it; all four logging helpers share this field.
        if (logs == null) {
            logs = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        // The tag is the runtime class's simple name, for example "DeviceWrapper" for a plain
        // instance or the subclass name for a subclass.
        logs.writeLog(this.getClass().getSimpleName(), message);
    }

    /**
     * Logs a trace message through the TraceLogger, creating it on first use.
     *
     * @param message
     */
    private void logTrace(String message) {
        if (logs == null) {
            logs = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        // Unlike log, this goes through TraceLogger.logTrace, which also writes the message and
        // hands it to the listener's onLogTrace when one is set.
        logs.logTrace(this.getClass().getSimpleName(), message);
    }

    private void writeLog(String tag, String message) {
        if (logs == null) {
            logs = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logs.writeLog(tag, message);
    }

    /**
     * Public variant that lets callers choose the tag instead of the class name.
     */
    public void logTrace(String tag, String message) {
        if (logs == null) {
            logs = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logs.logTrace(tag, message);
    }

    public void cancelUpdate() {
        ((MP200Device) device).onReset2();
    }

}
