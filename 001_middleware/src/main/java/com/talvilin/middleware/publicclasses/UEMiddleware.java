package com.talvilin.middleware.publicclasses;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.protectedclasses.UEAdvancedAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@Keep
public class UEMiddleware extends UEMDevice
{
    /**
     * Holds this same object once the constructor has run; hardReset tests it for null.
     */
    private UEMDevice device;

    /**
     * Creates the middleware for the device with the serial number provided through devicename
     *
     * @param devicename the 6-8 digit serial number on the back of the MPED40
     *                   ie 000345
     * @param parent the parent activity used for display of Bluetooth permission
     *               and pairing dialog and also displaying alertdialogs
     * @param logger an instance of a class implementing {@link OnLog} which is used
     *               for callbacks and errors throughout the library which can be
     *               used at the developer's discretion for error logging.
     */
    public UEMiddleware(String devicename, Activity parent, UEMiddlewareInterface callback, OnLog logger) {
        super(devicename, parent, logger);
        // From here on device is non-null, since no method of this class assigns it again.
        device = this;
        // The callback is registered only after super() returns, so it is not yet set while the
        // superclass constructor runs.
        setCallback(callback);
    }

    /**
     * Used to upload a specific terminal configuration.
     * @param terminalConfig {@link TerminalConfig}
     */
    public void setTerminalConfig(TerminalConfig terminalConfig)
    {
        // The one-argument form always passes false; uploading tcFileversionCheck.xml needs the
        // two-argument form with true.
        super.setTerminalConfig(terminalConfig, false);
    }

    /**
     * Used to upload a specific terminal configuration.
     * @param terminalConfig {@link TerminalConfig}
     * @param softwareOverwrite When tcFileversionCheck.xml is uploaded as part of a {@link TerminalConfig} this must be true. Otherwise is should be false.
     */
    @Override
    public void setTerminalConfig(TerminalConfig terminalConfig, boolean softwareOverwrite) { super.setTerminalConfig(terminalConfig, softwareOverwrite); }

    /**
     * Used to retrieve the version of all files on the device.
     */
    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    /**
     * Retrieves the system logs captured from BT
     * @return All communication with the M500 from when the BT socket was connected to when it was disconnected
     */
    @Override
    public String getLogStream() {
        return super.getLogStream();
    }

    /**
     * Used to set the callback implementation for the library.
     * */
    @Override
    protected void setCallback(UEMiddlewareInterface callback)
    {
        super.setCallback(callback);
    }

    /**
     * Allows a simplified process of starting a new transaction on the device Alias for startTransaction(HashMap, boolean, booleaN)
     * @param transData gateway parameters such as "command", "amount", "invoice", etc. See gateway documentation
     * @param promptTip if true, and gatekeeper is equal to merchant, allow tip adjust before sending settle command
     */
    public void startTransaction(HashMap<String, String> transData, String Sourcekey_UNUSED, String Pin_UNUSED, boolean manualEntry, boolean promptTip)
    {
        super.startTransaction(transData, manualEntry, promptTip);
    }

    @Override
    public void startTransaction(HashMap<String, String> transData, boolean manualEntry, boolean promptTip) { super.startTransaction(transData, manualEntry, promptTip); }

    /**
     * Cancels a transaction that is currently in progress.
     * */
    @Override
    public void cancelTransaction()
    {
        // The request is logged before delegating, so it shows in the log even if the superclass
        // call throws.
        log2("UEMiddleware", "cancelTransaction() called");
        super.cancelTransaction();
    }

    /**
     * Cancels an update that is currently in progress.
     */
    @Override
    public void cancelUpdate() {
        log2("UEMiddleware", "cancelUpdate() called");
        super.cancelUpdate();
    }

