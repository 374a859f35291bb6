package com.talvilin.middleware.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;

/** How gateway answers map to errors, and the capabilities JSON as the update check reads it. */
public class GatewayErrorsTest extends StandInTestBase {

    private static ErrorCode restError(String path, String pin) {
        try {
            new RestClient().sendRestRequest("https://" + StandIns.HOST + path, "GET", StandIns.SOURCE_KEY, pin, null);
        } catch (MiddlewareException2 e) {
            return e.getErrorCode();
        }
        fail("no error for " + path);
        return null;
    }

    @Test
    public void restClientMaps401And404() {
        assertEquals(ErrorCode.GATEWAY_401_UNAUTHORIZED, restError("/api/1HA8MGK9/info", "9999"));
        assertEquals(ErrorCode.GATEWAY_404_NOT_FOUND, restError("/api/1HA8MGK9/nothing", StandIns.PIN));
    }

    @Test
    public void quickChipConfigReadsEmvOrPinDebitCapabilities() throws Exception {
        QuickChipConfig emv = QuickChipConfig.fromJson("mp200", new JSONObject(
                "{\"emv\":{\"debit\":false,\"tip_adjust\":true,\"contactless\":true,\"quickchip\":true}}"));
        assertTrue(emv.isEnable_emv() && emv.isEnable_tip_adjust() && emv.isEnable_contactless() && emv.isQuickChip());
        assertTrue(emv.toJson().getBoolean("quickchip"));

        QuickChipConfig swipe = QuickChipConfig.fromJson("mp200", new JSONObject("{\"pin_debit\":true}"));
        assertFalse(swipe.isEnable_emv() || swipe.isQuickChip());
        assertTrue(swipe.isEnable_debit_msr());
    }
}
