/*
 * Fronts a payment terminal for the middleware by forwarding each operation to an MP200_Device
 * held as a plain Object. The constructor creates that device only when the name is exactly MP200.
 * The other device methods cast the field to MP200_Device, and only isConnected checks it for
 * null, so a wrapper built with another name throws NullPointerException on most calls. Logging
 * goes through one UELogP, created on first use from the singleton's logger and shared by all four
 * log helpers.
 */
package com.talvilin.middleware.protectedclasses;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UEM_DeviceWrapper {

	private Object device;
	private int device_type = -99;
	private Activity parent;
	private boolean emvEnabled = true;
	private static final int icmp = 0;
	private static final int castles = 1;
	private UELogP logs;

	protected UEM_DeviceWrapper(String devicename,
								Activity parent, OnLog listener) {
		UEM_Singleton.getInstance();
		log2("DeviceWrapper Constructor, called");
		// equals is called on devicename, so a null name throws NullPointerException.
		if (devicename.equals("MP200")) {
			log2("Device is MP200...");

			// The field is always null in a new instance, so this branch runs whenever the name
			// matches, and parent is stored only here.
			if (device == null) {
				log2("Device is null, getting instance ");
				device =new MP200_Device(parent, listener);
				this.parent = parent;
			}
		} else {
			log2("Device not equal MP200..");
		}

	}

	protected void setTerminalConfig(TerminalConfig terminalConfig,
			boolean userRequested) {
		((MP200_Device) device).setTerminalConfig(terminalConfig,
				userRequested);

	}

	protected void clearCachedFiles() {
		((MP200_Device) device).clearCachedFiles();
	}

	private void log(String text) {
		// Created lazily, so the wrapper uses whatever logger the singleton holds at the first log
		// call.
		if (logs == null) {

			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log(this.getClass().getSimpleName(), text);

	}

	private void log2(String text) {
		if (logs == null) {

			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log2(this.getClass().getSimpleName(), text);

	}
	private void log(String tag, String text) {

		if (logs == null) {
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}

		logs.log(tag, text);

	}

	public void log2(String tag, String text) {
		if (logs == null) {
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}
		logs.log2(tag, text);

	}
	/**
	 * Without a host argument, the connection goes to the fixed default gateway host passed here.
	 */
	protected void connectDevice(String connType, String sourceKey, String pin) {
		((MP200_Device) device).connect(connType, sourceKey, pin, "www.gateway.example" );
		
	}

	protected void connectDevice(String connType, String sourceKey, String pin, String host) {
		((MP200_Device) device).connect(connType, sourceKey, pin, host );
		
	}
	
	/**
	 * Bluetooth variant; as with the network overloads, omitting the host uses the same default
	 * gateway host.
	 */
	protected void connectDevice(BluetoothDevice btDevice,
			String sourceKey, String pin) {
		((MP200_Device) device).connect(btDevice, sourceKey, pin, "www.gateway.example");
	}

	protected void connectDevice(BluetoothDevice btDevice,
								 String sourceKey, String pin, String host) {
		((MP200_Device) device).connect(btDevice, sourceKey, pin, host);
	}
	
	protected void disconnectDevice() {
		
		((MP200_Device) device).disconnect();
		
	}

	protected void partialResultsIn(boolean selected) {
		((MP200_Device) device).partialResultsIn(selected);
	}


	protected void startTransaction(HashMap<String, String> transInfo,
			boolean useManualKeyPad, boolean hasTipOption) {
		// An IOException from the device is logged and printed but not rethrown, so the caller
		// gets no signal that the transaction failed to start.
		try {
			((MP200_Device) device).startTransaction(transInfo,
					useManualKeyPad, hasTipOption);
		} catch (IOException e) {
			log("Problem Starting Transaction - "+ e.getMessage());
			e.printStackTrace();
		}


	}

	protected void cancelTransaction() {
		((MP200_Device) device).userRequestedCancelTransaction();
	}

	public ArrayList<BluetoothDevice> getAvailableDevices() {
		return ((MP200_Device) device).getAvailableDevices();
	}

	protected void setCallback(UEMiddlewareInterface callback) {

		((MP200_Device) device).setCallback(callback);

	}


	/**
	 * Deprecated with an empty body, so calling it has no effect.
	 */
	@Deprecated
	protected void updateFiles() {
	}
	
	protected void performHardReset() {
		((MP200_Device) device).hardReset(true);
	}
	
	protected void getReceiptSuper(String UMrefNum, String sourceKey, String pin, String hostURL, String template, String type) {
		((MP200_Device) device).getReceiptSuper(UMrefNum, sourceKey, pin, hostURL, template, type);
	}
	
	protected boolean isConnected() {
		// The only method that handles a missing device, returning false instead of throwing.
		if(device == null)
			return false;

		return ((MP200_Device) device).isConnected();
	}

	protected void setConnectionType(int connType) {
		((MP200_Device) device).setConnectionType(connType);

	}

	/**
	 * Also deprecated and empty, and the flag is ignored.
	 */
	@Deprecated
	protected void checkIfUpdateNeeded(boolean b) {
	}
	
	protected void setTipAdjust(boolean tipAdjust) {
		((MP200_Device) device).setTipAdjust(tipAdjust);
	}


	
	/**
	 * Declares Exception so that whatever getDeviceDetails on the device throws reaches the caller
	 * unchanged.
	 */
	protected HashMap<String, String> getDeviceDetails() throws Exception {
		return ((MP200_Device) device).getDeviceDetails();
	}

	protected JSONObject getUserCapabiltiesOrInfo(String sourceKey, String pin, boolean cap) {
		return ((MP200_Device) device).getUserCapabilitiesOrInfo(sourceKey, pin, cap);
	}

	protected void setSourceAndPin(String sourceKey, String pin) {
		((MP200_Device) device).setSourceAndPin(sourceKey, pin);

	}
	@Deprecated
	protected void doPerformTermUpdate() {
	}
	
	public TerminalConfig getTerminalConfig()
	{
		return ((MP200_Device) device).getTerminalConfig();
	}
	
	public String getSoftware()
	{
		return ((MP200_Device) device).getSoftware();
	}
	
	public String getLogStream()
	{
		return ((MP200_Device) device).getLogStream();
	}
	
	public void cancelUpdate()
	{
		((MP200_Device) device).cancelUpdate();
	}
	
	public void getKSN(byte keyNum)
	{
		((MP200_Device) device).getKSN(keyNum);
	}


}
