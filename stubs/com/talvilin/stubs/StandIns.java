// Stands in for: everything outside the middleware in a test run — it starts the MP200 reader stand-in
// (paired over Bluetooth and plugged in over USB), the gateway/download server on 127.0.0.1:443 with one
// merchant, trusts that server's certificate, and stops them again. The test plumbing in one place.
package com.talvilin.stubs;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import static org.robolectric.Shadows.shadowOf;

public final class StandIns {

    /** The merchant the gateway knows from the start, and the host the middleware is given. */
    public static final String SOURCE_KEY = "standin-source-key";
    public static final String PIN = "1234";
    public static final String HOST = "localhost";

    public final Mp200Reader reader = new Mp200Reader();
    public final GatewayServer gateway;
    public final CallbackRecorder callbacks = new CallbackRecorder();
    private final SSLSocketFactory previousFactory;
    private final SSLContext previousContext;

    private StandIns() throws IOException, GeneralSecurityException {
        gateway = GatewayServer.start(443, Files.createTempDirectory("downloads").toFile());
        gateway.ledger.addMerchant(SOURCE_KEY, PIN);
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        previousContext = SSLContext.getDefault();
        HttpsURLConnection.setDefaultSSLSocketFactory(gateway.clientContext.getSocketFactory());
        SSLContext.setDefault(gateway.clientContext);
        ReaderShadows.attach(reader);
    }

    /** Call inside the Robolectric sandbox (a test, or a main run through the JUnit runner). */
    public static StandIns start() throws IOException, GeneralSecurityException {
        return new StandIns();
    }

    public void stop() {
        ReaderShadows.detach();
        gateway.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        SSLContext.setDefault(previousContext);
        File[] files = gateway.downloads.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        gateway.downloads.delete();
    }

    /** Runs the main looper (Robolectric's PAUSED mode) until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        waitFor(condition, timeoutMs, () -> "condition not met");
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs, Supplier<String> failure) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(failure.get() + " within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
