package com.talvilin.middleware.gateway;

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

class GatewayClient {
    private TransactionCallbacks callback;
    private String defaultTarget;
    private LogHelper logHelper;
    private final OnLog logger;

    private GatewayClient(TransactionCallbacks callback, OnLog logger) {

        // A callback is required before any request is started, because AsyncPost.run calls it
        // without a null check.
        if(callback != null) this.callback = callback;
        this.logger = logger;
    }

    static GatewayClient create(TransactionCallbacks callback, OnLog logger) {
        return new GatewayClient(callback, logger);
    }

    /**
     * Removes tags 1005, 100e, 9000 and 9001 from the caller's map itself before converting it. If
     * a put fails, the whole map is wrapped by the JSONObject(Map) constructor instead of
     * returning the partial object.
     */
    JSONObject toJsonObject(HashMap<String, String> hashMap) {
        hashMap.remove("1005");
        hashMap.remove("100e");
        hashMap.remove("9000");
        hashMap.remove("9001");

        JSONObject jsonObject = new JSONObject();
        try {
            for (String s : hashMap.keySet()) {
                jsonObject.put(s, hashMap.get(s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("Tags JSONIzed");
            return new JSONObject(hashMap);
        }
        return jsonObject;
    }

    /**
     * Builds the sale request as "&"-joined UM fields. Each field read here is removed from the
     * caller's map, so only the keys left over are appended as extra UM tags by appendTags.
     */
    String buildSaleQuery(HashMap<String, String> map) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String command = map.remove("command");
        String tax = map.remove("tax");
        String timeout = map.remove("timeout");
        String invoiceNumber = map.remove("invoice");
        String mag = map.remove("magswipe");
        String iccData;

        String entryMode = "";

        logInfo("Mag length = " + (mag == null ? 0 : mag.length()));

        iccData = map.remove("iccdata");

        // Without an iccdata entry, the tags held in MiddlewareState.iccTags are used. If both are
        // absent, the request goes out as a swipe.
        if (iccData == null && MiddlewareState.iccTags != null) {
            iccData = new JSONObject(MiddlewareState.iccTags).toString();
        }

        JSONObject iccDJsonObject = null;

        // Removing iscontactless keeps it out of the tags that appendTags adds.
        Boolean.parseBoolean(map.remove("iscontactless"));

        String amount = map.remove("amount");
        logInfo("Amount = " + amount);
        // The amount must carry exactly two decimals or be in cents. Dots are stripped and a point
        // is put before the last two digits, so "12.34" and "1234" both give "12.34". A null or
        // one-character amount throws.
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        String tip = map.remove("tip");

        if (iccData != null) {
            try {
                iccDJsonObject = new JSONObject(iccData);
                // throws if tag 9F39 is missing
                iccDJsonObject.getString("9F39").equals("80");

                // 9F02 is read with two implied decimals. For example, "000000001500" becomes
                // dollars "0000000015" and cents "00", giving 0000000015.00.
                String amountAuthorized = (String) iccDJsonObject.get("9F02");
                if (amountAuthorized != null) {
                    CurrencyAmount startingAmount = new CurrencyAmount(amount);
                    // throws if either amount is not numeric
                    Float.parseFloat(amount);
                    Float.parseFloat(amountAuthorized);
                    String cents = amountAuthorized.substring(amountAuthorized.length() - 2);
                    String dollars = amountAuthorized.substring(0, amountAuthorized.length() - 2);
                    CurrencyAmount authedAmount = new CurrencyAmount(dollars + "." + cents);
                    // Only when authedAmount.subtract(startingAmount) is positive does the
                    // difference replace tip and the authorised value replace amount. For example,
                    // amount 12.00 with 9F02 000000001500 gives tip 3.00 and amount 15.00.
                    // Otherwise the caller's amount and tip stand.
                    if (authedAmount.subtract(startingAmount).toDouble() > 0.00) {
                        tip = authedAmount.subtract(startingAmount).toString();
                        amount = authedAmount.toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The hash is computed after the ICC step, so it covers the amount as possibly raised
        // above.
        String hash = buildHash(command, amount, invoiceNumber, merchantKey);

        // entryMode is still empty here. The entry mode actually sent is appended at the end by
        // appendEntryMode.
        String result = String.format(entryMode + "UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMtip=%s", tip == null ? "" : tip);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMtax=%s", tax == null ? "" : tax);
        result = String.format(result + "&UMtimeout=%s", timeout == null ? "" : timeout);
        result = String.format(result + "&UMinvoice=%s", invoiceNumber == null ? "" : invoiceNumber);
        result = String.format(result + "&UMtermtype=%s", "castles");
        result = String.format(result + "&UMenablePartialAuth=%s", "yes");

        MiddlewareState mw = MiddlewareState.getInstance();
        boolean isFallback = mw.isFallback();

        try {
            String cardData;
            if (iccData == null) {
                logInfo("Tags are null");
                entryMode += "swipe";

                boolean isEncrypted = isEncrypted(mag, false);
                logDebug("Is Encrypted?? ->" + isEncrypted);

                if (isEncrypted) {
                    JSONObject encryptedJsonObject = new JSONObject();
                    encryptedJsonObject.put("k", map.remove("KSN"));
                    encryptedJsonObject.put("p", "c");
                    encryptedJsonObject.put("t", mag);
                    cardData = encryptedJsonObject.toString();
                    mag = cardData;
                } else if (mag != null) {
                    mag = parseMagData(mag);
                }
                result = String.format(result + "&UMmagstripe=" + (isEncrypted ? "enc://" : "") + "%s", mag);
            } else {

                boolean isEncrypted = isEncrypted(iccData, true);

                // 9F39 is parsed as a decimal integer, so "05" and "5" both select the ICC case. A
                // non-numeric value throws NumberFormatException, which the catches below do not
                // handle. Unlisted values add no card data and leave entryMode empty.
                switch (Integer.parseInt(iccDJsonObject.getString("9F39"))) {

                    case 1: //Keyed
                        entryMode += "manual";

                        if (isEncrypted) {

                            JSONObject encryptedJsonObject = new JSONObject();
                            encryptedJsonObject.put("k", map.remove("KSN"));
                            encryptedJsonObject.put("p", "c");
                            encryptedJsonObject.put("t", mag);
                            encryptedJsonObject.put("o", "tlvkeyed");
                            cardData = encryptedJsonObject.toString();

                            // Only this envelope is URL-encoded (UTF-8); the magstripe envelopes
                            // are inserted as is.
                            result += String.format("&UMcard=" + (isEncrypted ? "enc://" : "") + "%s", URLEncoder.encode(cardData, "UTF-8"));
                            // 5F24 is the EMV expiry date in YYMMDD form, so its first four
                            // characters give YYMM. A value shorter than four characters throws.
                            String exdate = iccDJsonObject.getString("5F24").substring(0, 4);
                            result += "&UMexpir=" + exdate;
                        } else {
                            if (mag != null) {
                                // For unencrypted keyed entry, mag holds TLV data. 5A and DFAE61
                                // are hex-decoded to ASCII. Nothing is added when mag is null.
                                HashMap<String, String> tagMap = CardDataParser.getInstance().parseTlv(mag, false, false);
                                String tlvPan = tagMap.get("5A");
                                String cvv = tagMap.get("DFAE61");

                                String pan = HexDump.hexToAscii(tlvPan);
                                cvv = HexDump.hexToAscii(cvv);

                                String exdate = iccDJsonObject.getString("5F24").substring(0, 4);

                                result += "&UMexpir=" + exdate;
                                result += "&UMcard=" + pan;
                                result += "&UMcvv2=" + cvv;
                            }
                        }
                        break;

                    case 91: //Contactless card
                        entryMode += "contactless";
                        result = appendContactless(result, iccDJsonObject, isEncrypted, mag, map.remove("KSN"));

                        break;

                    case 7: //Contactless chip
                        entryMode += "contactlessicc";
                        result = appendIccData(isEncrypted, iccDJsonObject, result);

                        break;

                    case 5: //ICC
                    case 95: //ICC
                        entryMode += "icc";
                        if (!isEncrypted) {

                            // Called for its changes to iccDJsonObject: it rewrites 57 and 5A and
                            // removes DFAE02 and DFAE03. That object, not the returned string,
                            // goes into UMiccdata below.
                            String cleaned = cleanIccData(iccDJsonObject);
                            iccDJsonObject.remove("DFAE02");
                            String mock = iccDJsonObject.toString();

                        }

                        result = String.format(result + "&UMiccdata=%s", iccDJsonObject.toString());

                        break;

                    case 2: //swipe
                    case 80: //Fallback
                    case 90:
                        entryMode += "swipe";

                        if (isEncrypted) {

                            JSONObject encryptedJsonObject = new JSONObject();
                            encryptedJsonObject.put("k", map.remove("KSN"));
                            encryptedJsonObject.put("p", "c");
                            encryptedJsonObject.put("t", mag);
                            cardData = encryptedJsonObject.toString();
                            mag = cardData;
                        } else if (mag != null) {
                            mag = parseMagData(mag);
                        }

                        result = String.format(result + "&UMmagstripe=" + (isEncrypted ? "enc://" : "") + "%s", mag);
                        break;
                    default:

                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Must follow the switch, because the switch is what sets entryMode.
        result = appendEntryMode(isFallback, entryMode, mw, result);

        result = appendTags(result, map);

        return result;
    }

    /**
     * In fallback, entryMode is replaced by "fallback", a marker for the previous outcome, and the
     * fallback reason, e.g. "fallback,priorsuccess,<reason>". This call then stores 1 after a
     * fallback and 2 otherwise, which the next fallback reports as priorfail or priorsuccess. Any
     * other stored value adds no marker. ",tipadjust" is added in both modes.
     */
    private String appendEntryMode(boolean isFallback, String entryMode, MiddlewareState mw, String result) {
        if (isFallback) {
            String fallbackStr = "fallback";
            switch (mw.getLastTransFellback()) {
                case 1:
                    fallbackStr += ",priorfail";
                    break;
                case 2:
                    fallbackStr += ",priorsuccess";
            }

            fallbackStr += "," + mw.getFallbackReason();
            entryMode = fallbackStr;
            mw.setLastTransFellback(1);
        } else {
            mw.setLastTransFellback(2);
        }
        if (MiddlewareState.tipAdjustEnabled)
            entryMode += ",tipadjust";

        logInfo("Fallback Mode = " + isFallback);
        result += String.format("&UMentryMode=%s", entryMode);
        logDebug("EntryMode = " + entryMode);
        return result;
    }

    private String appendIccData(boolean isEncrypted, JSONObject iccDJsonObject, String result) {
        if (!isEncrypted) {
            iccDJsonObject.remove("DFAE02");
            result = String.format(result + "&UMiccdata=%s", iccDJsonObject.toString());
        } else {
            result = String.format(result + "&UMiccdata=%s", iccDJsonObject.toString());
        }
        return result;
    }

    private String appendContactless(String result, JSONObject iccDJsonObject, boolean isEncrypted, String mag, String ksnVal) throws JSONException {
        String mock;
        if (!isEncrypted) {
            String tlvData = iccDJsonObject.getString("DFAE02");
            HashMap<String, String> tagData = CardDataParser.getInstance().parseTlv(tlvData, false, false);

            iccDJsonObject.remove("DFAE02");
            mock = iccDJsonObject.toString();
            String track1 = tagData.get("56");
            String track2 = tagData.get("57");
            track1 = track1 == null ? "" : "%" + HexDump.hexToAscii(track1) + "?";
            track2 = track2 == null ? "" : ";" + track2 + "?";
            String magData = track1 + track2;
            result += "&UMmagstripe=" + magData;
        } else {
            String out = iccDJsonObject.toString();

            JSONObject encryptedJsonObject = new JSONObject();
            encryptedJsonObject.put("k", ksnVal);
            encryptedJsonObject.put("p", "c");
            encryptedJsonObject.put("t", iccDJsonObject.get("DFAE02"));
            String magData = encryptedJsonObject.toString();
            result += "&UMmagstripe=enc://" + magData;
        }
        result += "&UMiccdata=" + iccDJsonObject.toString();
        return result;
    }

    /**
     * Hex-decodes the data and always drops its first two characters. Track 1 runs from "%" to the
     * first "?", and track 2 from ";" to the last "?". For example, "xx%B1^N?;12=3?" gives
     * "%B1^N?" + ";12=3?". A "?" at index 0 does not count as an end. If neither track is found,
     * the decoded text minus its first two characters is returned.
     */
    private String parseMagData(String mag) {
        mag = HexDump.hexToAscii(mag);
        logDebug("Mag length = " + mag.length());
        mag = mag.substring(2);
        int ss1 = mag.indexOf("%");
        int es2 = mag.indexOf("?");
        String track1 = "";
        String track2 = "";
        logDebug("ss1 = " + ss1);
        logDebug("es2 = " + es2);
        if (ss1 >= 0 && es2 > 0) {
            track1 = mag.substring(ss1, es2) + "?";
            logDebug("Track 1 length = " + track1.length());
            mag = mag.substring(es2);
            logDebug("Rest of Mag length = " + mag.length());
        }
        ss1 = mag.indexOf(";");
        es2 = mag.lastIndexOf("?");
        if (ss1 >= 0 && es2 > 0) {
            track2 = mag.substring(ss1, es2) + "?";
            logDebug("Track 2 length = " + track2.length());
        }
        if (track1.length() != 0 || track2.length() != 0) {
            mag = track1 + track2;
        }
        logDebug("MagData length = " + mag.length());
        return mag;
    }

    /**
     * When tag 57 contains FFFFFF, it is replaced by DFAE02 minus its first two characters, and 5A
     * by that value's part before the first "D". For example, DFAE02 "AB1234D5678" gives 57
     * "1234D5678" and 5A "1234". Tag 57 must be present, or get throws JSONException.
     */
    private String cleanIccData(JSONObject iccDJsonObject) throws JSONException {
        if (((String) iccDJsonObject.get("57")).contains("FFFFFF")) {
            String track2 = (String) iccDJsonObject.get("DFAE02");
            if (track2 != null) {
                track2 = track2.substring(2);
                logWithTag("Tag 57 length = ", String.valueOf(track2.length()));
                iccDJsonObject.put("57", track2);
                iccDJsonObject.put("5A", track2.split("D")[0]);
            }
        }
        iccDJsonObject.remove("DFAE02");
        iccDJsonObject.remove("DFAE03");
        return iccDJsonObject.toString();
    }

    /**
     * Data counts as encrypted unless DFAE03 in the ICC JSON equals the literal checked below. A
     * missing tag, unparsable JSON, or isIcc false (where no DFAE03 is read) all return true.
     */
    private boolean isEncrypted(String mag, boolean isIcc) {
        boolean isEncrypted = true;
        String track2 = "";
        String ksnInParts = "";
        if (isIcc) {
            try {
                JSONObject iccJson = new JSONObject(mag);
                if (iccJson.has("DFAE02"))
                    track2 = (String) iccJson.get("DFAE02");

                if (iccJson.has("DFAE03"))
                    ksnInParts = (String) iccJson.get("DFAE03");

            } catch (JSONException e) {

                e.printStackTrace();
            }
        } else {
            track2 = mag;
        }
        if (ksnInParts.equals("00000000000000000000"))
            isEncrypted = false;

        logDebug("is Encrypted? " + isEncrypted);
        return isEncrypted;
    }

    /**
     * Returns the body with "\n" after every line. An unknown host or a read timeout comes back as
     * "<ExceptionName>|<message>", which AsyncPost.run matches by name. Other IOExceptions
     * propagate.
     */
    private String post(String request, String urlIn) throws IOException {
        logDebug("Host (Posting to Gateway) = " + urlIn);

        URL url = null;
        URLConnection urlConn = null;
        BufferedReader input = null;
        String result = "";
        try {
            url = new URL(urlIn);

            logInfo("URL: " + url.toString());
            urlConn = url.openConnection();
            // The read timeout is one second under MiddlewareState.timeoutSeconds, so 30 gives
            // 29000 ms. A value of 1 yields 0, which URLConnection treats as no timeout. A value
            // of 0 or less makes setReadTimeout throw.
            urlConn.setReadTimeout(1000 * (MiddlewareState.timeoutSeconds - 1));
            urlConn.setDoOutput(true);
            OutputStreamWriter osw = new OutputStreamWriter(urlConn.getOutputStream());

            osw.write(request);
            osw.flush();
            osw.close();

            logInfo("Wrote Request");

            input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String str = null;
            StringBuilder sb = new StringBuilder();

            logInfo("Preparing read lines");
            while ((str = input.readLine()) != null) {
                sb.append(str + "\n");
            }
            result = sb.toString();
            logInfo("Read lines");
        } catch (UnknownHostException uhe) {
            logDebug(uhe.getMessage());
            uhe.printStackTrace();
            result = "UnknownHostException" + "|" + uhe.getMessage();
            return result;
        } catch (SocketTimeoutException ste) {
            result = "SocketTimeoutException" + "|" + ste.getMessage();
            logDebug("Timeout reading from gateway");
            return result;
        }

        return result;
    }

    /**
     * The hash is "m/<seed>/<md5 hex>/", with the MD5 taken over
     * "command:merchantKey:amount:invoice:seed". For example, capture, key K, amount 12.34,
     * invoice 7 and seed 42 hash "capture:K:12.34:7:42". Null parts become empty segments, except
     * that a null merchantKey is replaced by "1234". Each call draws a new seed in 0..999999999.
     */
    private String buildHash(String command, String amount, String invoiceNumber, String merchantKey) {
        String seed = String.valueOf(new SecureRandom().nextInt(1000000000));

        amount = amount == null ? "" : amount;
        command = command == null ? "" : command;
        invoiceNumber = invoiceNumber == null ? "" : invoiceNumber;
        merchantKey = merchantKey == null ? "1234" : merchantKey;
        invoiceNumber = invoiceNumber == null ? "" : invoiceNumber;

        String hashString = String.format("%s:%s:%s:%s:%s", command, merchantKey, amount, invoiceNumber, seed);
        String md5String = md5(hashString);

        String hash = String.format("m/%s/%s/", seed, md5String);
        return hash;
    }

    /**
     * Each byte is masked to 0..255 and padded to two hex digits, so 0x0A gives "0a" and a digest
     * yields 32 characters. The input bytes use the platform default charset. If MD5 is
     * unavailable, "" is returned.
     */
    private static String md5(String value) {
        java.security.MessageDigest messageDigest = null;

        String md5 = "";
        byte[] valueAsBytes = value.getBytes();

        try {
            messageDigest = java.security.MessageDigest.getInstance("MD5");
            messageDigest.update(valueAsBytes);
            byte[] digest = messageDigest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {

                String hexPair = Integer.toHexString(0xFF & digest[i]);
                if (hexPair.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hexPair);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException nsae) {
            // ignore
        }
        return md5;
    }

    /**
     * A non-null host also becomes defaultTarget for later requests. The post runs on a new
     * thread, so this returns before any answer; results arrive through callback.
     */
    void startRequest(String request, String host) {
        if (host != null)
            defaultTarget = host;
        AsyncPost asynPost = new AsyncPost(request, host, false);
        asynPost.start();
    }

    /**
     * The LogHelper is created on first use from the logger given at construction.
     */
    private void logDebug(String str) {
        if (logHelper == null) logHelper = new LogHelper(logger);
        logHelper.logInfo(this.getClass().getSimpleName(), str);
    }

    private void logInfo(String str) {
        if (logHelper == null) logHelper = new LogHelper(logger);
        logHelper.logDebug(this.getClass().getSimpleName(), str);
    }

    private void logWithTag(String tag, String str) {
        if (logHelper == null) logHelper = new LogHelper(logger);
        logHelper.logInfo(tag, str);
    }

    /**
     * The response fields are copied into additionalFields, which the caller passed in and sees
     * changed. iccData starts as "" rather than null, so the icc entry mode and the UMiccdata
     * branch are used even if serialising fails.
     */
    void sendCaptureWithIcc(ResponseMessage response, HashMap<String, String> map, String ref, HashMap<String, String> additionalFields) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String invoiceNumber = map.remove("invoice");
        String target = map.remove("target");
        String command = "capture";
        String tip = null;

        String amount = map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        if (map.containsKey("tipAmount")) {
            tip = map.remove("tipAmount");
            tip = tip.replaceAll("\\.", "");
            tip = tip.substring(0, tip.length() - 2) + "." + tip.substring(tip.length() - 2);
        }

        String hash = buildHash(command, amount, invoiceNumber, merchantKey);
        String iccData = "";
        try {
            additionalFields.putAll(response.getFields());
            iccData = toJsonString(additionalFields);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMrefNum=%s", ref);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMtip=%s", tip == null ? "" : tip);
        if (invoiceNumber != null)
            result = String.format(result + "&UMinvoice=%s", invoiceNumber);

        result = String.format(result + "&UMentryMode=%s", iccData == null ? "swipe" : "icc");

        result = String.format(result + "&UMenablePartialAuth=%s", "yes");
        if (iccData != null) {
            boolean isEncrypted = isEncrypted(iccData, true);
            if (!isEncrypted) {
                try {
                    JSONObject capJson = new JSONObject(iccData);
                    capJson.remove("DFAE02");
                    capJson.remove("DFAE03");
                    iccData = capJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result = String.format(result + "&UMiccdata=%s", iccData);
        } else
            result = String.format(result + "&UMiccdata=%s", "");


        if (target == null)
            target = defaultTarget;

        result = appendTags(result, map);

        startRequest(result, target);
        // This is set once the post thread has started, not when the gateway answers.
        MiddlewareState.getInstance().setSettlementSent(true);
    }


    void sendCapture(HashMap<String, String> map, String ref) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String invoiceNumber = map.remove("invoice");
        String target = map.remove("target");
        String command = "capture";

        String amount = map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);

        String hash = buildHash(command, amount, invoiceNumber, merchantKey);

        String result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMrefNum=%s", ref);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMinvoice=%s", invoiceNumber == null ? "" : invoiceNumber);
        result = String.format(result + "&UMenablePartialAuth=%s", "yes");

        if (target == null)
            target = defaultTarget;
        result = appendTags(result, map);

        startRequest(result, target);
        MiddlewareState.getInstance().setSettlementSent(true);
    }

    void sendAdjust(HashMap<String, String> map, String ref) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String invoiceNumber = map.remove("invoice");
        String target = map.remove("target");
        String command = "adjust";
        String tip = null;

        String amount = map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        if (map.containsKey("tipAmount")) {
            tip = map.remove("tipAmount");
            tip = tip.replaceAll("\\.", "");
            tip = tip.substring(0, tip.length() - 2) + "." + tip.substring(tip.length() - 2);
        }

        String hash = buildHash(command, amount, invoiceNumber, merchantKey);

        String result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMrefNum=%s", ref);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMtip=%s", tip == null ? "" : tip);
        result = String.format(result + "&UMinvoice=%s", invoiceNumber == null ? "" : invoiceNumber);

        result = String.format(result + "&UMenablePartialAuth=%s", "yes");

        if (target == null)
            target = defaultTarget;
        result = appendTags(result, map);

        startRequest(result, target);
        MiddlewareState.getInstance().setSettlementSent(true);
    }

    private String toJsonString(HashMap<String, String> fields) throws JSONException {
        return new JSONObject(fields).toString();
    }

    void sendVoidWithIcc(ResponseMessage response, HashMap<String, String> map, String ref) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String invoiceNumber = map.remove("invoice");
        String command = "void:release";

        String amount = map.remove("amount");
        amount = amount.replaceAll("\\.", "");
        amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);

        String hash = buildHash(command, amount, invoiceNumber, merchantKey);

        // Unencrypted ICC data loses DFAE02 and DFAE03 before being sent; encrypted data is sent
        // whole.
        String iccData = new JSONObject(response.getFields()).toString();
        JSONObject iccDJsonObject;
        try {
            if (iccData != null) {
                boolean isEncrypted = isEncrypted(iccData, true);
                logDebug("Is Encrypted?? ->" + isEncrypted);
                iccDJsonObject = new JSONObject(iccData);
                if (!isEncrypted) {
                    iccDJsonObject.remove("DFAE02");
                    iccDJsonObject.remove("DFAE03");
                    iccData = iccDJsonObject.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result;

        logInfo("ICC data length = " + (iccData == null ? 0 : iccData.length()));
        result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMrefNum=%s", ref);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMinvoice=%s", invoiceNumber == null ? "" : invoiceNumber);

        result = String.format(result + "&UMiccdata=%s", iccData == null ? "" : iccData);
        result = String.format(result + "&UMenablePartialAuth=%s", "yes");
        result = String.format(result + "&UMreasonCode=2517");

        String target = map.remove("target");

        if (target == null)
            target = defaultTarget;
        result = appendTags(result, map);
        startRequest(result, target);
    }

    void sendVoidRelease(HashMap<String, String> map, String ref) {
        MiddlewareState.setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName = map.remove("software");
        String invoiceNumber = map.remove("invoice");
        String command = "void:release";


        // With no amount, the hash input has an empty segment, e.g. "void:release:K::7:42".
        String hash = buildHash(command, null, invoiceNumber, merchantKey);

        String result;

        result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMrefNum=%s", ref);
        result = String.format(result + "&UMsoftware=%s", softwareName == null ? "" : softwareName);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMinvoice=%s", invoiceNumber == null ? "" : invoiceNumber);

        result = String.format(result + "&UMenablePartialAuth=%s", "yes");
        result = String.format(result + "&UMreasonCode=2517");


        String target = map.remove("target");

        if (target == null)
            target = defaultTarget;
        result = appendTags(result, map);
        startRequest(result, target);
    }

    void setDefaultTarget(String target) {
        this.defaultTarget = target;
    }

    /**
     * map may be null. amount and invoice then go out empty, and appendTags gets an empty map,
     * since its putAll cannot take null. The amount here is sent as given, without the decimal
     * normalisation of the other builders.
     */
    void sendDecline(ResponseMessage response, HashMap<String, String> map) {

        String ksnValue = MiddlewareState.sourceKey;
        String merchantKey = MiddlewareState.pin;

        String softwareName;
        String invoiceNumber;
        String command;

        String amount = "";
        invoiceNumber = "";

        if(map != null) {
            softwareName = map.remove("software");
            invoiceNumber = map.remove("invoice");
            amount = map.remove("amount");
        }

        command = "cc:decline";

        String hash = buildHash(command, amount, invoiceNumber, merchantKey);

        String iccData = new JSONObject(response.getFields()).toString();
        JSONObject iccDJsonObject;
        try {
            if (iccData != null) {
                boolean isEncrypted = isEncrypted(iccData, true);
                logDebug("Is Encrypted?? ->" + isEncrypted);
                iccDJsonObject = new JSONObject(iccData);
                if (!isEncrypted) {
                    iccDJsonObject.remove("DFAE02");
                    iccDJsonObject.remove("DFAE03");
                    iccData = iccDJsonObject.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result;

        logInfo("ICC data length = " + (iccData == null ? 0 : iccData.length()));
        result = String.format("UMkey=%s", ksnValue == null ? "" : ksnValue);
        result = String.format(result + "&UMhash=%s", hash);
        result = String.format(result + "&UMcommand=%s", command == null ? "" : command);
        result = String.format(result + "&UMamount=%s", amount == null ? "" : amount);
        result = String.format(result + "&UMiccdata=%s", iccData == null ? "" : iccData);

        result = String.format(result + "&UMenablePartialAuth=%s", "yes");

        String target = map == null ? null : map.remove("target");

        if (target == null)
            target = defaultTarget;
        result = appendTags(result, map == null ? new HashMap<String, String>() : map);
        startRequest(result, target);
    }

    private String appendTags(String result, HashMap<String, String> map) {

        // The caller's map is merged into the shared MiddlewareState.transInfo, and entries put
        // there stay after this call. Every key in transInfo that survives the removals below is
        // appended.
        MiddlewareState.transInfo.putAll(map);
        HashMap<String, String> fields = new HashMap<>(MiddlewareState.transInfo);

        // Keys that the builders send as dedicated fields, plus pin, key, KSN and isEncrypted, are
        // dropped here. The rest go out as "&UM<key>=<value>" in HashMap order, without URL
        // encoding.
        fields.remove("tip");
        fields.remove("tax");
        fields.remove("amount");
        fields.remove("invoice");
        fields.remove("command");
        fields.remove("target");
        fields.remove("isEncrypted");
        fields.remove("pin");
        fields.remove("key");
        fields.remove("KSN");

        for (String key : fields.keySet()) {
            logDebug("Adding: " + key + "=" + fields.get(key));
            result += String.format("&UM%s=%s", key == null ? "" : key, fields.get(key));
        }
        return result;
    }

    /**
     * Posts on its own thread. With synchronous true, the raw text goes to onRawResponse.
     * Otherwise, transport failures reach onResponse with null tags, and other replies are parsed
     * first.
     */
    class AsyncPost extends Thread {
        private final String request;
        private final String host;
        private final boolean synchronous;


        public AsyncPost(String request, String host, boolean synchronous) {
            this.request = request;
            this.host = host;
            this.synchronous = synchronous;
        }

        @Override
        public void run() {
            logInfo("Request... = " + (request == null ? 0 : request.length()) + " chars");
            String result = null;
            try {
                String target = host == null ? MiddlewareState.host : host;
                // A target without "http" gets the https scheme; one containing it is used as
                // given. "/gate" is appended either way.
                result = post(request, (target.contains("http") ? "" : "https://") + target + "/gate");
                result = URLDecoder.decode(result, "UTF-8");
                logInfo("Result... = " + result);
            } catch (IOException e) {
                // Any other IOException is reported the same way as an unknown host.
                result = "UnknownHostException";
            }

            if (synchronous) {
                callback.onRawResponse(result);
            } else {
                if ((result.contains("UnknownHostException")) || (result.contains("SocketTimeoutException")))
                    callback.onResponse(null, result);
                else
                    callback.onResponse(parseResponse(result), result);
            }
        }

        /**
         * Splits on "&", then on the first "=" only, so values may contain "=". A pair without "="
         * maps to "". Null or exactly "Error" gives null. The last value keeps the trailing "\n"
         * added by post.
         */
        private HashMap<String, String> parseResponse(String responseText) {

            if (responseText == null || responseText.equals("Error")) {
                return null;
            }
            String[] nameValuePairs = responseText.split("&");

            HashMap<String, String> tags = new HashMap<>();

            for (String s : nameValuePairs) {
                String[] parts = s.split("=", 2);
                String name = parts[0];
                String value = parts.length == 2 ? parts[1] : "";
                tags.put(name, value);
            }


            return tags;
        }
    }

}
