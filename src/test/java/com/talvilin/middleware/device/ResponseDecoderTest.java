package com.talvilin.middleware.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talvilin.middleware.publicclasses.CardEntryMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseDecoderTest {

    /** Reader frame: 2-byte length (body + LRC), body, LRC = XOR of the body; trailing bytes are cut off. */
    private static byte[] frame(String bodyHex) {
        byte[] body = HexUtils.hexToBytes(bodyHex);
        byte[] out = new byte[body.length + 4];
        out[0] = (byte) ((body.length + 1) >> 8);
        out[1] = (byte) (body.length + 1);
        System.arraycopy(body, 0, out, 2, body.length);
        out[body.length + 2] = HexUtils.checksum(body);
        out[body.length + 3] = 0x7E;
        return out;
    }

    @Test
    public void chipDippedFrameGivesContactEntryAndItsTags() {
        Object[] decoded = (Object[]) new ResponseDecoder().decodeMessage(frame("529F3901055F2A020840"));

        assertSame(CardEntryMode.ICC_CONTACT, decoded[1]);
        assertEquals("05", ((DeviceResponse) decoded[0]).getTags().get("9F39"));
        assertEquals("0840", ((DeviceResponse) decoded[0]).getTags().get("5F2A"));
    }

    @Test
    public void readerErrorFramesMapToTheirErrors() {
        ResponseDecoder decoder = new ResponseDecoder();
        assertSame(UpdateError.TRANSACTION_CANCEL_BUTTON, decoder.decodeMessage(frame("A002")));
        assertSame(UpdateError.INVALID_KEY, decoder.decodeMessage(frame("B005")));
        assertSame(UpdateError.LOW_BATTERY, decoder.decodeMessage(frame("F001")));
    }
}
