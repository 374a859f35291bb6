package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.device.HexUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Frame helpers of the MP200 messages. A frame is [length hi][length lo][body][LRC]: the LRC is the XOR
 * of the body bytes and the length counts the body and the LRC. Same helpers as 002's device.HexUtils.
 */
class MP200_MSGFormatter {

    static byte[] concatBytes(ArrayList<byte[]> parts) throws IOException {
        return HexUtils.concatBytes(parts);
    }

    static byte[] h2ba(String hex) {
        return HexUtils.hexToBytes(hex);
    }

    static String bytesToHex(byte[] b) {
        return HexUtils.toHex(b);
    }

    static String hexToAscii(String hex) {
        return HexUtils.fromHex(hex);
    }

    static int hexToInt(String hex) {
        return HexUtils.parseHexInt(hex);
    }

    /** @return data followed by its LRC byte */
    static byte[] appendLRC(byte[] data) {
        return HexUtils.appendChecksum(data);
    }

    /** @return the LRC (XOR of all bytes) as a one-byte array */
    static byte[] calculateLRC(byte[] data) {
        return HexUtils.xorChecksum(data);
    }

    /** @return the LRC (XOR of all bytes) as 0..255 */
    static int calculateCRC(byte[] data) {
        return HexUtils.checksum(data) & 0xFF;
    }

    /** @return the length of data as two big-endian bytes */
    static byte[] get2ByteLength(byte[] data) {
        return HexUtils.encodeLength(data);
    }
}
