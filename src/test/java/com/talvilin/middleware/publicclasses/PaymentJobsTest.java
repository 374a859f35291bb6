package com.talvilin.middleware.publicclasses;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.stubs.Card;
import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class PaymentJobsTest extends StandInTestBase {

    private UEMiddleware middleware;

    @Before
    public void connect() throws Exception {
        middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, StandIns.PIN, StandIns.HOST);
        callbacks.await("onConnected", 20000);
    }

    @After
    public void disconnect() {
        middleware.disconnect();
    }

    private HashMap<String, String> params(String command, String amount) {
        HashMap<String, String> p = new HashMap<>();
        p.put("command", command);
        p.put("amount", amount);
        p.put("invoice", "1001");
        return p;
    }

    private UEMTransactionResult complete() {
        return (UEMTransactionResult) callbacks.await("onTransactionComplete", 20000).args[0];
    }

    @Test
    public void saleByChip() throws Exception {
        reader.presentCard(Card.chip("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        UEMTransactionResult result = complete();
        System.out.println("RESULT " + result.getGatewayTransactionResults() + " " + result.getReceiptData() + " " + callbacks.events());
    }
}