    @Override
    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return super.getAvailableDevices();
    }

    /**
     * After receiving an onPromptForPartialAuth callback, the implementing class should call this method, setting parameter doAuth to true or false depending on the users chosen selection.
     *
     * @param doAuth If doAuth is true, will set ("partialAuthorization", "ON") on the txdata to SendTransaction(). Else will set it to "OFF"
     */
    @Override
    public void returnPartialAuthDecision(boolean doAuth)
    {
        super.returnPartialAuthDecision(doAuth);
    }

    /**
     * Disconnects the device from the Basestation activity.
     * */
    public void disconnect()
    {
        // Public name for disconnectDevice; no extra work is done here.
        super.disconnectDevice();
    }

    /**
     * Always asks for the callback; call checkIfUpdateNeeded(false) directly to check without one.
     */
    public void checkTermUpdateAvailable() {
        super.checkIfUpdateNeeded(true);
    }

    /**
     * Performs a check to verify if there are any differences in the local TC Files and the BIN Files.
     */
    @Override
    public void doPerformTermUpdate () {
        super.doPerformTermUpdate();
    }

    /**
     * Performs a hard reset of the terminal.
     * @return {@code boolean} Returns true if hard reset is attempted, false otherwise. If false, then the UEMMiddleware object is not initialized.
     * */
    public boolean hardReset()
    {
        // The constructor sets device to this, so on any constructed instance this branch runs
        // doHardReset and returns true.
        if(device != null)
        {
            super.doHardReset();
            return true;
        }
        return false;
    }

    /**
     * Calls the getreceipt command on the gateway, which can either email or sms a receipt to the customer.
     *
     * @param hostURL The gateway to use
     * @param template The receipt template used by the gateway. Use "CAReceipt.html" as a default
     */
    @Override
    public void getReceipt(String hostURL, String template, String refnum, String sourcekey, String pin, String deliveryAddress)
    {
        // getReceiptSuper takes refnum, sourcekey and pin first, then host, template and delivery
        // address; keep this mapping when editing either signature.
        super.getReceiptSuper(refnum, sourcekey, pin, hostURL, template, deliveryAddress);
    }

    public void updateDevice()
    {
        super.updateFiles();
    }

    /**
     * Calls the connectDevice method with the default host.
     * @param sourceKey Either Source or User
     * @param pin The PIN used to create the source or associated with the User
     */
    public void connect(String connectionType, String sourceKey, String pin) {
        super.connectDevice(connectionType, sourceKey, pin, "www.gateway.example");
    }

    /**
     * Calls the connectDevice method.
     * @param sourceKey Either Source or User
     * @param pin The PIN used to create the source or associated with the User
     */
    public void connect(String connectionType, String sourceKey, String pin, String hostname) {
        super.connectDevice(connectionType, sourceKey, pin, hostname);
    }

    /**
     * Calls the connectDevice method with the default host.
     * @param sourceKey Either Source or User
     * @param pin The PIN used to create the source or associated with the User
     */
    public void connect(BluetoothDevice device, String sourceKey, String pin) {
        super.connectDevice(device, sourceKey, pin, "www.gateway.example");
    }

    /**
     * Calls the connectDevice method.
     * @param sourceKey Either Source or User
     * @param pin The PIN used to create the source or associated with the User
     */
    public void connect(BluetoothDevice device, String sourceKey, String pin, String hostname) {
        super.connectDevice(device, sourceKey, pin, hostname);
    }

    public void clearCachedFiles() {
        super.clearCachedFiles();
    }

    public boolean isConnected() {
        return super.isConnected();
    }

    public UEAdvancedAPI getAdvancedAPI() {
        // Builds a new UEAdvancedAPI on each call; this object keeps no reference to it.
        return new UEAdvancedAPI();
    }

    /**
     Checks if an update is needed by determining
     1.) The MFT and BIN file details. This check verifies if the MFT/BIN files in the assets folder on the device
     contain the versions, names, etc. from the website.
     2.) Checking for Tampered Files on the MP200.
     This method will also not check to see if the ONLINE BIN files have the same values as the MFT file currently on the MP200.
     @param doCallback If true, then a callback will be performed
     */
    @Override
    public void checkIfUpdateNeeded(boolean doCallback) {
        super.checkIfUpdateNeeded(doCallback);
    }

    @Override
    public HashMap<String, String> getDeviceDetails() {
        // Any exception from the superclass is printed and swallowed, so callers get null instead
        // and must check for it.
        try{
            return super.getDeviceDetails();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getUserCapabilitiesOrInfo(String sourcekey, String pin, boolean capabilities) {
        // Calls super.getUserCapabiltiesOrInfo (no 'i' after the 'l'), a different method from the
        // one this overrides.
        return super.getUserCapabiltiesOrInfo(sourcekey, pin, capabilities);
    }

    /**
     * Checks if the user has the correct permissions to use requested feature
     * @param capabilities if true, gets user capabilities, else gets user information
     * @return JSON Object
     */
    public JSONObject getUserCapabilitiesOrInfo(boolean capabilities) {
        // Passes null for both sourcekey and pin, so no credentials reach the superclass from this
        // overload.
        return super.getUserCapabiltiesOrInfo(null, null, capabilities);
    }

    /**
     * @param options Pass in 1 to override default fail options, 0 to ignore default fail options
     */
    @Override
    public void getKSN (byte options) {
        super.getKSN(options);
    }

    @Override
    public TerminalConfig getTerminalConfig() {
        return super.getTerminalConfig();
    }
}
