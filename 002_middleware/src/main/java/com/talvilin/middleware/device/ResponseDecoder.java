/*
 * Decodes one length-prefixed frame from the MP200 device into a result object. decodeMessage
 * hex-encodes the bytes, trims them to the declared length, checks the trailing LRC byte, and
 * passes the payload to handleTransactionData2. That method picks the result from the first byte:
 * a DeviceResponse, an Object[] pairing a DeviceResponse with a CardEntryMode, an UpdateError from
 * parseMp200Error, or null. Parsing reads and writes static SdkState fields (entryMethod,
 * isReadingFile, isReceivingDeviceInfo), so the same payload can decode differently depending on
 * earlier frames and caller flags.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.CardEntryMode;
import com.talvilin.middleware.struct.HexUtil;

/**
 * Takes the byte array returned from the MP200 device and does something with it, depending on what it is.
 *
 */
class ResponseDecoder {

    /**
     * Tag passed with every message from logError and logInfo; logWithTag takes its own tag
     * instead.
     */
    private final String logTag = ResponseDecoder.class.getSimpleName();
    /**
     * Created by whichever log method runs first, with the listener SdkState holds at that moment,
     * and never recreated afterwards.
     */
    private TraceLogger logger;

    /**
     * Main decoding entry point.
     *
     * @param inBytes The byte[] containing the data returned from the device as the result of an interaction with it
     * @return an {@link Object} containing the device data that was deciphered, or null.
     */
    protected Object decodeMessage(byte[] inBytes) {
        logInfo("decode Message");
        Object retObj = null;
        //check resp length
        String dataRead = toHex(inBytes);
        // The length counts the bytes after the two-byte prefix, including the LRC byte. The trim
        // drops anything beyond it: a length of 3 keeps 4 + 6 = 10 hex characters, which are the
        // prefix, two payload bytes and the LRC.
        int readLength = readLength(dataRead);
        dataRead = dataRead.substring(0, 4 + readLength * 2);
        logWithTag(logTag, "DataRead = " + dataRead);
        String LRC = dataRead.substring(dataRead.length() - 2);
        String computedLRC = "";
        // With a declared length of zero the frame is only the prefix, so no LRC check runs and
        // those four prefix characters go to handleTransactionData2 as the payload.
        if (dataRead.length() > 4) {
            // The checksum covers only the bytes between the prefix and the LRC byte.
            computedLRC = Integer.toHexString(HexUtils.checksum(HexUtils.hexToBytes(dataRead.substring(4, dataRead.length() - 2))));
            // check LRC
            if (computedLRC.length() >= 2) {
                // Only the low byte (last two hex digits) of the computed checksum is compared.
                // Both sides are then compared as ints, so letter case does not matter.
                computedLRC = computedLRC.substring(computedLRC.length() - 2, computedLRC.length()).toUpperCase();
            }
            int deviceLRC = HexUtil.hexToInt(LRC);
            int compLRC = HexUtil.hexToInt(computedLRC);
            // Prefix and LRC are stripped so later parsing sees the payload starting at its
            // command byte.
            dataRead = dataRead.substring(4);
            dataRead = dataRead.substring(0, dataRead.length() - 2);
            // On a mismatch the payload may still be an MP200 error report, so that UpdateError is
            // returned instead of discarding the frame.
            if (compLRC != deviceLRC) {
                // LRC does not match.

                retObj = parseMp200Error(dataRead);
                if (retObj != null) {
                    return retObj;
                }
                logError("LRC mismatch, frame discarded");
                return null;
            }

        }

        retObj = handleTransactionData2(dataRead);

        return retObj;
    }

