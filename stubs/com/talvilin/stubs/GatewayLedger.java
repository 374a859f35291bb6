// Stands in for: the payment gateway's books — merchants (source key, PIN), the cards a test
// sets up (declined, limited balance) and the transactions. It decides each /gate command from these and
// renders stored transactions as receipts.
package com.talvilin.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatewayLedger {

    public static final class Merchant {
        public final String sourceKey;
        public final String pin;

        Merchant(String sourceKey, String pin) {
            this.sourceKey = sourceKey;
            this.pin = pin;
        }
    }

    public static final class CardAccount {
        public boolean declined;
        /** Funds left; null = no limit. */
        public BigDecimal balance;
    }

    public static final class Transaction {
        public final String refNum;
        public final String command;
        public String result;            // A, P, D or E
        public String status;            // authorized, adjusted, captured, credited, declined, voided
        public BigDecimal amount;
        public BigDecimal authAmount;
        public String tip;
        public String invoice;
        public String pan;
        public String authCode;
        public String entryMode;
        public final Date time = new Date();

        Transaction(String refNum, String command) {
            this.refNum = refNum;
            this.command = command;
        }

        String maskedPan() {
            return pan == null || pan.length() < 4 ? "" : "XXXXXXXXXXXX".substring(0, Math.min(12, pan.length() - 4))
                    + pan.substring(pan.length() - 4);
        }
    }

    /** A refusal with the gateway's result letter, error text and code. */
    static final class Refusal extends Exception {
        final String result;
        final String code;

        Refusal(String result, String code, String error) {
            super(error);
            this.result = result;
            this.code = code;
        }
    }

    public final Map<String, Merchant> merchants = new LinkedHashMap<>();
    public final Map<String, CardAccount> cards = new LinkedHashMap<>();
    public final Map<String, Transaction> transactions = new LinkedHashMap<>();
    /** Receipt templates by name; {field} is replaced by the transaction's value. */
    public final Map<String, String> receipts = new LinkedHashMap<>();
    private final AtomicLong nextRefNum = new AtomicLong(3000001);

    GatewayLedger() {
        receipts.put("customer", "CUSTOMER COPY\n{time}\n{command} {result}\nCard: {card}\nAmount: {amount}\nTip: {tip}\n"
                + "Invoice: {invoice}\nAuth code: {authCode}\nRef num: {refNum}\nEntry: {entryMode}\nStatus: {status}\n");
        receipts.put("merchant", "MERCHANT COPY\n{time}\n{command} {result}\nCard: {card}\nAmount: {amount}\nTip: {tip}\n"
                + "Invoice: {invoice}\nAuth code: {authCode}\nRef num: {refNum}\nEntry: {entryMode}\nStatus: {status}\n\nSignature: __________\n");
    }

    public synchronized Merchant addMerchant(String sourceKey, String pin) {
        Merchant merchant = new Merchant(sourceKey, pin);
        merchants.put(sourceKey, merchant);
        return merchant;
    }

    /** The account behind a card number; set declined or a balance on it. */
    public synchronized CardAccount card(String pan) {
        return cards.computeIfAbsent(pan, p -> new CardAccount());
    }

    public synchronized Transaction transaction(String refNum) {
        return transactions.get(refNum);
    }

    /** POST /gate: the form fields in, the answer fields out. */
    synchronized Map<String, String> gate(Map<String, String> request) {
        Map<String, String> answer = new LinkedHashMap<>();
        String command = request.getOrDefault("UMcommand", "");
        Transaction t = null;
        try {
            Merchant merchant = merchants.get(request.get("UMkey"));
            if (merchant == null) {
                throw new Refusal("E", "10001", "Specified source key not found");
            }
            checkHash(request, merchant.pin);
            switch (command) {
                case "cc:sale":
                case "cc:authonly":
                case "cc:credit":
                    t = record(command, request);
                    authorize(t, request);
                    break;
                case "cc:decline":
                    t = record(command, request);
                    t.result = "D";
                    t.status = "declined";
                    throw new Refusal("D", "10005", "Declined by card");
                case "capture":
                case "adjust":
                case "void":
                case "void:release":
                    t = settle(command, request);
                    break;
                default:
                    throw new Refusal("E", "10013", "Unsupported command");
            }
            answer.put("UMstatus", "P".equals(t.result) ? "Partially Approved" : "Approved");
            answer.put("UMauthCode", t.authCode);
            answer.put("UMrefNum", t.refNum);
            answer.put("UMauthAmount", t.authAmount.toPlainString());
            answer.put("UMresult", t.result);
            answer.put("UMerror", "Approved");
            answer.put("UMerrorcode", "00000");
        } catch (Refusal r) {
            answer.put("UMstatus", r.result.equals("D") ? "Declined" : "Error");
            answer.put("UMauthCode", "");
            answer.put("UMrefNum", t == null ? "" : t.refNum);
            answer.put("UMauthAmount", "0");
            answer.put("UMresult", r.result);
            answer.put("UMerror", r.getMessage());
            answer.put("UMerrorcode", r.code);
        }
        if (request.containsKey("UMiccdata") && command.startsWith("cc:")) {
            answer.put("UMiccdata", issuerData(request.get("UMiccdata"), answer));
        }
        answer.put("UMtimestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return answer;
    }

    /** UMhash = m/seed/md5(command:pin:amount:invoice:seed)/ as GatewayClient.buildHash writes it. */
    private static void checkHash(Map<String, String> request, String pin) throws Refusal {
        String[] parts = request.getOrDefault("UMhash", "").split("/");
        if (parts.length < 3 || !parts[0].equals("m")) {
            throw new Refusal("E", "10002", "Invalid hash");
        }
        String expected = Mp200Reader.md5Hex(request.getOrDefault("UMcommand", "") + ":" + pin + ":"
                + request.getOrDefault("UMamount", "") + ":" + request.getOrDefault("UMinvoice", "") + ":" + parts[1]);
        if (!expected.equalsIgnoreCase(parts[2])) {
            throw new Refusal("E", "10002", "Invalid hash");
        }
    }

    private void authorize(Transaction t, Map<String, String> request) throws Refusal {
        t.result = "E";
        t.status = "declined";
        if (t.amount == null || t.amount.signum() <= 0) {
            throw new Refusal("E", "10004", "Invalid amount");
        }
        if (t.pan == null) {
            throw new Refusal("E", "10006", "Card data missing");
        }
        if (!luhn(t.pan)) {
            throw new Refusal("E", "10007", "Invalid card number");
        }
        String expiry = expiry(request);
        if (expiry != null && (!expiry.matches("\\d\\d(0[1-9]|1[0-2])") || YearMonth.of(2000 + Integer.parseInt(
                expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4))).isBefore(YearMonth.now()))) {
            t.result = "D";
            throw new Refusal("D", "10008", "Expired card");
        }
        CardAccount account = card(t.pan);
        t.authAmount = t.amount;
        if (t.command.equals("cc:credit")) {
            if (account.balance != null) {
                account.balance = account.balance.add(t.amount);
            }
            t.status = "credited";
        } else {
            if (account.declined) {
                t.result = "D";
                throw new Refusal("D", "10005", "Card declined");
            }
            if (account.balance != null && account.balance.compareTo(t.amount) < 0) {
                if (account.balance.signum() <= 0 || !"yes".equals(request.get("UMenablePartialAuth"))) {
                    t.result = "D";
                    throw new Refusal("D", "10009", "Insufficient funds");
                }
                t.authAmount = account.balance;
            }
            if (account.balance != null) {
                account.balance = account.balance.subtract(t.authAmount);
            }
            t.status = "authorized";
        }
        t.result = t.authAmount.compareTo(t.amount) < 0 ? "P" : "A";
        t.authCode = Mp200Reader.md5Hex(t.refNum + t.pan + t.amount).replaceAll("[^0-9]", "").concat("000000").substring(0, 6);
    }

    /** capture / adjust / void / void:release of a stored transaction. */
    private Transaction settle(String command, Map<String, String> request) throws Refusal {
        Transaction t = transactions.get(request.getOrDefault("UMrefNum", ""));
        if (t == null) {
            throw new Refusal("E", "10010", "Transaction not found");
        }
        if (t.status.equals("voided")) {
            throw new Refusal("E", "10011", "Transaction already voided");
        }
        if (!t.result.equals("A") && !t.result.equals("P")) {
            throw new Refusal("E", "10012", "Transaction was not approved");
        }
        BigDecimal amount = money(request.get("UMamount"));
        if (command.startsWith("void")) {
            CardAccount account = cards.get(t.pan);
            if (command.equals("void:release") && account != null && account.balance != null) {
                account.balance = t.status.equals("credited") ? account.balance.subtract(t.authAmount)
                        : account.balance.add(t.authAmount);
            }
            t.status = "voided";
        } else {
            if (amount != null) {
                t.amount = amount;
            }
            if (request.containsKey("UMtip")) {
                t.tip = request.get("UMtip");
            }
            if (command.equals("capture")) {
                t.status = "captured";
            } else if (t.status.equals("authorized")) {
                t.status = "adjusted";
            }
        }
        return t;
    }

    private Transaction record(String command, Map<String, String> request) {
        Transaction t = new Transaction(String.valueOf(nextRefNum.getAndIncrement()), command);
        t.amount = money(request.get("UMamount"));
        t.authAmount = BigDecimal.ZERO;
        t.tip = request.get("UMtip");
        t.invoice = request.get("UMinvoice");
        t.entryMode = request.get("UMentryMode");
        t.pan = pan(request);
        t.authCode = "";
        transactions.put(t.refNum, t);
        return t;
    }

    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})");
    private static final Pattern TRACK1 = Pattern.compile("B(\\d{12,19})\\^[^^]*\\^(\\d{4})");

    /** The card number from UMcard, UMmagstripe (tracks) or UMiccdata (5A / 57). */
    private static String pan(Map<String, String> request) {
        String card = request.get("UMcard");
        if (card != null && card.matches("\\d{12,19}")) {
            return card;
        }
        String iccData = request.get("UMiccdata");
        if (iccData != null) {
            try {
                JSONObject icc = new JSONObject(iccData);
                String pan = icc.has("5A") ? icc.getString("5A") : icc.optString("57", "").split("D")[0];
                pan = pan.replace("F", "");
                return pan.isEmpty() ? null : pan;
            } catch (JSONException e) {
                return null;
            }
        }
        Matcher track = track(request.get("UMmagstripe"));
        return track == null ? null : track.group(1);
    }

    /** YYMM from UMexpir, the tracks or tag 5F24; null if none was sent. */
    private static String expiry(Map<String, String> request) {
        String expir = request.get("UMexpir");
        if (expir != null && expir.matches("\\d{4}")) {
            return expir;                                         // YYMM, the first four digits of 5F24 as sent
        }
        String iccData = request.get("UMiccdata");
        if (iccData != null) {
            try {
                String tag = new JSONObject(iccData).optString("5F24", "");
                return tag.length() >= 4 ? tag.substring(0, 4) : null;
            } catch (JSONException e) {
                return null;
            }
        }
        Matcher track = track(request.get("UMmagstripe"));
        return track == null ? null : track.group(2);
    }

    private static Matcher track(String magstripe) {
        if (magstripe == null) {
            return null;
        }
        for (Pattern p : new Pattern[]{TRACK2, TRACK1}) {
            Matcher m = p.matcher(magstripe);
            if (m.find()) {
                return m;
            }
        }
        return null;
    }

    /** Issuer answer for a chip/contactless card: 8A response code, 89 auth code, 91 issuer authentication data. */
    private static String issuerData(String requestIcc, Map<String, String> answer) {
        String arc = answer.get("UMresult").equals("A") ? "3030" : answer.get("UMresult").equals("P") ? "3130" : "3035";
        JSONObject out = new JSONObject();
        try {
            String arqc = new JSONObject(requestIcc).optString("9F26", "");
            out.put("8A", arc);
            out.put("91", Mp200Reader.md5Hex(arqc + arc).substring(0, 16) + arc);
            if (!answer.get("UMauthCode").isEmpty()) {
                out.put("89", Mp200Reader.bytesToHex(answer.get("UMauthCode").getBytes()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** renderReceiptByName: the stored transaction in the named template, or a SOAP fault text. */
    synchronized String receipt(String refNum, String name, String contentType) throws Refusal {
        Transaction t = transactions.get(refNum);
        if (t == null) {
            throw new Refusal("E", "20001", "20001: Specified transactions was not found.");
        }
        String template = receipts.get(name);
        if (template == null) {
            throw new Refusal("E", "20030", "20030: Requested receipt not found");
        }
        boolean html = contentType.toLowerCase().contains("html");
        if (!html && !contentType.toLowerCase().contains("text")) {
            throw new Refusal("E", "20031", "20031: Invalid content type");
        }
        String text = template.replace("{time}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t.time))
                .replace("{command}", t.command).replace("{result}", t.result)
                .replace("{card}", t.maskedPan())
                .replace("{amount}", t.amount == null ? "" : t.amount.toPlainString())
                .replace("{tip}", t.tip == null ? "" : t.tip)
                .replace("{invoice}", t.invoice == null ? "" : t.invoice)
                .replace("{authCode}", t.authCode).replace("{refNum}", t.refNum).replace("{status}", t.status)
                .replace("{entryMode}", t.entryMode == null ? "" : t.entryMode);
        return html ? "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>" : text;
    }

    private static BigDecimal money(String value) {
        try {
            return value == null || value.isEmpty() ? null : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** Form fields as GatewayClient sends them: name=value joined by &, values not URL-encoded (but enc:// cards are). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (value.startsWith("enc://%")) {
                value = "enc://" + URLDecoder.decode(value.substring(6), StandardCharsets.UTF_8);
            }
            fields.putIfAbsent(name, value);
        }
        return fields;
    }
}
