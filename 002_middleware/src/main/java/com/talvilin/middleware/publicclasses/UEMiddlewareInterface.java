package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

/** Callback Interface for the middleware */
@Keep
public interface UEMiddlewareInterface
{
	/** Called when the device has been connected (onResume(), using BT to remember the device, a device was selected from the BT list, or the USB connection is active) */
	void onConnected();
	/** Called when the device has been disconnected as a result of closeDevice() being called */
	void onDisconnected();
	/** Called with the results of the transaction once it is complete */
	void onTransactionComplete(UEMTransactionResult result);
	/** Called after a getDeviceInfo call has completed. This data is available via getDeviceInfo as a hash map */
	void onDeviceInfoReceived(HashMap deviceInfoHashMap);
	/** Called when the middleware needs to report an error */
	void onError(UE_ERROR error);
	/** Called to tell the user what the terminal is doing */
	void onStatusChanged(String statusMessage);

    /**
     * Called during an NFC transaction to signal the transaction is ready to processed on a
     * mobile device.
     */
    void onSeePhoneNFC(HashMap nfcHashMap);

	/** Called to allow the user to get the amount the terminal approved for a partial authorization. Send this information to partialAuthDone() */
	void onPromptForPartialAuth(String transactionNumber, HashMap jamParams);

	/** Called when an MP200 sends a progress bar message and the progress bar option has been enabled during configure() */
	void onProgressBarUpdateAvailable(String progressBarTitle, String progressBarMessage, float completionAsPercent);

	/**
	 * Called when receipt data has been received; the data arrives as one string rather than a
	 * parsed map.
	 */
	void onReceiptReceived(String dataReceived);
	/**
	 * Called with the merchant's capabilities as a JSON object, unlike the HashMap used by the
	 * earlier callbacks.
	 */
	void onMerchantCapabilitiesReceived(JSONObject merchantCapabilitiesJSONObject);
	/**
	 * Called with gateway information as a JSON object.
	 */
	void onGatewayInfoReceived(JSONObject gateWayInfoJSONObject);
}
