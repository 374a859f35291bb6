package com.talvilin.middleware.device;

interface ErrorListener {
   void onEventReceived(ErrorType errorType, boolean state);

   void onEventCleared(ErrorType errorType);

   void onReset2();
}
