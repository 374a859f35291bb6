/*
 * Public entry point of the middleware: it extends UEMDevice and makes its operations public,
 * almost all by forwarding straight to the superclass. On top of that, it logs cancel calls with
 * log2 and fills in a default gateway host for connect calls that give none. It also discards
 * exceptions from the device-detail calls and allows hardReset only on an MP200. Results are
 * reported through the UEMiddlewareInterface callback passed to the constructor.
 */
package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.gateway.RestClient;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Major class for TalviLin Android Terminal Middleware
 *
 */
@Keep
public class UEMiddleware extends UEMDevice {

    /**
     * Set to this object when the device type is "MP200" and to null otherwise; only hardReset
     * reads it.
     */
    private UEMDevice device;

    public UEMiddleware(String deviceType, Context context,
                        UEMiddlewareInterface uemCallback, OnLog logger)
            throws MiddlewareException {

        super(deviceType, context, logger, uemCallback);
        // Calling equals on the literal means a null deviceType gives null here instead of
        // throwing.
        device = "MP200".equals(deviceType) ? this : null;
    }

    /**
     * Shortcut that turns the tolerance check off.
     */
    public void setTerminalConfig(TerminalConfig config) throws MiddlewareException {
            super.setTerminalConfig(config, false);
    }

    @Override
    public void setTerminalConfig(TerminalConfig config, boolean useToleranceCheck) throws MiddlewareException {
            super.setTerminalConfig(config, useToleranceCheck);
    }

    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    @Override
    public String getLogStream() {
        return super.getLogStream();
    }

    @Override
    protected void setCallback(UEMiddlewareInterface uemInterfaceToSet)
            throws MiddlewareException {
        super.setCallback(uemInterfaceToSet);

    }

    /**
     * first and second are unused; only params and the two flags reach the superclass.
     */
    public void startTransaction(HashMap<String, String> params, String first, String second, boolean interactive,
                                 boolean isAsync) throws MiddlewareException {
        super.startTransaction(params, interactive, isAsync);
    }

    @Override
    public void startTransaction(HashMap<String, String> params, boolean interactive, boolean isAsync)
            throws MiddlewareException {
        super.startTransaction(params, interactive, isAsync);
    }

    @Override
    public void startTransaction(HashMap<String, String> params, boolean interactive,
                                 boolean isAsync, boolean withStartNotification)
            throws MiddlewareException {
        super.startTransaction(params, interactive, isAsync, withStartNotification);
    }

    @Override
    public void cancelTransaction() {
        log2("UEMiddleware", "cancelTransaction() called");
        super.cancelTransaction();
    }

    @Override
    public void cancelUpdate() { log2("UEMiddleware", "cancelUpdate() called");
        super.cancelUpdate();
    }

    @Override
    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return super.getAvailableDevices();
    }

    @Override
    public void returnPartialAuthDecision(boolean accept) {
        super.returnPartialAuthDecision(accept);
    }

    public void disconnect() {
        super.disconnectDevice();
    }

    /**
     * Returns false without rebooting unless the object was built for "MP200". rebootTerminal
     * below skips that check and always returns true.
     */
    public boolean hardReset() {
        if (device != null) {
            super.doHardReset();
            return true;
        } else {
            return false;
        }
    }

    public boolean rebootTerminal() {
        super.doHardReset();
        return true;
    }

    public void getReceipt(String first, String second, String third, String fourth, String fifth)
            throws MiddlewareException {
        super.getReceiptSuper(first, second, third, fourth, fifth);
    }

    public void getReceipt(String first, String second, String third) throws MiddlewareException{
        super.getReceiptSuper(first, second, third);
    }

    /**
     * Replaces UEMDevice's four-argument form: it drops first and sends second, third and fourth
     * to the three-argument getReceiptSuper, whereas UEMDevice sent only third.
     */
    @Override
    public void getReceipt(String first, String second, String third, String fourth) throws MiddlewareException {
            super.getReceiptSuper(second, third, fourth);
    }

    /**
     * Without a gateway host, the fixed default host literal is used. This form and the Bluetooth
     * form below both call the four-argument connectDevice.
     */
    public void connect(String deviceType, String mobileiD, String company) throws MiddlewareException {
            super.connectDevice(deviceType, mobileiD,  company, "www.talvilin.com");
    }

    public void connect(String deviceType, String mobileiD, String company,
                        String gatewayHost) throws MiddlewareException {
        super.connectDevice(deviceType, mobileiD, company, gatewayHost);
    }

    public void connect(BluetoothDevice dev, String mobileiD, String company)
            throws MiddlewareException {
            super.connectDevice(dev, mobileiD, company, "www.talvilin.com");
    }

    /**
     * Same call as the three-argument Bluetooth form but with an explicit host. The second and
     * third arguments are named key and hash here, yet they take the same positions as mobileiD
     * and company.
     */
    public void connect(BluetoothDevice dev, String key, String hash,
                        String gatewayHost) throws MiddlewareException {
            super.connectDevice(dev, key, hash, gatewayHost);

    }

    @Override
    public void clearCachedFiles() {
        super.clearCachedFiles();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public TerminalConfig getTerminalConfig() {
        return super.getTerminalConfig();
    }


    /**
     * Each call returns a newly built RestClient.
     */
    public RestClient getAdvancedAPI() {
        return new RestClient();
    }


    /**
     * Any Exception from the superclass, including runtime ones, is caught and discarded, so a
     * failure gives the caller no exception. getDeviceInfo below makes the same call in the same
     * way.
     */
    @Override
    public void getDeviceDetails() {
        try {
            super.getDeviceDetails();
        } catch (Exception e) {}
    }

    @Override
    public void getMerchantCapabilities() throws MiddlewareException {
        super.getMerchantCapabilities();
    }

    @Override
    public void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
    }

    public void getDeviceInfo() {
        try {
            super.getDeviceDetails();
        } catch (Exception e) {}
    }


}
