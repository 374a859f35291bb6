package com.talvilin.middleware.struct;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.publicclasses.UEMConstants;

import java.nio.charset.StandardCharsets;

/**
 * Hex and ASCII conversions of reader data, and the reading of the EMV CVM Results tag (9F34).
 * The plain conversions are those of the reader's frame helpers (device.HexUtils).
 */
public class HexDump {

    public static String bytesToHex(byte[] data) {
        return HexUtils.toHex(data);
    }

    public static String hexToAscii(String hex) {
        return HexUtils.fromHex(hex);
    }

    public static int hexToInt(String hex) {
        return HexUtils.parseHexInt(hex);
    }

    /**
     * @return the hex text of the characters, e.g. "2016" gives "32303136"
     */
    public static String asciiToHex(String ascii) {
        return bytesToHex(ascii.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Like hexToAscii, but keeps only the printable characters (drops the padding of fixed-width fields).
     */
    public static String hexToAsciiOnly(String hex) {
        return hexToAscii(hex).replaceAll("[^\\x20-\\x7E]", "");
    }

    /**
     * Reads tag 9F34 (CVM Results: CVM performed, CVM condition, CVM result) into a CVM code of UEMConstants.
     */
    public static int breakDown9F34(String tag9F34) {
        if (tag9F34.length() < 2) {
            return UEMConstants.NO_CVM_AVAIL;
        }
        if (tag9F34.length() >= 6 && hexToInt(tag9F34.substring(4, 6)) == 1) {
            return UEMConstants.FAIL_CVM; // result byte 01: the CVM failed
        }
        switch (hexToInt(tag9F34.substring(0, 2)) & 0x3F) {
            case 0x00: return UEMConstants.FAIL_CVM;
            case 0x01: return UEMConstants.PIN_OFFLINE_PLAIN;
            case 0x02: return UEMConstants.PIN_ONLINE;
            case 0x03: return UEMConstants.PIN_OFFLINE_PLAIN_AND_SIGNATURE;
            case 0x04: return UEMConstants.PIN_OFFLINE_ENCR;
            case 0x05: return UEMConstants.PIN_OFFLINE_AND_SIGNATURE;
            case 0x1E: return UEMConstants.SIGNATURE_REQ;
            case 0x1F: return UEMConstants.NO_CVM_REQ;
            case 0x3F: return UEMConstants.NO_CVM;
            default: return UEMConstants.NO_CVM_AVAIL;
        }
    }

    /**
     * @return the text of a CVM code from breakDown9F34
     */
    public static String translateCVMResults(int cvm) {
        switch (cvm) {
            case UEMConstants.PIN_ONLINE: return "Online PIN";
            case UEMConstants.PIN_OFFLINE_ENCR: return "Offline enciphered PIN";
            case UEMConstants.PIN_OFFLINE_PLAIN: return "Offline plaintext PIN";
            case UEMConstants.SIGNATURE_REQ: return "Signature";
            case UEMConstants.FAIL_CVM: return "CVM failed";
            case UEMConstants.NO_CVM_REQ: return "No CVM required";
            case UEMConstants.PIN_OFFLINE_AND_SIGNATURE: return "Offline enciphered PIN and signature";
            case UEMConstants.PIN_OFFLINE_PLAIN_AND_SIGNATURE: return "Offline plaintext PIN and signature";
            case UEMConstants.NO_CVM_AVAIL: return "No CVM available";
            case UEMConstants.NO_CVM: return "No CVM performed";
            default: return "Unknown CVM result " + cvm;
        }
    }
}
