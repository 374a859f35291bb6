/*
 * Holds one reply from the card device, built by one of three constructors: a read-progress reply,
 * a raw reply whose command code selects a decoder, or a write result. Raw replies are decoded
 * during construction: decomposeData picks a decoder by command code. Each decoder sets the
 * encrypted and secure flags, and most pass the string to TlvParser through parseTags, which fills
 * the tag map. parseTags also writes shared SdkState: it publishes the tag map as authTags and
 * sets the fallback flag for contactless entry. After construction the object is only read through
 * its accessors, which MessageHandler uses to route the reply.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.util.HashMap;
import java.util.Set;

/**
 *
 * Data object for device responses, decoded or raw.
 *
 */
class DeviceResponse {

    /**
     * Stays -1 for read-progress replies, because that constructor never sets it; the raw and
     * write constructors store the code they are given.
     */
    private int command = -1;

    private boolean encrypted;
    private boolean secure;
    private boolean contactlessFlag = false;
    private boolean hasError = false;
    private boolean decoded = false;
    /**
     * errorType, errorText and hasError are only set to an error together, in the null-map branch
     * of parseTags; the other paths leave hasError false.
     */
    private UpdateError errorType;
    private String errorText;
    /**
     * Raw HashMap keyed by tag name, filled by TlvParser or by parseDeviceInfo. It is null until a
     * decoder runs, so getTrackData and getKsn need a decoded reply.
     */
    private HashMap tags;
    private boolean isWriteResult;
    private int writeResultCode;
    /**
     * Command code that marks a device reset; the raw constructor accepts it without decoding, and
     * MessageHandler dispatches the same value to onReset.
     */
    private final int resetCode = -1337;
    private TraceLogger logger;
    /**
     * Set only by parseTags, when tag 9F39 parses to 91.
     */
    private boolean skipRead;
    private int readLength;
    private boolean isReadResult;
    private String commandName;
    private final String tag = DeviceResponse.class.getSimpleName();
    private boolean retry;
    private boolean complete;

    //Create Read Result Response
    DeviceResponse(int commandRaw, String readCommandName, boolean isReadResult, boolean retry) {
        logDebug("isReadResult = " + isReadResult);

        this.decoded = true;
        this.retry = retry;
        this.setReadResult(isReadResult);
        this.setReadLength(commandRaw);
        this.commandName = readCommandName;
    }

    //Create Raw Response
    DeviceResponse(int commandRaw, String readCommandName) {
        logDebug("Is data writeresult? " + readCommandName.equals("WriteResult"));
        this.command = commandRaw;
        this.commandName = readCommandName;
        if (readCommandName.equals("WriteResult")) {
            decoded = true;
            isWriteResult = true;
            writeResultCode = commandRaw;
        } else {
            if (readCommandName.equals("MSR") || commandRaw == resetCode) {
                this.decoded = true;
            } else {
                decomposeData(readCommandName);
            }
        }
    }

    //Create Write Result Response
    DeviceResponse(int commandRaw, String readCommandName, String isWriteResult) {

        this.command = commandRaw;
        this.commandName = readCommandName;

        if (isWriteResult.equals("WriteResult")) {
            this.decoded = true;
            this.isWriteResult = true;
            this.writeResultCode = commandRaw;
        } else if (isWriteResult.equals("WriteOK")) {
            this.decoded = true;
            this.isWriteResult = true;
            this.writeResultCode = commandRaw;
        }
    }

    int getWriteResultCode() {
        return writeResultCode;
    }

    /**
     * Also true for any non-read reply while SdkState.isUpdating is set. Such a reply was not
     * built as a write result, so it keeps writeResultCode 0.
     */
    boolean isWriteResult() {
        return isWriteResult || (SdkState.isUpdating && !isReadResult);
    }

    UpdateError getErrorType() {
        return errorType;
    }

    boolean hasError() {
        return hasError;

    }


    /**
     * Selects the decoder by the command code stored in the raw constructor. An unlisted code
     * leaves decoded false, and so does 46, whose decoder only sets flags.
     */
    private void decomposeData(String string) {
        logInfo("Decomposing Data");

        switch (command) {
            case 0:
                decodePlainTags(string);
                break;
            case 42:
                decodeSecureTags(string);
                break;
            case 43:
                decodeSecureRead(string);
                break;
            case 44:
                decodeEncryptedTags(string);
                break;
            case 45:
                decodeMsrData(string);
                // falls through to the encrypted read decoding
            case 52:
                decodeEncryptedRead(string);
                break;
            case 46:
                decodeRawTags(string);
                break;
            case 53:
                decodePlainRead(string);
                break;
            case 54:
                decodeKsnTags(string);
                break;
            case 242:
                decodeDeviceInfo(string);
                break;
            default:
                break;
        }

    }

    private void decodeDeviceInfo(String stringToParse) {
        this.decoded = true;

        this.encrypted = false;
        this.secure = false;
        this.hasError = false;
        parseDeviceInfo(stringToParse);
    }

    /**
     * Cuts fixed-width fields in order from the start of the reply, 148 characters in all
     * (16+32+32+16+16+2+2+32). A shorter string makes substring throw
     * StringIndexOutOfBoundsException, and characters past 148 are ignored. The resulting map
     * replaces tags.
     */
    private void parseDeviceInfo(String apduResponse) {
        int pos = 0;
        String vendorID = apduResponse.substring(pos, pos += 16);
        String productID = apduResponse.substring(pos, pos += 32);
        String serialNumber = apduResponse.substring(pos, pos += 32);
        String hwVersion = apduResponse.substring(pos, pos += 16);
        String fwVersion = apduResponse.substring(pos, pos += 16);
        String deviceState = apduResponse.substring(pos, pos += 2);
        String batteryLevel = apduResponse.substring(pos, pos += 2);
        String misc = apduResponse.substring(pos, pos += 32);

        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("vendorID", vendorID);
        deviceInfo.put("productID", productID);
        deviceInfo.put("serialNum", serialNumber);
        deviceInfo.put("hwVersion", hwVersion);
        deviceInfo.put("swVersion", fwVersion);
        deviceInfo.put("deviceState", deviceState);
        deviceInfo.put("batteryLevel", batteryLevel);
        deviceInfo.put("misc", misc);
        tags = deviceInfo;
        for (String key : (Set<String>) deviceInfo.keySet()) {
            logDebug("Key = " + key + " | Value = " + deviceInfo.get(key));
        }
    }

