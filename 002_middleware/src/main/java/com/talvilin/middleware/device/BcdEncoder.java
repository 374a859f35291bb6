package com.talvilin.middleware.device;

import java.util.ArrayList;
import java.util.Arrays;

public class BcdEncoder {
    /**
     * Converts a value to a packed binary coded decimal
     *
     * @param value The value to encode
     * @param size  The number of BCD digits the result is left-padded with zeros to
     * @return An array of bytes representing the bcd value
     */
    public static byte[] encodeBcd(long value, int size) {
        long copy = value;
        int szStr = 0;
        while (copy != 0) {
            copy = copy / 10;
            szStr++;
        }
        int bcdSize = (szStr % 2 == 0) ? (szStr / 2) : ((szStr + 1) / 2);
        boolean isOdd = szStr % 2 != 0;
        byte[] bcd = new byte[bcdSize];
        for (int i = 0; i < szStr; i++) {
            byte val = (byte) (value % 10);
            if (i == szStr - 1 && isOdd) {
                bcd[i / 2] = val;
            } else if (i % 2 == 0) {
                bcd[i / 2] = val;
            } else {
                bcd[i / 2] |= val << 4;
            }
            value /= 10;
        }
        //reverse
        for (int i = 0; i < bcd.length / 2; i++) {
            byte temp = bcd[i];
            bcd[i] = bcd[bcdSize - i - 1];
            bcd[bcdSize - i - 1] = temp;
        }
        int delta = (size / 2) - bcd.length;
        //pad the array
        if (delta > 0) {
            for (int i = 0; i < delta; i++) {
                bcd = HexUtils.concatBytes(new ArrayList<>(Arrays.asList(new byte[][]{{0}, bcd})));
            }
        }
        return bcd;
    }
}
