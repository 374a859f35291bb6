/*
 * Android Handler that turns messages from the connection layer into callback calls. msg.what
 * picks the kind of message. State changes become connected, disconnected or error callbacks. Read
 * buffers are decoded by MP200_Decoder, filtered for errors and routed by request code to the
 * device callback, or to the updater callback for write results, read chunks and device resets.
 * Flags held in UEM_Singleton gate each path: isUpdating silences connection errors, ignoreData
 * drops reads, and changeInterface with sentTransOnline decide what happens when a response asks
 * to finish.
 */
package com.talvilin.middleware.protectedclasses;

import android.os.Handler;
import android.os.Message;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexDump;

import java.util.HashMap;

class MP200_DataHandler extends Handler {
    private final String TAG = MP200_DataHandler.class.getSimpleName();
    private final MP200_DeviceInterface callback;
    private final OnLog logger;
    /**
     * Not final, because setUpdater can replace it after construction; it stays null until a
     * non-null updater is supplied, and the write-result, read-chunk and device-reset paths all
     * call it.
     */
    private MP200_UpdaterInterface cb_update;
    /**
     * Receives the error carried by any exception caught in handleRead other than NO_ERROR_FINISH,
     * always with false as the second argument.
     */
    private final MP200_ErrorStream ecb;

    MP200_DataHandler(MP200_DeviceInterface callback, OnLog
            logger, MP200_UpdaterInterface cb_update,
                      MP200_ErrorStream ecb) {
        super();
        this.ecb = ecb;
        this.callback = callback;
        this.logger = logger;

        if (cb_update != null)
            this.cb_update = cb_update;
    }

