/*
 * Lookup tables that turn enum ordinals into small fixed case numbers, so switches over
 * UpdateError and MIDDLEWARE_STATUS read a stable case number rather than depending on each
 * constant's ordinal. A static initializer fills each table once, when the class loads.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.struct.UE_ERROR;

class EnumSwitchMap {
   //$FF: synthetic field
   static final int[] $SwitchMap$com$talvilin$middleware$publicclasses$MIDDLEWARE_STATUS;
   //$FF: synthetic field
   static final int[] errorTypeSwitch;
   //$FF: synthetic field
   static final int[] ueErrorSwitch = new int[UE_ERROR.values().length];


   static {
      // The table is sized by values().length, so every ordinal is a valid index, and slots that
      // are never assigned stay 0.
      errorTypeSwitch = new int[UpdateError.values().length];

      // Each assignment is guarded separately, so a constant missing at runtime leaves only its
      // own slot at 0 and class loading still completes.
      try {
         errorTypeSwitch[UpdateError.TRANSACTION_CANCEL_BUTTON.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         errorTypeSwitch[UpdateError.TRANSACTION_CARD_REMOVED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         errorTypeSwitch[UpdateError.MP200_COMMAND_TIMEOUT.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

      // Built the same way, for example the slot at CHECKING's ordinal holds 3, whatever that
      // ordinal is.
      $SwitchMap$com$talvilin$middleware$publicclasses$MIDDLEWARE_STATUS = new int[MIDDLEWARE_STATUS.values().length];

      try {
         $SwitchMap$com$talvilin$middleware$publicclasses$MIDDLEWARE_STATUS[MIDDLEWARE_STATUS.MIDDLEWARE_NEEDS_UPDATE.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$talvilin$middleware$publicclasses$MIDDLEWARE_STATUS[MIDDLEWARE_STATUS.CASTLES_NEEDS_UPDATE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$talvilin$middleware$publicclasses$MIDDLEWARE_STATUS[MIDDLEWARE_STATUS.CHECKING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

   }
}
