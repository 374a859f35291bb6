// Stands in for: the payment gateway host (POST /gate, the SOAP receipt service /soap/gate/3EEFC704, the
// REST API /api/1HA8MGK9/...) and the update download server (pos.gateway.example/api/v2/downloads/...),
// as one small HTTPS server on this machine with a certificate it makes at start with the JDK's keytool.
package com.talvilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class GatewayServer {

    public static final String DOWNLOAD_HOST = "pos.gateway.example";
    private static final String PASSWORD = "standin";
    private static final String KEYSTORE_PROPERTY = "talvilin.stubs.keystore";
    private static final long BIND_WAIT_MS = 120_000;

    public final GatewayLedger ledger = new GatewayLedger();
    /** The download server's folder: files are fetched by name or by their MD5. */
    public final File downloads;
    /** Trusts this server's certificate (and nothing else). */
    public final SSLContext clientContext;
    private final HttpsServer server;
    private final ExecutorService executor;

    private GatewayServer(int port, File downloads) throws IOException, GeneralSecurityException {
        this.downloads = downloads;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", keys.getCertificate("gateway"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/gate", exchange -> serve(exchange, this::gate));
        server.createContext("/soap/gate/3EEFC704", exchange -> serve(exchange, this::soap));
        server.createContext("/api/1HA8MGK9/", exchange -> serve(exchange, this::rest));
        server.createContext("/api/v2/downloads/", exchange -> serve(exchange, this::download));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Listens on 127.0.0.1:port (443 for the middleware, whose URLs carry no port). */
    public static GatewayServer start(int port, File downloads) throws IOException, GeneralSecurityException {
        return new GatewayServer(port, downloads);
    }

    /** The port is one per machine: while another test JVM holds it, wait for it (up to two minutes). */
    private static HttpsServer bind(InetSocketAddress address) throws IOException {
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A self-signed certificate for localhost, 127.0.0.1 and the download host, made once per JVM. */
    private static File keystore() throws IOException {
        String made = System.getProperty(KEYSTORE_PROPERTY);
        if (made != null && new File(made).isFile()) {
            return new File(made);
        }
        File dir = Files.createTempDirectory("gateway-stand-in").toFile();
        File store = new File(dir, "gateway.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:" + DOWNLOAD_HOST,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        store.deleteOnExit();
        dir.deleteOnExit();
        System.setProperty(KEYSTORE_PROPERTY, store.getPath());
        return store;
    }

    private interface Handler {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        respond(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** POST /gate: form fields in, URL-encoded name=value pairs out. */
    private void gate(HttpExchange exchange, String body) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, "text/plain", "POST only");
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : ledger.gate(GatewayLedger.parseForm(body)).entrySet()) {
            out.append(out.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        respond(exchange, 200, "text/plain", out.toString());
    }

    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)(?:\\s[^>]*)?>([^<]*)</\\1>");

    /** POST /soap/gate/3EEFC704, operation renderReceiptByName: the receipt Base64 encoded, or a SOAP fault. */
    private void soap(HttpExchange exchange, String body) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = ELEMENT.matcher(body);
        while (m.find()) {
            values.putIfAbsent(m.group(1), m.group(2));
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:talvilin\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        try {
            if (!body.contains("renderReceiptByName>")) {
                throw new GatewayLedger.Refusal("E", "10013", "10013: Unsupported operation");
            }
            GatewayLedger.Merchant merchant;
            synchronized (ledger) {
                merchant = ledger.merchants.get(values.getOrDefault("SourceKey", ""));
            }
            if (merchant == null || !Mp200Reader.md5Hex(merchant.sourceKey + values.get("Seed") + merchant.pin)
                    .equalsIgnoreCase(values.getOrDefault("HashValue", ""))) {
                throw new GatewayLedger.Refusal("E", "10001", "10001: Invalid source key or pin hash");
            }
            String receipt = ledger.receipt(values.getOrDefault("RefNum", ""), values.getOrDefault("ReceiptName", ""),
                    values.getOrDefault("ContentType", ""));
            respond(exchange, 200, "text/xml", String.format(envelope, "<ns1:renderReceiptByNameResponse>"
                    + "<renderReceiptByNameReturn xsi:type=\"xsd:string\">"
                    + Base64.getEncoder().encodeToString(receipt.getBytes(StandardCharsets.UTF_8))
                    + "</renderReceiptByNameReturn></ns1:renderReceiptByNameResponse>"));
        } catch (GatewayLedger.Refusal fault) {
            respond(exchange, 500, "text/xml", String.format(envelope, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>"
                    + "<faultstring>" + fault.getMessage() + "</faultstring></SOAP-ENV:Fault>"));
        }
    }

    /** GET /api/1HA8MGK9/merchant_capabilities and /info, with RestClient's Basic authorization. */
    private void rest(HttpExchange exchange, String body) throws IOException {
        GatewayLedger.Merchant merchant = authorized(exchange.getRequestHeaders().getFirst("Authorization"));
        if (merchant == null) {
            respond(exchange, 401, "application/json", "{\"error\":\"Invalid source key or pin hash\"}");
            return;
        }
        String name = exchange.getRequestURI().getPath().substring("/api/1HA8MGK9/".length());
        try {
            if (name.equals("merchant_capabilities")) {
                respond(exchange, 200, "application/json", capabilities().toString());
            } else if (name.equals("info")) {
                respond(exchange, 200, "application/json", new JSONObject().put("environment", "Stand-in")
                        .put("datacenter", "localhost").put("api_version", "1.0")
                        .put("time", new SimpleDateFormat("HH:mm:ssZ").format(new Date())).toString());
            } else {
                respond(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Basic base64(key ":" "s2/" seed "/" sha256hex(key + seed + pin)) -> the merchant, or null. */
    private GatewayLedger.Merchant authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        String[] hash = colon < 0 ? new String[0] : decoded.substring(colon + 1).split("/");
        if (hash.length != 3 || !hash[0].equals("s2")) {
            return null;
        }
        synchronized (ledger) {
            GatewayLedger.Merchant merchant = ledger.merchants.get(decoded.substring(0, colon));
            return merchant != null && sha256Hex(merchant.sourceKey + hash[1] + merchant.pin).equalsIgnoreCase(hash[2])
                    ? merchant : null;
        }
    }

    /** The merchant's capabilities: EMV with the download folder's files as its reader configs. */
    private JSONObject capabilities() throws JSONException, IOException {
        JSONArray configs = new JSONArray();
        File[] files = downloads.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            configs.put(new JSONObject().put("file", file.getName())
                    .put("md5", Mp200Reader.bytesToHex(Mp200Reader.md5(Files.readAllBytes(file.toPath()))).toLowerCase()));
        }
        return new JSONObject().put("console_version", "1")
                .put("creditcard", new JSONObject().put("processor", "Stand-in Processor").put("version", "1.0")
                        .put("industry", "Retail").put("pin_debit", false).put("currencies", new JSONArray().put("USD")))
                .put("emv", new JSONObject().put("debit", false).put("tip_adjust", false).put("contactless", true)
                        .put("quickchip", false).put("configs", new JSONObject().put("allcvm", configs).put("tipadjust", configs)));
    }

    /** GET /api/v2/downloads/<name or md5>/: a file of the download folder. */
    private void download(HttpExchange exchange, String body) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/api/v2/downloads/".length()).replace("/", "");
        File[] files = downloads.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            byte[] content = Files.readAllBytes(file.toPath());
            if (file.getName().equals(key) || Mp200Reader.bytesToHex(Mp200Reader.md5(content)).equalsIgnoreCase(key)) {
                respond(exchange, 200, "application/octet-stream", content);
                return;
            }
        }
        respond(exchange, 404, "text/plain", "Not found");
    }

    private static String sha256Hex(String text) {
        try {
            return Mp200Reader.bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
