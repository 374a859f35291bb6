package com.talvilin.middleware.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** How the REST client maps gateway answers to errors, and how the update check reads the merchant capabilities. */
public class GatewayRulesTest extends StandInTestBase {

    /**
     * Gives the error code the request raises, and fails the test when the request succeeds.
     */
    private static ErrorCode restError(String path, String pin) {
        try {
            new RestClient().sendRestRequest("https://" + StandIns.HOST + path, "GET", StandIns.SOURCE_KEY, pin, null);
        } catch (MiddlewareException2 e) {
            return e.getErrorCode();
        }
        fail("no error for " + path);
        // Never reached, since fail throws. It only satisfies the compiler.
        return null;
    }

    @Test
    public void restClientMaps401And404() {
        // A wrong PIN gives 401 and an unknown path gives 404.
        assertEquals(ErrorCode.GATEWAY_401_UNAUTHORIZED, restError("/api/1HA8MGK9/info", "9999"));
        assertEquals(ErrorCode.GATEWAY_404_NOT_FOUND, restError("/api/1HA8MGK9/nothing", StandIns.PIN));
    }

    @Test
    public void capabilitiesFromTheCacheFileDriveTheConfigUpdateAtConnect() throws Exception {
        // The update must deliver this file to the reader byte for byte.
        byte[] config = "<emv>stand-in</emv>".getBytes();
        Files.write(new File(gateway.downloads, "emv_config.xml").toPath(), config);
        JSONObject capabilities = new RestClient().sendRestRequest("https://" + StandIns.HOST
                + "/api/1HA8MGK9/merchant_capabilities", "GET", StandIns.SOURCE_KEY, StandIns.PIN, null);
        // The update check reads the capabilities from this file when the gateway refuses.
        Files.write(new File(context.getFilesDir(), "merchconfig.json").toPath(), capabilities.toString().getBytes());
        gateway.ledger.merchants.clear();         // the gateway refuses from here on: the capabilities come from the cache
        UEMiddleware middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
        middleware.disconnect();
        assertArrayEquals(config, reader.files.get("emv_config.xml"));
    }

    @Test
    public void quickChipConfigWithoutEmvTakesDebitFromPinDebit() throws Exception {
        QuickChipConfig swipe = QuickChipConfig.fromJson("mp200", new JSONObject("{\"pin_debit\":true}"));
        // Without EMV in the capabilities, EMV, contactless and quick chip are all off, and
        // pin_debit alone turns on debit swipe.
        assertFalse(swipe.isEnable_emv() || swipe.isEnable_contactless() || swipe.isQuickChip());
        assertTrue(swipe.isEnable_debit_msr());
    }
}
