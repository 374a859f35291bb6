package com.talvilin.middleware.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardDataParserTest {

    // swipe data: tracks with a long-form length, KSN, entry mode, PIN block in two parts, then a cut-off PAN
    private static final String SWIPE = "DFAE02810501020304AB" + "DFAE0303AABBCC" + "9F390102"
            + "DFAE04021111" + "DFAE05022222" + "5A081234";

    @Test
    public void readsMultiByteTagsLongLengthsAndTheSwipeFields() {
        HashMap<String, String> swipe = CardDataParser.getInstance().parse(SWIPE, false, false);
        assertEquals("01020304AB", swipe.get("DFAE02"));
        assertEquals("01020304AB", swipe.get("trackdata"));
        assertEquals("AABBCC", swipe.get("KSN"));
        assertEquals("02", swipe.get("9F39"));
        assertEquals("11112222", swipe.get("99"));
        assertFalse(swipe.containsKey("5A"));

        HashMap<String, String> chip = CardDataParser.getInstance().parse(SWIPE, true, false);
        assertFalse(chip.containsKey("trackdata"));
        assertEquals(6, chip.size());
    }
}
