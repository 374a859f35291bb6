package com.talvilin.middleware.publicclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talvilin.middleware.gateway.QuickChipConfig;
import com.talvilin.middleware.struct.UE_ERROR;
import com.talvilin.stubs.StandInTestBase;
import com.talvilin.stubs.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

/** The gateway jobs through UEMiddleware against the gateway stand-in: receipt, capabilities, info, advanced API. */
public class GatewayJobsTest extends StandInTestBase {

    private static final long WAIT_MS = 10000;
    private UEMiddleware middleware;

    /** Connects over USB with the merchant's key and the given PIN; the connect-time update asks for the capabilities. */
    private void connect(String pin) throws Exception {
        // The update files must be on offer before connect, or the connect-time update cannot
        // fetch them.
        ReaderJobsTest.manifestFiles(gateway.downloads);
        middleware = new UEMiddleware("MP200", context, callbacks, callbacks);
        middleware.setTerminalConfig(new TerminalConfig("MP200", true, false, false, true));
        middleware.connect("USB", StandIns.SOURCE_KEY, pin, StandIns.HOST);
        callbacks.await("onConnected", 20000);
    }

    /** Connects again after a disconnect; the gateway refuses the merchant from then on, so answers come from the cache. */
    private void reconnectWithTheGatewayRefusing() throws Exception {
        middleware.disconnect();
        callbacks.await("onDisconnected", WAIT_MS);
        // From here on every answer for this merchant must come from the cache files.
        gateway.ledger.merchants.clear();
        connect(StandIns.PIN);
    }

    @After
    public void disconnect() {
        // Runs only when connect got that far. A test that fails earlier leaves middleware null or
        // not connected.
        if (middleware != null && middleware.isConnected()) {
            middleware.disconnect();
        }
    }

