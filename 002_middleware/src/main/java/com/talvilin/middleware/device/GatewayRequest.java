/*
 * Turns card-reader results and a caller's transaction map into ampersand-joined UM-prefixed
 * key=value strings and sends them to a gateway URL. buildTransactionRequest reads the entry-mode
 * tag 9F39 from the ICC tag JSON, or treats a missing tag set as a swipe, and uses it to choose
 * how card data is attached. It then adds the entry mode and any leftover map entries and returns
 * the string to its caller. The capture, adjust, void-release and decline builders follow the same
 * pattern with a fixed command and post their result in the background. Every builder signs with
 * buildRequestHash, finishes with appendParams (which merges into the shared SdkState.transInfo
 * map) and removes the keys it consumes from the caller's map.
 */
package com.talvilin.middleware.device;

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
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the last target URL and a lazily created logger, so one instance can send a sale and then
 * its follow-up capture, adjust or void without being given the URL again.
 */
class GatewayRequest {
    /**
     * Listener handed to the TraceLogger when the logger is first needed.
     */
    private final OnLog logListener;
    /**
     * Stays null when create is given a null source, because the constructor only assigns non-null
     * values.
     */
    GatewayCallback source;
    /**
     * Fallback URL for the send* methods when their map has no "target" entry; set by setTargetUrl
     * or by each sendInBackground call with a non-null URL.
     */
    private String targetUrl;
    /**
     * Created on the first log call by whichever of logDebug, logInfo or logPair runs first.
     */
    private TraceLogger logger;
    /**
     * Private, so instances come only from create.
     */
    private GatewayRequest(GatewayCallback source, OnLog logListener) {
        if (source != null) this.source = source;
        this.logListener = logListener;
    }

    static GatewayRequest create(GatewayCallback source, OnLog logListener) {
        return new GatewayRequest(source, logListener);
    }

    /**
     * Copies a tag map into a JSONObject after dropping four tags, and the removal also changes
     * the caller's map. If a put fails, it logs and falls back to wrapping the already-trimmed map
     * directly.
     */
    JSONObject toJsonObject(HashMap tags) {
        tags.remove("1005");
        tags.remove("100e");
        tags.remove("9000");
        tags.remove("9001");

        JSONObject json = new JSONObject();
        try {
            Set<String> keys = tags.keySet();
            for (String k : keys) {
                json.put(k, tags.get(k));
            }

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("Tags JSONIzed");
            return new JSONObject(tags);
        }
    }

