package com.talvilin.middleware.gateway;

import com.talvilin.middleware.device.HexUtils;

import java.util.HashMap;

/**
 * Parses the BER-TLV card data of the MP200 into a map of tag to value, both as hex text.
 */
class CardDataParser {

    private static CardDataParser instance;

    private CardDataParser() {
    }

    static CardDataParser getInstance() {
        if (instance == null)
            instance = new CardDataParser();
        return instance;
    }

    HashMap<String, String> parse(String data, boolean encrypted, boolean contactless) {
        return parseTlv(data, encrypted, contactless);
    }

    /**
     * @param data        the TLV objects as hex text
     * @param encrypted   true for ICC data; false for a swipe, whose tracks (DFAE02) and KSN (DFAE03)
     *                    are also given as "trackdata" and "KSN"
     * @param contactless the card was read contactless
     * @return the tags read, up to the first object that is cut short or not TLV
     */
    HashMap<String, String> parseTlv(String data, boolean encrypted, boolean contactless) {
        HashMap<String, String> fields = new HashMap<String, String>();
        int i = 0;
        try {
            while (i < data.length()) {
                int start = i;
                int b = HexUtils.parseHexInt(data.substring(i, i + 2));
                i += 2;
                if ((b & 0x1F) == 0x1F) {
                    // multi-byte tag: further bytes follow while bit 8 is set
                    do {
                        b = HexUtils.parseHexInt(data.substring(i, i + 2));
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                String tag = data.substring(start, i).toUpperCase();

                int length = HexUtils.parseHexInt(data.substring(i, i + 2));
                i += 2;
                if (length > 0x7F) {
                    // long form: the low bits count the length bytes that follow
                    int count = length & 0x7F;
                    length = HexUtils.parseHexInt(data.substring(i, i + count * 2));
                    i += count * 2;
                }
                fields.put(tag, data.substring(i, i + length * 2));
                i += length * 2;
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            // keep the tags read so far
        }

        if (fields.containsKey("DFAE02") && !encrypted) {
            fields.put("trackdata", fields.get("DFAE02"));
            if (fields.containsKey("DFAE03"))
                fields.put("KSN", fields.get("DFAE03"));
        }

        // the PIN block comes in two parts
        if (fields.containsKey("DFAE04") && fields.containsKey("DFAE05"))
            fields.put("99", fields.get("DFAE04") + fields.get("DFAE05"));

        return fields;
    }
}