    /**
     * Dispatches on the first payload byte read as a decimal number, so byte 42 gives 42. A byte
     * with hex letters, such as A0, throws and becomes -1, which lands in default. Each listed
     * command wraps the payload after that byte in a DeviceResponse. The payload must hold at
     * least one byte, and default needs two.
     */
    private Object handleTransactionData2(String tlvData) {
        logInfo("handleTransactionData() " + tlvData);
        Object retObj = null;
        int cmd = -1;
        try {
            cmd = Integer.parseInt(hexPrefix(tlvData, 1));
            logInfo("CMD = " + cmd);
        } catch (NumberFormatException nfe) {
            cmd = -1;
        }
        CardEntryMode entryMode = CardEntryMode.NONE;
        switch (cmd) {
            case 42:
                logWithTag(logTag, "Message is 42 - Offline Approved");
                return new DeviceResponse(42, tlvData.substring(2));
            case 43:
                logWithTag(logTag, "Message is 43 - Online Declined");
                return new DeviceResponse(43, tlvData.substring(2));
            case 44:
                logWithTag(logTag, "Message is 44 - NFC Approved");
                return new DeviceResponse(44, tlvData.substring(2));
            case 45:
                logWithTag(logTag, "Message is 45 - NFC Declined");
                DeviceResponse devResp = new DeviceResponse(45, tlvData.substring(2));
                // Tag 9F39 determines the entry mode. When present, the caller gets an Object[] of
                // response and mode; otherwise it gets the bare DeviceResponse.
                if (devResp.getTags().containsKey("9F39")) {
                    entryMode = resolveEntryMode((String) devResp.getTags().get("9F39"));
                    return new Object[]{devResp, entryMode};
                }
                return devResp;
            case 46:
                logWithTag(logTag, "Message is 46 - NFC See Phone");
                // Command 46 yields null, the same value the caller gets for a discarded or
                // unrecognised frame.
                retObj = null;
                break;
            case 52:
                logWithTag(logTag, "Message is 52 - Chip Dipped");
                // The entry mode is fixed here, and SdkState.entryMethod is left unchanged, unlike
                // the 9F39 path through resolveEntryMode.
                entryMode = CardEntryMode.ICC_CONTACT;
                devResp = new DeviceResponse(52, tlvData.substring(2));
                return new Object[]{devResp, entryMode};
            case 53:
                logWithTag(logTag, "Message is 53 - MSR Swiped");
                entryMode = CardEntryMode.SWIPED;
                devResp = new DeviceResponse(53, tlvData.substring(2));
                return new Object[]{devResp, entryMode};
            case 54:
                logWithTag(logTag, "Message is 54 - Contactless Tap " + tlvData.substring(2));
                devResp = new DeviceResponse(54, tlvData.substring(2));
                if (devResp.getTags().containsKey("9F39")) {
                    entryMode = resolveEntryMode((String) devResp.getTags().get("9F39"));
                    return new Object[]{devResp, entryMode};
                }
                return devResp;
            default:
                // Error reports take priority over the 0000 handling below.
                retObj = parseMp200Error(tlvData);

                if (retObj != null) {
                    return retObj;
                }
                String slot = hexPrefix(tlvData, 2);
                // Only a 0000 prefix is handled further; any other unrecognised payload returns
                // null. Because of this check, slot.substring(2) is always "00", so every code
                // built from it below is 0.
                if (slot.equals("0000")) {
                    // SdkState.entryMethod is SWIPED only after resolveEntryMode mapped an earlier
                    // 9F39 value to swiped.
                    if (SdkState.entryMethod == CardEntryMode.SWIPED) {
                        return new DeviceResponse(-1337, "MSR");
                    }
                    if (SdkState.isReadingFile) {

                        logInfo("Is reading file.., data.length = " + tlvData.length());
                        // The choice depends on the count of hex characters. Exactly 4 (just the
                        // slot) gives WriteOK, 5 gives WriteResult, and anything longer is
                        // returned as file data starting after the slot.
                        switch (tlvData.length()) {
                            case 4:

                                return new DeviceResponse(Integer.parseInt(slot.substring(2)), tlvData, "WriteOK");
                            case 5:

                                return new DeviceResponse(Integer.parseInt(slot.substring(2)), tlvData, "WriteResult");
                            default:

                                String keyFile = tlvData.substring(4);
                                return new DeviceResponse(Integer.parseInt(slot.substring(2)), keyFile, true, false);
                        }
                    } else if (tlvData.length() >= 6) {

                        if (SdkState.isReceivingDeviceInfo) {
                            // The flag is cleared, so only the first long 0000 payload after it is
                            // set becomes device info with code 242; later ones take the else
                            // branch.
                            SdkState.isReceivingDeviceInfo = false;
                            logInfo("This could be a device info.. ");
                            String compData = tlvData.substring(4);

                            return new DeviceResponse(242, compData);
                        } else {
                            String temp = tlvData.substring(4);
                            return new DeviceResponse(Integer.parseInt(slot.substring(2)), temp, true, false);
                        }
                    } else {
                        // Short 0000 payloads (4 or 5 hex characters) outside file reading are
                        // treated as write results.
                        return new DeviceResponse(Integer.parseInt(slot.substring(2)), tlvData, "WriteResult");
                    }
                }
        }
        return retObj;
    }

