package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertEquals;

import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;

/** The gateway jobs through UEMiddleware against the gateway stand-in: receipt, capabilities, info, advanced API. */
public class GatewayJobsTest extends StandInTestBase {

    private UEMiddleware middleware() throws MiddlewareException {
        return new UEMiddleware("MP200", context, callbacks, callbacks);
    }

    @Test
    public void advancedApiReturnsTheGatewaysJson() throws Exception {
        JSONObject info = middleware().getAdvancedAPI().sendRestRequest("https://" + StandIns.HOST + "/api/1HA8MGK9/info",
                "GET", StandIns.SOURCE_KEY, StandIns.PIN, null);
        assertEquals("Stand-in", info.getString("environment"));
    }
}
