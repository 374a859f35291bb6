/*
 * Declares the callback set a device listener implements: it extends ResultCallback with hooks for
 * received data, sent bytes, errors, status and result maps, messages, and lifecycle signals such
 * as init, ready, pause, cancel and finish.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface DeviceEvents extends ResultCallback {
   void onDataReceived(byte[] data);

   void onEventReceived(UpdateError errorType, boolean state);

   void onError(UE_ERROR error);

   void onStatusMap(HashMap status);

   void onReady();

   void onFinish();

   void onBytesSent(byte[] bytes);

   void onResultMap(HashMap result);

   void onCancel();

   void onPause();

   void onMessage(String message);

   void onDeviceEvent(UpdateError errorType);

   void onInit();
}
