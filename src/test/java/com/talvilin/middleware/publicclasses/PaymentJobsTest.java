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
        new UEMiddleware("MP200", context, callbacks, callbacks).clearCachedFiles();
        ReaderJobsTest.manifestFiles(gateway.downloads);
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

    private void show(String name, UEMTransactionResult r) {
        System.out.println("RESULT " + name + " gw=" + r.getGatewayTransactionResults() + " receipt=" + r.getReceiptData()
                + " err=" + r.getError() + " hasErr=" + r.hasError() + " src=" + r.getDataSource()
                + " ledger=" + gateway.ledger.transactions.keySet());
        for (com.talvilin.stubs.GatewayLedger.Transaction t : gateway.ledger.transactions.values()) {
            System.out.println("  LEDGER " + t.refNum + " " + t.command + " " + t.result + " " + t.status + " " + t.amount + " " + t.authAmount + " " + t.entryMode);
        }
    }

    @Test
    public void saleByChip() throws Exception {
        reader.presentCard(Card.chip("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        show("chip", complete());
    }

    @Test
    public void saleBySwipe() throws Exception {
        reader.presentCard(Card.swipe("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        show("swipe", complete());
    }

    @Test
    public void saleByTap() throws Exception {
        reader.presentCard(Card.tap("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        show("tap", complete());
    }

    @Test
    public void authonly() throws Exception {
        reader.presentCard(Card.chip("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:authonly", "12.34"), false, false);
        show("authonly", complete());
    }

    @Test
    public void creditByTap() throws Exception {
        reader.presentCard(Card.tap("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:credit", "12.34"), false, false);
        show("credit", complete());
    }

    @Test
    public void partial() throws Exception {
        gateway.ledger.card("4111111111111111").balance = new java.math.BigDecimal("5.00");
        reader.presentCard(Card.chip("4111111111111111", "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        System.out.println("PROMPT " + java.util.Arrays.toString(callbacks.await("onPromptForPartialAuth", 20000).args));
        middleware.returnPartialAuthDecision(true);
        show("partial", complete());
    }

    @Test
    public void cancel() throws Exception {
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        callbacks.await("onStatusChanged", 20000);
        middleware.cancelTransaction();
        show("cancel", complete());
        System.out.println("EVENTS " + callbacks.events());
    }
}
