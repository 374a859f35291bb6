package com.talvilin.middleware.protectedclasses;

import android.os.AsyncTask;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.struct.CurrencyAmount;
import com.talvilin.middleware.struct.HexDump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common communication methods to send and retrieve data to the Gateway
 */
class MP200_GComms {

    /**
     * Sink for log output; it is wrapped lazily in the logs helper by the log methods below.
     */
    private final OnLog logger;
    /**
     * Created on first use by any log method, so it is never read directly.
     */
    private UELogP logs;
    /**
     * Receives every gateway result from POSTThread and POSTTask. If null is passed to the
     * constructor it stays null, and delivering a result then throws NullPointerException on the
     * worker thread.
     */
    private MP200_GCommsCallback cb;
    /**
     * Default gateway target for the capture, void and decline builders when transInfo has no
     * "target" entry. It is set by setHost and by any sendToGateway call with a non-null host.
     */
    private String host;

    /**
     * Private Constructor
     *
     * @param cb A handler to send the Processor Response from Gateway
     * @param logger
     */
    private MP200_GComms(MP200_GCommsCallback cb, OnLog logger) {
        // A null callback leaves the field at its default null instead of failing here.
        if (cb != null)
            this.cb = cb;
        this.logger = logger;
    }

    /**
     * Factory to create a new instance
     *
     * @param cb A handler to send the Processor Response from Gateway
     * @param logger
     * @return A new instance of this class
     */
    static MP200_GComms getInstance(MP200_GCommsCallback cb, OnLog logger) {
        // Each call creates a new instance, so no callback or host is shared between callers.
        return new MP200_GComms(cb, logger);
    }

