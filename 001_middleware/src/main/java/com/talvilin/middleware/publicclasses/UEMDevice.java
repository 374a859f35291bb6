/*
 * Exposes the device operations of UEM_DeviceWrapper through a @Keep-annotated class. Each method
 * forwards its arguments unchanged to the superclass, except the two getReceipt overloads, which
 * reorder some arguments and drop others. The constructor is package-private, so no class outside
 * this package can create or subclass UEMDevice. As a result, only getSoftware and getLogStream
 * can be called from outside the package, because every other method is protected or
 * package-private.
 */
package com.talvilin.middleware.publicclasses;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.protectedclasses.UEM_DeviceWrapper;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
@Keep
public class UEMDevice extends UEM_DeviceWrapper{

    // Passes the device name, parent Activity and logger straight to the superclass constructor.
    UEMDevice(String devicename, Activity parent, OnLog logger){
        super(devicename, parent, logger);
    }

    @Override
    protected void setTerminalConfig(TerminalConfig terminalConfig, boolean force) {
        super.setTerminalConfig(terminalConfig, force);
    }

    // This is not an override; it forwards b unchanged to partialResultsIn.
    protected void returnPartialAuthDecision(boolean b){
        super.partialResultsIn(b);
    }

    @Override
    protected void connectDevice(String connType, String sourcekey, String pin) {
        super.connectDevice(connType, sourcekey, pin);
    }

    @Override
    protected void connectDevice(BluetoothDevice device, String sourcekey, String pin) {
        super.connectDevice(device, sourcekey, pin);
    }

    @Override
    protected void disconnectDevice()
    {
        super.disconnectDevice();
    }

    @Override
    protected void startTransaction(HashMap<String, String> transInfo, boolean manualKey, boolean promptTip)
    {
        super.startTransaction(transInfo, manualKey, promptTip);
    }

    @Override
    protected void cancelTransaction()
    {
        super.cancelTransaction();
    }

    @Override
    protected void setCallback(final UEMiddlewareInterface callback) {
        super.setCallback(callback);
    }


    // Package-private, unlike most of the other forwarders, and it calls performHardReset.
    void doHardReset(){
        super.performHardReset();
    }

    // Declares throws Exception, so callers must handle anything the superclass raises.
    @Override
    protected HashMap<String, String> getDeviceDetails() throws Exception
    {
        return super.getDeviceDetails();
    }

    @Override
    protected void updateFiles(){
        super.updateFiles();
    }

    // Forwards UMrefNum and hostURL to getReceiptSuper in its first and fourth positions and
    // passes null in the other four; template and returnType are not passed on.
    protected void getReceipt(String hostURL, String template, String UMrefNum, String returnType){
        super.getReceiptSuper(UMrefNum, null, null, hostURL, null, null);
    }

    @Deprecated
    protected void getReceipt(String hostURL, String template, String UMrefNum, String tokenkey, String pin, String returnType){
        // Works like the other overload but also fills the second and third positions with
        // tokenkey and pin.
        super.getReceiptSuper(UMrefNum, tokenkey, pin, hostURL, null, null);
    }

    @Override
    protected boolean isConnected() {
        return super.isConnected();
    }

    @Override
    protected void setConnectionType(int connectionType) {
        super.setConnectionType(connectionType);
    }

    @Override
    protected void checkIfUpdateNeeded(boolean callback){
        super.checkIfUpdateNeeded(callback);
    }


    @Override
    protected void setTipAdjust(boolean tipadjrequested) {
        super.setTipAdjust(tipadjrequested);
    }

    // Forwards key, pin and requesttype to the superclass's getUserCapabiltiesOrInfo and returns
    // its JSONObject as is.
    protected JSONObject getUserCapabilitiesOrInfo(String key, String pin, boolean requesttype){
        return super.getUserCapabiltiesOrInfo(key, pin, requesttype);
    }


    @Override
    protected void setSourceAndPin(String sourcekey, String pin){
        super.setSourceAndPin(sourcekey, pin);
    }


    @Override
    protected void doPerformTermUpdate(){
        super.doPerformTermUpdate();
    }

    // One of the two public methods that code outside this package can call.
    @Override
    public String getSoftware(){
        return super.getSoftware();
    }

    @Override
    public String getLogStream(){
        return super.getLogStream();
    }
}
