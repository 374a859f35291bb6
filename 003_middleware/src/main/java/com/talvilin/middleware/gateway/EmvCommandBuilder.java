/*
 * Builds the byte commands sent to a card terminal: transaction start, host-response continuations
 * for swipe, chip and contactless entry, file select and write, image send, status and select,
 * plus fixed empty frames. Small private builders each return one tag-length-value fragment as
 * bytes. The package-level builders join fragments with HexUtils.concatChecked, place a command or
 * type byte in front, add a checksum with HexUtils.appendChecksum and prefix a length, usually
 * from HexUtils.encodeLength. Several builders read shared settings from MiddlewareState (entry
 * mode, quick chip, device info, debit and cashback options), and buildSelectFile writes the
 * reading and writing flags there. Concatenation failures are mostly rethrown as
 * MiddlewareException2 with GENERAL_IO_EXCEPTION, but the file select, status and select builders
 * print the trace and return null instead.
 */
package com.talvilin.middleware.gateway;

import android.annotation.SuppressLint;

import com.talvilin.middleware.device.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Helper class containing all the overhead for building a transaction command
 *
 */
class EmvCommandBuilder {

    private static final String logTag = EmvCommandBuilder.class.getSimpleName();
    /**
     * Created lazily by initLogger from the listener held by MiddlewareState, then reused by every
     * later call.
     */
    private static LogHelper logger;

    /**
     * Concatenate an array list of byte arrays together
     * @param tag       Command byte (not used here)
     * @param byteArrays    Array of byte arrays to be joined
     * @return          Joined array
     */
    private static byte [] concatTlv(byte tag, ArrayList<byte []> byteArrays) throws MiddlewareException2 {
        // Joins the fragments in list order, ignoring the tag argument. A single null element
        // aborts the whole build with INVALID_MP200_INPUT_PARAMETER, which is how
        // buildStartTransaction reports an action that buildTransType did not recognise. An empty
        // list yields an empty array.
        ByteArrayOutputStream memStream = new ByteArrayOutputStream();
        byte [] data = null;

        for(byte [] a: byteArrays){
            if(a != null){
                log(logTag, "Bytes = " + HexUtils.toHex(a));
                try {
                    memStream.write(a);
                } catch (IOException e) {
                    // ByteArrayOutputStream.write(byte[]) declares IOException, so it is wrapped
                    // here to keep the method's single checked exception type.
                    throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in buildEMVDataTLV()", e);
                }
            }
            else{
                initLogger(logTag, "Null parameter in buildEMVDataTLV");
                throw new MiddlewareException2(ErrorCode.INVALID_MP200_INPUT_PARAMETER, "Null parameter in buildEMVDataTLV");

            }
        }

        data = memStream.toByteArray();

        return data;
    }

