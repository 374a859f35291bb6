/*
 * Drives one sale through the middleware's callbacks in a chain. onCreate connects, onConnected
 * starts the sale, onTransactionComplete checks the result and asks for the receipt, and
 * onReceiptReceived finishes with RESULT_OK. Every error path goes through fail() to done(), which
 * disconnects and finishes. Each step that uses the middleware or finishes the Activity first hops
 * onto the UI thread with runOnUiThread.
 */
package com.talvilin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's use of the middleware: connect to the MP200 ("BT" or "USB"), run a sale for the amount given,
 * then fetch that sale's customer receipt. Each callback is printed as it arrives. The Activity finishes
 * with RESULT_OK once the receipt is in, or RESULT_CANCELED on an error or a sale that is not approved.
 * Intent extras: link, amount, key and pin (the merchant's source key and PIN).
 */
public class ExampleActivity extends Activity implements UEMiddlewareInterface, OnLog {

    private UEMiddleware middleware;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // This activity fills every role the constructor takes here, as the Activity, the
            // UEMiddlewareInterface and the OnLog it implements.
            middleware = new UEMiddleware("MP200", this, this, this);
            middleware.setTerminalConfig(new TerminalConfig("MP200", true, true, false, true));
            // The link, key and pin extras are passed as given; a missing extra arrives as null.
            middleware.connect(intent.getStringExtra("link"), intent.getStringExtra("key"),
                    intent.getStringExtra("pin"), "localhost");
        } catch (MiddlewareException e) {
            // A failure while setting up finishes the Activity at once with RESULT_CANCELED.
            fail("connect: " + e);
        }
    }

    private void sale() {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", "cc:sale");
        params.put("amount", getIntent().getStringExtra("amount"));
        // Every run uses the same invoice number.
        params.put("invoice", "1001");
        try {
            middleware.startTransaction(params, false, false);
        } catch (MiddlewareException e) {
            fail("sale: " + e);
        }
    }

    private void done(int resultCode) {
        // The isFinishing() guard lets only the first outcome count: a later error or callback
        // neither disconnects again nor overwrites the result.
        if (!isFinishing()) {
            middleware.disconnect();
            setResult(resultCode);
            finish();
        }
    }

    private void fail(String why) {
        // With the same guard, a second failure is not printed either.
        if (!isFinishing()) {
            System.out.println("failed: " + why);
            done(RESULT_CANCELED);
        }
    }

    @Override
    public void onConnected() {
        System.out.println("connected: " + middleware.isConnected());
        runOnUiThread(this::sale);
    }

    @Override
    public void onTransactionComplete(UEMTransactionResult txn) {
        Map<?, ?> receiptData = txn.getReceiptData();
        // Without receipt data, result is null and the sale is treated as not approved.
        Object result = receiptData == null ? null : receiptData.get(UEMConstants.KEY_TRANSACTION_RESULT);
        Object refNum = receiptData == null ? null : receiptData.get(UEMConstants.KEY_REFNUM);
        System.out.println("transaction: result=" + result + " refNum=" + refNum
                + " amount=" + getIntent().getStringExtra("amount") + " error=" + txn.getError());
        // Only the exact text "Approved" passes; any other result, or an error on the transaction,
        // cancels the run.
        if (txn.hasError() || !"Approved".equals(result)) {
            runOnUiThread(() -> fail("sale not approved"));
            return;
        }
        runOnUiThread(() -> {
            try {
                // The reference number of the approved sale picks which transaction's customer
                // receipt is fetched, as text.
                middleware.getReceipt("customer", String.valueOf(refNum), "text");
            } catch (MiddlewareException e) {
                fail("receipt: " + e);
            }
        });
    }

    @Override
    public void onReceiptReceived(String receipt) {
        System.out.println("receipt:\n" + receipt);
        // The receipt's arrival is the only path that ends with RESULT_OK.
        runOnUiThread(() -> done(RESULT_OK));
    }

    @Override
    public void onError(UE_ERROR errType) {
        System.out.println("error: " + errType);
        // Any reported error ends the run, whatever step it came in.
        runOnUiThread(() -> fail(String.valueOf(errType)));
    }

    @Override public void onStatusChanged(String statusText) { System.out.println("status: " + statusText); }
    @Override public void onDisconnected() { System.out.println("disconnected"); }
    @Override public void onDeviceInfoReceived(HashMap<String, String> data) { System.out.println("device info: " + data); }
    @Override public void onSeePhoneNFC(HashMap<String, String> transInfo) { System.out.println("see phone: " + transInfo); }
    @Override public void onPromptForPartialAuth(String authAmount, HashMap<String, String> data) {
        System.out.println("partial approval of " + authAmount + ": declined");
        // A partial approval is always declined, so the sale cannot go through for less than the
        // amount asked.
        middleware.returnPartialAuthDecision(false);
    }
    @Override public void onProgressBarUpdateAvailable(String title, String message, float progress) { }
    @Override public void onMerchantCapabilitiesReceived(JSONObject capabilities) { }
    @Override public void onGatewayInfoReceived(JSONObject gatewayInfo) { }
    @Override public void onLog(String log) { }
    @Override public void onLogTrace(String tag) { }
}
