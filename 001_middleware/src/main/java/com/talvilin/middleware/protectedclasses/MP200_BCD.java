package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.device.BcdEncoder;

import java.io.IOException;

/**
 * Decimal helpers of the MP200 commands.
 */
class MP200_BCD {

    /**
     * Packed BCD (two decimal digits a byte, most significant first), left-padded with zero bytes to size / 2 bytes.
     */
    static byte[] DecToBCDArray(long num, int size) {
        return BcdEncoder.encodeBcd(num, size);
    }

    /**
     * Left-pads s with '0' to len characters.
     *
     * @throws IOException if s is longer than len (the value does not fit the field)
     */
    static String padZero(String s, int len) throws IOException {
        if (s.length() > len) {
            throw new IOException("Value " + s + " does not fit in " + len + " digits");
        }
        StringBuilder padded = new StringBuilder(len);
        for (int i = s.length(); i < len; i++) {
            padded.append('0');
        }
        return padded.append(s).toString();
    }
}