    /**
     * Runs for command 45 before decodeEncryptedRead. That step then sets secure to false and
     * parses the string again, so the flags and tags left afterwards come from the second step.
     */
    private void decodeMsrData(String string) {
        this.decoded = true;
        this.encrypted = true;
        this.secure = true;
        parseTags(commandName);
    }

    private void decodeRawTags(String stringToParse) {
        this.encrypted = true;
        this.secure = true;
    }

    private void decodeEncryptedTags(String stringToParse) {
        this.encrypted = true;
        this.secure = true;
        parseTags(stringToParse);
    }

    private void decodePlainTags(String stringToParse) {
        this.encrypted = false;
        this.secure = false;
        parseTags(stringToParse);
    }

    private void decodeSecureTags(String stringToParse) {
        this.encrypted = true;
        this.secure = false;
        parseTags(commandName);
    }

    private void decodeSecureRead(String stringToParse) {


        this.encrypted = true;
        this.secure = false;
        parseTags(stringToParse);
    }

    private void decodeEncryptedRead(String stringToParse) {

        this.encrypted = true;
        this.secure = false;
        parseTags(stringToParse);
    }

    private void decodePlainRead(String stringToParse) {
        this.encrypted = false;
        this.secure = false;
        parseTags(stringToParse);
    }

    private void decodeKsnTags(String stringToParse) {
        this.encrypted = true;
        this.secure = true;
        parseTags(stringToParse);
    }

    /**
     * Parses with the current encrypted and secure flags, so each decoder must set them before
     * calling here.
     */
    private void parseTags(String stringToParse) {
        tags = TlvParser.getInstance().parseTlv(stringToParse, encrypted, secure);

        // A map with zero or one entry is treated as the end of a contactless exchange. complete
        // is set and nothing else is recorded, and MessageHandler turns this into its finish path.
        if (tags.size() <= 1) {
            hasError = false;
            complete = true;
            return;
        }

        // Publishes the full tag map as shared state; MessageHandler later sends SdkState.authTags
        // to the listeners when a transaction finishes.
        SdkState.authTags = tags;

        if (tags.containsKey("DF79")) {
            tags.put("DF79", HexDump.asciiToHex("20160719"));

        }

        logInfoWithTag(tag, "Tags = " + tags.keySet());

        if (tags == null) {
            errorText = "E99|Bad Swipe";
            errorType = UpdateError.BAD_SWIPE;
            hasError = true;
        } else {
            if (tags != null) {
                decoded = true;
                logDebug("Is Decoded");
            } else {
                logDebug("Not Decoded");
            }

            // The 9F39 value is read as a decimal number, so a non-numeric value makes
            // Integer.parseInt throw NumberFormatException. The value 80 marks the reply
            // contactless and sets the shared fallback flag; 91 sets skipRead.
            if (tags.containsKey("9F39")) { //POS Entry Mode

                int posEntryMode = Integer.parseInt((String) tags.get("9F39"));
                logInfoWithTag(tag, "9F39 = " + posEntryMode);

                switch (posEntryMode) {
                    case 80:
                        contactlessFlag = true;

                        SdkState.getInstance().setFallback(contactlessFlag);

                        break;
                    case 91:
                        this.setSkipRead(true);
                        break;
                    default:
                        break;
                }

            }
        }

    }




    int getCommand() {

        return command;
    }

    /**
     * Each of the three log helpers creates the logger from the SdkState listener on first use.
     * logInfo writes a log entry, while the other two write trace entries.
     */
    private void logInfo(String logText) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.writeLog(this.getClass().getSimpleName(), logText);
    }

    private void logDebug(String logText) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.logTrace(this.getClass().getSimpleName(), logText);
    }

    private void logInfoWithTag(String tag, String logText) {
        if (logger == null) {
            logger = new TraceLogger(SdkState.getInstance().getLogListener());
        }
        logger.logTrace(tag, logText);
    }

    /**
     * Null when the map has no trackdata entry; throws NullPointerException when no decoder filled
     * tags.
     */
    String getTrackData() {
        return (String) tags.get("trackdata");
    }

    boolean isEncrypted() {
        return encrypted;
    }

    HashMap getTags() {
        return tags;
    }

    boolean isDecoded() {
        return decoded;
    }

    boolean isContactless() {
        return contactlessFlag;
    }

    boolean isSecure() {
        return secure;
    }

    String getKsn() {

        return (String) tags.get("KSN");
    }

    private void setSkipRead(boolean skipRead_) {
        skipRead = skipRead_;
    }

    int getReadLength() {
        return readLength;
    }

    private void setReadLength(int readLength) {
        this.readLength = readLength;
    }

    boolean isReadResultFlag() {
        return isReadResult;
    }

    private void setReadResult(boolean readResult) {
        isReadResult = readResult;
    }

    String getCommandName() {
        return commandName;
    }

    boolean isRetry() {
        return retry;
    }

    /**
     * True only after parseTags received a map of at most one entry.
     */
    public boolean isComplete() {
        return complete;
    }


}
