package com.talvilin.middleware.struct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base64 codec (standard alphabet, RFC 4648) with the 3-to-4 / 4-to-3 steps that
 * Base64InputStream and Base64OutputStream use.
 */
public class Base64 {

    private static final byte EQUALS_SIGN = (byte) '=';
    private static final byte WHITE_SPACE_ENC = -5; // decodabet value of white space
    private static final byte EQUALS_SIGN_ENC = -1; // decodabet value of '='

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

    // value of each byte: 0..63 for alphabet characters, -1 '=', -5 white space, -9 invalid
    private static final byte[] DECODABET = new byte[256];

    static {
        Arrays.fill(DECODABET, (byte) -9);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET[' '] = DECODABET['\t'] = DECODABET['\n'] = DECODABET['\r'] = WHITE_SPACE_ENC;
        DECODABET[EQUALS_SIGN] = EQUALS_SIGN_ENC;
    }

    static byte[] getDecodabet(int options) {
        return DECODABET;
    }

    static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        return encode3to4(threeBytes, 0, numSigBytes, b4, 0, options);
    }

    /**
     * Encodes numSigBytes (1 to 3) bytes of source into four characters of destination, padded with '='.
     */
    static byte[] encode3to4(byte[] source, int srcOffset, int numSigBytes, byte[] destination, int destOffset, int options) {
        int inBuff = 0;
        for (int i = 0; i < 3; i++) {
            inBuff = (inBuff << 8) | (i < numSigBytes ? source[srcOffset + i] & 0xFF : 0);
        }
        for (int i = 0; i < 4; i++) {
            destination[destOffset + i] = i <= numSigBytes ? ALPHABET[(inBuff >>> (18 - 6 * i)) & 0x3F] : EQUALS_SIGN;
        }
        return destination;
    }

    /**
     * Decodes four characters of source (the last one or two may be '=') into destination.
     *
     * @return the number of bytes written: 1, 2 or 3
     */
    static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        int numBytes = source[srcOffset + 2] == EQUALS_SIGN ? 1 : source[srcOffset + 3] == EQUALS_SIGN ? 2 : 3;
        int outBuff = 0;
        for (int i = 0; i < 4; i++) {
            outBuff = (outBuff << 6) | (i <= numBytes ? DECODABET[source[srcOffset + i] & 0xFF] & 0x3F : 0);
        }
        for (int i = 0; i < numBytes; i++) {
            destination[destOffset + i] = (byte) (outBuff >>> (16 - 8 * i));
        }
        return numBytes;
    }

    public static String encodeBytes(byte[] source) {
        byte[] out = new byte[(source.length + 2) / 3 * 4];
        for (int s = 0, d = 0; s < source.length; s += 3, d += 4) {
            encode3to4(source, s, Math.min(3, source.length - s), out, d, 0);
        }
        return new String(out, StandardCharsets.US_ASCII);
    }

    /**
     * Decodes Base64 text; white space is skipped and decoding ends at the first padded group.
     *
     * @throws IOException on a character that is not Base64
     */
    public static byte[] decode(String s) throws IOException {
        byte[] source = s.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[source.length * 3 / 4];
        byte[] b4 = new byte[4];
        int b4Posn = 0;
        int outPosn = 0;
        for (int i = 0; i < source.length; i++) {
            byte value = DECODABET[source[i] & 0xFF];
            if (value < WHITE_SPACE_ENC) {
                throw new IOException("Bad Base64 input character '" + s.charAt(i) + "' at position " + i);
            }
            if (value >= EQUALS_SIGN_ENC) {
                b4[b4Posn++] = source[i];
                if (b4Posn == 4) {
                    outPosn += decode4to3(b4, 0, out, outPosn, 0);
                    b4Posn = 0;
                    if (source[i] == EQUALS_SIGN) {
                        break;
                    }
                }
            }
        }
        return Arrays.copyOf(out, outPosn);
    }
}
