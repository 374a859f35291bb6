package com.talvilin.middleware.publicclasses;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;
import com.talvilin.stubs.Card;
import com.talvilin.stubs.GatewayLedger;
import com.talvilin.stubs.StandIns;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the payment jobs rest on. */
public class PaymentRulesTest extends PaymentTestBase {

    private Object nextError() {
        return callbacks.await("onError", 20000).args[0];
    }

    @Test
    public void gatewayDeclineGivesADeclinedResult() throws Exception {
        gateway.ledger.card(PAN).declined = true;
        UEMTransactionResult result = pay(Card.chip(PAN, "3012"), "cc:sale", "12.34");
        assertEquals("Card declined", result.getReceiptData().get("transResult"));
        assertEquals("", result.getReceiptData().get("authCode"));
        assertEquals("3035", result.getICCData().get("8A"));      // the card was told the issuer declined
        assertEquals("declined", gateway.ledger.transaction(gateway(result, "UMrefNum")).status);
    }

    @Test
    public void aSaleAfterATapThatChangedInterfaceIsStillCaptured() throws Exception {
        gateway.ledger.card(PAN).declined = true;          // the gateway declines the tap: the reader asks for the chip
        reader.presentCard(Card.tap(PAN, "3012"));
        middleware.startTransaction(params("cc:sale", "8.00"), false, false);
        StandIns.waitFor(() -> callbacks.events().toString().contains("The transaction must change interface"), 20000);
        gateway.ledger.card(PAN).declined = false;
        reader.presentCard(Card.chip(PAN, "3012"));
        approved(complete(), "cc:sale", "icc");

        GatewayLedger.Transaction t = approved(pay(Card.chip(PAN, "3012"), "cc:sale", "12.34"), "cc:sale", "icc");
        StandIns.waitFor(() -> t.status.equals("captured"), 5000);
    }

    @Test
    public void paymentsStartedOneAfterAnotherEachGetTheirOwnAnswer() throws Exception {
        UEMTransactionResult sale = pay(Card.chip(PAN, "3012"), "cc:sale", "23.45");
        UEMTransactionResult authonly = pay(Card.tap(PAN, "3012"), "cc:authonly", "8.00");
        UEMTransactionResult swipe = pay(Card.swipe(PAN, "3012"), "cc:sale", "4.10");
        assertEquals("23.45", approved(sale, "cc:sale", "icc").amount.toPlainString());
        assertEquals("8.00", approved(authonly, "cc:authonly", "contactlessicc").amount.toPlainString());
        assertEquals("4.10", approved(swipe, "cc:sale", "swipe").amount.toPlainString());
    }

    @Test
    public void refusedOrCancelledPartialApprovalIsReleased() throws Exception {
        gateway.ledger.card(PAN).balance = new BigDecimal("5.00");
        reader.presentCard(Card.chip(PAN, "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        callbacks.await("onPromptForPartialAuth", 20000);
        middleware.returnPartialAuthDecision(false);       // the card declines after the gateway's approval: void:release
        assertEquals("void:release", complete().getReceiptData().get("command"));
        assertEquals("voided", gateway.ledger.transaction("3000001").status);
        assertEquals(new BigDecimal("5.00"), gateway.ledger.card(PAN).balance);

        reader.presentCard(Card.chip(PAN, "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        callbacks.await("onPromptForPartialAuth", 20000);
        middleware.cancelTransaction();                    // cancel while the partial waits for the customer
        complete();
        assertEquals("voided", gateway.ledger.transaction("3000002").status);
        assertEquals(new BigDecimal("5.00"), gateway.ledger.card(PAN).balance);
    }

    @Test
    public void missingRefNumIsRefusedAndTheNextTransactionStarts() throws Exception {
        middleware.startTransaction(params("capture", "12.34"), false, false);
        assertEquals(UE_ERROR.REFNUM_REQUIRED, nextError());
        middleware.startTransaction(params("void", "12.34"), false, false);
        assertEquals(UE_ERROR.REFNUM_REQUIRED, nextError());
        assertEquals("A", gateway(pay(Card.swipe(PAN, "3012"), "cc:sale", "1.00"), "UMresult"));
    }

    @Test
    public void startParametersAreChecked() throws Exception {
        for (String amount : new String[]{"1234", "0.00"}) {
            middleware.startTransaction(params("cc:sale", amount), false, false);
            assertEquals(amount, UE_ERROR.INVALID_AMOUNT, nextError());
        }
        HashMap<String, String> tooShort = params("cc:sale", "1.00");
        tooShort.put("timeout_middleware", "20");
        middleware.startTransaction(tooShort, false, false);
        assertEquals(UE_ERROR.USER_INPUT_EXCEPTION, complete().getError());

        middleware.startTransaction(params("cc:refund", "1.00"), false, false);
        assertEquals(UE_ERROR.INVALID_COMMAND, nextError());
        // reported twice as written: by the cancel branch handleError takes, then by the start's own finish
        assertEquals(UE_ERROR.INVALID_COMMAND, complete().getError());
        assertEquals(UE_ERROR.USER_INPUT_EXCEPTION, complete().getError());

        middleware.startTransaction(params("cc:sale", "1.00"), false, false);
        middleware.startTransaction(params("cc:sale", "1.00"), false, false);
        assertEquals(UE_ERROR.TRANSACTION_ALREADY_IN_PROCESS, nextError());
        middleware.cancelTransaction();            // ends the running sale; the cancel job has its own test
        complete();
    }

    @Test
    public void notConnectedEndsTheTransactionWithNotConnected() throws Exception {
        middleware.disconnect();
        callbacks.await("onDisconnected", 20000);
        middleware.startTransaction(params("cc:sale", "1.00"), false, false);
        assertEquals(UE_ERROR.NOT_CONNECTED, complete().getError());
    }
}
