package com.talvilin.middleware.struct;

/**
 * Hex text to int, used to compare a received LRC with the computed one.
 */
public class HexUtil {

    public static int hexToInt(String hex) {
        return HexDump.hexToInt(hex);
    }
}