    /**
     * Returns a new array holding all of A followed by the first len bytes of B; for example, A of
     * 3 bytes and len 2 give 5 bytes, and a len larger than B.length makes arraycopy throw.
     */
    private byte[] concat(byte[] A, byte[] B, int len) {

        int aLen = A.length;
        byte[] C = new byte[aLen + len];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, len);
        return C;
    }

    /**
     * Counts consecutive read messages dropped while UEM_Singleton.ignoreData is true; it goes
     * back to 0 on the next read that is processed.
     */
    private int ignorecount = 0;

    /**
     * Created lazily by the log helpers on first use, wrapping the logger given to the
     * constructor.
     */
    private UELogP logs;

    /**
     * Handles received messages from connection class.
     */
    public void handleMessage(Message msg) {
        // msg.what codes: 1 is a state change with the state in arg1, 2 a read with the byte count
        // in arg1 and the buffer in obj, 3 a write, 4 a device name String in obj, 5 a toast, 6
        // connection failed and 7 connection lost; other codes are ignored.
        switch (msg.what) {
            case 1: // state change
                int state = msg.arg1;
                log("State Change..");
                log2("State Change..");
                // States 0 and 6 report CONNECTION_FAILED and states -3 and 7 report
                // CONNECTION_LOST. Only state 7 passes false as the second onError argument. State
                // 0 skips disconnected(), while -3, 6 and 7 call it first.
                switch (state) {
                    case 0:
                        log("..Disconnected");
                        if (!UEM_Singleton.isUpdating)
                            callback.onError(SOME_ERROR.CONNECTION_FAILED, true);
                        break;
                    case -1:
                        log("..Connecting");
                        break;
                    case -2:
                        log("..Connected");
                        log2("Connected..");
                        callback.connected();
                        break;
                    case -3:
                        callback.disconnected();
                        if (!UEM_Singleton.isUpdating)
                            callback.onError(SOME_ERROR.CONNECTION_LOST, true);
                        log("Connection Failed");
                        break;
                    case 6:
                        callback.disconnected();
                        if (!UEM_Singleton.isUpdating)
                            callback.onError(SOME_ERROR.CONNECTION_FAILED, true);
                        log("Connection Failed");
                        break;
                    case 7:
                        callback.disconnected();
                        if (!UEM_Singleton.isUpdating)
                            callback.onError(SOME_ERROR.CONNECTION_LOST, false);
                        log("Connection Lost");
                        break;
                    default:
                        log2("State Unknown" + state);
                        break;
                }
                break;
            case 3: // write
                log2(TAG, "Written, waiting for read");
                break;
            case 2: // read
                log2(TAG, "Message Read");
                // While ignoreData is set, the first dropped read triggers onIgnoreTheData, the
                // second triggers onRestartTransaction, and later ones are only logged; three
                // dropped reads give counts 1, 2 and 3.
                if (!UEM_Singleton.ignoreData) {
                    ignorecount = 0;
                    handleRead(msg);
                } else {
                    ignorecount++;
                    log2
                            ("Got data after a disconnect and ignoreData is true. \nMessage ignored, sending cancel trans, may result in Host Error message.");
                    switch (ignorecount) {
                        case 1:
                            callback.onIgnoreTheData();
                            break;
                        case 2:
                            log2("Got message back after sending " +
                                    "cancel, ok to restart transaction");
                            callback.onRestartTransaction();
                            break;
                        default:
                            log2("Still ignoring.." + ignorecount);
                            break;
                    }
                }
                break;
            case 4: // device name
                String name = (String) msg.obj;
                log("Device Name " + name);
                break;
            case 5: // toast
                log("Message Toast");
                break;
            // Top-level codes 7 and 6 are handled exactly like connection states 7 and 6 above.
            case 7: // connection lost
                callback.disconnected();
                if (!UEM_Singleton.isUpdating)
                    callback.onError(SOME_ERROR.CONNECTION_LOST, false);
                log("Connection Lost");
                break;
            case 6: // connection failed
                callback.disconnected();
                if (!UEM_Singleton.isUpdating)
                    callback.onError(SOME_ERROR.CONNECTION_FAILED, true);
                log("Connection Failed");
                break;
        }
    }

    /**
     * Replaces the hex value under key "50" with its ASCII decoding, in the same map it returns; a
     * map without "50" comes back unchanged.
     */
    private HashMap<String, String> fixTag50(HashMap<String, String> tagData) {
        log("Fixing 50");
        if (tagData.containsKey("50")) {
            tagData.put("50", HexDump.hexToAscii(tagData.get("50")));

        }
        return tagData;
    }

    /**
     * Processes read messages from connection class.
     */
    private void handleRead(Message msg) {
        MP200_Decoded response = null;
        // arg1 only gates processing; the whole obj buffer goes to the decoder and is not cut to
        // arg1 bytes.
        int bytes = msg.arg1;
        if (bytes > 0) {
            byte[] buffer = (byte[]) msg.obj;
            try {
                response = decodeAndFilter(buffer);
            } catch (MP200_BaseMiddlewareException e) {
                // NO_ERROR_FINISH comes from determineHasError when the response asks to finish
                // (doFinish). It is treated as a normal ending, not reported as an error.
                if (e.getMiddlewareError() == SOME_ERROR.NO_ERROR_FINISH) {
                    e.printStackTrace();
                    log("Let the transaction finish");
                    log2("Change interface? " + UEM_Singleton
                            .changeInterface);

                    log2("Sent Trans Online?" + UEM_Singleton.sentTransOnline);

                    // The condition reduces to changeInterface || !sentTransOnline. The tags
                    // handed over are the map that MP200_Decoded.parseTags last stored in
                    // UEM_Singleton.authTags.
                    if (UEM_Singleton.changeInterface || (!UEM_Singleton.changeInterface && !UEM_Singleton.sentTransOnline)) {
                        log2("ChangeInterface is true");
                        callback.onChangeInterfaceFromContactless(UEM_Singleton.authTags);
                    } else {
                        log2("Change interface false");
                    }
                } else {
                    log2("Skipped reading message for error - " + e.getMiddlewareError().text);
                    ecb.onError(e.getMiddlewareError(), false);
                }
                return;
            }

            // A null response was already reported, consumed or handled inside decodeAndFilter.
            if (response == null) {
                return;
            }

            // Only responses from the Object[] branch of decodeAndFilter get here as write
            // results, because on the plain branch checkWriteReadResult consumes them and null is
            // returned. A writeResult of 0 counts as success.
            if (response.isWriteResult()) {
                if (response.getWriteResult() == 0) {
                    cb_update.writeOK(true);
                } else {
                    cb_update.writeOK(false);
                }
                return;
            }

            int req = response.getReq();
            UEM_Singleton singelton = UEM_Singleton.getInstance();
            // Runs before processResponse so the singleton's fallback flag and reason are current
            // when the response callbacks fire.
            checkForFallback(response, req, singelton);
            processResponse(req, response);
        }
    }

    /**
     * Request codes: -1337 is a magnetic swipe, 42/43 ICC approve/decline, 44/45 NFC
     * approve/decline, 52 to 54 go online, 46 see phone, and 242 delivers the device-details map;
     * 0 is only logged.
     */
    private void processResponse(int req, MP200_Decoded response) {
        switch (req) {
            case 0:
                log2("Read or write result");
                break;
            case -1337:
                callback.onMagSwipeComplete();
                break;
            case 42:
                callback.onIccOfflineApproval(response);
                break;
            case 43:
                callback.onIccOfflineDecline(response);
                break;
            case 44:
                callback.onNfcOfflineApproval(response);
                break;
            case 45:
                callback.onNfcOfflineDecline(response);
                break;
            case 52:
                callback.goOnline(response);
                break;
            case 53:
                callback.goOnline(response);
                break;
            case 54:
                callback.goOnline(response);
                break;
            case 46:
                callback.onSeePhoneNFC(response);
                break;
            case 242:
                callback.onDeviceDetailsReceived(response.getTagData());
                break;
            default:
                log2("Unknown Response, cannot process yet: " + req);
                break;
        }
    }

    /**
     * For a fallback response, request 53 also gets enableFallbackTransaction with "noapps", but
     * every fallback then sets the singleton reason to "noread". A non-fallback response clears
     * the singleton flag.
     */
    private void checkForFallback(MP200_Decoded response, int req, UEM_Singleton singleton) {
        log2("Is Fallback? " + response.isFallback());
        if (response.isFallback()) {
            switch (req) {
                case 53:
                    log2(TAG, "Transaction is a Fallback!");
                    callback.enableFallbackTransaction(response, "noapps");
                    break;
                default:
                    break;
            }
            log2(TAG, "Transaction is a Fallback here!, no read");
            singleton.setFallbackReason("noread");
        } else {
            singleton.isFallback(false);
        }
    }

    /**
     * The decoder returns null, an MP200_Decoded, an Object[] pairing a response with its entry
     * mode, or a SOME_ERROR. Only the plain MP200_Decoded branch goes through determineHasError. A
     * SOME_ERROR either gets a callback from handleError, giving null here, or turns into a thrown
     * exception.
     */
    private MP200_Decoded decodeAndFilter(byte[] buffer) throws MP200_BaseMiddlewareException {
        log2("Trying to decode and filter MP200 response");
        Object ob = null;
        MP200_Decoded response = null;
        MP200_Decoder decoder = new MP200_Decoder();
        ob = decoder.decodeMessage(buffer);

        if (ob == null) {
            log("Error decoding, MP200 response is null or error handled");
            return null;
        }

        if (ob instanceof MP200_Decoded) {
            response = (MP200_Decoded) ob;

            if (determineHasError(response)) {
                return null;
            } else {
                return response;
            }
        } else if (ob instanceof Object[]) {
            Object[] o = (Object[]) ob;
            // The casts expect element 0 to be the response and element 1 its entry mode; other
            // content throws ClassCastException.
            response = (MP200_Decoded) o[0];
            UEMConstants.ENTRY_MODE entryMode = (UEMConstants.ENTRY_MODE) o[1];
            log("Entry Mode Revealed: " + entryMode);
            callback.onEntryMethodRevealed(entryMode);
            return response;
        } else if (ob instanceof SOME_ERROR) {
            log("Error decoding MP200 response: " + ((SOME_ERROR) ob).text);
            handleError((SOME_ERROR) ob);
            return null;
        }

        return null;
    }

    /**
     * Device reset goes to the updater. The five cancel-type errors go to onTransactionCancelled,
     * and low battery to onError with true. The listed device errors are rethrown as exceptions
     * carrying the same error, and any other error is wrapped as UNHANDLED_ERROR with the error in
     * the message.
     */
    private void handleError(SOME_ERROR error) throws MP200_BaseMiddlewareException {
        log(TAG + ", handleError()", "ErrorText = " + error.text);
        switch (error) {
            case MP200_DEVICE_RESET:
                cb_update.onRebootHappening();
                break;
            case MP200_TRANSACTION_ERROR:
            case TRANSACTION_CARD_ERROR:
            case TRANSACTION_CANCEL_BUTTON:
            case TRANSACTION_CARD_REMOVED:
            case MP200_COMMAND_TIMEOUT:
                callback.onTransactionCancelled(error);
                break;
            case LOW_BATTERY:
                callback.onError(error, true);
                break;
            case INVALID_MAG_STRIPE:
            case SECURITY_ERROR:
            case LRC_ERROR_B:
            case INVALID_COMMAND:
            case INVALID_PARAMETER:
            case INVALID_FILE:
            case UNKNOWN_B_ERROR:
            case UNKNOWN_F_ERROR:
            case UNKNOWN_A_ERROR:
            case MP200_SYSTEM_ERROR:
            case MP200_TAMPERED:
                throw new MP200_BaseMiddlewareException(error);
            default:
                throw new MP200_BaseMiddlewareException(SOME_ERROR.UNHANDLED_ERROR,
                        "Unhanded error: " + error);
        }

    }

    /**
     * Checks run in order: null, finish, write/read result, error flag, not decoded. Finish must
     * come before the isDecoded check, because parseTags with at most one tag sets doFinish
     * without setting isDecoded, so those responses would otherwise be reported as
     * ERROR_DECODING_MP200.
     */
    private boolean determineHasError(MP200_Decoded response)
            throws MP200_BaseMiddlewareException {

        if (response == null) {
            log("MP200 Response not decoded");
            callback.onError(SOME_ERROR.ERROR_DECODING_MP200, false);
            return true;
        } else if (response.doFinish()) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.NO_ERROR_FINISH, "finish contactless");
        }
        // Write and read results are passed to the updater here, and returning true makes
        // decodeAndFilter return null so handleRead does nothing more with them.
        if (checkWriteReadResult(response)) {
            return true;
        }

        if (response.hasError()) {
            log("MP200 Resposne has Error..");
            callback.onError(response.getErrorReason(), false);
            return true;
        }

        if (!response.isDecoded()) {
            log2(TAG + " MP200 Response not decoded");
            callback.onError(SOME_ERROR.ERROR_DECODING_MP200, false);
            return true;
        }
        return false;
    }

    /**
     * isWriteResult is checked first; it is also true for any non-read response while
     * UEM_Singleton.isUpdating, whereas read chunks carry offset, data and a last-chunk flag to
     * onChunkReceived.
     */
    private boolean checkWriteReadResult(MP200_Decoded response) {
        log2("checkWriteReadResult");
        if (response.isWriteResult()) {
            log2("Is write result");
            if (response.getWriteResult() == 0) {
                cb_update.writeOK(true);
            } else {
                cb_update.writeOK(false);
            }
            return true;
        } else if (response.isReadResult()) {
            log2("is read result");
            cb_update.onChunkReceived(response.getOffset(), response.getData(), response.isLastChunk());
            return true;
        } else {
            return false;
        }

    }

    /**
     * The log and log2 helpers forward to UELogP's log and log2; the one-argument forms use this
     * class's simple name as the tag.
     */
    private void log(String text) {
        if (logs == null) {
            logs = new UELogP(logger);
        }
        logs.log(getClass().getSimpleName(), text);
    }

    private void log2(String text) {
        if (logs == null) {
            logs = new UELogP(logger);
        }
        logs.log2(getClass().getSimpleName(), text);
    }

    private void log(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(logger);
        }
        logs.log(tag, text);
    }

    private void log2(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(logger);
        }
        logs.log2(tag, text);
    }

    /**
     * Replaces the updater used for write results, read chunks and reset notifications; it can be
     * called at any time after construction.
     */
    void setUpdater(MP200_UpdaterInterface cb_updater) {
        this.cb_update = cb_updater;
    }

}
