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

/** One test a payment job, through UEMiddleware against the reader and gateway stand-ins. */
public class PaymentJobsTest extends PaymentTestBase {

    @Test
    public void saleByChipIsCapturedAfterTheCardApproves() throws Exception {
        // Checks every receipt field of a chip sale against the card and amount given.
        UEMTransactionResult result = pay(Card.chip(PAN, "3012"), "cc:sale", "12.34");
        GatewayLedger.Transaction t = approved(result, "cc:sale", "icc");
        assertEquals("12.34", t.authAmount.toPlainString());
        assertEquals("ICC Chip", result.getDataSource());
        assertEquals("A0000000031010", result.getReceiptData().get("AID"));
        assertEquals("Visa", result.getReceiptData().get("cardBrand"));
        assertEquals("************1111", result.getReceiptData().get("maskedPAN"));
        // Capture follows the result, so the ledger status is polled.
        StandIns.waitFor(() -> t.status.equals("captured"), 5000);
    }

    @Test
    public void saleBySwipe() throws Exception {
        UEMTransactionResult result = pay(Card.swipe(PAN, "3012"), "cc:sale", "12.34");
        approved(result, "cc:sale", "swipe");
        assertEquals("MSR Swiped", result.getDataSource());
    }

    @Test
    public void saleByTap() throws Exception {
        UEMTransactionResult result = pay(Card.tap(PAN, "3012"), "cc:sale", "12.34");
        approved(result, "cc:sale", "contactlessicc");
        assertEquals("ICC Contactless", result.getDataSource());
    }

    @Test
    public void authonlyIsAdjustedNotCaptured() throws Exception {
        UEMTransactionResult result = pay(Card.chip(PAN, "3012"), "cc:authonly", "12.34");
        GatewayLedger.Transaction t = approved(result, "cc:authonly", "icc");
        // A chip authonly ends with adjust, not capture.
        assertEquals("adjust", result.getReceiptData().get("command"));
        StandIns.waitFor(() -> t.status.equals("adjusted"), 5000);
    }

    @Test
    public void creditByTap() throws Exception {
        UEMTransactionResult result = pay(Card.tap(PAN, "3012"), "cc:credit", "12.34");
        assertEquals("credited", approved(result, "cc:credit", "contactlessicc").status);
    }

    /** A swiped authorisation, then the gateway-only command on its refNum; returns the refNum. */
    private String byRefNum(String authorisation, String command) throws Exception {
        // The refNum of a swiped authorisation, which the gateway-only command then acts on.
        String refNum = gateway(pay(Card.swipe(PAN, "3012"), authorisation, "12.34"), "UMrefNum");
        HashMap<String, String> settle = params(command, "12.34");
        settle.put("refNum", refNum);
        middleware.startTransaction(settle, false, false);
        // The result carries the same refNum that was passed in.
        assertEquals(refNum, complete().getReceiptData().get("refNum"));
        return refNum;
    }

    @Test
    public void captureByRefNum() throws Exception {
        assertEquals("captured", gateway.ledger.transaction(byRefNum("cc:authonly", "capture")).status);
    }

    @Test
    public void voidByRefNum() throws Exception {
        assertEquals("voided", gateway.ledger.transaction(byRefNum("cc:sale", "void")).status);
    }

    @Test
    public void partialApprovalAcceptedCompletesForThePartialAmount() throws Exception {
        // A balance below the amount makes the gateway approve 5.00 of 12.34.
        gateway.ledger.card(PAN).balance = new BigDecimal("5.00");
        reader.presentCard(Card.chip(PAN, "3012"));
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        // The prompt carries the approved partial amount.
        assertEquals("5.00", callbacks.await("onPromptForPartialAuth", 20000).args[0]);
        middleware.returnPartialAuthDecision(true);
        UEMTransactionResult result = complete();
        GatewayLedger.Transaction t = approved(result, "cc:sale", "icc");
        assertEquals("P", t.result);
        assertEquals("5.00", result.getReceiptData().get("authAmount"));
        StandIns.waitFor(() -> t.status.equals("captured"), 5000);
    }

    @Test
    public void cancelEndsWithTheReadersCancelAnswer() throws Exception {
        middleware.startTransaction(params("cc:sale", "12.34"), false, false);
        // Cancels only once the reader prompts for the card, so the cancel reaches a running
        // transaction.
        StandIns.waitFor(() -> callbacks.events().toString().contains("please complete payment"), 5000);
        middleware.cancelTransaction();
        UEMTransactionResult result = complete();
        assertEquals(UE_ERROR.TRANSACTION_CANCEL_BUTTON, result.getError());
        assertTrue(result.hasError());
        // A cancel before the card is read sends nothing to the gateway.
        assertTrue(gateway.ledger.transactions.isEmpty());
    }
}