    /**
     * Parses the 9F39 value as decimal: "07" gives 7, which maps to ICC_CTLS. A value with hex
     * letters throws NumberFormatException, which nothing in this class catches. The result is
     * also stored in SdkState.entryMethod, which the 0000 branch of handleTransactionData2 reads
     * on later frames.
     */
    private CardEntryMode resolveEntryMode(String entryMode) {
        int mode = Integer.parseInt(entryMode);
        CardEntryMode entryModeEnum = CardEntryMode.NONE;
        switch (mode) {
            case 1:
            case 2:
            case 80:
            case 90:
                entryModeEnum = CardEntryMode.SWIPED;
                break;
            case 5:
            case 95:
                entryModeEnum = CardEntryMode.ICC_CONTACT;
                break;
            case 7:
                entryModeEnum = CardEntryMode.ICC_CTLS;
                break;
            case 91:
                entryModeEnum = CardEntryMode.MSD_CTLS;
                break;
            default:
                logError("Entry Mode " + mode + " unknown");
                entryModeEnum = CardEntryMode.UNKNOWN;
                break;
        }
        SdkState.entryMethod = entryModeEnum;
        return entryModeEnum;
    }

    /**
     * The first byte selects the table: exactly A0 goes to mapAError, and any byte starting with B
     * or F goes to mapBError or mapFError. Anything else returns null, and since the mappers never
     * return null, a non-null result marks an error report. The code is the second byte read as
     * decimal, so B011 gives 11 (INVALID_FILE) and A003 gives 3 (TRANSACTION_CARD_ERROR).
     * HexUtils.parseHexInt is used only when decimal parsing fails. At least two bytes are
     * required.
     */
    private UpdateError parseMp200Error(String retData) {
        String errorSign = hexPrefix(retData, 2);
        int errorCode = -1;
        UpdateError updateError = null;
        try {
            errorCode = Integer.parseInt(retData.substring(2, 4));
        } catch (Exception e) {
            errorCode = HexUtils.parseHexInt(retData.substring(2, 4));
        }

        if (errorSign.startsWith("A0")) {
            //transaction error
            updateError = mapAError(errorCode);
        } else if (errorSign.startsWith("B")) {
            updateError = mapBError(errorCode);
        } else if (errorSign.startsWith("F")) {
            updateError = mapFError(errorCode);
        }
        return updateError;
    }

    /**
     * Unlisted codes map to UNKNOWN_F_ERROR rather than null, and every path logs the message as
     * an error.
     */
    private UpdateError mapFError(int errorCode) {
        String errorString = "Unknown Error";
        UpdateError errorEnum = null;

        switch (errorCode) {
            case 0:
                errorString = "F0|MP200 System Error";
                errorEnum = UpdateError.MP200_SYSTEM_ERROR;
                break;
            case 1:
                errorString = "F1|Low Battery";
                errorEnum = UpdateError.LOW_BATTERY;
                break;
            case 2:
                errorString = "F2|MP200 Tampered";
                errorEnum = UpdateError.MP200_TAMPERED;
                break;
            case 3:
                errorString = "F3|MP200 Device Resetting";
                errorEnum = UpdateError.MP200_HOST_CANCEL;
                break;
            case 4:
                errorString = "F4|MP200 Device Resetting";
                errorEnum = UpdateError.MP200_DEVICE_RESET;
                break;
            default:
                errorString = "UNCAUGHT F-ERROR FROM MP200";
                errorEnum = UpdateError.UNKNOWN_F_ERROR;
                break;
        }
        logError(errorString);
        return errorEnum;
    }

