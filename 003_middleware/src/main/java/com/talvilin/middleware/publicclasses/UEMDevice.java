/*
 * Layer over DeviceWrapper that passes each operation straight to the superclass. Most are
 * declared protected, so only subclasses and this package reach them, and UEMiddleware makes
 * chosen ones public. A few methods rename or reshape the call: partial-auth decisions go to
 * partialResultsIn, hard resets go to performTerminalReboot, and receipt requests drop some
 * arguments before getReceiptSuper. The constructor is package-private, so objects come only from
 * code in this package, such as UEMiddleware.
 */
package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.gateway.DeviceWrapper;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.HashMap;

/**
 * A class to handle setup and operations of Bluetooth connected devices.
 * Note: This class has NO real functions.  It is a wrapper for a Bridging
 *  DeviceWrapper Object.
 *
 */

@Keep
public class UEMDevice extends DeviceWrapper{


    // Override this superclass with only operations which would be accessible
    // through this level
    @Override
    protected void setTerminalConfig(TerminalConfig config, boolean useToleranceCheck)
            throws MiddlewareException {
        super.setTerminalConfig(config, useToleranceCheck);
    }

    /**
     * Passes the accept-or-reject choice for a partial approval to partialResultsIn unchanged.
     */
    protected void returnPartialAuthDecision(boolean approve) {
        super.partialResultsIn(approve);
    }

    @Override
    protected void connectDevice(String deviceName, String mid, String gwHost)
            throws MiddlewareException {
        super.connectDevice(deviceName, mid, gwHost);
    }

    @Override
    protected void connectDevice(BluetoothDevice dev, String mid, String gwHost)
            throws MiddlewareException {
        super.connectDevice(dev, mid, gwHost);

    }

    @Override
    protected void disconnectDevice() {
        super.disconnectDevice();
    }
    @Override
    protected void startTransaction(HashMap<String, String> params, boolean interactive, boolean isAsync)
            throws MiddlewareException {
        super.startTransaction(params, interactive, isAsync);
    }

    @Override
    protected void startTransaction(HashMap<String, String> params, boolean interactive,
                                    boolean isAsync, boolean withStartNotification)
            throws MiddlewareException {
        super.startTransaction(params, interactive, isAsync, withStartNotification);
    }

    @Override
    protected void cancelTransaction() {
        super.cancelTransaction();
    }

    @Override
    protected void setCallback(UEMiddlewareInterface uemInterfaceToSet)
            throws MiddlewareException {
        super.setCallback(uemInterfaceToSet);
    }

    /**
     * Package-private, so only code in this package, such as UEMiddleware.hardReset and
     * rebootTerminal, can trigger the terminal reboot.
     */
    void doHardReset(){
            super.performTerminalReboot();
    }

    @Override
    protected void getDeviceDetails() {
        super.getDeviceDetails();
    }

    /**
     * Forwards only third, followed by four nulls; first, second and fourth are dropped.
     * UEMiddleware overrides this four-argument form, so on those objects its version runs
     * instead.
     */
    protected void getReceipt(String first, String second, String third, String fourth) throws MiddlewareException {
        super.getReceiptSuper(third, null, null, null, null);
    }

    /**
     * Forwards third, fourth and fifth, followed by two nulls; first, second and sixth are
     * dropped.
     */
    @Deprecated
    protected void getReceipt(String first, String second, String third, String fourth,
                              String fifth, String sixth) throws MiddlewareException {
        super.getReceiptSuper(third, fourth, fifth, null, null);
    }

    @Override
    protected boolean isConnected() {
        return super.isConnected();
    }

    @Override
    protected void getMerchantCapabilities() throws MiddlewareException{
        super.getMerchantCapabilities();
    }

    @Override
    protected void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
    }

    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    @Override
    public String getLogStream() {
        return super.getLogStream();
    }


    /**
     * Hands the device type, context, logger and callback to DeviceWrapper and passes on any
     * MiddlewareException it throws.
     */
    UEMDevice(String deviceType, Context context, OnLog logger,
              UEMiddlewareInterface uemCallback)
            throws MiddlewareException {
        super(deviceType, context, logger, uemCallback);
    }

}
