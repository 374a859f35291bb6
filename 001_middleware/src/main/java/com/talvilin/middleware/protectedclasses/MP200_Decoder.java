/*
 * Decodes one framed reply from the device. It turns the raw bytes into hex text, trims the text
 * to the length named by the two-byte prefix, checks the trailing checksum byte, and sorts the
 * payload by its first byte. Results come back as a plain Object: an MP200_Decoded, an Object[]
 * pairing one with an entry mode, a SOME_ERROR, or null. Callers must test which one they got.
 * Replies that start with two zero bytes are told apart by reading flags on UEM_Singleton, and one
 * of those flags is cleared here.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexUtil;

class MP200_Decoder {
    /**
     * Tag "MP200_Decoder" used by the one-argument log helpers; the two-argument overloads take
     * their own tag.
     */
    private final String TAG = MP200_Decoder.class.getSimpleName();
    /**
     * Built from the UEM_Singleton logger on the first log call and reused afterwards; all four
     * log helpers share it.
     */
    private UELogP logs;

    MP200_Decoder() {
    }

    /**
     * The buffer must hold at least as many bytes as the length prefix declares, or substring
     * throws; bytes past that length are ignored.
     */
    protected Object decodeMessage(final byte[] buffer) {
        log2("decode Message");
        final String data = convertToString(buffer);
        final int len = getLength(data);
        // Keeps the 4-character prefix plus len bytes. For example, prefix "0003" gives 10
        // characters: prefix, two payload bytes and one checksum byte.
        String messageData = data.substring(0, len * 2 + 4);
        log2(TAG, "DataRead = " + messageData);

        MP200_Decoded response = null;
        // The last kept byte is the checksum sent by the device.
        String thelrc = messageData.substring(messageData.length() - 2);
        // Only a zero length field leaves exactly four characters; then no checksum is checked and
        // the prefix stays in the text passed on.
        if (messageData.length() > 4) {
            // The checksum is computed over the payload bytes only, between the prefix and the
            // trailing checksum byte.
            String lrcCalc = Integer.toHexString(MP200_MSGFormatter.calculateCRC(MP200_MSGFormatter.h2ba(messageData.substring(4, messageData.length() - 2))));
            // Only the low byte of the computed value is compared; a one-digit hex result skips
            // the trimming and is parsed as it is.
            if (lrcCalc.length() >= 2)
                lrcCalc = lrcCalc.substring(lrcCalc.length() - 2, lrcCalc.length()).toUpperCase();
            int thelrcint = HexUtil.hexToInt(thelrc);
            int lrcintCalc = HexUtil.hexToInt(lrcCalc);
            // strip the length prefix and the trailing LRC byte
            messageData = messageData.substring(4);
            messageData = messageData.substring(0, messageData.length() - 2);
            // On a mismatch the payload is still tried as a device error frame; anything else is
            // dropped as null rather than decoded.
            if (lrcintCalc != thelrcint) {
                SOME_ERROR err = checkError(messageData);
                if (err != null)
                    return err;
                return null;
            }
        }
        return handleTransactionData(messageData);
    }

    /**
     * The first payload byte picks the result kind; unmatched bytes go to error parsing and then
     * to the handling of replies that start with two zero bytes.
     */
    private Object handleTransactionData(String messageData) {
        MP200_Decoded response = null;
        log2("handleTransactionData() "+messageData);
        int cmd = -1;

        try {
            // The hex text of the first byte is parsed as decimal, so byte 0x42 gives 42 and
            // matches its case; a byte with letters, such as A0, leaves cmd at -1 and falls
            // through.
            cmd = Integer.parseInt(getCmd(messageData, 1));
            log2("CMD = " + cmd);
        } catch (NumberFormatException ignored) {
        }
        UEMConstants.ENTRY_MODE entryMode = UEMConstants.ENTRY_MODE.NONE;
        switch (cmd) {
            case 42:
                log2(TAG, "Message is 42 - Offline Approved");
                // Each decoded case drops the first byte (two hex characters) and hands the rest
                // to MP200_Decoded.
                response = new MP200_Decoded(42, messageData.substring(2));
                return response;
            case 43:
                log2(TAG, "Message is 43 - Online Declined");
                response = new MP200_Decoded(43, messageData.substring(2));
                return response;
            case 44:
                log2(TAG, "Message is 44 - NFC Approved");
                response = new MP200_Decoded(44, messageData.substring(2));
                return response;
            case 45:
                log2(TAG, "Message is 45 - NFC Declined");
                response = new MP200_Decoded(45, messageData.substring(2));
                // The entry mode comes from tag 9F39 when it is present; without it the bare
                // response is returned, so callers must handle both shapes.
                if (response.getTagData().containsKey("9F39")) {
                    entryMode = getEntryMode((String) response.getTagData().get("9F39"));
                    return new Object[]{response, entryMode};
                } else {
                    return response;
                }
            case 46:
                log2(TAG, "Message is 46 - NFC See Phone");
                // A see-phone prompt returns null, the same as an undecodable frame.
                return null;
            case 52:
                log2(TAG, "Message is 52 - Chip Dipped");
                // Chip and swipe use fixed entry modes and, unlike the tag path, do not update
                // UEM_Singleton.entryMethod here.
                entryMode = UEMConstants.ENTRY_MODE.ICC_CONTACT;
                response = new MP200_Decoded(52, messageData.substring(2));
                return new Object[]{response, entryMode};
            case 53:
                log2(TAG, "Message is 53 - MSR Swiped");
                entryMode = UEMConstants.ENTRY_MODE.SWIPED;
                response = new MP200_Decoded(53, messageData.substring(2));
                return new Object[]{response, entryMode};
            case 54:
                log2(TAG, "Message is 54 - Contactless Tap "+messageData.substring(2));
                response = new MP200_Decoded(54, messageData.substring(2));
                if (response.getTagData().containsKey("9F39")) {
                    entryMode = getEntryMode((String) response.getTagData().get("9F39"));
                    return new Object[]{response, entryMode};
                } else {
                    return response;
                }
        }

        // Any other first byte is tried as an A0, B or F error frame before zero-command handling.
        SOME_ERROR error = checkError(messageData);
        if (error != null) return error;

        // None of the related entry mode data found!
        String str_cmd = getCmd(messageData, 2);
        // Only replies starting with two zero bytes are decoded further; any other unmatched
        // payload returns null.
        if (str_cmd.equals("0000")) {

            // A swipe recorded earlier turns every zero-command reply into a fixed MSR marker with
            // code -1337.
            if (UEM_Singleton.entryMethod == UEMConstants.ENTRY_MODE.SWIPED) {
                response = new MP200_Decoded(-1337, "MSR");
                return response;
            }

            // During file reads the reply length picks the result kind; str_cmd is "0000" here, so
            // each parsed code is 0.
            if (UEM_Singleton.isReadingFile) { // Running a response.. Decode and handle as necessary.
                log2("Is reading file.., data.length = " + messageData.length());
                switch(messageData.length()) {
                    case 4: //4 = "0000"
                        String success = str_cmd.substring(2);
                        response = new MP200_Decoded(Integer.parseInt(success), messageData, "WriteOK");
                        return response;
                    // Five characters is an odd hex length, reported as WriteResult with code 0.
                    case 5:
                        String successx = str_cmd.substring(2);
                        response = new MP200_Decoded(Integer.parseInt(successx), messageData, "WriteResult");
                        return response;
                    default:
                        //more data.. Let's assume that we're reading some EMV Data..
                        messageData = messageData.substring(4);
                        response = new MP200_Decoded(Integer.parseInt(str_cmd.substring(2)), messageData, true, false);
                        return response;
                }

            } else if (messageData.length() >=6){ // We must be receiving data coming directly from the device (not a response)
                if(UEM_Singleton.isReceivingDeviceInfo) { // device info is told apart from other data by this flag
                    // The flag is cleared before decoding, so only one qualifying reply is treated
                    // as device info, marked with code 242.
                    UEM_Singleton.isReceivingDeviceInfo = false;
                    log2("This could be a device info.. ");
                    messageData = messageData.substring(4);
                    response = new MP200_Decoded(242, messageData);
                    return response;
                } else {
                    // Other unsolicited data drops the two zero bytes and is decoded with code 0.
                    messageData = messageData.substring(4);
                    String success = str_cmd.substring(2);
                    response = new MP200_Decoded(Integer.parseInt(success), messageData, true, false);
                    return response;
                }
            } else {// WriteOK or WriteResult ??
                // Four or five characters outside a file read become a WriteResult with code 0.
                String success = str_cmd.substring(2);
                response = new MP200_Decoded(Integer.parseInt(success), messageData, "WriteResult");
                return response;
            }

        }

        // Still null here, because the two-byte command was not "0000".
        return response;
    }

    /**
     * The tag text must be decimal digits, or parseInt throws NumberFormatException, which is not
     * caught here; for example, "05" gives 5 and ICC_CONTACT, and "07" gives ICC_CTLS.
     */
    private UEMConstants.ENTRY_MODE getEntryMode(final String s) {
        int entry = Integer.parseInt(s);
        UEMConstants.ENTRY_MODE entrymode;
        switch (entry) {
            case 0x01: // manual
            case 0x02: // MSR
            case 0x50: // Chip fallback swiped
            case 0x5A: // Magnetic strip
                entrymode = UEMConstants.ENTRY_MODE.SWIPED;
                break;
            case 0x05: // Chip entered via contact
            case 95: // Chip fallback Manual
                entrymode = UEMConstants.ENTRY_MODE.ICC_CONTACT;
                break;
            case 0x07: // chip via contactless/android NFC
                entrymode = UEMConstants.ENTRY_MODE.ICC_CTLS;
                break;
            case 0x5B: // contactless ios
                entrymode = UEMConstants.ENTRY_MODE.MSD_CTLS;
                break;
            default:
                log("Entry Mode " + entry + " unknown");
                entrymode = UEMConstants.ENTRY_MODE.UNKNOWN;
                break;
        }
        // Every call records the result, UNKNOWN included; a stored SWIPED later turns
        // zero-command replies into the MSR marker.
        UEM_Singleton.entryMethod = entrymode;
        return entrymode;
    }

    /**
     * Needs at least four characters, or substring throws; for example, "A003" gives err 3 and
     * TRANSACTION_CARD_ERROR.
     */
    private SOME_ERROR checkError(final String data) {
        final String cmd = getCmd(data, 2);
        int err = -1;
        try {
            // Digit-only pairs are read as decimal, so "10" gives 10, not 16; pairs with letters
            // fall back to MP200_MSGFormatter.hexToInt.
            err = Integer.parseInt(data.substring(2, 4));
        } catch (Exception e) {
            err = MP200_MSGFormatter.hexToInt(data.substring(2, 4));
        }

        SOME_ERROR ue = null;

        // A-errors need the exact first byte A0, while B and F match on the first hex digit only;
        // anything else returns null.
        if (cmd.startsWith("A0")) {
            ue = getAError(err);
        } else if (cmd.startsWith("B")) {
            ue = getBError(err);
        } else if (cmd.startsWith("F")) {
            ue = getFError(err);
        }

        return ue;
    }

    /**
     * Every branch sets ue, so a result is never null; unlisted codes give UNKNOWN_F_ERROR.
     */
    private SOME_ERROR getFError(final int fE) {
        String error = "Unknown Error";
        SOME_ERROR ue = null;
        switch (fE) {
            case 0: {
                error = "F0|MP200 System Error";
                ue = SOME_ERROR.MP200_SYSTEM_ERROR;
                break;
            }
            case 1: {
                error = "F1|Low Battery";
                ue = SOME_ERROR.LOW_BATTERY;
                break;
            }
            case 2: {
                error = "F2|MP200 Tampered";
                ue = SOME_ERROR.MP200_TAMPERED;
                break;
            }
            case 3: {
                error = "F3|MP200 Device Resetting";
                ue = SOME_ERROR.MP200_HOST_CANCEL;
                break;
            }
            case 4: {
                error = "F4|MP200 Device Resetting";
                ue = SOME_ERROR.MP200_DEVICE_RESET;
                break;
            }
            default: {
                error = "UNCAUGHT F-ERROR FROM MP200";
                ue = SOME_ERROR.UNKNOWN_F_ERROR;
                break;
            }
        }
        log(error);
        return ue;
    }

    /**
     * Unlisted codes give UNKNOWN_B_ERROR, and the message is written through both log2 and log.
     */
    private SOME_ERROR getBError(final int bE) {
        String error = "Unknown Error";
        SOME_ERROR ue = null;
        switch (bE) {

            case 0x00: {
                error = "B0|Security Error";
                ue = SOME_ERROR.SECURITY_ERROR;
                break;
            }
            case 0x01: {
                error = "B1|Command timeout";
                ue = SOME_ERROR.MP200_COMMAND_TIMEOUT;
                break;
            }
            case 0x02: {
                error = "B2|Command checksum (LRC) fail";
                ue = SOME_ERROR.LRC_ERROR_B;
                break;
            }
            case 0x03: {
                error = "B3|Invalid command";
                ue = SOME_ERROR.INVALID_COMMAND;
                break;
            }
            case 0x04: {
                error = "B4|Invalid Parameter";
                ue = SOME_ERROR.INVALID_PARAMETER;
                break;
            }
            case 0x0B: { //File read error
                error = "B11|Invalid File";
                ue = SOME_ERROR.INVALID_FILE;
                break;
            }
            default: {
                error = "UNCAUGHT B-ERROR FROM MP200";
                ue = SOME_ERROR.UNKNOWN_B_ERROR;
                break;
            }
        }
        log2(error);
        log(error);
        return ue;
    }

    /**
     * Unlisted codes give UNKNOWN_A_ERROR, so the result is never null.
     */
    private SOME_ERROR getAError(final int aE) {
        String error = "unknown error";
        SOME_ERROR ue = null;
        switch (aE) {
            case 0x00: {
                error = "A0|Transaction Error";
                ue = SOME_ERROR.MP200_TRANSACTION_ERROR;
                break;
            }
            case 0x01: {
                error = "A1|Transaction timeout over 65 seconds";
                ue = SOME_ERROR.MP200_COMMAND_TIMEOUT;
                break;
            }
            case 0x02: {
                error = "A2|Transaction terminated by pressing Cancel button";
                ue = SOME_ERROR.TRANSACTION_CANCEL_BUTTON;
                break;
            }
            case 0x03: {
                error = "A3|Transaction terminated (card error)";
                ue = SOME_ERROR.TRANSACTION_CARD_ERROR;
                break;
            }
            case 0x04: {
                error = "A4|Transaction terminated (card removed)";
                ue = SOME_ERROR.TRANSACTION_CARD_REMOVED;
                break;
            }
            case 0x05: {
                error = "A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)";
                ue = SOME_ERROR.INVALID_MAG_STRIPE;
                break;
            }
            default: {
                error = "UNCAUGHT A-ERROR FROM MP200";
                ue = SOME_ERROR.UNKNOWN_A_ERROR;
                break;
            }
        }
        log(error);
        return ue;
    }


    /**
     * Returns the first val bytes as 2×val hex characters and throws if data is shorter.
     */
    private String getCmd(final String data, final int val) {
        return data.substring(0, val * 2);
    }

    /**
     * All offsets in this class count two hex characters per byte of this text.
     */
    private String convertToString(final byte[] buffer) {
        return MP200_MSGFormatter.bytesToHex(buffer);
    }

    /**
     * The first four hex characters (two bytes) count the payload bytes plus the checksum byte,
     * not the prefix itself.
     */
    private int getLength(final String data) {
        final String length = data.substring(0, 4);
        return MP200_MSGFormatter.hexToInt(length);
    }


    /**
     * Each helper builds the shared UELogP on first use; log and log2 forward to the matching
     * UELogP method.
     */
    private void log(final String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log(TAG, text);
    }

    protected void log2(final String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(TAG, text);
    }

    /**
     * The TAG parameter shadows the field, so the caller picks the tag.
     */
    private void log(final String TAG, final String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log(TAG, text);
    }

    protected void log2(final String TAG, final String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(TAG, text);
    }



}