    /**
     * Produces the fixed tag DF BE 1C, a one-byte length, then the value bytes.
     */
    private static byte [] buildLengthPrefixed(String value) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] endBytes = {(byte)0xDF, (byte)0xBE, 0x1C};

        // Encoded with the platform default charset, so the length below counts bytes, not
        // characters.
        byte [] valueBytes = value.getBytes();
        // The length is formatted as two hex digits and decoded back to one byte: a three-byte
        // value gives "03", which becomes 0x03. Two digits only hold lengths up to 255.
        byte [] lengthBytes = HexUtils.hexToBytes(String.format("%02X", valueBytes.length));


        try {
            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(endBytes, lengthBytes, valueBytes)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "", e);
        }

        return tlv;
    }

    /**
     * Maps the action to tag 9C (written as -100), length 1 and a one-byte value: cc:credit gives
     * 9C 01 20, while cc:sale and cc:authonly give 9C 01 00. Any other action leaves midBytes
     * null, and the method returns null instead of throwing.
     */
    private static byte [] buildTransType(String action) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] startTags = {-100, 1};
        byte [] midBytes = null;


        switch (action){

            case "cc:credit":
                midBytes = new byte[]{0x20};
                break;
            case "cc:authonly":
            case "cc:sale":
                midBytes = new byte[]{0x00};

                break;
            default:
                break;
        }
        if(midBytes != null) {
            try {
                tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(startTags, midBytes)));
            } catch (IOException e) {
                throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in getTransType()", e);

            }
        }

        return tlv;
    }

    /**
     * Builds tag 9F02 with a declared length of 6, followed by the BCD amount requested from
     * BcdUtil.toBcd with width 12.
     */
    private static byte [] buildAmountAuthorized(String amount) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] beginTlv = {(byte)0x9F, 0x02, 0x6};
        byte [] amountBytes = null;

        // The decimal point is stripped, not interpreted, so the string must carry its minor units
        // in fixed form: "12.34" becomes 1234.
        long longVal = Long.parseLong(amount.replaceAll("\\.",""));
        log(logTag, "Amount = " + longVal);

        try {
            amountBytes = BcdUtil.toBcd(Long.parseLong(amount.replaceAll("\\.","")), 12);
            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(beginTlv, amountBytes)));
        }catch (NumberFormatException e){
            throw new MiddlewareException2(ErrorCode.FORMATTING_EXCEPTION, "NumberFormatException in getAmountAuthorized()", e);

        }catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in getAmountAuthorized()", e);
        }
        return tlv;
    }

    /**
     * Builds tag 5F2A with length 2, followed by the BCD value requested with width 4.
     */
    private static byte [] buildCurrencyCode(String countryCode) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] beginTlv = {0x5F, 0x2A, 0x2};

        // Parsed through Double and truncated to long, so "0840" becomes 840 and any fractional
        // part is dropped.
        long val = (long) Double.parseDouble(countryCode);

        try {
            byte [] tempBytes = BcdUtil.toBcd(val, 4);
            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(beginTlv, tempBytes)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getCurrencyCode(), transaciton will fail.", e);
        }

        return tlv;
    }

    /**
     * Builds tag 9F1C with length 8. The identifier is converted the same way as the currency
     * code, so "00000001" becomes 1 before BcdUtil.toBcd is called with width 16.
     */
    private static byte [] buildTerminalId(String terminalId) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] beginTlv = {(byte)0x9F, 0x1C, 0x8};

        long val = (long) Double.parseDouble(terminalId);

        try {
            byte [] tempBytes = BcdUtil.toBcd(val, 16);
            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(beginTlv, tempBytes)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTerminalId(), transaciton will fail.", e);
        }

        return tlv;
    }

    /**
     * Builds tag 9A. The header is two bytes here (tag and length 3) because this tag is a single
     * byte.
     */
    private static byte [] buildTransDate(String dateString) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] beginTlv = {(byte)0x9A, 0x3};

        // The yyMMdd string is parsed as an int, so it must contain digits only.
        long val = (long) Integer.parseInt(dateString);

        try {
            byte [] tempBytes = BcdUtil.toBcd(val, 3);
            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(beginTlv, tempBytes)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransDate(), transaciton will fail.", e);
        }

        return tlv;
    }

    /**
     * Builds tag 9F21 with length 3 from an HHmmss string.
     */
    private static byte [] buildTransTime(String time) throws MiddlewareException2 {
        byte [] tlv = null;
        byte [] endTlv = {(byte)0x9F, 0x21, 0x3};
        byte [] startTlv = {0x0};

        byte [] tempBytes;

        try {
            tempBytes = BcdUtil.toBcd(Integer.parseInt(time), 3);

            // Parsing drops leading zeros, so "093015" becomes 93015. If BcdUtil.toBcd then
            // returns fewer than three bytes, a 0x00 byte is put in front to keep the value at the
            // declared length.
            if(tempBytes.length < 3){
                tempBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(startTlv, tempBytes)));
            }

            tlv = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(endTlv, tempBytes)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransTime(), transaciton will fail.", e);
        }

        return tlv;
    }

    /**
     * Builds the command that answers the terminal after the host replied. Lombok's SneakyThrows
     * lets the checked MiddlewareException2 escape without a throws clause. The map holds host
     * tags keyed by their hex names ("91", "8A", "9F02" and so on), plus "result" and "status".
     */
    @SneakyThrows
    static byte[] buildContinuePayment(HashMap<String, String> responseValues, boolean errorInTransaction) {
        byte [] dataForCrc;
        // Stays 0x6B when errorInTransaction is true, because the entry-mode switch is then
        // skipped entirely.
        byte [] typeByte = {(byte)0x6B};
        StringBuilder builder = new StringBuilder();

        if(!errorInTransaction){
            // Swiped cards skip the assembly below and return the full result of
            // buildContinueMsrPayment. Contact chip keeps 0x6B, both contactless modes switch to
            // 0x70, and any other mode throws INVALID_ENTRY_METHOD.
            switch (MiddlewareState.entryMode){

                case MSR_SWIPED:
                    return buildContinueMsrPayment(responseValues.get("result"), responseValues.get("status"));

                case ICC_CONTACT:
                    typeByte = new byte[]{(byte) 0x6B};
                    // With quick chip on, "02" is added here and the host tag block below is
                    // skipped, so the data is just the single byte 0x02.
                    if (MiddlewareState.quickChipEnabled) {
                        builder.append("");
                        builder.append("02");
                        builder.append("");
                    }
                    break;
                case MSD_CTLS:
                case ICC_CTLS:
                    typeByte = new byte[]{0x70};
                    break;
                default:
                    log(logTag, "Invalid entryMethod!!");
                    throw new MiddlewareException2(ErrorCode.INVALID_ENTRY_METHOD, "Entry Method was invalid in getContinuePayment(): " + MiddlewareState.entryMode);
            }

        }

        // Host tags are copied through as hex strings in a fixed order: 91, 71, 72, 89, 8A, 81,
        // 9F02. Missing keys are left out, except 8A, which is filled in from result and status
        // when absent.
        if(!MiddlewareState.quickChipEnabled) {
            final String tag91 = responseValues.get("91");
            final String tag71 = responseValues.get("71");
            final String tag72 = responseValues.get("72");
            final String tag02 = responseValues.get("8A");
            final String tag81 = responseValues.get("81");
            final String tag89 = responseValues.get("89");
            final String tag06 = responseValues.get("9F02");

            if (tag91 != null) {
                // The length byte is half the hex character count, wrapped to one byte by the
                // cast. A 16-character value gives 8, written "08". Values must have an even
                // number of hex digits for this to match.
                String length = String.format("%02X", 0xFF & (byte) (tag91.length() / 2));
                builder.append("91");
                builder.append(length);
                builder.append(tag91);
            }

            if (tag71 != null) {
                String length = String.format("%02X", 0xFF & (byte) (tag71.length() / 2));
                builder.append("71");
                builder.append(length);
                builder.append(tag71);
            }

            if (tag72 != null) {
                String length = String.format("%02X", 0xFF & (byte) (tag72.length() / 2));
                builder.append("72");
                builder.append(length);
                builder.append(tag72);
            }

            if (tag89 != null) {
                String length = String.format("%02X", 0xFF & (byte) (tag89.length() / 2));
                builder.append("89");
                builder.append(length);
                builder.append(tag89);
            }

            // 8A, 81 and 9F02 use the fixed lengths 02, 04 and 06 instead of computed ones, so
            // their values must already be exactly that many bytes.
            if (tag02 != null) {
                builder.append("8A");
                builder.append("02");
                builder.append(tag02);
            } else {
                // appendResultStatus reads result from the map without a null check, so a missing
                // result throws NullPointerException there.
                builder = appendResultStatus(builder, responseValues.get("result"), responseValues.get("status"));
            }

            if (tag81 != null) {
                builder.append("81");
                builder.append("04");
                builder.append(tag81);
            }

            if (tag06 != null) {
                builder.append("9F02");
                builder.append("06");
                builder.append(tag06);
            }
        }

        // Uppercasing happens once, after every tag is in place, so lowercase host values are
        // accepted.
        byte[] data = HexUtils.hexToBytes(builder.toString().toUpperCase());
        byte[] crc = null;

        try{
            // This framing is shared by every continuation builder. The type byte goes in front of
            // the data, appendChecksum adds a checksum over both, encodeLength derives a prefix
            // from that checksummed array, and the prefix is placed first.
            final byte [] allDataBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(typeByte, data)));

            crc = HexUtils.appendChecksum(allDataBytes);
            dataForCrc = HexUtils.encodeLength(crc);

            dataForCrc = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(dataForCrc, crc)));
        }catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinuePayment(), transaciton will fail.", e);
        }


        return dataForCrc;
    }

    /**
     * Append the result TLV for the host response
     * @param builder   Builder the TLV is appended to
     * @param result    Result code forward to the terminal
     * @param status    Status message from the host
     * @return          The same builder
     */
    private static StringBuilder appendResultStatus(StringBuilder builder, String result, String status){
        // 3035 is the default, so any result other than A, P or E, and an E whose status matches
        // no keyword, both end up with it.
        String value = "3035";

        // A and P map to 3030, and D to 3035. For E the status is searched case-insensitively,
        // checking "call" or "voice" before "timeout": "Call center" gives 3031, "Host Timeout"
        // gives 5A33, and "call timeout" gives 3031. status is only read when result is E, and in
        // that case it must not be null.
        if (!result.equals("A") && !result.equals("P")) {
            if (result.equals("D")) {
                value = "3035";
            } else if (result.equals("E")) {
                if(status.toLowerCase().contains("call") || status.toLowerCase().contains("voice")){
                    value = "3031";
                }
                else if(status.toLowerCase().contains("timeout")){
                    value = "5A33";
                }
            }
        } else {
            value = "3030";
        }

        // Whatever the mapping, the value is always written as tag 8A with length 02.
        builder.append("8A");
        builder.append("02");
        builder.append(value);

        return builder;
    }

    /**
     * Build the TLVs for msr continuation
     * @param result    Result code forward to the terminal
     * @param status    Status message from the host
     * @return          The built out command
     */
    static byte [] buildContinueMsrPayment(String result, String status) throws MiddlewareException2 {
        byte [] dataForCrc;
        // Swipe continuation uses type byte 0x6C and carries only the 8A result TLV, framed the
        // same way as buildContinuePayment.
        byte [] typeByte = {(byte)0x6c};
        byte [] crc;
        StringBuilder builder;

        builder = appendResultStatus(new StringBuilder(), result, status);

        log(logTag, "Builder = " + builder.toString());

        // appendResultStatus only emits hex digits and uppercase letters, so the uppercasing here
        // changes nothing but keeps the same pattern as the other builders.
        final byte[] data = HexUtils.hexToBytes(builder.toString().toUpperCase());
        try {
            final byte[] allDataBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(typeByte, data))) ;
            crc = HexUtils.appendChecksum(allDataBytes);

            log(logTag, "ByteData = " + HexUtils.toHex(crc));
            dataForCrc = HexUtils.encodeLength(crc);

            dataForCrc = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(dataForCrc, crc)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueMSRPayment(), transaciton will fail.", e);
        }

        log(logTag, "String out = " + builder.toString());
        return dataForCrc;
    }

    /**
     * Build the TLVs for nfc continuation
     * @param result    Result code forward to the terminal
     * @param status    Status message from the host
     * @param temp8A    Tag 8A value to send instead of the result, if present
     * @return          The built out command
     */
    static byte [] buildContinueNfcPayment(String result, String status, String temp8A) throws MiddlewareException2 {
        byte [] dataForCrc;
        // Contactless continuation always uses type 0x70, independent of
        // MiddlewareState.entryMode.
        byte [] typeByte = {(byte)0x70};
        byte [] crc;
        StringBuilder builder = new StringBuilder();
        byte [] data;

        initLogger(logTag, "Continuing NFC Payment, t8A = " + temp8A);

        // Without an override, appendResultStatus chooses the 8A value from result and status.
        if(temp8A == null){
            data = HexUtils.hexToBytes(appendResultStatus(builder, result, status).toString().toUpperCase());
        }
        else{
            // A supplied temp8A replaces the result mapping and follows a fixed 8A 02 header, so
            // it must be exactly four hex digits.
            data = HexUtils.hexToBytes("8A02" + temp8A.toUpperCase());
        }

        try {
            final byte[] allDataBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(typeByte, data))) ;
            crc = HexUtils.appendChecksum(allDataBytes);

            dataForCrc = HexUtils.encodeLength(crc);

            dataForCrc = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(dataForCrc, crc)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
        }

        log(logTag, "String out = " + HexUtils.toHex(dataForCrc));

        return dataForCrc;
    }

    /**
     * Builds the start-transaction command. Fragments are listed in a fixed order: card slot
     * switch, transaction type, amount, date, time, then the contactless settings for the action,
     * the optional DFBE13 fragment and the remaining entries. concatTlv joins the list, then
     * commandType is placed in front, and the checksum and length prefix are added. SuppressLint
     * silences the Android lint warning about SimpleDateFormat without an explicit locale.
     */
    @SuppressLint("SimpleDateFormat")
    static byte [] buildStartTransaction(byte commandType, String action, String amt, boolean abort, boolean manualEntry, boolean emvEnabled, boolean disableCtls, boolean contactlessMsrMode, boolean enabledDebug) throws MiddlewareException2 {
        byte [] bytes, temp8A = null;

        final String countryCode = "0840";
        final String terminalId = "00000001";


        byte [] transBytes = null;
        byte [] amountBytes = null;
        byte [] dateBytes = null;
        byte [] timeBytes = null;

        try {
            transBytes = buildTransType(action);
            amountBytes = buildAmountAuthorized(amt);
            buildCurrencyCode(countryCode);
            buildTerminalId(terminalId);


            // Date and time are both formatted from this one instant, so they cannot fall on
            // opposite sides of a midnight or second boundary between the two calls.
            final Date todayDate = new Date(System.currentTimeMillis());
            dateBytes = buildTransDate(new SimpleDateFormat("yyMMdd").format(todayDate));
            timeBytes = buildTransTime(new SimpleDateFormat("HHmmss").format(todayDate));
            byte [] cardSlotData;

            // The card slot fragment is DFBE26 01 00 when EMV is off or in manual fallback, and
            // DFBE26 01 01 otherwise. For example, emvEnabled true with manualEntry false gives
            // the enabling form.
            if(!emvEnabled){
                log(logTag, "Disabling card slot (emv not enabled)");
                cardSlotData = buildCardSlotSwitch(true);
            }
            else if(manualEntry){
                log(logTag, "Disabling card slot (fallback mode)");
                cardSlotData = buildCardSlotSwitch(true);
            } else {
                cardSlotData = buildCardSlotSwitch(false);
            }

            // Any null fragment here, such as transBytes for an unknown action, makes concatTlv
            // throw INVALID_MP200_INPUT_PARAMETER.
            ArrayList<byte []> byteList = new ArrayList<>();
            byteList.add(cardSlotData);
            byteList.add(transBytes);
            byteList.add(amountBytes);
            byteList.add(dateBytes);
            byteList.add(timeBytes);

            if(false){
                byteList.add(new byte [] {});
                byteList.add(new byte [] {});
            }

            if(false) {
                byteList.add(new byte[]{});
                byteList.add(new byte[]{});
            }

            initLogger(logTag, "getStartTransCommand().emvEnabled: "+ emvEnabled);
            initLogger(logTag, "getStartTransCommand().disableCtls: "+ disableCtls);

            // The three actions follow identical rules. With EMV on and contactless allowed, the
            // DFBE1C entry is followed by DFBE27 01 01. Whenever disableCtls is true, it is
            // followed by DFBE27 01 00 instead. With EMV off and contactless allowed, only the
            // DFBE1C entry is added. Other actions add nothing here.
            switch(action){

                case "cc:sale":
                    if(emvEnabled && !disableCtls) {
                        //Enable CTLS
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(true));
                    }
                    else if(emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && !disableCtls){
                        byteList.add(buildLengthPrefixed(""));
                    }
                    break;
                case "cc:credit":
                    if(emvEnabled && !disableCtls) {
                        //Enable CTLS
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(true));
                    }
                    else if(emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && !disableCtls){
                        byteList.add(buildLengthPrefixed(""));
                    }
                    break;
                case "cc:authonly":
                    if(emvEnabled && !disableCtls) {
                        //Enable CTLS
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(true));
                    }
                    else if(emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && disableCtls) {
                        log(logTag, "Disabling contactless" + (manualEntry? "(fallback)": ""));
                        byteList.add(buildLengthPrefixed(""));
                        byteList.add(buildContactlessSwitch(false));
                    }
                    else if(!emvEnabled && !disableCtls){
                        byteList.add(buildLengthPrefixed(""));
                    }
                    break;
            }

            // Adds the fixed DFBE13 01 01 fragment after the action settings.
            if(contactlessMsrMode){
                initLogger(logTag, "Manual Key Started");
                byteList.add(buildContactlessEnabled());

            }

            if(abort){
                //Cancel Transaction
                byteList.add(new byte[]{});
            } else {
                //Do not abort
                byteList.add(new byte[]{});
            }

            // The device-info entries are added only when MiddlewareState holds a swVersion of at
            // least 16082641. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which the IOException handler below does not catch.
            if(MiddlewareState.deviceInfo != null && MiddlewareState.deviceInfo.containsKey("swVersion") && Integer.parseInt(MiddlewareState.deviceInfo.get("swVersion")) >= 16082641) {

                if (MiddlewareState.waitForCardRemoval) {
                    byteList.add(new byte[]{});
                } else {
                    byteList.add(new byte[]{});
                }

                if(MiddlewareState.debitMsrEnabled && !MiddlewareState.tipAdjustEnabled){
                    byteList.add(new byte[]{});
                }
                else{
                    byteList.add(new byte[]{});

                }

                if(MiddlewareState.enableCashbackMenu && MiddlewareState.debitMsrEnabled && !MiddlewareState.tipAdjustEnabled){
                    byteList.add(new byte[]{});
                }
                else{
                    byteList.add(new byte[]{});
                }
            }

            if(MiddlewareState.quickChipEnabled){
                initLogger(logTag, "QuickChip Enabled");

                //QuickChip Enabled
                byteList.add(new byte[]{});
            }

            // commandType is passed to concatTlv but not used there; it is put in front of the
            // data below, before the checksum is computed.
            bytes = concatTlv(commandType, byteList);

            log(logTag, "Bytes = " + HexUtils.toHex(bytes));
            if(bytes != null) {
                //Command byte goes in front of the data before the CRC is added
                byte [] crc = HexUtils.appendChecksum(HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(new byte[]{commandType}, bytes))));

                // The length prefix is derived from the checksummed array and then placed in front
                // of it.
                temp8A = HexUtils.encodeLength(crc);

                temp8A = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(temp8A, crc)));

            } else{
                throw new MiddlewareException2(ErrorCode.INVALID_MP200_INPUT_PARAMETER, "One of the Input Params to Start Transaciton was incorrect or missing.");
            }

        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
        }


        return temp8A;
    }

    /**
     * Returns the constant DFBE13 01 01 fragment, so every call produces the same bytes.
     */
    private static byte [] buildContactlessEnabled(){
        String returnValue;

        returnValue = "DFBE130101";
        log(logTag, returnValue + " Contactless Enabled");

        return HexUtils.hexToBytes(returnValue);
    }

    /**
     * Builds tag DFBE27 with length 1: enabled gives DFBE270101, disabled gives DFBE270100.
     */
    private static byte [] buildContactlessSwitch(boolean enabled) {
        byte [] data;

        StringBuilder builder = new StringBuilder();

        builder.append("DFBE27010" + (enabled? "1": "0"));

        data = HexUtils.hexToBytes(builder.toString());
        return data;
    }

    /**
     * The flag is inverted: disabled true yields value byte 00 and false yields 01, so callers
     * pass true to turn the card slot off.
     */
    private static byte[] buildCardSlotSwitch(boolean disabled){
        byte [] data;

        StringBuilder builder = new StringBuilder();

        builder.append("DFBE26010" + (disabled? "0": "1"));

        data = HexUtils.hexToBytes(builder.toString());
        return data;
    }

    /**
     * Selects a terminal file for reading or writing. The frame is A1 (written -95), a direction
     * byte, the file name in the platform default charset ending in 0x00, then the checksum and
     * length prefix.
     */
    static byte [] buildSelectFile(String fileName, boolean forRead){
        byte [] selectCommand = {-95};
        byte [] typeBytes;
        byte [] nameBytes;
        byte [] dataCrc;
        byte [] crc;
        byte [] temp8A;
        byte [] staticEndBytes = {0x0};

        log(logTag, "Selecing file for " + (forRead ? "read": "write"));
        // The direction is recorded in MiddlewareState before anything is built, setting exactly
        // one of isReadingFile and isWritingFile. The flags therefore change even when this method
        // later returns null. Read sends direction byte 0 and write sends 1.
        if(forRead){
            MiddlewareState.isReadingFile = true;
            MiddlewareState.isWritingFile = false;
            typeBytes = new byte[]{0};
        }
        else{
            //This call is just for writing
            MiddlewareState.isReadingFile = false;
            MiddlewareState.isWritingFile = true;
            typeBytes = new byte[]{1};
        }

        try {
            nameBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(fileName.getBytes(), staticEndBytes)));
            dataCrc =  HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(selectCommand, typeBytes)));

            crc = HexUtils.appendChecksum(HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(dataCrc, nameBytes))));

            temp8A = HexUtils.encodeLength(crc);
            temp8A = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(temp8A, crc)));
        } catch (IOException e) {
            // On a concatenation failure the trace is printed and null is returned, so callers
            // must check for null.
            e.printStackTrace();
            return null;
        }

        return temp8A;
    }

    /**
     * Builds a write command: A3 (written -93), the file identifier, the parameter data, and a
     * checksum over all of it.
     */
    static byte [] buildWriteFile(byte [] parameterData, String fileName) throws MiddlewareException2 {
        byte [] fileCommand = {-93};
        // Unlike buildSelectFile, the name here is decoded as a hex string, not sent as text.
        byte [] fileBytes = HexUtils.hexToBytes(fileName);
        byte [] dataWithCrc;
        byte [] lengthBytes;
        byte [] dataCrc;

        try {
            byte [] temp = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(fileCommand, fileBytes)));
            dataCrc = HexUtils.appendChecksum(HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(temp, parameterData))));

            // The two-byte big-endian length is computed here rather than by encodeLength. Because
            // + binds tighter than &, the mask applies to parameterData.length + 4: 300 data bytes
            // give 304 = 0x0130, sent as 01 30. Sums above 0xFFFF keep only their low 16 bits.
            lengthBytes = new byte[]{
                    (byte) ((parameterData.length + 4 & 0xFF00) >> 8),
                    (byte) ((parameterData.length + 4 & 0x00FF))
            };

            dataWithCrc = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(lengthBytes, dataCrc)));
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in writeFile(). Update will cancel.", e);
        }


        return dataWithCrc;
    }

    /**
     * Creates the shared LogHelper on the first call, using the log listener from the
     * MiddlewareState instance. Later calls leave the existing logger in place.
     */
    private static void initLogger(String methodName, String message){
        if(logger == null){
            logger = new LogHelper(MiddlewareState.getInstance().getLogListener());
        }
    }

    private static void log(String method, String message){
    }

    /**
     * Builds the image command: fixed bytes 67 04, the image name in the platform default charset,
     * a 0x00 terminator, and a checksum.
     */
    static byte[] buildSendImageCommand(String imageName) throws MiddlewareException2 {
        byte [] data = {0x67,0x04};

        byte [] imageNameBytes = imageName.getBytes();
        byte [] endData = {0x00};

        try {
            byte [] imageBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(imageNameBytes, endData)));

            imageBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(data, imageBytes)));

            imageBytes = HexUtils.appendChecksum(imageBytes);

            // The length counts the checksummed array and is formatted as four hex digits, giving
            // two big-endian bytes: a 9-byte array gives "0009", sent as 00 09.
            byte [] lengthBytes = HexUtils.hexToBytes(String.format("%04X", imageBytes.length));
            imageBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(lengthBytes, imageBytes)));

            return imageBytes;
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getSendImageCommand(), transaciton will fail.", e);
        }
    }

    /**
     * Returns a fixed four-byte frame. A new array is made on each call, so changes a caller makes
     * do not affect later calls.
     */
    static byte [] emptyPayload(){
        return new byte[]{0x00, 0x02, 0x6D, 0x6D};
    }

    /**
     * Same pattern as emptyPayload, with C1 in the last two bytes.
     */
    public static byte[] emptyBody() {
        return new byte[]{0x00, 0x02, (byte) 0xC1, (byte) 0xC1};
    }

    /**
     * Same pattern as emptyPayload, with C2 in the last two bytes.
     */
    public static byte[] emptyTrailer() {
        return new byte[]{0x00, 0x02, (byte) 0xC2, (byte) 0xC2};
    }

    /**
     * Build the status command for the status subcommand given.
     *
     * @param statusTypeFlag    Byte representing enquired status subcommand
     * @return                  The command bytes, or null if they could not be built
     */
    static byte [] buildStatusCommand(byte statusTypeFlag){
        byte [] bytes = null;
        byte [] preBytes = null;
        byte [] dataCrc;

        //Build command bytes
        bytes = new byte[2];

        // Before checksum and length are added, the command is just two bytes: F6 and the caller's
        // subcommand flag.
        bytes[0] = (byte) 0xF6 ;	//Status Command
        bytes[1] = (byte) statusTypeFlag;

        // Framed like the other builders, but an IOException is printed and turned into a null
        // return rather than thrown.
        try {
            dataCrc = HexUtils.appendChecksum(bytes);
            preBytes = HexUtils.encodeLength(dataCrc);
            preBytes = HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(preBytes, dataCrc)));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return preBytes;
    }

    /**
     * Get a select command byte array
     */
    static byte [] buildSelectCommand(String name){
        // Frames 84, the name bytes in the platform default charset, and a 0x00 terminator, then
        // the checksum and length prefix.
        byte [] selectTag = {(byte)0x84};
        byte [] dataBytes = null;
        byte [] dataCrc;
        byte [] preBytes = null;
        byte [] endBytes = new byte[1];

        endBytes[0] = 0x00;

        try {
            byte [] nameBytes = name.getBytes();
            // The buffer is one byte longer than the name to hold the terminator: a 5-byte name
            // gives a 6-byte buffer, with 0x00 at index 5.
            dataBytes = new byte[nameBytes.length + 1];

            System.arraycopy(nameBytes, 0, dataBytes, 0, nameBytes.length);
            System.arraycopy(endBytes, 0, dataBytes, nameBytes.length, 1);

            // The checksum covers the 84 tag as well as the name, and the length prefix is derived
            // from the checksummed result.
            dataCrc = HexUtils.appendChecksum(HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(selectTag, dataBytes))));
            preBytes = HexUtils.encodeLength(dataCrc);

            return HexUtils.concatChecked(new ArrayList<byte[]>(Arrays.asList(preBytes, dataCrc)));

        } catch (IOException e) {
            // As in buildStatusCommand, failure is signalled by returning null, so callers must
            // check for it.
            e.printStackTrace();
            return null;
        }
    }
}