    /**
     * Consumes the known keys from map and reads the ICC tags from the "iccdata" entry or, failing
     * that, from SdkState.iccData. It may replace amount and tip from tag 9F02, signs the final
     * amount, then appends card data according to 9F39 and finally adds the entry mode and the
     * leftovers.
     */
    String buildTransactionRequest(HashMap map) {
        // The source key and pin come from static SdkState fields, not from the map.
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        // Each remove both reads the value and keeps it from being appended again by appendParams
        // at the end.
        String software = (String) map.remove("software");
        String command = (String) map.remove("command");
        String tax = (String) map.remove("tax");
        String timeout = (String) map.remove("timeout");
        String invoice = (String) map.remove("invoice");
        String magstripe = (String) map.remove("magswipe");
        logInfo("Mag length = " + (magstripe == null ? 0 : magstripe.length()));

        // Stays empty if 9F39 matches no case, so appendEntryMode then sends an empty or comma-led
        // mode.
        String entryMode = "";
        String iccdata = null;
        iccdata = (String) map.remove("iccdata");
        // A map entry takes precedence; the static SdkState.iccData is only used when the map has
        // none.
        if (iccdata == null) {
             if (SdkState.iccData != null)
                 iccdata = (new JSONObject(SdkState.iccData)).toString();
        }
        JSONObject tagsJson = null;

        boolean isContactless = Boolean.parseBoolean((String) map.remove("iscontactless"));



        // Amount is required; a null amount throws NullPointerException on the next string
        // operations.
        String amount = (String) map.remove("amount");
        logInfo("Amount = " + amount);
        // Removing dots and re-inserting one before the last two digits normalises the value:
        // "12.50" becomes "1250" and then "12.50", and "100" becomes "1.00". Fewer than two digits
        // after dot removal makes substring throw.
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        String tip = (String) map.remove("tip");
        if (iccdata != null) {
            try {
                // getString on org.json throws JSONException when a tag is absent, and the catch
                // below then leaves amount and tip as they were while tagsJson still holds the
                // parsed tags.
                tagsJson = new JSONObject(iccdata);

                // The entry mode tag must be present
                tagsJson.getString("9F39").equals("80");
                // Tag 9F02 holds the authorised amount in minor units without a decimal point; the
                // substrings below turn "000000001500" into "0000000015.00".
                String balance = (String) tagsJson.get("9F02");
                if (balance != null) {
                    CurrencyAmount amt = new CurrencyAmount(amount);
                    float amountf = Float.parseFloat(amount) * 100;
                    float balancef = Float.parseFloat(balance);

                    String cents = balance.substring(balance.length() - 2);
                    String dollars = balance.substring(0, balance.length() - 2);
                    balance = dollars+"."+cents;

                    CurrencyAmount bal = new CurrencyAmount(balance);
                    // When the card amount exceeds the requested amount, the difference becomes
                    // the tip and the card amount becomes the total: requested 12.00 with 9F02
                    // "000000001500" gives tip 3.00 and amount 15.00 (in CurrencyAmount's string
                    // form).
                    if ((bal.subtract(amt)).toDouble() > 0) {
                        tip = (bal.subtract(amt)).toString();
                        amount = bal.toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the tip adjustment so the signature covers the amount actually sent.
        String signature = buildRequestHash(command, amount, invoice, hash);

        // UMkey comes first; the remaining fields are appended in a fixed order, with null values
        // sent as empty strings.
        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", signature);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        params = String.format(params + "&UMtip=%s", (tip == null) ? "" : tip);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMtax=%s", (tax == null) ? "" : tax);
        params = String.format(params + "&UMtimeout=%s", (timeout == null) ? "" : timeout);
        params = String.format(params + "&UMinvoice=%s", (invoice == null) ? "" : invoice);
        params = String.format(params + "&UMtermtype=%s", "castles");
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");

        // The fallback flag must be read here, before appendEntryMode updates the last-transaction
        // fallback state.
        SdkState sdkState = SdkState.getInstance();
        boolean isFallBack = sdkState.isFallback();
        try {
            // With no ICC tags the card data is treated as a magnetic swipe.
            if (iccdata == null) {
                logInfo("Tags are null");
                entryMode = "swipe";
                // With tlv false, isEncrypted never looks at its input and only a DFAE03 value
                // equal to the all-zero constant yields false, so this path always takes the
                // encrypted branch.
                boolean isEncrypted = isEncrypted(magstripe, false);
                logDebug("Is Encrypted?? ->"+isEncrypted);
                JSONObject magSwipe;
                if (isEncrypted) {
                    magSwipe = new JSONObject();
                    // The encrypted form wraps the raw swipe data with its KSN taken from the map,
                    // and the KSN is removed here so appendParams does not repeat it.
                    magSwipe.put("k", map.remove("KSN"));
                    magSwipe.put("p", "c");
                    magSwipe.put("t", magstripe);
                    magstripe = magSwipe.toString();
                } else {
                    if (magstripe != null) {
                        magstripe = parseMagStripe(magstripe);
                    }
                }
                params = String.format(params + "&UMmagstripe=" + (isEncrypted ? "enc://" : "")
                        + "%s", magstripe);
            } else {
                // With tlv true, encryption is decided by the DFAE03 tag inside the ICC JSON.
                boolean isEncrypted = isEncrypted(iccdata, true);
                // parseInt reads the tag as decimal, so "05" becomes 5 and the hex case 0x5F
                // matches only the text "95". A non-numeric value throws NumberFormatException,
                // which neither catch below handles.
                int signal = Integer.parseInt(tagsJson.getString("9F39"));
                switch (signal) {
                    case 0x01:    // Manually Keyed In
                        entryMode = "manual";
                        if (isEncrypted) {
                            JSONObject magSwipe = new JSONObject();
                            magSwipe.put("k", map.remove("KSN"));
                            magSwipe.put("p", "c");
                            magSwipe.put("t", magstripe);
                            magSwipe.put("o", "tlvkeyed");
                            String cardData = magSwipe.toString();
                            // The keyed card JSON is URL-encoded here, unlike the other card
                            // fields in this method.
                            params = params + String.format("&UMcard=" + (isEncrypted ? "enc://" : "") + "%s", URLEncoder.encode(cardData, "UTF-8"));
                            // Tag 5F24 starts with YYMM, and the first four characters are sent as
                            // the expiry.
                            String exp = tagsJson.getString("5F24");
                            exp = exp.substring(0, 4);

                            params = params + "&UMexpir=" + exp;
                        } else if (magstripe != null) {
                            // Plain keyed entry takes the card number from TLV tag 5A and a value
                            // from DFAE61 in the swipe data, hex-decoding both to text.
                            HashMap magswipe = TlvParser.getInstance().parseTlv(magstripe, false, false);
                            String cardnum = (String) magswipe.get("5A");
                            cardnum = HexDump.hexToAscii(cardnum);
                            String cvv = (String) magswipe.get("DFAE61");
                            cvv = HexDump.hexToAscii(cvv);
                            String exp = tagsJson.getString("5F24");
                            exp = exp.substring(0, 4);
                            params = params + "&UMexpir=" + exp;
                            params = params + "&UMcard=" + cardnum;
                            params = params + "&UMcvv2=" + cvv;
                        }
                        break;
                    // The ICC cases send the whole tag set; when it is not encrypted,
                    // encodeIccData first rewrites tags 57 and 5A if needed and drops the raw DFAE
                    // tags.
                    case 0x05:    // ICC Chip Inserted
                    case 0x5F:
                        entryMode = "icc";
                        if (!isEncrypted) {
                            encodeIccData(tagsJson);
                            tagsJson.remove("DFAE02");
                        }
                        params = String.format(params + "&UMiccdata=%s", tagsJson.toString());
                        break;
                    // These 9F39 values are handled exactly like a magnetic swipe.
                    case 90:
                    case 80:
                    case 2:    // Magnetic Stripe Swipe
                        entryMode = "swipe";
                        if (isEncrypted) {
                            JSONObject magSwipe = new JSONObject();
                            magSwipe.put("k", map.remove("KSN"));
                            magSwipe.put("p", "c");
                            magSwipe.put("t", magstripe);
                            magstripe = magSwipe.toString();
                        } else {
                            if (magstripe != null) {
                                magstripe = parseMagStripe(magstripe);
                            }
                        }
                        params = String.format(params + "&UMmagstripe=" + (isEncrypted ? "enc://" : "")
                                + "%s", magstripe);
                        break;
                    // Contactless chip sends the tag set, dropping DFAE02 only when it is not
                    // encrypted.
                    case 7:    // Contactless ICC
                        entryMode = "contactlessicc";
                        params = appendIccData(isEncrypted, tagsJson, params);
                        break;
                    // Contactless magstripe sends both rebuilt track data and the tag set.
                    case 91:    // Contactless Magstripe
                        entryMode = "contactless";
                        params = appendContactlessData(params, tagsJson, isEncrypted, magstripe,
                                (String) map.remove("KSN"));
                        break;
                    // Unmatched entry modes attach no card data and leave entryMode empty.
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            // JSON and encoding failures are only printed, so the method still returns whatever
            // was built up to that point.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Handle Entry mode with regards to fallback
        params = appendEntryMode(isFallBack, entryMode, sdkState, params);

        // add any other info that might not have happened already.
        params = appendParams(params, map);

        // The caller receives the string; this method does not send it.
        return params;
    }

    /**
     * Builds the UMentryMode value. In fallback it becomes "fallback", a note on the previous
     * transaction and then the reason, for example "fallback,priorsuccess,<reason>" after a
     * non-fallback transaction. The stored state becomes 1 after a fallback transaction and 2
     * after any other, and that value is what the next call reads.
     */
    private String appendEntryMode(boolean isFallBack, String entryMode, SdkState sdkState, String params) {
        if (isFallBack) {
            entryMode = "fallback";
            switch (sdkState.getLastTransFallback()) {
                case 0x01:    //  Card Reader is Prior In Fallback & Gateway Failed to Process.
                    entryMode += ",priorfail";
                    break;
                case 0x02:    //  Card Reader is Prior In Fallback & has already Processed a Transaction.
                    entryMode += ",priorsuccess";
                    break;
                default:
                    break;
            }

            entryMode += ","+sdkState.getFallbackReason();

            // Records this transaction as a fallback so that the next fallback transaction reports
            // "priorfail".
            sdkState.setLastTransFallback(1);
        } else {
            // Records a non-fallback transaction so that the next fallback transaction reports
            // "priorsuccess".
            sdkState.setLastTransFallback(2);
        }

        // Tip adjust is appended whatever the mode, including an empty one, which gives
        // ",tipadjust".
        if (SdkState.tipAdjust) {
            entryMode += ",tipadjust";
        }

        logInfo("Fallback Mode = " + isFallBack);

        params = params + "&UMentryMode=" + entryMode;
        logDebug("EntryMode = " + entryMode);
        return params;
    }

    /**
     * Keeps DFAE02 only when the data is encrypted, then appends the tag set as JSON.
     */
    private String appendIccData(boolean isEncrypted, JSONObject tagsJson, String params) {
        if (!isEncrypted)
            tagsJson.remove("DFAE02");

        params = String.format(params + "&UMiccdata=%s", tagsJson.toString());
        return params;
    }

    private String appendContactlessData(String params, JSONObject tagsJson,
                                         boolean isEncrypted, String magstripe, String ksn) throws JSONException {
        String dfae02;
        if (!isEncrypted) {
            // getString throws JSONException if DFAE02 is missing, and buildTransactionRequest
            // then only prints it.
            dfae02 = tagsJson.getString("DFAE02");
            HashMap contactless = TlvParser.getInstance().parseTlv(dfae02, false, false);
            // Removed before the tags are serialised below, so plain DFAE02 appears only in its
            // rebuilt track form.
            tagsJson.remove("DFAE02");
            String mag1 = (String) contactless.get("56");
            String mag2 = (String) contactless.get("57");
            magstripe = "";
            // Tag 56 is hex-decoded and framed as "%...?"; a missing tag contributes nothing.
            mag1 = mag1 == null ? "" : "%" + HexDump.hexToAscii(mag1) + "?";
            // Tag 57 is framed as ";...?" without hex decoding, so its hex digits are sent as they
            // are.
            mag2 = mag2 == null ? "" : ";" + mag2 + "?";
            magstripe += mag1;
            magstripe += mag2;
            params = params + "&UMmagstripe=" + magstripe;

        } else {
            JSONObject encryptedJson = new JSONObject();
            encryptedJson.put("k", ksn);
            encryptedJson.put("p", "c");
            encryptedJson.put("t", tagsJson.get("DFAE02"));
            params = params + "&UMmagstripe=enc://" + encryptedJson.toString();
        }

        params = params + "&UMiccdata=" + tagsJson.toString();
        return params;
    }

    /**
     * Hex-decodes swipe data and keeps only the two track sections. After dropping the first two
     * characters, "%AB?;CD?" yields track 1 "%AB?" and then, from the rest "?;CD?", track 2
     * ";CD?", giving "%AB?;CD?". If neither track is found, the decoded remainder is returned
     * unchanged.
     */
    private String parseMagStripe(String magstripe) {
        String mag = magstripe;
        mag = HexDump.hexToAscii(mag);
        logDebug("Mag length = " + mag.length());
        String mag1 = "";
        // The decoded data must be at least two characters long or substring throws.
        mag = mag.substring(2);
        int ss1 = mag.indexOf("%");
        int es2 = mag.indexOf("?");
        logDebug("ss1 = " + ss1);
        logDebug("es2 = " + es2);
        // Track 1 runs from the first '%' up to the first '?', and the '?' is added back after the
        // substring excludes it.
        if (ss1 >= 0 && es2 > 0) {
            mag1 = mag.substring(ss1, es2);
            mag1 = mag1 + "?";
            logDebug("Track 1 length = " + mag1.length());
            // Keeps the remainder starting at that '?', so track 2 is searched only after track 1.
            mag = mag.substring(es2);
            logDebug("Rest of Mag length = " + mag.length());
        }
        String mag2 = "";
        // Track 2 runs from the first ';' to the last '?', so anything after the final '?' is
        // dropped.
        int s2 = mag.indexOf(";");
        int e2 = mag.lastIndexOf("?");
        if (s2 >= 0 && e2 > 0) {
            mag2 = mag.substring(s2, e2);
            mag2 = mag2 + "?";
            logDebug("Track 2 length = " + mag2.length());
        }
        // Only when at least one track was found is the data replaced with the tracks.
        if (mag1.length() != 0 || mag2.length() != 0) {
            mag = mag1 + mag2;
        }

        logDebug("MagData length = " + mag.length());
        return mag;
    }

    /**
     * When tag 57 holds padding "FFFFFF", DFAE02 minus its first two characters replaces 57 and
     * the part before the first 'D' becomes 5A. It always strips DFAE02 and DFAE03 from the passed
     * object.
     */
    private String encodeIccData(JSONObject tagsJson) throws JSONException {
        String track2Eqv = (String) tagsJson.get("57");
        String track1Data = null;
        // get throws JSONException when tag 57 is absent, so ICC data without 57 aborts the
        // request building that called it.
        if (track2Eqv.contains("FFFFFF")) {
            // Pull Track 1
            track1Data = (String) tagsJson.get("DFAE02");
            if (track1Data != null) {
                track1Data = track1Data.substring(2);
                logPair("Tag 57 length = ", String.valueOf(track1Data.length()));
                tagsJson.put("57", track1Data);
                // For "1234D2512" the split gives "1234" as the new 5A value.
                track2Eqv = track1Data.split("D")[0];
                tagsJson.put("5A", track2Eqv);
            }
        }

        tagsJson.remove("DFAE02");
        tagsJson.remove("DFAE03");
        String iccdata = tagsJson.toString();
        return iccdata;
    }

    private boolean isEncrypted(String magstripe, boolean tlv) {
        String dfae02 = "";
        String dfae03 = "";
        if (tlv) {
            try {
                JSONObject jsonObject = new JSONObject(magstripe);
                if (jsonObject.has("DFAE02")) dfae02 = (String) jsonObject.get("DFAE02");
                if (jsonObject.has("DFAE03")) dfae03 = (String) jsonObject.get("DFAE03");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else dfae02 = magstripe;

        // Only a DFAE03 value equal to the fixed all-zero string gives false; an absent tag,
        // unparsable JSON or a non-TLV call leaves it empty and gives true.
        boolean isEncrypted = (!dfae03.equals("00000000000000000000"));
        logDebug("is Encrypted? " + isEncrypted);
        return isEncrypted;
    }

    /**
     * Writes the parameters as the request body and returns the whole response, with each line
     * followed by "\n". An unknown host or a read timeout is returned as "ExceptionName|message"
     * instead of thrown; other IOExceptions reach the caller.
     */
    String postToGateway(String parameters, String url) throws IOException {
        logDebug("Host (Posting to Gateway) = "+url);

        URL apiServer = null;
        URLConnection connection = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        String line;
        try {
            apiServer = new URL(url);
            logInfo("URL: " + apiServer.toString());
            connection = apiServer.openConnection();
            // The read timeout is one second less than the SDK timeout: 30 seconds gives 29000 ms.
            // A value of 1 gives 0, which URLConnection treats as no timeout, and 0 or less gives
            // a negative value, which it rejects with IllegalArgumentException.
            connection.setReadTimeout((SdkState.timeoutSeconds-1)*1000);
            // Enabling output makes an HTTP connection send a POST.
            connection.setDoOutput(true);

            writer = new OutputStreamWriter(connection.getOutputStream());

            // Write the transaction (initial request) to the server
            writer.write(parameters);
            writer.flush();
            // The body must be complete before getInputStream, which sends the request and waits
            // for the reply.
            writer.close();
            logInfo("Wrote Request");
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            line = null;
            logInfo("Preparing read lines");
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }
            logInfo("Read lines");
            return sb.toString();
        } catch (UnknownHostException e) {
            logDebug(e.getMessage());
            e.printStackTrace();
            return "UnknownHostException|" + e.getMessage();
        } catch (SocketTimeoutException e) {
            logDebug("Timeout reading from gateway");
            return "SocketTimeoutException|" + e.getMessage();
        }
    }

    /**
     * Makes a signature "m/<seed>/<md5hex>/" where the seed is a fresh random number below one
     * billion. For command "capture", amount "12.50" and no invoice, the hashed text is
     * "capture:<pin>:12.50::<seed>".
     */
    private String buildRequestHash(String command, String amount, String invoice, String hash) {
        String pin = String.valueOf(new SecureRandom().nextInt(1000000000));
        amount = amount==null?"":amount;
        command = command==null?"":command;
        invoice = invoice==null?"":invoice;
        // A null pin falls back to a fixed default so the hash can still be formed.
        hash = hash==null?"1234":hash;

        // command:pin:amount:invoice:seed, hashed with MD5
        String pre_hash_string = String.format("%s:%s:%s:%s:%s"
                , command
                , hash
                , amount
                , invoice == null ? "" : invoice
                , pin);
        String post_hash_string = md5Hex(pre_hash_string);
        // The seed is placed in clear text beside the digest in the returned value.
        hash = String.format("m/%s/%s/", pin, post_hash_string);
        return hash;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or an empty string if
     * MD5 is unavailable.
     */
    private static String md5Hex(String message) {
        MessageDigest md;
        byte[] b = message.getBytes();
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md = null;
        }
        if (md == null) {
            return "";
        }

        md.update(b);
        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer();
        for (byte aDigest : digest) {
            int v = 0xFF & aDigest;
            String hexString = Integer.toHexString(v);
            // Pads single-digit bytes so each byte takes two characters: 0x0A becomes "0a" and the
            // result is always 32 characters.
            if (hexString.length() == 1) sb.append('0');
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Remembers a non-null URL for later follow-ups, then starts a GatewayRequest2 with this
     * instance so the work happens off the caller's thread.
     */
    void sendInBackground(String params, String url) {
        if (url != null) targetUrl = url;
        new GatewayRequest2(this ,params, url, false).start();
    }

    /**
     * Writes through writeLog with the class name as tag; logInfo uses logTrace instead.
     */
    private void logDebug(String message) {
        if (logger == null) logger = new TraceLogger(logListener);
        logger.writeLog(this.getClass().getSimpleName(), message);
    }

    final void logInfo(String message) {
        if (logger == null) logger = new TraceLogger(logListener);
        logger.logTrace(this.getClass().getSimpleName(), message);
    }

    /**
     * Uses the prompt as the log tag and the message as the value.
     */
    private void logPair(String prompt, String message) {
        if (logger == null) logger = new TraceLogger(logListener);
        logger.writeLog(prompt, message);
    }

    /**
     * Sends a capture for refNum with the device tags merged into extras, which is changed in
     * place, as the ICC data. Plain tag sets lose DFAE02 and DFAE03 before sending.
     */
    void sendCaptureWithIcc(DeviceResponse response, HashMap map, String refNum, HashMap extras) {
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        // A "target" entry in the map overrides the stored URL for this request only, though
        // sendInBackground then also stores it.
        String target = (String) map.remove("target");
        String command = "capture";
        String amount = (String) map.remove("amount");
        // Same cents-to-decimal normalisation as in buildTransactionRequest, so amount must be
        // present with at least two digits.
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        hash = buildRequestHash(command, amount, invoice, hash);
        String iccdata = "";
        try {
            // Device tags overwrite extras entries with the same key.
            extras.putAll(response.getTags());
            iccdata = toJsonString(extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logInfo("ICC data length = " + (iccdata == null ? 0 : iccdata.length()));


        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMrefNum=%s", refNum);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        if (invoice != null)
            params = String.format(params + "&UMinvoice=%s", invoice);
        params = String.format(params + "&UMentryMode=%s", (iccdata == null) ? "swipe" : "icc");
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");
        if (iccdata != null) {
            // If iccdata is an empty string, JSON parsing fails inside isEncrypted and the data
            // counts as encrypted, so it is sent unchanged.
            if (!isEncrypted(iccdata,true)) {
                try {
                    JSONObject json = new JSONObject(iccdata);
                    json.remove("DFAE02");
                    json.remove("DFAE03");
                    iccdata = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            params = String.format(params + "&UMiccdata=%s", iccdata);
        } else params = String.format(params + "&UMiccdata=%s", "");

        // The stored URL is used when the map has no target, so it must already be set by
        // setTargetUrl or an earlier send.
        if (target == null) {
            target = targetUrl;
        }

        // The remaining map entries, such as target-free extras, go through appendParams.
        params = appendParams(params, map);
        sendInBackground(params, target);
        // Set as soon as the send thread is started, before any response arrives.
        SdkState.getInstance().setCaptureSent(true);
    }


    /**
     * Capture without ICC data: signs "capture" with the normalised amount, always sends an
     * invoice field, even an empty one, and dispatches in the background.
     */
    void sendCapture(HashMap map, String refNum) {
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        String target = (String) map.remove("target");
        String command = "capture";
        String amount = (String) map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        hash = buildRequestHash(command, amount, invoice, hash);
        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMrefNum=%s", refNum);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        params = String.format(params + "&UMinvoice=%s", (invoice == null) ? "" : invoice);
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");

        if (target == null) {
            target = targetUrl;
        }

        params = appendParams(params, map);
        sendInBackground(params, target);
        SdkState.getInstance().setCaptureSent(true);
    }

    /**
     * Adjust for refNum, built like sendCapture but with no invoice field; it sets the same
     * capture-sent flag.
     */
    void sendAdjust(HashMap map, String refNum) {
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        String target = (String) map.remove("target");
        String command = "adjust";
        String amount = (String) map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        hash = buildRequestHash(command, amount, invoice, hash);
        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMrefNum=%s", refNum);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");

        if (target == null) {
            target = targetUrl;
        }

        params = appendParams(params, map);
        sendInBackground(params, target);
        SdkState.getInstance().setCaptureSent(true);
    }

    /**
     * Wraps the map in a JSONObject and returns its text.
     */
    private String toJsonString(HashMap tags) throws JSONException {
        JSONObject json = new JSONObject(tags);
        return json.toString();
    }

    /**
     * Voids and releases refNum with the device tags as ICC data, stripping DFAE02 and DFAE03 when
     * they are not encrypted. The amount is normalised and signed as in the capture builders.
     */
    void sendVoidReleaseWithIcc(DeviceResponse deviceResponse, HashMap map, String refNum) {
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        String command = "void:release";
        String amount = (String) map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        hash = buildRequestHash(command, amount, invoice, hash);
        // Built outside the try, so any failure here is not caught by the JSONException handler
        // below.
        JSONObject tagsJson = new JSONObject(deviceResponse.getTags());
        String iccdata = null;
        try {
            iccdata = tagsJson.toString();
            boolean isEncrypted = true;
            if (iccdata != null) {
                isEncrypted = isEncrypted(iccdata, true);
                logDebug("Is Encrypted?? ->"+isEncrypted);
                JSONObject json = new JSONObject(iccdata);
                if (!isEncrypted) {
                    json.remove("DFAE02");
                    json.remove("DFAE03");
                    iccdata = json.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logInfo("ICC data length = " + (iccdata == null ? 0 : iccdata.length()));


        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMrefNum=%s", refNum);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        params = String.format(params + "&UMinvoice=%s", (invoice == null) ? "" : invoice);
        params = String.format(params + "&UMiccdata=%s", (iccdata == null) ? "" : iccdata);
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");
        // The reason code is fixed for both void-release builders.
        params = String.format(params + "&UMreasonCode=2517");

        // Taken from the map after the other keys, but before appendParams, so it is not forwarded
        // as an extra field.
        String target = (String)map.remove("target");
        if (target == null) {
            target = targetUrl;
        }

        params = appendParams(params, map);
        sendInBackground(params, target);
    }

    /**
     * Void-release without amount or ICC data; it also marks the SDK status as sending a void
     * release.
     */
    void sendVoidRelease(HashMap map, String refNum) {
        SdkState.setStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        String command = "void:release";
        String amount = null;
        // A null amount is hashed as an empty string, and no UMamount field is sent.
        hash = buildRequestHash(command, amount, invoice, hash);


        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMrefNum=%s", refNum);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMinvoice=%s", (invoice == null) ? "" : invoice);
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");
        params = String.format(params + "&UMreasonCode=2517");

        String target = (String)map.remove("target");
        if (target == null) {
            target = targetUrl;
        }

        params = appendParams(params, map);
        sendInBackground(params, target);
    }

    void setTargetUrl(String url) {
        this.targetUrl = url;
    }

    /**
     * Sends a decline with the device tags as ICC data, stripping DFAE02 and DFAE03 when not
     * encrypted.
     */
    void sendDecline(DeviceResponse deviceResponse, HashMap map) {
        String key = SdkState.sourceKey;
        String hash = SdkState.pin;
        String software = (String) map.remove("software");
        String invoice = (String) map.remove("invoice");
        String command = "cc:decline";
        // Unlike the other builders, the amount is used exactly as given, both in the hash and in
        // UMamount, with null sent as empty.
        String amount = (String) map.remove("amount");
        hash = buildRequestHash(command, amount, invoice, hash);
        JSONObject tagsJson = new JSONObject(deviceResponse.getTags());
        String iccdata = null;
        try {
            iccdata = tagsJson.toString();

            if (iccdata != null) {
                boolean isEncrypted = isEncrypted(iccdata, true);
                logDebug("Is Encrypted?? ->"+isEncrypted);
                JSONObject json = new JSONObject(iccdata);
                if (!isEncrypted) {
                    json.remove("DFAE02");
                    json.remove("DFAE03");
                    iccdata = json.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logInfo("ICC data length = " + (iccdata == null ? 0 : iccdata.length()));


        String params = String.format("" +
                "UMkey=%s"
                , (key == null) ? "" : key);
        params = String.format(params + "&UMhash=%s", hash);
        params = String.format(params + "&UMsoftware=%s", (software == null) ? "" : software);
        params = String.format(params + "&UMcommand=%s", (command == null) ? "" : command);
        params = String.format(params + "&UMamount=%s", (amount == null) ? "" : amount);
        params = String.format(params + "&UMinvoice=%s", (invoice == null) ? "" : invoice);
        params = String.format(params + "&UMiccdata=%s", (iccdata == null) ? "" : iccdata);
        params = String.format(params + "&UMenablePartialAuth=%s", "yes");

        String target = (String)map.remove("target");
        if (target == null) {
            target = targetUrl;
        }

        params = appendParams(params, map);
        sendInBackground(params, target);
    }

    /**
     * Merges map into the static SdkState.transInfo and appends every entry of a copy, except the
     * listed keys, as "&UM<key>=<value>". For example {"description":"x"} adds "&UMdescription=x".
     * Keys stored by earlier calls are appended too while they remain in transInfo.
     */
    private String appendParams(String params, HashMap map) {
        SdkState.transInfo.putAll(map);
        // The removals work on a copy, so transInfo keeps tip, amount and the other listed keys.
        HashMap additionalTags = new HashMap(SdkState.transInfo);
        // These keys are either sent already by the builders or are not meant to be forwarded.
        additionalTags.remove("tip");
        additionalTags.remove("tax");
        additionalTags.remove("amount");
        additionalTags.remove("invoice");
        additionalTags.remove("command");
        additionalTags.remove("target");
        additionalTags.remove("isEncrypted");
        additionalTags.remove("pin");
        additionalTags.remove("key");
        additionalTags.remove("KSN");

        Set<String> extraKeys = additionalTags.keySet();
        for (String k : extraKeys) {
            String val = (String)additionalTags.get(k);


            logDebug("Adding: "+k+"="+val);
            // Values are appended as text without URL encoding.
            params = params + String.format("&UM%s=%s"
                    , (k == null) ? "" : k
                    , additionalTags.get(k));
        }
        return params;
    }
}
