package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.device.DeviceWrapper;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.HashMap;

/**
 * Every override here only forwards to DeviceWrapper. The package-private constructor means
 * instances come from subclasses in this package, such as UEMiddleware.
 */
@Keep
public class UEMDevice extends DeviceWrapper {

    UEMDevice(String deviceName, Context context, OnLog ml, UEMiddlewareInterface cb) throws MiddlewareException {
        super(deviceName, context, ml, cb);
    }

    @Override
    protected void setTerminalConfig(TerminalConfig terminalConfig, boolean setAdvancedKeys) throws MiddlewareException {
        super.setTerminalConfig(terminalConfig, setAdvancedKeys);
    }

    protected void returnPartialAuthDecision(boolean accepted) {
        super.partialResultsIn(accepted);
    }

    /**
     * Connect device.
     *
     * @param deviceName the device name
     * @param server     the server
     * @param key the developer's key
     * @throws MiddlewareException the exception
     */
    @Override
    protected void connectDevice(String deviceName, String server, String key) throws MiddlewareException {
        super.connectDevice(deviceName, server, key);
    }

	/**
     * Connect device.
     *
     * @param btDevice the bluetooth customerDevice
     * @param server     the server
     * @param key the developer's key
     * @throws MiddlewareException the exception
     */
    @Override
	protected void connectDevice(BluetoothDevice btDevice, String server, String key) throws MiddlewareException{
        super.connectDevice(btDevice, server, key);
	}
    
	@Override
	protected void disconnectDevice() {
        super.disconnectDevice();
	}

	@Override
	protected void startTransaction(HashMap startValues, boolean useGateway, boolean getICC) throws MiddlewareException {
        super.startTransaction(startValues, useGateway, getICC);
	}

	@Override
	protected void cancelTransaction() {
        super.cancelTransaction();
	}

	@Override
	protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        super.setCallback(callback);
	}

    /**
     * Package-private. It is reached through UEMiddleware.hardReset.
     */
    void doHardReset() {
        super.performHardReset();
    }

    @Override
	protected void getDeviceDetails() {
        super.getDeviceDetails();
	}

	/**
	 * Only id is passed on. transresult, refnum and formName have no effect, and the remaining
	 * arguments go as null.
	 */
	protected void getReceipt(String transresult, String refnum, String id, String formName) throws MiddlewareException {
        super.getReceiptSuper(id, null, null, null, null);
	}

	@Deprecated
	protected void getReceipt(String transresult, String refnum, String id, String form_id, String form_name, String customReceipt) throws MiddlewareException {
        super.getReceiptSuper(id, form_id, form_name, null, null);
	}


    /**
     * Checks if is connected.
     *
     * @return true, if is connected
     */
    @Override
    protected boolean isConnected() {
        return super.isConnected();
    }

    /**
     * Gets the merchant capabilities.
     *
     * @throws MiddlewareException the exception
     */
    @Override
    protected void getMerchantCapabilities() throws MiddlewareException {
        super.getMerchantCapabilities();
    }

    /**
     * Gets the gateway info.
     */
    @Override
    protected void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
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
}
