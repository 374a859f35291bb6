/*
 * Turns a raw reply frame from a payment card device into a Java result. decode hex-encodes the
 * bytes, trims the frame to the size given by its 2-byte length prefix, and checks the trailing
 * checksum byte. It strips the prefix and the checksum before handing the payload to
 * handleTransaction. handleTransaction dispatches on the first payload byte and returns a
 * ResponseMessage, an Object[] pairing a ResponseMessage with a CardReadMode, an ErrorCode, or
 * null, so callers must test the runtime type. Shared MiddlewareState fields (entryMode,
 * isReadingFile, isReceivingDeviceInfo, fallbackReason) are read and written here, so identical
 * bytes can decode differently depending on earlier replies and on flags the caller set
 * beforehand.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.publicclasses.UEMConstants.CardReadMode;
import com.talvilin.middleware.struct.HexUtil;

class MessageDecoder {

    /**
     * Log tag passed with every message; it is the class's simple name.
     */
    private final String tag = MessageDecoder.class.getSimpleName();
    /**
     * Created lazily by the first log call, so it stays null while debugEnabled is false.
     */
    private LogHelper logger;
    /**
     * Gates every log method below; because it defaults to false, nothing is logged and no
     * LogHelper is built unless code in this package sets it.
     */
    boolean debugEnabled = false;

    /**
     * Expects at least the 2-byte length prefix, because readLength reads the first 4 hex chars.
     * Returns null when the checksum fails and the payload is not a recognised error reply.
     */
    protected Object decode(byte[] encryptedByte) {
        logDebug("decode Message");

        String dataimport = bytesToHex(encryptedByte);

        // Keeps the 2 prefix bytes plus the count they state and drops any bytes after the frame.
        // For example, hex 0003 42 41 CK gives length 3, so firstBytes takes 5 bytes (10 hex
        // chars).
        String dataTemp = firstBytes(dataimport, readLength(dataimport) + 2);
        logTagged(tag, "DataRead = " + dataTemp);
        String dataChecksum = "";

        Object retObj = null;

        // The last byte of the trimmed frame is the checksum as received.
        String strChk = dataTemp.substring(dataTemp.length() - 2);
        // Only frames longer than the prefix are checked and stripped; a frame holding just the
        // prefix reaches handleTransaction with the prefix still on.
        if (dataTemp.length() > 4) {

            // The checksum is computed over the payload alone: the bytes between the prefix and
            // the received checksum byte.
            dataChecksum = Integer.toHexString(HexUtils.checksum(HexUtils.hexToBytes(dataTemp.substring(4, dataTemp.length() - 2))));

            // toHexString can yield more than two digits, so only the last two are kept to match
            // one byte. The comparison below uses parsed ints rather than strings.
            if (dataChecksum.length() >= 2) {
                dataChecksum = dataChecksum.substring(dataChecksum.length() - 2, dataChecksum.length()).toUpperCase();
            }

            int nChk = HexUtil.hexToInt(strChk);
            int nCalchk = HexUtil.hexToInt(dataChecksum);

            // Strip the prefix and the checksum so that later code sees the opcode byte at index
            // 0.
            dataTemp = dataTemp.substring(4);
            dataTemp = dataTemp.substring(0, dataTemp.length() - 2);

            // A mismatched frame may still be a device error reply, so error mapping is tried
            // first; otherwise null is returned and transaction parsing is skipped.
            if (nCalchk != nChk) {

                ErrorCode retCode = findDeviceError(dataTemp);
                if (retCode != null) {
                    return retCode;
                }

                return retObj;
            }

        }

        return handleTransaction(dataTemp);
    }

    private Object handleTransaction(String dataTemp) {
        logDebug("handleTransactionData() " + dataTemp);

        Object retObj = null;

        int incomingOpCode = -1;
        try {
            // The hex text is parsed as decimal. Byte 0x42 reads as "42" and becomes 42, so the
            // case labels are byte values written in hex digits. Bytes such as 0x2A or 0xA0 fail
            // to parse and fall to default.
            incomingOpCode = Integer.parseInt(firstBytes(dataTemp, 1));
            logDebug("CMD = " + incomingOpCode);
        } catch (NumberFormatException nfe) {
            //Do Nothing
        }

        CardReadMode entryMode = CardReadMode.NONE;
        ResponseMessage retMsg;

        switch (incomingOpCode) {

            case 42:
                logTagged(tag, "Message is 42 - Offline Approved");
                // For the opcode-only cases, everything after the opcode byte becomes the message
                // body.
                retObj = new ResponseMessage(42, dataTemp.substring(2));
                return retObj;
            case 43:
                logTagged(tag, "Message is 43 - Online Declined");
                retObj = new ResponseMessage(43, dataTemp.substring(2));
                return retObj;
            case 44:
                logTagged(tag, "Message is 44 - NFC Approved");
                retObj = new ResponseMessage(44, dataTemp.substring(2));
                return retObj;
            case 46:
                logTagged(tag, "Message is 46 - NFC See Phone");
                retObj = new ResponseMessage(46, dataTemp.substring(2));
                return retObj;
            case 45:
                logTagged(tag, "Message is 45 - NFC Declined");

                retMsg = new ResponseMessage(45, dataTemp.substring(2));

                // If tag 9F39 is present, its value sets the entry mode, which also updates
                // MiddlewareState.entryMode; without that tag the bare message is returned.
                if (retMsg.getFields().containsKey("9F39")) {
                    entryMode = resolveEntryMode(retMsg.getFields().get("9F39"));

                    retObj = new Object[]{retMsg, entryMode};

                } else {
                    retObj = retMsg;
                }
                return retObj;
            case 52:
                logTagged(tag, "Message is 52 - Chip Dipped");
                // Here the mode is fixed by the opcode and, unlike resolveEntryMode, is not stored
                // in MiddlewareState.
                entryMode = CardReadMode.ICC_CONTACT;

                retMsg = new ResponseMessage(52, dataTemp.substring(2));

                retObj = new Object[]{retMsg, entryMode};
                return retObj;
            case 53:
                logTagged(tag, "Message is 53 - MSR Swiped");
                entryMode = CardReadMode.MSR_SWIPED;

                retMsg = new ResponseMessage(53, dataTemp.substring(2));

                retObj = new Object[]{retMsg, entryMode};
                return retObj;
            case 54:
                logTagged(tag, "Message is 54 - Contactless Tap " + dataTemp.substring(2));

                retMsg = new ResponseMessage(54, dataTemp.substring(2));

                if (retMsg.getFields().containsKey("9F39")) {
                    entryMode = resolveEntryMode(retMsg.getFields().get("9F39"));

                    retObj = new Object[]{retMsg, entryMode};

                } else {
                    retObj = retMsg;
                }
                return retObj;
            default:

                // Error replies are tried before any success header. findDeviceError needs at
                // least 2 payload bytes.
                ErrorCode retCode = findDeviceError(dataTemp);
                if (retCode != null) {
                    return retCode;
                }

                String strCommandHeader = firstBytes(dataTemp, 2);
                String strOpCode;

                // A 2A01 header is handled exactly like the success header 0000.
                if(strCommandHeader.equals("2A01")){
                    strCommandHeader = "0000";
                }

                //No Error
                if (strCommandHeader.equals("0000")) {

                    // A swipe recorded earlier in MiddlewareState.entryMode (written only by
                    // resolveEntryMode) turns any success reply into the -1337 "MSR" marker. This
                    // takes precedence over the file-reading and device-info states.
                    if (MiddlewareState.entryMode == CardReadMode.MSR_SWIPED) {
                        retObj = new ResponseMessage(-1337, "MSR");
                        return retObj;
                    } else if (MiddlewareState.isReadingFile) {

                        logDebug("Is reading file.., data.length = " + dataTemp.length());

                        // Branches on the hex length. With 4 chars, the payload is only the header
                        // and is returned whole as WriteOK; the default case drops the header
                        // before building the message.
                        switch (dataTemp.length()) {
                            case 4:
                                // The opcode is the second header byte; because the header is
                                // "0000" on this path, it is always 0.
                                strOpCode = strCommandHeader.substring(2);
                                retObj = new ResponseMessage(Integer.parseInt(strOpCode), dataTemp, "WriteOK");
                                return retObj;
                            case 5:
                                strOpCode = strCommandHeader.substring(2);
                                retObj = new ResponseMessage(Integer.parseInt(strOpCode), dataTemp, "WriteResult");
                                return retObj;
                            default:
                                dataTemp = dataTemp.substring(4);
                                strOpCode = strCommandHeader.substring(2);
                                retObj = new ResponseMessage(Integer.parseInt(strOpCode), dataTemp, true, false);
                                return retObj;
                        }
                    } else {
                        // At least one byte follows the 2-byte header.
                        if (dataTemp.length() >= 6) {

                            if (MiddlewareState.isReceivingDeviceInfo) {
                                // The flag is cleared so that only the first data reply after it
                                // is set is read as device info (242); it must be set again before
                                // each such request.
                                MiddlewareState.isReceivingDeviceInfo = false;
                                logDebug("This could be a device info.. ");

                                dataTemp = dataTemp.substring(4);
                                return new ResponseMessage(242, dataTemp);

                            } else {
                                dataTemp = dataTemp.substring(4);
                                strOpCode = strCommandHeader.substring(2);
                                retObj = new ResponseMessage(Integer.parseInt(strOpCode), dataTemp, true, false);
                                return retObj;
                            }
                        }

                        //Result
                        strOpCode = strCommandHeader.substring(2);
                        // A header-only success reply is returned whole, with the text
                        // "WriteResult".
                        retObj = new ResponseMessage(Integer.parseInt(strOpCode), dataTemp, "WriteResult");
                        return retObj;
                    }
                }
        }

        // Reached only from default when no error matched and the header is neither 0000 nor 2A01,
        // so the result is null.
        return retObj;
    }

    /**
     * Parses the 9F39 value as decimal; non-digit text throws NumberFormatException out of this
     * method. Every result, NONE included, is stored in MiddlewareState.entryMode.
     */
    private CardReadMode resolveEntryMode(String entryMode) {
        int emode = Integer.parseInt(entryMode);
        CardReadMode cardReadMode = CardReadMode.NONE;

        switch (emode) {
            case 1:
                cardReadMode = CardReadMode.MANUAL;
                break;
            case 7:
                cardReadMode = CardReadMode.ICC_CTLS;
                break;
            case 80:

                // For code 80, the fallback kind comes from the text of fallbackReason, which must
                // be non-null here. If the text holds neither "noapps" nor "noread", the mode
                // stays NONE.
                String smp = MiddlewareState.fallbackReason;

                if (smp.contains("noapps")) {
                    cardReadMode = CardReadMode.FALLBACK_NOAPPS;
                } else if (smp.contains("noread")) {
                    cardReadMode = CardReadMode.FALLBACK_NOREAD;
                }
                break;
            case 5:
            case 95:
                cardReadMode = CardReadMode.ICC_CONTACT;
                break;
            case 90:
            case 2:
                cardReadMode = CardReadMode.MSR_SWIPED;
                break;
            case 91:
                cardReadMode = CardReadMode.MSD_CTLS;
                break;
            default:
                logError("Entry Mode " + emode + " unknown");
                // Unrecognised codes become UNKNOWN, which is distinct from the NONE left by an
                // unmatched fallback.
                cardReadMode = CardReadMode.UNKNOWN;
                break;
        }

        // This shared write changes how later success replies decode in handleTransaction's
        // default branch.
        MiddlewareState.entryMode = cardReadMode;
        return cardReadMode;
    }


    /**
     * Returns null only when the first byte matches none of the A0, B or F prefixes, because each
     * mapping method always returns an ErrorCode.
     */
    private ErrorCode findDeviceError(String dataTemp) {

        ErrorCode retCode = null;

        String errCommand = firstBytes(dataTemp, 2);
        int errCode = -1;
        try {
            // The second byte's text is read as decimal first and as hex if that fails. For
            // "B00B", "0B" fails as decimal, reads as hex 11 and maps to B11 Invalid File, while
            // "A003" gives 3. Note that "10" reads as decimal 10, not 16.
            errCode = Integer.parseInt(dataTemp.substring(2, 4));
        } catch (Exception ex) {
            errCode = HexUtils.parseHexInt(dataTemp.substring(2, 4));
        }

        // A requires the whole first byte to be A0, whereas B and F match any first byte starting
        // with that letter.
        if (errCommand.startsWith("A0")) {
            retCode = mapAError(errCode);
        } else if (errCommand.startsWith("B")) {
            retCode = mapBError(errCode);
        } else if (errCommand.startsWith("F")) {
            retCode = mapFError(errCode);
        }
        return retCode;
    }

    /**
     * Maps each known code to an ErrorCode and any other code to UNKNOWN_F_ERROR, then logs the
     * text through logError.
     */
    private ErrorCode mapFError(int errCode) {
        String strErr = "Unknown Error";
        ErrorCode retCode = null;
        switch (errCode) {
            case 0:
                strErr = "F0|MP200 System Error";
                retCode = ErrorCode.MP200_SYSTEM_ERROR;
                break;
            case 1:
                strErr = "F1|Low Battery";
                retCode = ErrorCode.LOW_BATTERY;
                break;
            case 2:
                strErr = "F2|MP200 Tampered";
                retCode = ErrorCode.MP200_TAMPERED;
                break;
            case 3:
                strErr = "F3|MP200 Device Resetting";
                retCode = ErrorCode.MP200_HOST_CANCEL;
                break;
            case 4:
                strErr = "F4|MP200 Device Resetting";
                retCode = ErrorCode.MP200_DEVICE_RESET;
                break;
            default:
                strErr = "UNCAUGHT F-ERROR FROM MP200";
                retCode = ErrorCode.UNKNOWN_F_ERROR;
                break;
        }

        logError(strErr);
        return retCode;
    }






    /**
     * Maps each known code to an ErrorCode and any other code to UNKNOWN_B_ERROR. The text is
     * logged twice, at debug and at info level.
     */
    private ErrorCode mapBError(int errCode) {
        String strErr = "Unknown Error";
        ErrorCode retCode = null;
        switch (errCode) {
            case 0:
                strErr = "B0|Security Error";
                retCode = ErrorCode.SECURITY_ERROR;
                break;
            case 1:
                strErr = "B1|Command timeout";
                retCode = ErrorCode.MP200_COMMAND_TIMEOUT;
                break;
            case 2:
                strErr = "B2|Command checksum (LRC) fail";
                retCode = ErrorCode.LRC_ERROR_B;
                break;
            case 3:
                strErr = "B3|Invalid command";
                retCode = ErrorCode.INVALID_COMMAND;
                break;
            case 4:
                strErr = "B4|Invalid Parameter";
                retCode = ErrorCode.INVALID_PARAMETER;
                break;
            case 5:
                strErr = "B5|Invalid key";
                retCode = ErrorCode.INVALID_KEY;
                break;
            case 11:
                strErr = "B11|Invalid File";
                retCode = ErrorCode.INVALID_FILE;
                break;
            default:
                strErr = "UNCAUGHT B-ERROR FROM MP200";
                retCode = ErrorCode.UNKNOWN_B_ERROR;
                break;
        }

        logDebug(strErr);
        logError(strErr);
        return retCode;
    }

    /**
     * Maps codes 0 to 5 to transaction ErrorCodes and any other code to UNKNOWN_A_ERROR.
     */
    private ErrorCode mapAError(int errCode) {

        String strErr = "unknown error";
        ErrorCode retCode = null;
        switch (errCode) {
            case 0:
                strErr = "A0|Transaction Error";
                retCode = ErrorCode.MP200_TRANSACTION_ERROR;
                break;
            case 1:
                strErr = "A1|Transaction timeout over 65 seconds";
                retCode = ErrorCode.MP200_COMMAND_TIMEOUT;
                break;
            case 2:
                strErr = "A2|Transaction terminated by pressing Cancel button";
                retCode = ErrorCode.TRANSACTION_CANCEL_BUTTON;
                break;
            case 3:
                strErr = "A3|Transaction terminated (card error)";
                retCode = ErrorCode.TRANSACTION_CARD_ERROR;
                break;
            case 4:
                strErr = "A4|Transaction terminated (card removed)";
                retCode = ErrorCode.TRANSACTION_CARD_REMOVED;
                break;
            case 5:
                strErr = "A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)";
                retCode = ErrorCode.INVALID_MAG_STRIPE;
                break;
            default:
                strErr = "UNCAUGHT A-ERROR FROM MP200";
                retCode = ErrorCode.UNKNOWN_A_ERROR;
                break;
        }

        logError(strErr);
        return retCode;
    }


    /**
     * Each byte is two hex chars, so this takes bytesOfInterest * 2 chars; input that is too short
     * throws StringIndexOutOfBoundsException.
     */
    private String firstBytes(String data, int bytesOfInterest) {
        return "" + data.substring(0, bytesOfInterest * 2);
    }

    private String bytesToHex(byte[] bytes){
        return HexUtils.toHex(bytes);
    }

    /**
     * Reads the first 2 bytes as a hex number; for example "0012..." gives 18.
     */
    private int readLength(String data){
        String lenInHex = data.substring(0, 4);
        return HexUtils.parseHexInt(lenInHex);
    }

    /**
     * Writes at info level through logInfo. The LogHelper is built on first use from the
     * MiddlewareState singleton's log listener.
     */
    private void logError(String message) {
        if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(MiddlewareState.getInstance().getLogListener());

            logger.logInfo(tag, message);
        }
    }

    protected void logDebug(String message) {
        if (debugEnabled) {
            if (logger == null)
                logger = new LogHelper(MiddlewareState.getInstance().getLogListener());

            logger.logDebug(tag, message);
        }
    }

    /**
     * Uses the tag parameter, which shadows the field; every call in this class passes the field
     * itself.
     */
    protected void logTagged(String tag, String message) {
        if(debugEnabled) {
            if (logger == null)
                logger = new LogHelper(MiddlewareState.getInstance().getLogListener());

            logger.logDebug(tag, message);
        }
    }
}
