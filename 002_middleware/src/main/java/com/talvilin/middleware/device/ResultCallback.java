/*
 * Callback contract for device operations: start, completion, failure, cancellation, progress and
 * reset notices, plus card entry mode, text messages, raw responses and received data maps.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.CardEntryMode;

import java.util.HashMap;

public interface ResultCallback 
{
	
	void onStarted(DeviceResponse info);
	void onComplete(DeviceResponse status);
	void onFailed(DeviceResponse error);
	void onCancelled(DeviceResponse cancel);
	void onProgress(DeviceResponse progress);
	void onDeviceInfo(CardEntryMode info);
	void onMessage(DeviceResponse message ,String info);
	void onReset();
	void onResponse(DeviceResponse deviceResponse);
	void onDataReceived(HashMap data);

    
}
