/*
 * Packs the decimal digits of a non-negative long into BCD bytes, two digits per byte with the
 * higher digit in the high nibble, then left-pads the result with zero bytes.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.device.HexUtils;

import java.util.ArrayList;

class BcdUtil {

    // Converts a decimal number to packed BCD, most significant digits first,
    // padded with leading zero bytes up to strlen / 2 bytes.
    static byte[] toBcd(long input, int strlen) {
        long ihold = input;
        int numdigits = 0;
        int bufcount = 0;
        int x = 0;

        // An input of 0 counts no digits, which gives an empty array before padding.
        while (ihold != 0) {
            numdigits++;
            ihold = ihold / 10;
        }

        if (numdigits % 2 == 0) {
            bufcount = numdigits / 2;
        } else {
            bufcount = (numdigits + 1) / 2;
        }

        boolean oddnum = (numdigits % 2 != 0);
        byte buffer[] = new byte[bufcount];

        x = 0;

        while (x < numdigits) {
            byte digit = (byte) (input % 10);
            // An odd digit count leaves the top digit alone in a low nibble, so 123 becomes 0x01
            // 0x23 after the reversal below.
            if (x == numdigits - 1 && oddnum)
                buffer[x / 2] = digit;
            else if (x % 2 == 0) {
                buffer[x / 2] = digit;
            } else {
                buffer[x / 2] |= (digit << 4);
            }
            x++;
            input = input / 10;
        }

        // Digits were filled least significant first, so reversing the bytes puts 1234 in order as
        // 0x12 0x34.
        for (x = 0; x < bufcount / 2; x++) {
            byte hold = buffer[x];
            buffer[x] = buffer[bufcount - x - 1];
            buffer[bufcount - x - 1] = hold;
        }


        // strlen / 2 truncates. With strlen 6 and input 1234, one zero byte is prepended, and a
        // result longer than the target is never cut.
        int sdiff = (strlen / 2) - buffer.length;
        if (sdiff > 0) {  //To prepend 00's if the length does not match
            for (int r = 0; r < sdiff; r++) {
                ArrayList<byte[]> list = new ArrayList<byte[]>();
                list.add(new byte[]{0});
                list.add(buffer);

                buffer = HexUtils.concatBytes(list);
            }
        }
        return buffer;

    }
}
