package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.device.RestClient;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Public entry point. Because it extends UEMDevice, the device field is either this object or
 * null.
 */
@Keep
public class UEMiddleware extends UEMDevice {
    private UEMDevice device;

    /**
     * The constructor for the UEMiddleware object.
     * The objects are starting the setup between the middleware and the MBA device
     * which is talking to the RBA.
     * @param deviceName the name of the device (can be "MP200").
     * @param ctx the context for the callback ( Activity Context )
     * @param cb the interface for implementing the callback methods when certain events are completed
     * @param logListener object that implements OnLog interface, with a handle(String msg) method to send log messages.
     */
    public UEMiddleware(String deviceName, Context ctx, UEMiddlewareInterface cb, OnLog logListener) throws MiddlewareException {
        super(deviceName, ctx, logListener, cb);
        // Set only for exactly "MP200": case-sensitive, and null gives null. hardReset depends on
        // this field.
        device = "MP200".equals(deviceName) ? this : null;
    }

    // region "set terminal settings" methods

    /**Set terminal settings.
     * Setting the boolean params true/false on the device.
     * @param terminalSettings - See TerminalConfig class.   */
    public void setTerminalConfig(TerminalConfig terminalSettings) throws MiddlewareException {
        super.setTerminalConfig(terminalSettings, false);
    }

    /** Setting the boolean params true/false on the device.
     * @param terminalSettings - See TerminalConfig class.
     * @param setAdvancedKeys - Bool for advanced keys.
     */
    @Override
    public void setTerminalConfig(TerminalConfig terminalSettings, boolean setAdvancedKeys) throws MiddlewareException {
        super.setTerminalConfig(terminalSettings, setAdvancedKeys);
    }

    //Utility Methods
    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    @Override
    public String getLogStream() {
        return super.getLogStream();
    }

    /**
     * Sets the callback, implements UEMiddlewareInterface.
     *
     * @param callback the new callback
     */
    @Override
    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        super.setCallback(callback);
    }

    /**
     * Adding overload to start transaction so they do NOT have to enter booleans manually.
     * @param tranData a map of startValues.
     * @throws MiddlewareException
     */
    public void startTransaction(HashMap tranData, String payloadType, String payload, boolean isCashDiscountEnabled, boolean moto) throws MiddlewareException{
        super.startTransaction(tranData, isCashDiscountEnabled, moto);
    }

    /**
     * Adding overload to start transaction so they do NOT have to enter booleans manually.
     * @param tranData a map of startValues.
     * @param isCashDiscountEnabled a boolean flag to enable cash discount program pricing
     * @throws MiddlewareException
     */
    @Override
    public void startTransaction(HashMap tranData, boolean isCashDiscountEnabled, boolean moto) throws MiddlewareException{
        super.startTransaction(tranData, isCashDiscountEnabled, moto);
    }

    /**
     * Cancel transaction.
     */
    @Override
    public void cancelTransaction() {
        log2("UEMiddleware", "cancelTransaction() called");
        super.cancelTransaction();
    }

    @Override
    public void cancelUpdate() {
        log2("UEMiddleware", "cancelUpdate() called");
        super.cancelUpdate();
    }

    @Override
    public ArrayList getAvailableDevices() {
        return super.getAvailableDevices();
    }

    @Override
    public void returnPartialAuthDecision(boolean accepted) {
        super.returnPartialAuthDecision(accepted);
    }



    /** disconnect the mpos card reader and the application*/
    public void disconnect() {
        super.disconnectDevice();
    }

    /**
     * Returns false and does nothing when the object was not built with "MP200".
     */
    public boolean hardReset() {
        if(device != null) {
            super.doHardReset();
            return true;
        } else {
            return false;
        }
    }

    /** gets the receipt from the server. */
    public void getReceipt(String transresult, String refnum, String id, String formName, String customReceipt) throws MiddlewareException {
        super.getReceiptSuper(transresult, refnum, id, formName, customReceipt);
    }

    /** gets the receipt from the server. */
    public void getReceipt(String transresult, String refnum, String id) throws MiddlewareException {
        super.getReceiptSuper(transresult, refnum, id);
    }

    public void connect(String deviceName, String server, String key) throws MiddlewareException{
        super.connectDevice(deviceName, server, key, "www.gateway.example");
    }
    /** open mpos reader connection*/
    public void connect(String deviceName, String server, String key, String url_to_call) throws MiddlewareException{
        super.connectDevice(deviceName, server, key, url_to_call);
    }

    /**
     * Connect device.
     * @param btDevice the paired bluetooth customerDevice
     * @param server     the server
     * @param key        the key
     * @throws MiddlewareException the exception
     */
    public void connect(BluetoothDevice btDevice, String server, String key) throws MiddlewareException{
        super.connectDevice(btDevice, server, key, "www.gateway.example");
    }
    /**
     * Adding and overloaded connect method to support target for public device.
     * Connect device.
     * @param btDevice the paired bluetooth customerDevice
     * @param server     the server
     * @param key        the key
     * @throws MiddlewareException the exception
     */
    public void connect(BluetoothDevice btDevice, String server, String key, String url_to_call) throws MiddlewareException{
        super.connectDevice(btDevice, server, key, url_to_call);
    }

    @Override
    public void clearCachedFiles() {
        super.clearCachedFiles();
    }

    /** checks if the app is connected or not. */
    @Override
    public boolean isConnected() { return super.isConnected(); }

    /*advanced features*/
    public RestClient getAdvancedAPI() {
        return new RestClient();
    }

    /** request to fetch the customerDevice details. */
    @Override
    public void getDeviceDetails() {
        try{
            super.getDeviceDetails();
        }catch(Exception e){

        }
    }

    /** request to fetch the customerDevice details. */
    public void getDeviceInfo() {
        try{
            super.getDeviceDetails();
        }catch(Exception e){

        }
    }

    /** request to get the merchant capabilities. */
    @Override
    public void getMerchantCapabilities() throws MiddlewareException {
        super.getMerchantCapabilities();
    }

    /** request to get the gateway information. */
    @Override
    public void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
    }

    /** gets the receipt from the server. */
    @Override
    public void getReceipt(String transResult, String refnum, String id, String formName) throws MiddlewareException {
        super.getReceiptSuper(refnum, id, formName);
    }

    @Override
    public TerminalConfig getTerminalConfig() {
        return super.getTerminalConfig();
    }
}
