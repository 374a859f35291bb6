package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

/**
 * Every method here is abstract, so an implementation passed to UEMiddleware must define all of
 * them, including ones it ignores.
 */
@Keep
public interface UEMiddlewareInterface
{
    void onConnected();
    void onDisconnected();

    // TRANSACTION RELATED CALLBACKS
    void onTransactionComplete (UEMTransactionResult result);                                       // Executes on all transactions regardless of success or failure

    /**
     * Executes when a status bar should be shown on the user interface. Status updates will be
     * received using {@link #onStatusMessage(String)}.
     */
    void onProgressBarUpdateAvailable(String type, String description, float percent);

    /**
     * Gets called when an update/message can be shown on the status bar
     * displayed from #onProgressBarUpdateAvailable
     */
    void onStatusMessage(String message);
    void onStatusChanged (String message);                                                          // Serves as a general update for devices connections as well
    /**
     * final on an interface parameter does not bind implementations; they declare their own
     * modifiers.
     */
    void onSeePhoneNFC(final HashMap<String, String> transInfo);                                   // A17 - This is for if the emv chip reader is waiting for the card.
    /**
     * Spelled onProgessChanged; an implementation must match this spelling exactly to override it.
     */
    void onProgessChanged(TRANS_STATUS progress);
    void onPromptForPartialAuth(String title, final HashMap<String, String> info);                  // If a partial auth response was generated the message call back will include an arraylist with the approved amount, so then the user can be prompted if they wish to accept the amount
    void onReceiptReceived (final String receipt);                                                  // If receipt was printed, the onReceipt callback will include the receipt data


    // DEVICE INTERACTION RELATED CALLBACKS
    public void onFileWriteUpdate(String message);                                                  // A progress update on firmware transfer from PC to MFT.
    public void onDeviceInfoReceived(final HashMap<String, String> deviceInfo);

    /**
     * Executes when a status code other than 00|00 is returned from the MP200 (or SP100).
     */
    void onError(UE_ERROR error);                          // Any statusCode not 00|00 OR AppError internal error.


    /**
     * Signals the end of file processing; per-file progress arrives earlier through
     * onFileWriteUpdate.
     */
    void onFileWriteComplete();         // Executes when all files have been processed OnMessage will display Writing finished
    void onBadCardRead();
}