    /** A sale made straight on the gateway (POST /gate); returns its refNum. */
    private String sale() throws Exception {
        String fields = "UMcommand=cc:sale&UMamount=12.34&UMinvoice=77&UMcard=4111111111111111&UMexpir=3012";
        // The MD5 is taken over command:pin:amount:invoice:seed, with seed 5. It must use the same
        // amount and invoice as the fields above, or the gateway refuses the hash.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("cc:sale:" + StandIns.PIN + ":12.34:77:5")
                .getBytes(StandardCharsets.UTF_8));
        // The BigInteger(1, ...) and %032x pair keeps the hex positive and zero-padded to 32
        // digits, e.g. a digest starting 0x0a gives "0a...", not "a...".
        String body = "UMkey=" + StandIns.SOURCE_KEY + "&" + fields + "&UMhash=m/5/" + String.format("%032x", new BigInteger(1, md5)) + "/";
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://" + StandIns.HOST + "/gate").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Since . does not match a line break, this needs a one-line answer. Without UMrefNum the
        // whole answer comes back unchanged.
        return answer.replaceAll(".*UMrefNum=(\\d+).*", "$1");
    }

    @Test
    public void receiptOfATransactionArrives() throws Exception {
        connect(StandIns.PIN);
        String refNum = sale();
        middleware.getReceipt("customer", refNum, "text");
        String receipt = (String) callbacks.await("onReceiptReceived", WAIT_MS).args[0];
        assertTrue(receipt, receipt.startsWith("CUSTOMER COPY") && receipt.contains("Ref num: " + refNum) && receipt.contains("Amount: 12.34"));
        // The four-argument form takes an extra leading value. text/html gives an HTML receipt.
        middleware.getReceipt("unused", "merchant", refNum, "text/html");
        receipt = (String) callbacks.await("onReceiptReceived", WAIT_MS).args[0];
        assertTrue(receipt, receipt.startsWith("<html>") && receipt.contains("MERCHANT COPY") && receipt.contains("Ref num: " + refNum));
        // The same receipt with the key and PIN passed explicitly.
        middleware.getReceipt("customer", refNum, StandIns.SOURCE_KEY, StandIns.PIN, "text");
        assertTrue(((String) callbacks.await("onReceiptReceived", WAIT_MS).args[0]).contains("Ref num: " + refNum));
    }

    @Test
    public void receiptErrorsFromTheGatewayAndTheArgumentChecks() throws Exception {
        connect(StandIns.PIN);
        String refNum = sale();
        // An unknown refNum gives TRANSACTION_NOT_FOUND and an unknown template gives
        // RECEIPT_NOT_FOUND. A wrong PIN gives GATEWAY_CONNECTION_ERROR, not an unauthorised code.
        middleware.getReceipt("customer", "99999999", "text");
        assertEquals(UE_ERROR.TRANSACTION_NOT_FOUND, callbacks.await("onError", WAIT_MS).args[0]);
        middleware.getReceipt("nosuchtemplate", refNum, "text");
        assertEquals(UE_ERROR.RECEIPT_NOT_FOUND, callbacks.await("onError", WAIT_MS).args[0]);
        middleware.getReceipt("customer", refNum, StandIns.SOURCE_KEY, "9999", "text");
        assertEquals(UE_ERROR.GATEWAY_CONNECTION_ERROR, callbacks.await("onError", WAIT_MS).args[0]);
        // A refNum that is not all digits, a null refNum or a null format throws at the call
        // instead of reaching onError.
        assertThrows(MiddlewareException.class, () -> middleware.getReceipt("customer", "12-34", "text"));
        assertThrows(MiddlewareException.class, () -> middleware.getReceipt("customer", null, "text"));
        assertThrows(MiddlewareException.class, () -> middleware.getReceipt("customer", refNum, null));
    }

    @Test
    public void merchantCapabilitiesArriveAndAreCached() throws Exception {
        connect(StandIns.PIN);
        // The connect-time update has already raised this event, so the wait is zero.
        JSONObject caps = (JSONObject) callbacks.await("onMerchantCapabilitiesReceived", 0).args[0];
        assertEquals("Stand-in Processor", caps.getJSONObject("creditcard").getString("processor"));
        // The cache file holds exactly the JSON as delivered.
        assertEquals(caps.toString(), new String(Files.readAllBytes(new File(context.getFilesDir(), "merchconfig.json").toPath())));
        reconnectWithTheGatewayRefusing();
        middleware.getMerchantCapabilities();
        assertEquals(caps.toString(), callbacks.await("onMerchantCapabilitiesReceived", WAIT_MS).args[0].toString());
        QuickChipConfig config = QuickChipConfig.fromJson("mp200", caps);
        // Full capabilities turn on EMV and contactless, but quickchip stays false.
        assertTrue(config.isEnable_emv() && config.isEnable_contactless() && !config.toJson().getBoolean("quickchip"));
    }

    @Test
    public void gatewayInfoArrivesAndIsCachedInItsOwnFile() throws Exception {
        connect(StandIns.PIN);
        middleware.getGatewayInfo();
        JSONObject info = (JSONObject) callbacks.await("onGatewayInfoReceived", WAIT_MS).args[0];
        assertEquals("Stand-in", info.getString("environment"));
        assertEquals(info.toString(), new String(Files.readAllBytes(new File(context.getFilesDir(), "merchinfo.json").toPath())));
        reconnectWithTheGatewayRefusing();
        middleware.getGatewayInfo();
        assertEquals(info.toString(), callbacks.await("onGatewayInfoReceived", WAIT_MS).args[0].toString());
    }

    @Test
    public void capabilitiesWithAWrongPinEndInAConnectionError() throws Exception {
        // With a wrong PIN the connect-time capabilities request fails, yet connect still
        // completes.
        connect("4321");
        assertEquals(UE_ERROR.GATEWAY_CONNECTION_ERROR, callbacks.await("onError", 0).args[0]);
        StandIns.waitFor(() -> {                  // refused while the connect-time update's own request still runs
            try {
                middleware.getMerchantCapabilities();
                return true;
            } catch (MiddlewareException alreadyRequested) {
                return false;
            }
        }, WAIT_MS);
        assertEquals(UE_ERROR.GATEWAY_CONNECTION_ERROR, callbacks.await("onError", WAIT_MS).args[0]);
        // A failed request leaves no cache file behind.
        assertFalse(new File(context.getFilesDir(), "merchconfig.json").exists());
    }

    @Test
    public void advancedApiReturnsTheGatewaysJson() throws Exception {
        // The advanced API needs no connect.
        JSONObject info = new UEMiddleware("MP200", context, callbacks, callbacks).getAdvancedAPI()
                .sendRestRequest("https://" + StandIns.HOST + "/api/1HA8MGK9/info", "GET", StandIns.SOURCE_KEY, StandIns.PIN, null);
        assertEquals("Stand-in", info.getString("environment"));
    }
}