    /**
     * Convert re-usable HashMap into JSON Tag list
     *
     * @param tags HashMap of TLV tags
     * @return Tags mapped to JSON
     */
    JSONObject jsonizeTags(HashMap<String, String> tags) {
        // These four keys are removed from the caller's own map, so the caller sees them gone
        // after the call returns.
        tags.remove("1005");
        tags.remove("100e");
        tags.remove("9000");
        tags.remove("9001");

        JSONObject tags2 = new JSONObject();
        // Copies entries one at a time. If any put fails, the fallback below builds the whole
        // object from the map constructor, which drops the entries already copied into tags2.
        try {
            for (String tag : tags.keySet()) {
                tags2.put(tag, tags.get(tag));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            log2("Tags JSONIzed");
            JSONObject jtags = new JSONObject(tags);
            return jtags;
        }

        return tags2;
    }

    /**
     * Builds a request string based on the parameters passed
     * along and special details of datatypes - EMV vs Mag Swipe
     *
     * @param transInfo Pertinent data for the request
     * @return Request string that, when sent, will complete the transaction
     */
    String makeRequest(HashMap<String, String> transInfo) {
        // Credentials are static singleton fields, so every request built by this instance uses
        // the currently configured key and pin.
        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        // Keys are removed rather than read so that only the caller's extra fields remain in
        // transInfo when addUserParams appends them at the end.
        String soft = transInfo.remove("software");
        // these should never be null; command should be sale or auth, amount should NOT be null
        String cmd = transInfo.remove("command");
        String tax = transInfo.remove("tax");
        String tout = transInfo.remove("timeout");
        String inv = transInfo.remove("invoice");
        String mag = transInfo.remove("magswipe");
        log2("Mag = " + mag);
        String req = "";
        String entryMode = "";
        String tags = transInfo.remove("iccdata");
        // When the caller supplies no ICC data, tag data cached on the singleton is used. This
        // means a stale cached tag set switches the request to the tag-based path.
        if (tags == null) {
            if (UEM_Singleton.iccdata != null) {
                tags = new JSONObject(UEM_Singleton.iccdata).toString();
            }
        }

        JSONObject jtags = null;

        boolean isContactless = Boolean.parseBoolean(transInfo.remove("iscontactless"));
        String amt = transInfo.remove("amount");
        log2("Amount = " + amt);
        // Takes the last two digits as cents. For example, "12.50" becomes "1250" and then
        // "12.50", and "1250" also becomes "12.50". A null amount throws NullPointerException, and
        // fewer than two digits throws StringIndexOutOfBoundsException.
        amt = amt.replaceAll("\\.", "");
        amt = amt.substring(0, amt.length() - 2) + "." + amt.substring(amt.length() - 2);
        String tip = transInfo.remove("tip");
        boolean fallback = false;

        // When tag 9F02 carries more than the requested amount, the surplus becomes the tip. For
        // example, with amt "12.50" and 9F02 "000000001500", the split gives "0000000015" and
        // "00", the difference 2.50 is positive, so tip is set to that difference and amt to the
        // tag value as CurrencyAmount renders it.
        if (tags != null) {
            try {
                // A missing 9F39 or 9F02 throws here, and the catch below skips the tip logic.
                // Invalid JSON leaves jtags null.
                jtags = new JSONObject(tags);
                fallback = jtags.getString("9F39").equals("80");
                String tag9F02 = (String) jtags.get("9F02");
                if (tag9F02 != null) {

                    CurrencyAmount a_tot = new CurrencyAmount(amt);

                    float amount = Float.parseFloat(amt);
                    amount *= 100;
                    Float T = Float.parseFloat(tag9F02);
                    String tag9F02_cents = tag9F02.substring(tag9F02.length() - 2);
                    String tag9F02_dollars = tag9F02.substring(0, tag9F02.length() - 2);

                    CurrencyAmount a_tip = new CurrencyAmount(tag9F02_dollars + "." + tag9F02_cents);
                    if (a_tip.subtract(a_tot).toDouble() > 0.0) {
                        tip = a_tip.subtract(a_tot).toString();
                        amt = a_tip.toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The hash must be computed after the tip adjustment, because it covers the final amt.
        String hash = generateTranAPIHash(cmd, amt, inv, pin);

        // Fields are appended in a fixed order, and a null value becomes an empty field rather
        // than being omitted.
        req = String.format(req + "UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        req = String.format(req + "&UMtip=%s", tip == null ? "" : tip);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMtax=%s", tax == null ? "" : tax);
        req = String.format(req + "&UMtimeout=%s", tout == null ? "" : tout);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMtermtype=%s", "castles");
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");

        UEM_Singleton singleton = UEM_Singleton.getInstance();
        // This replaces the value computed from tag 9F39 above. From here on, only the singleton's
        // fallback flag decides the fallback entry mode.
        fallback = singleton.isFallback();

        boolean isEncrypted = true;
        try {
            if (tags == null) {
                log2("Tags are null");
                entryMode = "swipe";
                // With isTagData false, determineEncrypted never reads a KSN, so swipes with no
                // tags are always treated as encrypted.
                isEncrypted = determineEncrypted(mag, false);
                log("Is Encrypted?? ->" + isEncrypted);

                if (isEncrypted) {
                    JSONObject magst = new JSONObject();
                    // k = KSN
                    magst.put("k", transInfo.remove("KSN"));
                    // c = Encrypted
                    magst.put("p", "c");
                    magst.put("t", mag);
                    mag = magst.toString();
                } else {
                    if (mag != null) {
                        mag = extractMagSwipe(mag);
                    }
                }
                // Unencrypted track data goes through extractMagSwipe first, so the gateway
                // receives plain %...? and ;...? track text.
                req = String.format(req + "&UMmagstripe=" + (isEncrypted ? "enc://" : "") + "%s", mag);

            } else {

                isEncrypted = determineEncrypted(tags, true);
                // The 9F39 value is parsed as a decimal integer, so "05" maps to case 5 and "91"
                // to case 91. Any value not listed leaves entryMode empty and adds no card field
                // to the request.
                switch (Integer.parseInt(jtags.getString("9F39"))) {
                    case 1:
                        entryMode = "manual";
                        if (isEncrypted) {
                            JSONObject magst = new JSONObject();
                            // k = KSN
                            magst.put("k", transInfo.remove("KSN"));
                            // c = Encrypted
                            magst.put("p", "c");
                            magst.put("t", mag);
                            magst.put("o", "tlvkeyed");
                            mag = magst.toString();
                            // Keyed encrypted data goes in UMcard rather than UMmagstripe. Unlike
                            // the swipe cases, the JSON here is URL-encoded first.
                            mag = "&UMcard=enc://" + URLEncoder.encode(mag, "UTF-8");
                            req = req + mag;
                            String expiry = jtags.getString("5F24");
                            expiry = expiry.substring(0, 4);
                            break;
                        }

                        // Unencrypted keyed entry sends the card number and CVV as plain fields.
                        // Both are read from hex TLV tags in mag and decoded to ASCII.
                        if (mag != null) {
                            // keyed card data arrives as TLV tags
                            HashMap<String, String> mags = MP200_TLVParser.getInstance().parseTags(mag, false, false);
                            String PAN = HexDump.hexToAscii(mags.get("5A"));
                            String cvv = HexDump.hexToAscii(mags.get("DFAE61"));
                            String expiry = jtags.getString("5F24");
                            // Only the first four characters of tag 5F24 are sent as UMexpir.
                            expiry = expiry.substring(0, 4);
                            req = req + "&UMexpir=" + expiry;
                            req = req + "&UMcard=" + PAN;
                            req = req + "&UMcvv2=" + cvv;
                        }
                        break;
                    // The fallback entry value and magstripe entry values share the swipe
                    // handling, so a fallback transaction sends its track data as a swipe.
                    case 80:    // signals that fall back has been initiated. Change to swipe
                    case 2:
                    case 90:
                        entryMode = "swipe";
                        if (isEncrypted) {
                            JSONObject magst = new JSONObject();
                            // k = KSN
                            magst.put("k", transInfo.remove("KSN"));
                            // c = Encrypted
                            magst.put("p", "c");
                            magst.put("t", mag);
                            mag = magst.toString();
                        } else {
                            if (mag != null) {
                                mag = extractMagSwipe(mag);
                            }
                        }

                        req = String.format(req + "&UMmagstripe=" + (isEncrypted ? "enc://" : "") + "%s", mag);
                        break;
                    case 5:
                    case 95:
                        entryMode = "icc";

                        // For unencrypted chip data, get57and5A patches tags 57 and 5A inside
                        // jtags and removes DFAE02 and DFAE03. The request below serialises jtags,
                        // not the returned string.
                        if (!isEncrypted) {
                            tags = get57and5A(jtags);
                            jtags.remove("DFAE02");
                            tags = jtags.toString();
                        }
                        req = String.format(req + "&UMiccdata=%s", jtags.toString());
                        break;
                    case 7:
                        entryMode = "contactlessicc";
                        // Contactless chip reads send only tag data, with no magstripe field.
                        req = getContactlessICCReq(isEncrypted, jtags, req);
                        break;

                    case 91:
                        entryMode = "contactless";
                        // Contactless magstripe reads send both a magstripe field built from
                        // DFAE02 and the tag data.
                        req = getContactlessReq(req, jtags, isEncrypted, mag, transInfo.remove("KSN"));
                        break;

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Must run exactly once per built request, because it also records this transaction's
        // fallback outcome on the singleton for the next one.
        req = determineFallback(fallback, entryMode, singleton, req);


        req = addUserParams(req, transInfo);

        return req;

    }

    /**
     * Either keeps the card entry mode or replaces it with a fallback description, then appends
     * UMentryMode. For example, with a previous fallback recorded as 1 and a reason R, the result
     * is "fallback,priorfail,R". If the stored value is neither 1 nor 2, only "fallback,R" is
     * sent.
     */
    private String determineFallback(boolean fallback, String entryMode, UEM_Singleton singleton, String req) {
        if (fallback) {
            entryMode = "fallback";
            int prior = singleton.getLastTransFellback();
            switch (prior) {
                case 1:
                    entryMode += ",priorfail";
                    break;
                case 2:
                    entryMode += ",priorsuccess";
            }

            entryMode += "," + singleton.getFallbackReason();
            // A stored value of 1 marks this transaction as a fallback, and 2 marks a normal read.
            // The next call reports this as priorfail or priorsuccess.
            singleton.setLastTransFellback(1);
        } else {
            singleton.setLastTransFellback(2);
        }

        // The tip-adjust flag is a static singleton field, so it is appended to whatever entry
        // mode was chosen, including fallback.
        if (UEM_Singleton.tipAdjust) {
            entryMode += ",tipadjust";
        }

        log2("Fallback Mode = " + fallback);
        req = req + "&UMentryMode=" + entryMode;
        log("EntryMode = " + entryMode);
        return req;
    }

    /**
     * The two branches differ only in that unencrypted data has DFAE02 removed from jtags (the
     * caller's object) before it is serialised.
     */
    private String getContactlessICCReq(boolean isEncrypted, JSONObject jtags, String req) {
        if (!isEncrypted) {
            jtags.remove("DFAE02");
            req = String.format(req + "&UMiccdata=%s", jtags.toString());
        } else {
            req = String.format(req + "&UMiccdata=%s", jtags.toString());
        }
        return req;
    }

    /*
     * Tag 56, 57, DFAE02 are track data tags for contactless
     */
    private String getContactlessReq(String req, JSONObject jtags, boolean isEncrypted, String mag, String KSN) throws JSONException {
        // For unencrypted reads, DFAE02 is itself TLV data. Its tag 56 is hex-decoded and wrapped
        // as %...?, and its tag 57 is kept as-is and wrapped as ;...?. For example, 57 "ABC" gives
        // ";ABC?". A missing tag contributes nothing.
        if (!isEncrypted) {
            String DFAE02 = jtags.getString("DFAE02");

            HashMap<String, String> trackData = MP200_TLVParser.getInstance().parseTags(DFAE02, false, false);

            // DFAE02 is removed from jtags so the raw track data does not also appear in
            // UMiccdata.
            jtags.remove("DFAE02");
            String tlvtags = jtags.toString();

            String t56 = trackData.get("56");
            String t57 = trackData.get("57");

            mag = t56 == null ? "" : "%" + HexDump.hexToAscii(t56) + "?";
            mag = mag + (t57 == null ? "" : ";" + t57 + "?");
        } else {
            String tlvtags = jtags.toString();
            JSONObject magst = new JSONObject();
            // k = KSN
            magst.put("k", KSN);
            // c = Encrypted
            magst.put("p", "c");
            magst.put("t", jtags.get("DFAE02"));
            mag = magst.toString();
        }
        req = req + "&UMmagstripe=" + (isEncrypted ? "enc://" : "") + mag;
        req = req + "&UMiccdata=" + jtags.toString();
        return req;
    }

    /**
     * Parses mag-swipe data into standard form - %B...? track layout
     *
     * @param mag Raw mag data in hex
     * @return Formatted mag data
     */
    private String extractMagSwipe(String mag) {
        // Decodes the hex to text and drops the first two characters. Track 1 runs from the first
        // '%' through the first '?'. Track 2 runs from the next ';' through the last '?'. For
        // example, "%B1^X?;1=2?" gives "%B1^X?" and ";1=2?".
        mag = HexDump.hexToAscii(mag);
        log("Mag = " + mag);
        String t1 = "";
        String t2 = "";
        mag = mag.substring(2);
        int ss1 = mag.indexOf("%");
        int es1 = mag.indexOf("?");
        log("ss1 = " + ss1);
        log("es2 = " + es1);
        if (ss1 >= 0 && es1 > 0) {
            t1 = mag.substring(ss1, es1) + "?";
            log("Track 1 = " + t1);
            // The remainder starts at track 1's end sentinel, so the track 2 search begins after
            // it.
            mag = mag.substring(es1);
            log("Rest of Mag = " + mag);
        }
        int ss2 = mag.indexOf(";");
        int es2 = mag.lastIndexOf("?");
        if (ss2 >= 0 && es2 > 0) {
            t2 = mag.substring(ss2, es2) + "?";
            log("Track 2 = " + t2);
        }

        // If no sentinels are found, the decoded text minus its first two characters is returned
        // unchanged.
        if (t1.length() != 0 || t2.length() != 0) {
            mag = t1 + t2;
        }

        log("MagData = " + mag);
        return mag;
    }

    /**
     * Replaces Tag 5A and Tag 57 due to an invalid value
     *
     * @param jtags Original tags
     * @return Updated tags
     * @throws JSONException
     */
    private String get57and5A(JSONObject jtags) throws JSONException {
        // The value of tag 57 is replaced only when it contains "FFFFFF". The new 57 is DFAE02
        // without its first two characters, and 5A becomes the part of that before the first 'D'.
        // For example, "xx1234D99" gives 57 "1234D99" and 5A "1234". A missing 57 or DFAE02 throws
        // JSONException.
        String t57 = (String) jtags.get("57");
        if (t57.contains("FFFFFF")) {
            t57 = (String) jtags.get("DFAE02");
            if (t57 != null) {
                t57 = t57.substring(2);
                log("Tag 57 = ", t57);
                jtags.put("57", t57);
                jtags.put("5A", t57.split("D")[0]);
            }
        }

        // Remove unencrypted values
        jtags.remove("DFAE02");
        // Both raw tags are removed from the caller's jtags whether or not 57 was replaced, so the
        // caller's object is changed as well.
        jtags.remove("DFAE03");
        return jtags.toString();
    }

    /**
     * Determines if the data is encrypted: false when the KSN is all zeros, else true
     *
     * @param data       Usually the track value or tags
     * @param isTagData  Whether data is a JSON tag list
     * @return Whether the data is encrypted
     */
    private boolean determineEncrypted(String data, boolean isTagData) {
        // Starts as true, so a parse failure or a missing DFAE03 still reports the data as
        // encrypted.
        boolean isEncrypted = true;
        String str = "";
        String ksn = "";
        if (isTagData) {
            try {
                JSONObject tags = new JSONObject(data);
                if (tags.has("DFAE02")) {
                    str = (String) tags.get("DFAE02");
                }
                if (tags.has("DFAE03")) {
                    ksn = (String) tags.get("DFAE03");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // For non-tag data, str is set but never examined, and ksn stays empty. As a result,
            // this path always returns true.
            str = data;
        }

        // Only an exact match of DFAE03 with this fixed string marks the data as unencrypted. Any
        // other length or content counts as encrypted.
        if (ksn.equals("00000000000000000000")) {
            isEncrypted = false;
        }


        log("is Encrypted? " + isEncrypted);

        return isEncrypted;
    }

    /**
     * Submits the request to the URL
     *
     * @param requestBody Tag data for the Gate request
     * @param host        Gate URL
     * @return Processor's response after Gateway sends it
     * @throws IOException
     */
    private String postToURL(String requestBody, String host) throws IOException {
        log("Host (Posting to Gate) = " + host);
        if (host.substring(host.length() - 1).equals("/")) {
            host += "/";
        }
        String response = null;
        try {
            URL url = new URL(host);
            URLConnection conn = url.openConnection();
            // Only the read timeout is set, at 45 seconds. If it expires, the
            // SocketTimeoutException catch below returns its marker string.
            conn.setReadTimeout(45000);
            conn.setDoOutput(true);
            // The body is written using the platform default charset, and the output must be
            // closed before the response stream is opened.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(requestBody);
            wr.flush();
            wr.close();
            log2("Wrote Request");
            // Get the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            log2("Preparing read lines");
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline, so the response always ends with "\n", which stays on
                // the last value after parsing.
                sb.append(line + "\n");
            }
            log2("Read lines");
            response = sb.toString();
        } catch (UnknownHostException e1) {
            log(e1.getMessage());
            e1.printStackTrace();
            return "UnknownHostException|" + e1.getMessage();
        } catch (SocketTimeoutException e) {
            log("Timeout reading from gateway");
            return "SocketTimeoutException|" + e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure is also reported with the timeout marker, so callers treat it the
            // same way as a timeout.
            return "SocketTimeoutException|" + e.getMessage();
        }

        return response;
    }

    /**
     * Generates the hash required in the request
     *
     * @param command GATE command
     * @param amount  Transaction value
     * @param invoice Invoice number for the transaction
     * @param pin     GATE pin
     * @return Hash value for the tran
     */
    private String generateTranAPIHash(String command, String amount, String invoice, String pin) {
        // A fresh random seed from 0 to 999999999 makes each hash unique. The seed is sent inside
        // the result so the gateway can recompute the digest.
        String seed = String.valueOf(new SecureRandom().nextInt(1000000000));

        if (amount == null)
            amount = "";
        if (command == null)
            command = "";
        if (invoice == null)
            invoice = "";
        if (pin == null)
            pin = "1234";

        // The pre-image is "command:pin:amount:invoice:seed". For example, "sale", "p", "12.50",
        // no invoice and seed 42 give "sale:p:12.50::42", and the result is "m/42/<md5 hex>/".
        String prehash = String.format("%s:%s:%s:%s:%s", command, pin, amount, invoice == null ? "" : invoice, seed);
        return String.format("m/%s/%s/", seed, md5(prehash));

    }

    /**
     * MD5 hash algorithm to convert and compare hashes
     *
     * @param str Value for this has
     * @return The hash of the value
     */
    static private String md5(final String str) {
        MessageDigest msgDigest = null;
        String sHash = null;
        // The string is converted with the platform default charset, so non-ASCII input can hash
        // differently across devices.
        byte bytes[] = str.getBytes();

        try {
            msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(bytes);

            byte digest[] = msgDigest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                // Each byte becomes two lowercase hex digits, with a leading zero added when
                // needed. For example, 0x0A gives "0a", so a 16-byte digest yields 32 characters.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1)
                    hexString.append('0');

                hexString.append(hex);
            }

            sHash = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            // If MD5 is unavailable, an empty hash is returned, and the request is still sent with
            // it.
            sHash = "";
        }
        return sHash;
    }

    /**
     * Thread to send and retrieve messages from the gateway
     */
    class POSTThread extends Thread {
        private final String request;
        private final String host;

        /**
         * Constructor with all needed parameters
         *
         * @param request Transaction details for the Gate
         * @param host    Gate url
         */
        public POSTThread(String request, String host) {
            this.request = request;
            this.host = host;
        }

        /**
         * Submits request and retrieves response
         */
        @Override
        public void run() {
            log2("Request... = " + request);
            String result = null;
            try {
                result = postToURL(request, (!UEM_Singleton.host.contains("http") ? "https://" : "") + UEM_Singleton.host + "/gate");

                // The whole response is URL-decoded before being split on '&' and '=' in
                // parseResult.
                result = URLDecoder.decode(result, "UTF-8");

                log2("Result... = " + result);
            } catch (IOException e) {
                result = "UnknownHostException";
            }

            // Transport failures deliver a null map with the marker text. Otherwise, the parsed
            // map and the decoded text are delivered, both on this worker thread.
            if (result.contains("UnknownHostException") || result.contains("SocketTimeoutException")) {
                cb.onResultFromGatewayReceived(null, result);
            } else {
                cb.onResultFromGatewayReceived(parseResult(result), result);
            }

        }

        /**
         * Maps the Response to a usable Object by the caller
         *
         * @param result Response from the gateway
         * @return Decoded response with variables decipherable individually
         */
        private HashMap<String, String> parseResult(String result) {
            // Splits on '&' and then '='. A pair without exactly one '=' keeps its key with an
            // empty value, so "a=b=c" gives "a" mapped to "". Repeated keys keep the last value.
            if (result == null || result.equals("Error")) {
                return null;
            } else {
                HashMap<String, String> ret = new HashMap<String, String>();

                String[] splits = result.split("&");

                for (String s : splits) {
                    String[] kv = s.split("=");
                    String key = kv[0];
                    String value = "";
                    if (kv.length == 2) {
                        value = kv[1];
                    }
                    ret.put(key, value);
                }

                return ret;
            }
        }

    }

    /**
     * Accepts the transaction-pertaining details
     *
     * @param request Transaction Details
     * @param host    Transaction URL
     */
    void sendToGateway(String request, String host) {
        // A null host keeps the previous default. The thread below still receives the argument as
        // given.
        if (host != null)
            this.host = host;
        // Create thread
        POSTThread pThread = new POSTThread(request, host);
        // Run it
        pThread.start();
    }


    /**
     * Async task that get and sends messages to the Gateway
     */
    class POSTTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... transInfo) {

            String request = transInfo[0];
            String host = transInfo[1];

            log2("Request... = " + request);
            String result = null;
            try {
                result = postToURL(request, host);
                result = URLDecoder.decode(result, "UTF-8");
                log2("Result... = " + result);
            } catch (IOException e) {
                e.printStackTrace();
                return "UnknownHostException";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.contains("UnknownHostException") || result.contains("SocketTimeoutException")) {
                cb.onResultFromGatewayReceived(null, result);
            } else {
                cb.onResultFromGatewayReceived(parseResult(result), result);
            }


            super.onPostExecute(result);
        }

        /**
         * Decodes the Response from the gateway
         *
         * @param result Response from the gateway
         * @return Decoded response with variables decipherable individually
         */
        private HashMap<String, String> parseResult(String result) {
            // Uses the same splitting rules as POSTThread.parseResult.
            if (result == null || result.equals("Error")) {
                return null;
            } else {
                HashMap<String, String> ret = new HashMap<String, String>();

                String[] splits = result.split("&");

                for (String s : splits) {
                    String[] kv = s.split("=");
                    String key = kv[0];
                    String value = "";
                    if (kv.length == 2) {
                        value = kv[1];
                    }
                    ret.put(key, value);
                }

                return ret;
            }
        }

    }

    /**
     * Both log methods create the logs wrapper on first use and tag entries with the class's
     * simple name.
     */
    private void log(String text) {
        if (logs == null)
            logs = new UELogP(logger);
        logs.log(getClass().getSimpleName(), text);
    }

    private void log2(String text) {
        if (logs == null)
            logs = new UELogP(logger);
        logs.log2(getClass().getSimpleName(), text);
    }

    /**
     * These two overloads take an explicit tag in place of the class name.
     */
    private void log(String tag, String text) {
        if (logs == null)
            logs = new UELogP(logger);
        logs.log(tag, text);
    }

    protected void log2(String tag, String text) {
        if (logs == null)
            logs = new UELogP(logger);
        logs.log2(tag, text);
    }

    // refNum = refnum of the auth to capture
    void sendCapture(MP200_Decoded response, HashMap<String, String> transInfo, String refNum, HashMap<String, String> authtags) {

        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String host_ = transInfo.remove("target");
        String cmd = "capture";

        String amt = transInfo.remove("amount");


        // The amount must still carry its last two digits as cents, as in makeRequest. A missing
        // "amount" entry throws NullPointerException.
        amt = amt.replaceAll("\\.", "");
        amt = amt.substring(0, amt.length() - 2) + "." + amt.substring(amt.length() - 2);
        String hash = generateTranAPIHash(cmd, amt, inv, pin);
        String iccdata = "";

        try {
            authtags.putAll(response.getTagData());
            iccdata = fixIccDataForCapture(authtags);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure, the ICC data becomes an empty string rather than null, so the entry mode
            // below is still "icc".
            iccdata = "";
        }

        log2("ICC data = " + iccdata);

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMrefNum=%s", refNum);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        // Unlike the other builders, UMinvoice is omitted entirely when there is no invoice.
        if (inv != null)
            req = String.format(req + "&UMinvoice=%s", inv);
        req = String.format(req + "&UMentryMode=%s", iccdata == null ? "swipe" : "icc");
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");

        if (iccdata != null) {
            boolean isEncrypted = determineEncrypted(iccdata, true);

            // Raw tags DFAE02 and DFAE03 are removed only when determineEncrypted reports
            // unencrypted data.
            if (!isEncrypted) {
                try {
                    JSONObject jtags = new JSONObject(iccdata);
                    jtags.remove("DFAE02");
                    jtags.remove("DFAE03");
                    iccdata = jtags.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            req = String.format(req + "&UMiccdata=%s", iccdata);
        } else {
            req = String.format(req + "&UMiccdata=%s", "");
        }

        if (host_ == null) {
            host_ = host;
        }

        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
        UEM_Singleton instance1 = UEM_Singleton.getInstance();
        // The settlement is marked as sent once the thread starts, before the gateway has
        // answered.
        instance1.settlementSent(true);
    }

    /**
     * This capture variant sends no ICC data and no entry mode, only the reference and amount
     * fields.
     */
    void sendCapture(HashMap<String, String> transInfo, String refNum) {

        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String host_ = transInfo.remove("target");
        String cmd = "capture";

        String amt = transInfo.remove("amount");


        amt = amt.replaceAll("\\.", "");
        amt = amt.substring(0, amt.length() - 2) + "." + amt.substring(amt.length() - 2);
        String hash = generateTranAPIHash(cmd, amt, inv, pin);

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMrefNum=%s", refNum);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");

        if (host_ == null) {
            host_ = host;
        }

        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
        UEM_Singleton instance1 = UEM_Singleton.getInstance();
        instance1.settlementSent(true);
    }

    // converts the tag map to a JSON string
    private String fixIccDataForCapture(HashMap<String, String> tagData) throws JSONException {
        // Builds the object directly from the map, so every entry, including null values, goes
        // through the JSONObject map constructor.
        JSONObject obj = new JSONObject(tagData);

        return obj.toString();
    }

    // umRefNum = refnum of the transaction to void
    void sendVoidRelease(MP200_Decoded response, HashMap<String, String> transInfo, String umRefNum) {
        // Voids the referenced transaction using the response's tag data as ICC data, with raw
        // tags removed when unencrypted, and sends the fixed reason code.
        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String cmd = "void:release";
        String amt = transInfo.remove("amount");
        amt = amt.replaceAll("\\.", "");
        amt = amt.substring(0, amt.length() - 2) + "." + amt.substring(amt.length() - 2);
        String hash = generateTranAPIHash(cmd, amt, inv, pin);
        // The JSON string is built before the try block, so a failure here is not caught by it.
        String iccdata = new JSONObject(response.getTagData()).toString();
        boolean isEncrypted = true;
        try {

            if (iccdata != null) {
                isEncrypted = determineEncrypted(iccdata, true);
                log("Is Encrypted?? ->" + isEncrypted);

                JSONObject jtags = new JSONObject(iccdata);
                if (!isEncrypted) {
                    jtags.remove("DFAE02");
                    jtags.remove("DFAE03");
                    iccdata = jtags.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log2("ICC data = " + iccdata);

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMrefNum=%s", umRefNum);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMiccdata=%s", iccdata == null ? "" : iccdata);
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");
        req = String.format(req + "&UMreasonCode=2517");

        String host_ = transInfo.remove("target");
        if (host_ == null) {
            host_ = host;
        }
        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
    }

    // umRefNum = refnum of the transaction to void
    void sendVoidRelease(HashMap<String, String> transInfo, String umRefNum) {
        // This status update runs before the request is built. This variant sends no amount, and
        // the hash covers an empty amount field.
        UEM_Singleton.updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
        boolean isEncrypted = true;
        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String cmd = "void:release";
        String amt = null;
        String hash = generateTranAPIHash(cmd, amt, inv, pin);

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMrefNum=%s", umRefNum);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");
        req = String.format(req + "&UMreasonCode=2517");
        String host_ = transInfo.remove("target");
        if (host_ == null) {
            host_ = host;
        }
        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
    }

    /**
     * The ICC tags come from the caller's map. Raw tags are removed from the JSON copy, so the
     * caller's map keeps them.
     */
    protected void sendVoidRelease(HashMap<String, String> iccdata, HashMap<String, String> transInfo, String umRefNum) {
        UEM_Singleton.updateStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
        JSONObject iccData = new JSONObject(iccdata);
        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String cmd = "void:release";
        String amt = transInfo.remove("amount");
        amt = amt.replaceAll("\\.", "");
        amt = amt.substring(0, amt.length() - 2) + "." + amt.substring(amt.length() - 2);
        String hash = generateTranAPIHash(cmd, amt, inv, pin);

        boolean isEncrypted = true;


        if (iccdata != null) {
            isEncrypted = determineEncrypted(iccData.toString(), true);
            log("Is Encrypted?? ->" + isEncrypted);

            if (!isEncrypted) {
                iccData.remove("DFAE02");
                iccData.remove("DFAE03");
            }
        }

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMrefNum=%s", umRefNum);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMiccdata=%s", iccdata == null ? "" : iccData.toString());
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");
        String host_ = transInfo.remove("target");
        if (host_ == null) {
            host_ = host;
        }
        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
    }


    void setHost(String host) {
        this.host = host;
    }

    /**
     * Wraps genGetReceiptBody in a SOAP envelope and sends it through sendToGateway. The
     * POSTThread posts to the singleton host's /gate path, so hostURL only updates the default
     * host field.
     */
    void getReceipt(SoapSecurityToken token, String umRefNum, String hostURL, String template, String returnType) {

        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:ns1=\"urn:talvilin\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">";


        String body = genGetReceiptBody(token, umRefNum, template, returnType);
        String request = header + body;
        UEM_Singleton.updateStatus(TRANS_STATUS.SENDING_RECEIPT_REQUEST);
        sendToGateway(request, hostURL);
    }

    /**
     * The token's XML comes first, then the reference, template name and content type, all
     * inserted as given without XML escaping.
     */
    private String genGetReceiptBody(SoapSecurityToken token, String umRefNum, String template, String returnType) {
        String body = "<SOAP-ENV:Body><ns1:renderReceiptByName>" +
                token.getXML() +
                String.format("<RefNum xsi:type=\"xsd:string\">%s</RefNum>", umRefNum) +
                String.format("<ReceiptName xsi:type=\"xsd:string\">%s</ReceiptName>", template) +
                String.format("<ContentType xsi:type=\"xsd:string\">%s</ContentType>", returnType) +
                "</ns1:renderReceiptByName>" +
                "</SOAP-ENV:Body>" +
                "</SOAP-ENV:Envelope>";

        return body;
    }

    /**
     * The amount is used as given, without the two-decimal reformatting the other builders apply.
     * It is still included in the hash and in UMamount.
     */
    void sendDecline(MP200_Decoded response, HashMap<String, String> transInfo) {
        String key = UEM_Singleton.sourceKey;
        String pin = UEM_Singleton.pin;
        String soft = transInfo.remove("software");
        String inv = transInfo.remove("invoice");
        String cmd = "cc:decline";
        String amt = transInfo.remove("amount");
        String hash = generateTranAPIHash(cmd, amt, inv, pin);
        String iccdata = new JSONObject(response.getTagData()).toString();
        try {

            if (iccdata != null) {
                boolean isEncrypted = determineEncrypted(iccdata, true);
                log("Is Encrypted?? ->" + isEncrypted);

                JSONObject jtags = new JSONObject(iccdata);
                if (!isEncrypted) {
                    jtags.remove("DFAE02");
                    jtags.remove("DFAE03");
                    iccdata = jtags.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log2("ICC data = " + iccdata);

        String req = String.format("UMkey=%s", key == null ? "" : key);
        req = String.format(req + "&UMhash=%s", hash);
        req = String.format(req + "&UMsoftware=%s", soft == null ? "" : soft);
        req = String.format(req + "&UMcommand=%s", cmd == null ? "" : cmd);
        req = String.format(req + "&UMamount=%s", amt == null ? "" : amt);
        req = String.format(req + "&UMinvoice=%s", inv == null ? "" : inv);
        req = String.format(req + "&UMiccdata=%s", iccdata == null ? "" : iccdata);
        req = String.format(req + "&UMallowPartialAuth=%s", "yes");

        String host_ = transInfo.remove("target");
        if (host_ == null) {
            host_ = host;
        }
        req = addUserParams(req, transInfo);
        sendToGateway(req, host_);
    }

    /**
     * Add any additional user parameters as UM fields
     *
     * @param req       Request built so far
     * @param transInfo Remaining transaction details
     * @return Request with the user parameters appended
     */
    private String addUserParams(String req, HashMap<String, String> transInfo) {
        // The leftover keys are merged into the shared static transInfo map, which keeps them
        // across calls. A later request can therefore resend keys from an earlier one unless they
        // are listed below.
        UEM_Singleton.transInfo.putAll(transInfo);
        // A copy is filtered, so the removals below do not change the shared map.
        HashMap<String, String> ti = new HashMap<>(UEM_Singleton.transInfo);

        ti.remove("tip");
        ti.remove("tax");
        ti.remove("amount");
        ti.remove("invoice");
        ti.remove("command");
        ti.remove("target");
        ti.remove("isEncrypted");
        ti.remove("pin");
        ti.remove("key");
        ti.remove("KSN");
        // Each key is appended as &UM<key>=<value> in HashMap iteration order. For example,
        // "custid" with value "7" becomes "&UMcustid=7".
        for (String um : ti.keySet()) {
            log("Adding: " + um + "=" + ti.get(um));
            req = req + String.format("&UM%s=%s", um == null ? "" : um, ti.get(um));
        }
        return req;
    }
}
