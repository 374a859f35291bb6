package com.talvilin.middleware.publicclasses;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.stubs.Card;
import com.talvilin.stubs.GatewayLedger;
import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Connects to the reader stand-in over USB (EMV and contactless on) before each payment test. */
public abstract class PaymentTestBase extends StandInTestBase {

    /**
     * Luhn-valid (digit sum 30), so the gateway ledger's card-number check accepts it.
     */
    static final String PAN = "4111111111111111";

    protected UEMiddleware middleware;

    @Before
    public void connect() throws Exception {
        // A throwaway instance clears the process-wide cached config and capabilities; clearing is
        // refused while connected, so it has to happen before connect.
        new UEMiddleware("MP200", context, callbacks, callbacks).clearCachedFiles();
        // The connect-time update needs every file the built-in manifest names in the gateway
        // downloads.
        ReaderJobsTest.manifestFiles(gateway.downloads);
        middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        // Waits up to 20 s, which covers the reader update run during connect.
        callbacks.await("onConnected", 20000);
    }

    @After
    public void disconnect() {
        // A test may already have disconnected.
        if (middleware.isConnected()) {
            middleware.disconnect();
        }
    }

    static HashMap<String, String> params(String command, String amount) {
        HashMap<String, String> p = new HashMap<>();
        p.put("command", command);
        p.put("amount", amount);
        // The invoice is part of the UMhash the gateway checks, so every payment here uses the
        // same one.
        p.put("invoice", "1001");
        return p;
    }

    UEMTransactionResult pay(Card card, String command, String amount) throws Exception {
        reader.presentCard(card);
        middleware.startTransaction(params(command, amount), false, false);
        return complete();
    }

    static String gateway(UEMTransactionResult result, String field) {
        HashMap<String, String> gw = result.getGatewayTransactionResults();
        return gw.get(field);
    }

    UEMTransactionResult complete() {
        // Takes the next onTransactionComplete not yet awaited, so successive calls return results
        // in the order they arrived.
        return (UEMTransactionResult) callbacks.await("onTransactionComplete", 20000).args[0];
    }

    /** The result carries the gateway's refNum, authCode and amount; returns the gateway's record of it. */
    GatewayLedger.Transaction approved(UEMTransactionResult result, String command, String entryMode) {
        // A refNum the ledger doesn't know gives null here, and the next line fails with a
        // NullPointerException.
        GatewayLedger.Transaction t = gateway.ledger.transaction(gateway(result, "UMrefNum"));
        assertEquals(command, t.command);
        assertEquals(entryMode, t.entryMode);
        assertEquals(t.authCode, gateway(result, "UMauthCode"));
        // The gateway sends UMauthAmount as toPlainString, so a comparison made the same way never
        // meets exponent notation.
        assertEquals(t.authAmount.toPlainString(), gateway(result, "UMauthAmount"));
        assertEquals(t.refNum, result.getReceiptData().get("refNum"));
        assertEquals(t.authCode, result.getReceiptData().get("authCode"));
        assertFalse(result.hasError());
        return t;
    }
}
