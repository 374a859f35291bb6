package com.talvilin.middleware.protectedclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP200FrameTest {

    @Test
    public void commandFrameIsLengthBodyAndXorLrc() {
        // [00 03] = body (F6 01) + LRC; LRC = F6 ^ 01
        assertArrayEquals(new byte[]{0x00, 0x03, (byte) 0xF6, 0x01, (byte) 0xF7},
                MP200_CommandBuilder.getKSNCmd((byte) 0x01));
    }

    @Test
    public void bcdPacksTwoDigitsPerByteAndPadZeroRejectsValuesTooLong() throws IOException {
        assertArrayEquals(new byte[]{0, 0, 0, 0x01, 0x23, 0x45}, MP200_BCD.DecToBCDArray(12345L, 12));
        assertArrayEquals(new byte[]{0x08, 0x40}, MP200_BCD.DecToBCDArray(840L, 4));
        assertEquals("00001050", MP200_BCD.padZero("1050", 8));
        assertThrows(IOException.class, () -> MP200_BCD.padZero("123456789", 8));
    }
}
