package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.HexDump;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used by the Middleware for Parsing BER-TLV Lists.<br>
 * This class is NOT inherently thread safe.
 */
class MP200_TLVParser {

    /**
     * Created on first use by getInstance, which does no locking, so the first call should come
     * from a single thread.
     */
    private static MP200_TLVParser instance;
    private final static String TAG = MP200_TLVParser.class.getSimpleName();
    /**
     * Tags are tried by width: 2 hex characters against shortTags, then 4 against longTags, then 6
     * against propTags. A prefix found in an earlier list always wins.
     */
    private final ArrayList<String> propTags = new ArrayList<>();
    ArrayList<String> propTagsNames = new ArrayList<>();
    private final ArrayList<String> shortTags = new ArrayList<>();
    private final ArrayList<String> longTags = new ArrayList<>();
    private UELogP logs;
    private UEM_Singleton singleton;

    /**
     * Matching depends entirely on these lists, which are filled once here and never changed
     * afterwards.
     */
    private MP200_TLVParser() {
        fillShortTags();
        fillLongTage();
        fillPropTags();
    }

    static MP200_TLVParser getInstance() {
        if (instance == null) {
            instance = new MP200_TLVParser();
        }
        return instance;
    }

    /**
     * Used to parse TLV Tags
     *
     * @param tags         String of tags to be parsed
     * @param isIccData    Is the data Icc based (EMV chip data)?
     * @param isContactless Was the transaction contactless?
     * @return HashMap of all parsed tags and their values. Key is the 2, 4 or 6 digit
     * hex TAG. Value is the hex value associated with the TAG.
     */
    HashMap<String, String> parseTags(String tags, boolean isIccData, boolean isContactless) {
        // Offsets are counted in hex characters, two per byte, so each length byte read from the
        // data is doubled. A later occurrence of the same tag overwrites the earlier one. An empty
        // string gives an empty map, and a null string throws NullPointerException.
        HashMap<String, String> map = new HashMap<>();
        try {
            // The loop adds 2 after each tag, so every branch leaves i two characters short of the
            // next tag. Example: a short tag at i=0 with length 03 has its value in characters
            // 4-9, i is set to 8, and the loop moves it to 10.
            for (int i = 0; i < tags.length(); i += 2) {
                String tag = tags.substring(i, i + 2);
                // Check for Short Tag
                if (shortTags.contains(tag)) {
                    String len_s = tags.substring(i + 2, i + 4);
                    int len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                    // A first length byte above 127 is skipped and the following byte is used as
                    // the length. Example: "81C8" gives 0xC8 = 200 bytes, which is 400 characters.
                    if ((len / 2) > 127) {
                        // Assumes the length itself fits in a single byte
                        i += 2;
                        len_s = tags.substring(i + 2, i + 4);
                        len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                    }
                    String val = tags.substring(i + 4, i + 4 + len);
                    log2(TAG, "TAG = " + tag + " Length = " + (len / 2));
                    map.put(tag, val);
                    i = (i + 4 + len) - 2; // i+4 is for the shift up handler in for loop
                } else {
                    // Only reached when the 2-character prefix is not a short tag. The 4-character
                    // tag is read from the same i.
                    tag = tags.substring(i, i + 4);
                    // Check for Long Tag
                    if (longTags.contains(tag)) {
                        // Add 4 to offset for 2 digit length field
                        String len_s = tags.substring(i + 4, i + 6);
                        int len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                        if ((len / 2) > 127) {
                            // Assumes the length itself fits in a single byte
                            i += 2;
                            len_s = tags.substring(i + 4, i + 6);
                            len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                        }
                        String val = tags.substring(i + 6, i + 6 + len);
                        log2(TAG, "TAG = " + tag + " Length = " + (len / 2));
                        map.put(tag, val);
                        i = (i + 6 + len) - 2; // i+6 is for the shift up handler in for loop
                    } else {
                        // Only reached when neither the 2- nor the 4-character prefix matched.
                        tag = tags.substring(i, i + 6);
                        // Check for Proprietary Tags
                        if (propTags.contains(tag)) {
                            String len_s = tags.substring(i + 6, i + 8);
                            int len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                            if ((len / 2) > 127) {
                                // Assumes the length itself fits in a single byte
                                i += 2;
                                len_s = tags.substring(i + 6, i + 8);
                                len = MP200_MSGFormatter.hexToInt(len_s) * 2;
                            }
                            // Add 8 to offset to get length value
                            String val = tags.substring(i + 8, i + 8 + len);
                            log2(TAG, "TAG = " + tag + " Length = " + (len / 2));
                            map.put(tag, val);
                            i = (i + 8 + len) - 2; // i+8 is for the shift up handler in for loop
                        } else {
                            // Unrecognized tag, stop parsing and keep what was parsed so far
                            break;
                        }
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            // Truncated data, just use what we got
        }


        // See if necessary tags are available nesting parse calls if necessary
        boolean nestedNameConverted = false;
        // Without ICC data, DFAE02 is copied unchanged under "trackdata", and DFAE03, when
        // present, is copied under "KSN".
        if (map.containsKey("DFAE02") && !isIccData) {
            // Parse Track Data (TAG DFAE02) and return it as a string
            log("Is Track Data");
            String trackData = getTrackData(map.get("DFAE02"));
            if (trackData == null) {
                return null;
            }
            map.put("trackdata", trackData);
            if (map.containsKey("DFAE03")) {
                map.put("KSN", map.get("DFAE03"));
            }
        } else if (map.containsKey("DFAE02") && isIccData) {
            String t9F6B = map.get("DFAE57");
            log("Not Track Data, ICC Data");
            String t57 = null;
            String t56 = null;
            // With no top-level 57, DFAE02 holds its own TLV list. It is parsed again as
            // contactless ICC data, and its tags overwrite any outer tags with the same key.
            if (!map.containsKey("57")) {
                String dfae02 = map.get("DFAE02");
                log2("Parsing DFAE02");
                // Call parse again since it's hex formatted
                try {
                    HashMap<String, String> dfae02_map = parseTags(dfae02, true, true);
                    map.putAll(dfae02_map);
                    // The nested call already converted its 5F20 to ASCII. This flag stops the
                    // final step from converting it a second time.
                    nestedNameConverted = dfae02_map.containsKey("5F20");
                    log2("Passed Recursion, got tags " + dfae02_map.keySet().toString());
                    if (map.containsKey("57")) {
                        t57 = map.get("57");
                        // If the first 5 characters of tag 57 match tag DFAE5A then it is already ASCII
                        if (!t57.substring(0, 5).equals(map.get("DFAE5A").substring(0, 5))) {
                            t57 = MP200_MSGFormatter.hexToAscii(t57);
                        }
                        log2("Tag 57 converted");
                        map.put("57", t57);

                        // Also add 5A
                        String t5A = "";
                        // 5A is the text before the first '^' with its first two characters
                        // dropped. Example: "XY1234^NAME" gives "1234".
                        t5A = t57.split("\\^")[0].substring(2);
                        map.put("5A", t5A);
                    }
                    if (map.containsKey("56")) {
                        t56 = MP200_MSGFormatter.hexToAscii(map.get("56"));
                        log2("Tag 56 converted");
                        map.put("56", t56);
                    }
                } catch (Exception e) {
                    // Probably encrypted, keep what was parsed
                    log2(TAG, "Probably Encrypted..");
                }
            } else {
                t57 = map.get("57");
                // Contactless card data in tag 57 is hex encoded ASCII, convert it
                if (isContactless) {
                    t57 = MP200_MSGFormatter.hexToAscii(t57);
                    log2(TAG, "TAG 57 converted from hex");
                    if (t57.contains("^"))
                        t57 = t57.split("\\^", -1)[0] + "D" + t57.split("\\^", -1)[1];
                    log2(TAG, "T57 reformatted");
                }
            }

        }

        String pinBlock = "";
        log("Checking for Pin Block");
        // Tag 99 is built only when both halves exist, as DFAE04 followed by DFAE05. DFAE05
        // without DFAE04 logs neither message.
        if (map.containsKey("DFAE05")) {
            if (map.containsKey("DFAE04")) {
                log("There's a PIN");
                pinBlock += map.get("DFAE04");
                pinBlock += map.get("DFAE05");
                map.put("99", pinBlock);
                log2(TAG, "Pin Block assembled");
            }
        } else {
            log("No Pin Block");
        }

        // Some tags need to be converted to ASCII so just put them back to ASCII. Tag 5F20 is cardholder name
        if (map.containsKey("5F20") && !nestedNameConverted)
            map.put("5F20", MP200_MSGFormatter.hexToAscii(map.remove("5F20")));

        // DF79 is replaced with a fixed date
        if (map.containsKey("DF79"))
            map.put("DF79", HexDump.asciiToHex("20160719"));

        return map;
    }

    /**
     * Returns the DFAE02 value as it is.
     */
    private String getTrackData(String data) {
        String trackdata = null;
        log2(TAG, "Reading track data");

        trackdata = data;
        log2(TAG, "Track data read");

        return trackdata;
    }

    /**
     * Expects a 2-character tag followed by one length byte. Example: "5703ABCDEF" has length 3,
     * which is 6 characters, and returns "ABCDEF".
     */
    private String get57(String data) {
        // Need to get length then return that hex value
        int len = MP200_MSGFormatter.hexToInt(data.substring(2, 4)) * 2;
        log2(TAG, "Len 57 = " + len + "From hex " + data.substring(2, 4));
        data = data.substring(4, 4 + len);
        return data;
    }

    private void fillShortTags() {
        shortTags.add("42"); // Issuer ID Number
        shortTags.add("4F"); // Application Identifier
        shortTags.add("50"); // Application Label
        shortTags.add("52"); // Command Template
        shortTags.add("56"); // Track 1 Data
        shortTags.add("57"); // Track 2 Equivalent Data
        shortTags.add("5A"); // Primary Account Number
        shortTags.add("5D"); // Second Primary Account Number
        shortTags.add("61"); // Application Template
        shortTags.add("62"); // File Control Information (FCI) Template
        shortTags.add("6F"); // File Control Information (FCI) Template
        shortTags.add("70"); // Record Template
        shortTags.add("71"); // Issuer Script Template 1
        shortTags.add("72"); // Issuer Script Template 2
        shortTags.add("73"); // Directory Discretionary Template
        shortTags.add("77"); // Response Mesage Template Format 2
        shortTags.add("80"); // Response Message Template Format 1
        shortTags.add("81"); // Amount, Authorized (Binary)
        shortTags.add("82"); // Application Interchange Profile
        shortTags.add("83"); // Command Template
        shortTags.add("84"); // Dedicated File (DF) Name
        shortTags.add("86"); // Issuer Script Command
        shortTags.add("87"); // Application Priority Indicator
        shortTags.add("88"); // Short File Identifier (SFI)
        shortTags.add("89"); // Authorization Code
        shortTags.add("9A"); // Transaction Date
        shortTags.add("8C"); // Card Risk Management Data Object List 1 (CDOL1)
        shortTags.add("8D"); // Card Risk Management Data Object List 2 (CDOL2)
        shortTags.add("8E"); // Cardholder Verification Method (CVM) List
        shortTags.add("8F"); // Certification Authority Public Key Index
        shortTags.add("90"); // ISuer Public Key Certificate
        shortTags.add("91"); // Issuer Authentication Data
        shortTags.add("92"); // Issuer Public Key Remainder
        shortTags.add("93"); // Signed Static Application Data
        shortTags.add("94"); // Application File Locator (AFL)
        shortTags.add("95"); // Terminal Verification Results
        shortTags.add("97"); // Transaction Certificate Data Object List (TDOL)
        shortTags.add("99"); // Transaction Personal Identification Number (PIN) Data
        shortTags.add("9A"); // Transaction Date
        shortTags.add("9B"); // Transaction Status Information
        shortTags.add("9C"); // Transaction Type
        shortTags.add("9D"); // Directory Definition File (DDF) Name
    }

    /**
     * No entry here may start with a 2-character code from shortTags, because the short branch
     * would take it first.
     */
    private void fillLongTage() {
        longTags.add("5F20"); // Cardholder Name
        longTags.add("5F24"); // Application Expiration Date
        longTags.add("5F25"); // Application Effective Date
        longTags.add("5F28"); // Issuer Country Code
        longTags.add("5F2A"); // Transaction Currency Code
        longTags.add("5F2D"); // Language Preference
        longTags.add("5F30"); // Service Code
        longTags.add("5F34"); // Application Primary Account Number (PAN) Sequence Number
        longTags.add("9F01"); // Acquirer Identifier
        longTags.add("9F02"); // Amount, Authorised (Numeric)
        longTags.add("9F03"); // Amount, Other (Numeric)
        longTags.add("9F06"); // Application Identifier (AID) - Terminal
        longTags.add("9F07"); // Application Usage Control
        longTags.add("9F09"); // Application Version Number
        longTags.add("9F0D"); // Issuer Action Code - Default
        longTags.add("9F0E"); // Issuer Action Code - Denial
        longTags.add("9F0F"); // Issuer Action Code - Online
        longTags.add("9F10"); // Issuer Application Data
        longTags.add("9F11"); // Issuer Code Table Index
        longTags.add("9F12"); // Application Preferred Name
        longTags.add("9F15"); // Merchant Category Code
        longTags.add("9F1A"); // Terminal Country Code
        longTags.add("9F1C"); // Terminal Identification
        longTags.add("9F1D"); // Terminal Risk Management Data
        longTags.add("9F1E"); // Interface Device (IFD) Serial Number
        longTags.add("9F21"); // Transaction Time
        longTags.add("9F26"); // Application Cryptogram
        longTags.add("9F27"); // Cryptogram Information Data
        longTags.add("9F33"); // Terminal Capabilities
        longTags.add("9F34"); // Cardholder Verification Method (CVM) Results
        longTags.add("9F35"); // Terminal Type
        longTags.add("9F36"); // Application Transaction Counter (ATC)
        longTags.add("9F37"); // Unpredictable Number
        longTags.add("9F39"); // Point-of-Service (POS) Entry Mode
        longTags.add("9F40"); // Additional Terminal Capabilities
        longTags.add("9F41"); // Transaction Sequence Counter
        longTags.add("9F45"); // Data Authentication Code
        longTags.add("9F4C"); // ICC Dynamic Number
        longTags.add("9F4E"); // Merchant Name and Location
        longTags.add("9F53"); // Transaction Category Code
        longTags.add("9F6E"); // Third Party Data
        longTags.add("9F70"); // Protected Data Envelope 1
        longTags.add("9F71"); // Protected Data Envelope 2
        longTags.add("9F7C"); // Customer Exclusive Data (CED)
        longTags.add("DF01"); // Reference PIN
        longTags.add("DF28"); // Final Reception
        longTags.add("DF29"); // End Application
        longTags.add("DFE1"); // Kernel ID
        longTags.add("DFE2"); // Card Transaction Qualifiers (CTQ)
        longTags.add("DF79"); // Transaction Date
        longTags.add("DF78"); // Mobile Software Version
    }

    /**
     * No entry here may start with a 4-character code from longTags, because the long branch would
     * take it first.
     */
    private void fillPropTags() {
        propTags.add("DFAE01");
        propTags.add("DFAE02");
        propTags.add("DFAE03");
        propTags.add("DFAE04");
        propTags.add("DFAE05");
        propTags.add("DFAE06");
        propTags.add("DFAE10");
        propTags.add("DFAE11");
        propTags.add("DFAE12");
        propTags.add("DFAE57");
        propTags.add("DFAE5A");
        propTags.add("DFAE61");
        propTags.add("DFBE01");
        propTags.add("DFBE02");
        propTags.add("DFBE03");
        propTags.add("DFBE04");
        propTags.add("DFBE05");
        propTags.add("DFBE06");
        propTags.add("DFBE07");
        propTags.add("DFBE08");
        propTags.add("DFBE09");
        propTags.add("DFBE0A");
        propTags.add("DFBE0B");
        propTags.add("DFBE0C");
        propTags.add("DFBE10");
        propTags.add("DFBE11");
        propTags.add("DFBE12");
        propTags.add("DFBE13");
        propTags.add("DFBE14");
        propTags.add("DFBE1A");
        propTags.add("DFBE21");
        propTags.add("DFBE22");
        propTags.add("DFBE23");
        propTags.add("DFBE24");
        propTags.add("DFBE25");
        propTags.add("DFBE26");
        propTags.add("DFBE27");
        propTags.add("DFBE28");
        propTags.add("DFBE29");
        propTags.add("DFBE2A");
        propTags.add("DFBE2B");
        propTags.add("DFBE2C");
        propTags.add("DFC101");
        propTags.add("DFC179");
        propTags.add("DFC201");
        propTags.add("DFC279");
        propTags.add("DFCF51");
        propTags.add("DF8120");
        propTags.add("DF8121");
        propTags.add("DF8122");
        propTags.add("DFAE36");
        propTags.add("DFAE37");
        propTags.add("DFAE38");
    }

    /**
     * The singleton is fetched lazily, so building the parser does not require it.
     */
    private UEM_Singleton getSingleton() {
        if (singleton == null) {
            singleton = UEM_Singleton.getInstance();
        }
        return singleton;
    }

    /**
     * All four log helpers create the UELogP on first use from the singleton's logger. The
     * overloads without a tag log under this class's simple name.
     */
    private void log(String text) {
        if (logs == null) {
            logs = new UELogP(getSingleton().getLogger());
        }
        logs.log(getClass().getSimpleName(), text);
    }

    private void log2(String text) {
        if (logs == null) {
            logs = new UELogP(getSingleton().getLogger());
        }
        logs.log2(getClass().getSimpleName(), text);
    }

    private void log(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(getSingleton().getLogger());
        }
        logs.log(tag, text);
    }

    private void log2(String tag, String text) {
        if (logs == null) {
            logs = new UELogP(getSingleton().getLogger());
        }
        logs.log2(tag, text);
    }
}
