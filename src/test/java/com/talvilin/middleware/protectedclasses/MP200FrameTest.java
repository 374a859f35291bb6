package com.talvilin.middleware.protectedclasses;

import static org.junit.Assert.assertArrayEquals;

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
}
