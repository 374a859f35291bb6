/*
 * Static byte and hex helpers for building frames: joining arrays, converting between bytes and
 * hex text (uppercase on output), a two-byte length prefix, and a one-byte XOR checksum that
 * appendChecksum adds to the end.
 */
package com.talvilin.middleware.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

    public class HexUtils {

    private static String hexLength(byte[] data) {
        String length = Integer.toHexString(data.length);

        return length;
    }

    public static byte[] concatBytes(ArrayList<byte[]> data) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Arrays are written in list order; any failure, checked or not, is rethrown unchanged
            // through sneakyThrow.
            for (byte[] array : data) {
                output.write(array);
            }

            byte[] result = output.toByteArray();

            return result;
        } catch (Throwable t) {
            throw HexUtils.<RuntimeException>sneakyThrow(t);
        }
    }

    // same as concatBytes, for callers that handle the write error themselves
    public static byte[] concatChecked(ArrayList<byte[]> data) throws IOException {
        return concatBytes(data);
    }

    public static byte[] encodeLength(byte[] data) {

        String length = hexLength(data);

        // Length as four hex digits, then two big-endian bytes: 300 gives "012C", then {0x01,
        // 0x2C}; lengths must stay within 0..65535 to fit.
        byte[] small = hexToBytes(String.format("%04X", data.length));

        return small;
    }

    public
    static byte[] xorChecksum(byte[] array) {
        // Empty input gives 0; {0x01, 0x02, 0x03} gives 0x00.
        byte sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum = (byte) (sum ^ array[i]);
        }

        return new byte[]{sum};
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final String TAG = HexUtils.class.getSimpleName();

    public
    static String toHex(byte[] array) {
        char[] result = new char[array.length * 2];
        int j = 0;
        for (int i = 0; i < array.length; i++) {
            // Masking to 0..255 keeps negative bytes from indexing below zero: -1 becomes 255,
            // written "FF", high nibble first.
            int v = array[i] & 0xFF;
            result[j++] = HEX_DIGITS[v >>> 4];
            result[j++] = HEX_DIGITS[v & 0xF];
        }
        return new String(result);
    }

    public
    static String fromHex(String data) {
        // Each pair of hex digits becomes one char in 0..255, so "4142" gives "AB"; an odd length
        // reads past the end and throws.
        int len = data.length();

        StringBuilder result = new StringBuilder(len / 2);

        for (int i = 0; i < len; i += 2) {
            char c1 = data.charAt(i);
            char c2 = data.charAt(i + 1);

            int raw = (hexDigitValue(c1) << 4) | hexDigitValue(c2);
            result.append((char) raw);
        }

        return result.toString();
    }

    private static int hexDigitValue(char c) {
        if (('a' <= c) && (c <= 'f')) {
            return (10 + (c - 'a'));
        } else if (('A' <= c) && (c <= 'F')) {
            return (10 + (c - 'A'));
        } else if (('0' <= c) && (c <= '9')) {
            return (c - '0');
        } else {
            throw new IllegalArgumentException("" + c);
        }
    }

    public static byte[] hexToBytes(String data) {
        int l = data.length();
        byte[] b = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            // Same pairing as fromHex, but into bytes: "0A1F" gives {0x0A, 0x1F}.
            b[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i + 1), 16));
        }
        return b;
    }

    public static int parseHexInt(String data) {
        // Parsing as long and then narrowing lets eight-digit values wrap: "FFFFFFFF" becomes -1.
        long l = Long.parseLong(data,16);

        return (int) l;
    }

    public static byte[] appendChecksum(byte[] data){

        byte xor = checksum(data);

        byte[] bytes = new byte[]{xor};

        // The result is one byte longer than the input: {0x10, 0x01} becomes {0x10, 0x01, 0x11}.
        ArrayList<byte[]> lst = new ArrayList<byte[]>(Arrays.asList(data, bytes));

        byte[] message = HexUtils.concatBytes(lst);

        return message;
    }

    public static byte checksum(byte[] data){

        byte xor = 0;

        for (int i = 0; i < data.length; i++) {
            xor = (byte) (xor ^ data[i]);
        }

        xor = (byte)(0xFF & xor);

        return xor;
    }

    // rethrows the original exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erased, so no cast check happens; the declared return type
        // lets callers write "throw", so the compiler sees that path end.
        throw (T) t;
    }
}
