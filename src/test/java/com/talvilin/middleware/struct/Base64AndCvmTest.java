package com.talvilin.middleware.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64AndCvmTest {

    @Test
    public void base64RoundTripsThroughCodecAndStreams() throws IOException {
        // Basic auth header of the REST calls: "key:hash"
        assertEquals("a2V5Omhhc2g=", Base64.encodeBytes("key:hash".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("receipt", new String(Base64.decode("cmVjZWlw\ndA=="), StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> Base64.decode("cmVj*"));

        byte[] data = {0, (byte) 0xFF, 0x10, 0x7F, (byte) 0x80};
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (Base64OutputStream out = new Base64OutputStream(encoded, 1)) { // 1 = encode
            out.write(data);
        }
        assertEquals(Base64.encodeBytes(data), encoded.toString("US-ASCII"));
        byte[] decoded = new byte[data.length];
        int n = new Base64InputStream(new ByteArrayInputStream(encoded.toByteArray()), 0).read(decoded, 0, decoded.length);
        assertEquals(data.length, n);
        assertArrayEquals(data, decoded);
    }

    @Test
    public void tag9F34GivesTheCvmCode() {
        assertEquals(UEMConstants.SIGNATURE_REQ, HexDump.breakDown9F34("1E0300"));
        assertEquals(UEMConstants.PIN_ONLINE, HexDump.breakDown9F34("420300"));
        assertEquals(UEMConstants.NO_CVM_REQ, HexDump.breakDown9F34("1F0302"));
        assertEquals(UEMConstants.FAIL_CVM, HexDump.breakDown9F34("010001"));
        assertEquals("Signature", HexDump.translateCVMResults(HexDump.breakDown9F34("5E0300")));
    }
}
