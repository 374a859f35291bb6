/*
 * Holds one decoded device response: its request code, raw data string, parsed tag map, and flags
 * for error, fallback, contactless, write result, read chunk and finish. The constructor used
 * picks the kind. (request, data) dispatches by request code to a decompose method that parses TLV
 * tags or fixed-width device details. (offset, data, isRead, last) describes an update read chunk.
 * (request, data, marker) describes a write result. Parsing also writes to UEM_Singleton (authTags
 * and the fallback flag), so building an instance has global side effects that MP200_DataHandler
 * later relies on.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.HexDump;

import java.util.HashMap;

class MP200_Decoded {

    private UELogP logs;
    /**
     * Stays -1 for read chunks; for write results the same value also goes into writeResult.
     */
    private int req = -1;
    private String data;
    private String schemeID;
    private HashMap<String, String> tags;
    private boolean containsICCData;
    private boolean isDecoded = false;
    private boolean isFallback = false;
    private boolean isContactless;
    private boolean hasError = false;
    private String errorCode;
    private SOME_ERROR errorReason;
    /**
     * Request code for a magnetic swipe; such responses count as decoded without any tag parsing.
     */
    private final int MSR = -1337;
    private final String TAG = MP200_Decoded.class.getSimpleName();
    private boolean isWriteResult;
    private int writeResult;
    private boolean isContactlessMSD;
    private int offset;
    private boolean isReadResult;
    private boolean isLastChunk;
    /**
     * Set when parseTags yields at most one tag; MP200_DataHandler turns it into a NO_ERROR_FINISH
     * exception.
     */
    private boolean doFinish;

    /**
     * Besides setting its own fields, pushes the fallback flag into the singleton.
     */
    private MP200_Decoded(boolean isFallback) {
        this.isDecoded = true;
        this.isFallback = isFallback;
        UEM_Singleton singleton = UEM_Singleton.getInstance();
        singleton.isFallback(isFallback);
    }

    /**
     * Error-only form: isDecoded stays false, and the reason is read back through getErrorReason.
     */
    private MP200_Decoded(boolean hasError, String code, SOME_ERROR reason) {
        this.hasError = hasError;
        this.errorCode = code;
        this.errorReason = reason;
    }

    /**
     * Read-chunk form used during updates; req stays -1 and no tags are parsed.
     */
    MP200_Decoded(int offset, String data, boolean isReadResult, boolean isLastChunk) {
        log2("isReadResult = " + isReadResult);
        this.isDecoded = true;
        this.isLastChunk = isLastChunk;
        setReadResult(isReadResult);
        setOffset(offset);
        this.data = data;
    }

    /**
     * Cases in order: data "WriteResult" makes a write result with writeResult = request; data
     * "MSR" or request -1337 is decoded without tags; anything else is decomposed by request code.
     * A null data throws NullPointerException from equals.
     */
    MP200_Decoded(int request, String data) {
        log2("Is data writeresult? " + data.equals("WriteResult"));

        this.req = request;
        this.data = data;

        if (data.equals("WriteResult")) {
            this.isDecoded = true;
            this.isWriteResult = true;
            this.writeResult = request;
        } else {
            if (data.equals("MSR")) {
                this.isDecoded = true;
            } else {
                if (request == MSR) {
                    this.isDecoded = true;
                } else {
                    decomposeData(data);
                }
            }
        }
    }

    /**
     * Both "WriteResult" and "WriteOK" mark a write result. Any other marker leaves isDecoded and
     * isWriteResult false, and a null marker throws NullPointerException.
     */
    MP200_Decoded(int request, String data, String writeResults) {
        this.req = request;
        this.data = data;

        if (writeResults.equals("WriteResult")) {
            this.isDecoded = true;
            this.isWriteResult = true;
            this.writeResult = request;
        } else if (writeResults.equals("WriteOK")) {
            this.isDecoded = true;
            this.isWriteResult = true;
            this.writeResult = request;
        }
    }

    int getWriteResult() {
        return this.writeResult;
    }

    /**
     * Also true while UEM_Singleton.isUpdating for any response that is not a read chunk, so
     * during an update ordinary responses are handled as write outcomes.
     */
    boolean isWriteResult() {
        return this.isWriteResult || (UEM_Singleton.isUpdating && !isReadResult);
    }

    protected String getErrorCode() {
        return this.errorCode;
    }

    SOME_ERROR getErrorReason() {
        return this.errorReason;
    }

    boolean hasError() {
        return this.hasError;
    }

    /**
     * Request codes without a case leave tags null and isDecoded false.
     */
    private void decomposeData(String data) {
        log("Decomposing Data");

        switch (this.req) {
            case 42:
                decompose42(data);
                break;
            case 43:
                decompose43(data);
                break;
            case 44:
                decompose44(data);
                break;
            case 45:
                decompose45(data);
                break;
            case 52:
                decompose52(data);
                break;
            case 0:
                decompose0(data);
                break;
            case 46:
                decompose46(data);
                break;
            case 53:
                decompose53(data);
                break;
            case 54:
                decompose54(data);
                break;
            case 242:
                decomposeF2(data);
                break;
            default:
                break;
        }
    }

    /**
     * Request 242 (0xF2) carries fixed-width device details instead of TLV tags.
     */
    private void decomposeF2(String data) {
        isDecoded = true;
        containsICCData = false;
        isContactless = false;
        hasError = false;
        parseDeviceData(data);
    }

    /**
     * Fixed character widths: vendor 0-16, product 16-48, serial 48-80, hardware 80-96, software
     * 96-112, state 112-114, battery 114-116, misc 116-148. Data shorter than 148 characters
     * throws StringIndexOutOfBoundsException, and anything past 148 is ignored.
     */
    private void parseDeviceData(String data) {

        int offset = 0;

        int vendorStart = offset;
        offset += 16;
        String vendorID = data.substring(vendorStart, offset);
        int productStart = offset;
        offset += 32;
        String productID = data.substring(productStart, offset);

        int serialStart = offset;
        offset += 32;

        String serialNum = data.substring(serialStart, offset);
        int hwStart = offset;
        offset += 16;
        String hwVersion = data.substring(hwStart, offset);

        int swStart = offset;
        offset += 16;
        String swVersion = data.substring(swStart, offset);

        int stateStart = offset;
        offset += 2;

        String deviceState = data.substring(stateStart, offset);

        int batteryStart = offset;
        offset += 2;
        String batteryLevel = data.substring(batteryStart, offset);
        int miscStart = offset;
        offset += 32;
        String misc = data.substring(miscStart, offset);

        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("vendorID", vendorID);
        tags.put("productID", productID);
        tags.put("serialNum", serialNum);
        tags.put("hwVersion", hwVersion);
        tags.put("swVersion", swVersion);
        tags.put("deviceState", deviceState);
        tags.put("batteryLevel", batteryLevel);
        tags.put("misc", misc);
        this.tags = tags;

        for (String id : tags.keySet()) {
            log2("Key = " + id + " | Value = " + tags.get(id));
        }
    }

    /**
     * Parses the field data, not its parameter; the constructor assigns the field before
     * decomposeData, so both hold the same string. It sets isDecoded before parsing, so it stays
     * true even when few tags come back.
     */
    private void decompose45(String data2) {
        isDecoded = true;
        containsICCData = true;
        isContactless = true;
        parseTags(data);
    }

    /**
     * Sets only the flags: no tags are parsed and isDecoded stays false.
     */
    private void decompose46(String data) {
        containsICCData = true;
        isContactless = true;
    }

    private void decompose44(String data) {
        containsICCData = true;
        isContactless = true;
        parseTags(data);
    }

    private void decompose0(String data) {
        containsICCData = false;
        isContactless = false;
        parseTags(data);
    }

    /**
     * Like decompose45, parses the data field, which holds the same string as the parameter.
     */
    private void decompose42(String data2) {
        containsICCData = true;
        isContactless = false;
        parseTags(data);

    }

    private void decompose43(String data) {
        containsICCData = true;
        isContactless = false;
        parseTags(data);
    }

    private void decompose52(String data) {
        containsICCData = true;
        isContactless = false;
        parseTags(data);
    }

    private void decompose53(String data) { // This is for fallback
        containsICCData = false;
        isContactless = false;
        parseTags(data);
    }

    private void decompose54(String data) {
        containsICCData = true;
        isContactless = true;
        parseTags(data);
    }

    /**
     * Uses the shared parser with the ICC and contactless flags set by the caller. With more than
     * one tag, the map is published, marked decoded and checked for 9F39; otherwise doFinish is
     * set and hasError cleared.
     */
    private void parseTags(String data) {
        MP200_TLVParser parser = MP200_TLVParser.getInstance();
        tags = parser.parseTags(data, containsICCData, this.isContactless);
        if (tags.size() > 1) {
            // authTags now points at this same map, so the DF79 overwrite just below is visible
            // there too.
            UEM_Singleton.authTags = tags;
            if (tags.containsKey("DF79"))
                tags.put("DF79", HexDump.asciiToHex("20160719"));
            this.log2(this.TAG, "Tags = " + this.tags);
            if (tags == null) {
                this.errorCode = "E99|Bad Swipe";
                this.errorReason = SOME_ERROR.BAD_SWIPE;
                this.hasError = true;

            } else {
                if (this.tags != null) {
                    this.isDecoded = true;
                    this.log2("Is Decoded");
                } else {
                    this.log2("Not Decoded");
                }
                if (this.tags.containsKey("9F39")) {
                    // The tag value is read as a decimal int, so "80" gives 80 (fallback, also
                    // pushed to the singleton) and "91" gives 91 (contactless MSD); non-numeric
                    // text throws NumberFormatException.
                    int t9F39 = Integer.parseInt(this.tags.get("9F39"));
                    this.log2(this.TAG, "9F39 = " + t9F39);
                    switch (t9F39) {
                        case 80:
                            this.isFallback = true;
                            UEM_Singleton singleton = UEM_Singleton.getInstance();
                            singleton.isFallback(this.isFallback);
                            break;
                        case 91:
                            this.setContactlessMSD(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            this.hasError = false;
            this.doFinish = true;
        }
    }


    int getReq() {
        return this.req;
    }

    protected String getSchemeId() {
        return this.schemeID;
    }

    private void log(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log(this.getClass().getSimpleName(), text);
    }

    private void log2(String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(this.getClass().getSimpleName(), text);
    }

    private void log2(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        logs.log2(tag, text);
    }

    /**
     * Throws NullPointerException when no tags were parsed; getKSN behaves the same way.
     */
    String getTrackData() {
        return this.tags.get("trackdata");

    }

    boolean isIccData() {
        return this.containsICCData;
    }

    HashMap<String, String> getTagData() {
        return this.tags;
    }

    boolean isDecoded() {
        return this.isDecoded;
    }

    boolean isFallback() {
        return this.isFallback;
    }

    boolean isContactless() {
        return this.isContactless;
    }

    String getKSN() {
        return this.tags.get("KSN");
    }

    protected boolean isContactlessMSD() {
        return this.isContactlessMSD;
    }

    private void setContactlessMSD(boolean isContactlessMSD) {
        this.isContactlessMSD = isContactlessMSD;
    }

    int getOffset() {
        return offset;
    }

    private void setOffset(int offset) {
        this.offset = offset;
    }

    boolean isReadResult() {
        return isReadResult;
    }

    private void setReadResult(boolean isReadResult) {
        this.isReadResult = isReadResult;
    }

    String getData() {
        return data;
    }

    boolean isLastChunk() {
        return isLastChunk;
    }

    /**
     * Replaces the tag map directly, without the decoded, fallback or singleton updates that
     * parseTags performs.
     */
    protected void setTagData(HashMap<String, String> tags) {
        this.tags = tags;
    }

    public boolean doFinish() {
        return this.doFinish;
    }
}
