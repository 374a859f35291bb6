/*
 * Listener for UpdateError events being raised with a state flag, then cleared, plus a reset
 * notification.
 */
package com.talvilin.middleware.device;

interface ErrorListener {
   void onEventReceived(UpdateError errorType, boolean state);

   void onEventCleared(UpdateError errorType);

   void onReset2();
}
