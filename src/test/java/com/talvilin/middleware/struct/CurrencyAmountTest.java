package com.talvilin.middleware.struct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyAmountTest {

    @Test
    public void readsAmountAndPrecisionAndAddsAcrossPrecisions() {
        CurrencyAmount price = new CurrencyAmount("$1,012.5");
        assertEquals(10125, price.getAmount());
        assertEquals(1, price.getPrecision());

        CurrencyAmount total = price.add(new CurrencyAmount("0.25"));
        assertEquals("1012.75", total.toString());
        assertEquals("$1,012.75", total.toCurrencyString());
        assertEquals("12", new CurrencyAmount("abc12").toString());
    }
}