    /**
     * Unlisted codes map to UNKNOWN_B_ERROR. The message is written both as a trace and as an
     * error.
     */
    private UpdateError mapBError(int errorCode) {
        String errorString = "Unknown Error";
        UpdateError errorEnum = null;

        switch (errorCode) {
            case 0:
                errorString = "B0|Security Error";
                errorEnum = UpdateError.SECURITY_ERROR;
                break;
            case 1:
                errorString = "B1|Command timeout";
                errorEnum = UpdateError.MP200_COMMAND_TIMEOUT;
                break;
            case 2:
                errorString = "B2|Command checksum (LRC) fail";
                errorEnum = UpdateError.LRC_ERROR_B;
                break;
            case 3:
                errorString = "B3|Invalid command";
                errorEnum = UpdateError.INVALID_COMMAND;

                break;
            case 4:
                errorString = "B4|Invalid Parameter";
                errorEnum = UpdateError.INVALID_PARAMETER;

                break;
            case 5:
                errorString = "B5|Invalid key";
                errorEnum = UpdateError.INVALID_KEY;

                break;
            case 11:
                errorString = "B11|Invalid File";
                errorEnum = UpdateError.INVALID_FILE;

                break;
            default:
                errorString = "UNCAUGHT B-ERROR FROM MP200";
                errorEnum = UpdateError.UNKNOWN_B_ERROR;
                break;
        }

        logInfo(errorString);
        logError(errorString);
        return errorEnum;
    }

    /**
     * Unlisted codes map to UNKNOWN_A_ERROR, and every path logs the message as an error.
     */
    private UpdateError mapAError(int errorCode) {
        String errorString = "unknown error";
        UpdateError errorEnum = null;
        switch (errorCode) {
            case 0:
                //General transaction error.
                errorString = "A0|Transaction Error";
                errorEnum = UpdateError.MP200_TRANSACTION_ERROR;

                break;
            case 1:
                errorString = "A1|Transaction timeout over 65 seconds";
                errorEnum = UpdateError.MP200_COMMAND_TIMEOUT;

                break;
            case 2:
                errorString = "A2|Transaction terminated by pressing Cancel button";
                errorEnum = UpdateError.TRANSACTION_CANCEL_BUTTON;

                break;
            case 3:
                errorString = "A3|Transaction terminated (card error)";
                errorEnum = UpdateError.TRANSACTION_CARD_ERROR;

                break;
            case 4:
                errorString = "A4|Transaction terminated (card removed)";
                errorEnum = UpdateError.TRANSACTION_CARD_REMOVED;

                break;
            case 5:
                errorString = "A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)";
                errorEnum = UpdateError.INVALID_MAG_STRIPE;

                break;
            default:
                errorString = "UNCAUGHT A-ERROR FROM MP200";
                errorEnum = UpdateError.UNKNOWN_A_ERROR;
                break;
        }

        logError(errorString);
        return errorEnum;
    }

    /**
     * amount counts bytes, each two hex characters. A string shorter than that throws
     * StringIndexOutOfBoundsException.
     */
    private String hexPrefix(String byteString, int amount) {
        return byteString.substring(0, amount * 2);
    }

    private String toHex(byte[] messageAsBytes) {
        String retVal = HexUtils.toHex(messageAsBytes);
        return retVal;
    }

    /**
     * Reads the first two bytes (four hex characters) through HexUtils.parseHexInt as the frame's
     * declared length in bytes.
     */
    private int readLength(String messageAsHex) {
        int retVal = HexUtils.parseHexInt(messageAsHex.substring(0, 4));
        return retVal;
    }

    /**
     * logError goes to writeLog, while logInfo and logWithTag go to logTrace; all three share the
     * logger created on first use.
     */
    private void logError(String msg) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.writeLog(logTag, msg);
    }

    protected void logInfo(String msg) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.logTrace(logTag, msg);
    }

    /**
     * The parameter logTag shadows the field, so the caller chooses the tag.
     */
    protected void logWithTag(String logTag, String msg) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.logTrace(logTag, msg);
    }
}
