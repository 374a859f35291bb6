/*
 * Builds the byte frames sent to the card reader and records read/write mode in shared singleton
 * flags. Most frame builders follow one pattern: a command id byte, then a payload, then an LRC
 * from MP200_MSGFormatter.appendLRC, all behind a two-byte length prefix. The start-transaction
 * frame is a chain of private helpers that each return one tag-length-value element, joined in
 * list order by buildEMVDataTLV. The continue-payment frames are built as hex strings from host
 * response tags, and figureOut8A derives tag 8A from result and status when the host gave none.
 * selectFile sets UEM_Singleton.isReadingFile and isWritingFile as a side effect; the other
 * members hold no state beyond the lazily created logger.
 */
package com.talvilin.middleware.protectedclasses;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class MP200_CommandBuilder {

    /**
     * Used as the Logcat tag by log() and log2().
     */
    private static final String TAG = MP200_CommandBuilder.class.getSimpleName();
    /**
     * Created on the first call to log() from the singleton's logger; log2() never touches it.
     */
    private static UELogP logs;
    
	/**
	 * Joins the strings in list order with no separators, then encodes them in the platform
	 * default charset. Each entry must already be in its final encoded form. An empty list yields
	 * an empty array.
	 */
	protected static byte[] buildEMVData(ArrayList<String> tags){
        StringBuilder builder = new StringBuilder();
		for(String tag : tags){
            builder.append(tag);
		}
		return builder.toString().getBytes();
	}

    /**
     * Joins the prebuilt elements in list order into one payload. A null element aborts the whole
     * build with INVALID_MP200_INPUT_PARAMETER. That is how an unsupported transaction type, for
     * which getTransType returns null, stops getStartTransCommand here.
     */
    private static byte[] buildEMVDataTLV(byte command, ArrayList<byte[]> tags) throws MP200_BaseMiddlewareException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        for(byte[] bytes : tags){

            if(bytes != null){

                log2(TAG, "Bytes = " + MP200_MSGFormatter.bytesToHex(bytes));

                try {
                    // OutputStream.write(byte[]) declares IOException even for an in-memory
                    // stream, so it is wrapped as GENERAL_IO_EXCEPTION.
                    outputStream.write(bytes);
                } catch (IOException e) {
                    throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException in buildEMVDataTLV()", e);
                }

            }else{

                log(TAG, "Null parameter in buildEMVDataTLV");
                throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_MP200_INPUT_PARAMETER, "Null parameter in buildEMVDataTLV");
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Produces tag, then length, then the image name, where the length is the name's byte count
     * formatted and converted by h2ba. For "24.bmp" the count is 6.
     */
    private static byte[] getDFBE1C(String imgName) throws MP200_BaseMiddlewareException {
        byte[] out = null;
        byte[] tag = new byte[]{};
        // Encoded in the platform default charset, so the length counts bytes, not characters.
        byte[] name = imgName.getBytes();
        byte[] len = MP200_MSGFormatter.h2ba(String.format("", name.length));
        try {
        out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                Arrays.asList(tag, len, name))
        );
        } catch (IOException e){
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "", e);
        }

        return out;
    }

	/**
	 * Returns the complete 9C element with length 1. "cc:sale" and "cc:authonly" both give 9C 01
	 * 00, and "cc:credit" gives 9C 01 20. Any other string returns null, which buildEMVDataTLV
	 * later rejects. A null ttype throws NullPointerException at the first equals.
	 */
	private static byte[] getTransType(String ttype) throws MP200_BaseMiddlewareException{
		
		byte[] taglen = new byte[]{(byte)0x9C, 0x01};
		byte[] transType = null;
        if(ttype.equals("cc:sale") || ttype.equals("cc:authonly")){
    		transType = new byte[]{0x00};
        }else if(ttype.equals("cc:credit")){
        	transType = new byte[]{0x20};
        }

        if(transType != null){
            try {
                return MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(Arrays.asList(taglen, transType)));
            } catch (IOException e) {
                throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException in getTransType()", e);
            }
        }else{
            return null;
        }
		

		
	}

	private static byte[] getAmountAuthorized(String amount) throws MP200_BaseMiddlewareException{
		log2(TAG, amount);
		// Every '.' is removed before parsing, so only the digits count and the point's position
		// is ignored: "12.34" becomes 1234.
		log2(TAG, "Long Amount = " + Long.parseLong(amount.replaceAll("\\.", "")));
		byte[] bcd_amount;
		try {
			// Converted to BCD with width argument 12. A non-numeric amount is rethrown as
			// FORMATTING_EXCEPTION.
			bcd_amount = MP200_BCD.DecToBCDArray(Long.parseLong(amount.replaceAll("\\.", "")), 12);
			byte[] tagLen = new byte[]{};
			byte[] taglenamount = MP200_MSGFormatter.concatBytes(new ArrayList<>(Arrays.asList(tagLen, bcd_amount)));
			return taglenamount;
		}catch (NumberFormatException e){
            throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION, "NumberFormatException in getAmountAuthorized()", e);
        }catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException in getAmountAuthorized()", e);
        }
	}

	/**
	 * Parses through double and truncates to long, so "0840" and "840.0" both give 840. The value
	 * is then BCD-encoded with width argument 4 behind the tag prefix.
	 */
	private static byte[] getCurrencyCode(String currCode) throws MP200_BaseMiddlewareException{
		
		byte[] taglen = new byte[]{};
		long c_code = (long)Double.parseDouble(currCode);
		byte[] out;
		
		try {
			out = MP200_BCD.DecToBCDArray(c_code, 4);
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(taglen, out))
					);
		} catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getCurrencyCode(), transaciton will fail.", e);
		}
		
		return out;
	}

	private static byte[] getTerminalId(String termId) throws MP200_BaseMiddlewareException{
		
		byte[] taglen = new byte[]{};
		// Same double-then-truncate parse as getCurrencyCode. Here the BCD width argument is 16.
		long t_id = (long)Double.parseDouble(termId);
		byte[] out;
		
		try {
			out = MP200_BCD.DecToBCDArray(t_id, 16);
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(taglen, out))
					);
		} catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTerminalId(), transaciton will fail.", e);
		}
		
		return out;
	}

	/**
	 * Builds the 9A element with length 3 from a numeric date string. Leading zeros in the string
	 * are lost by Integer.parseInt, so the BCD conversion with width 3 determines the final byte
	 * layout. A non-numeric string throws an uncaught NumberFormatException.
	 */
	private static byte[] getTransDate(String fDate) throws MP200_BaseMiddlewareException{
		
		byte[] taglen = new byte[]{(byte)0x9A, 0x03};
		long date = Integer.parseInt(fDate);
		byte[] out;
		
		try {
			out = MP200_BCD.DecToBCDArray(date, 3);
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(taglen, out))
					);
		} catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransDate(), transaciton will fail.", e);
		}
		
		return out;
	}

	/**
	 * A NumberFormatException from a non-numeric time is not caught here. It propagates through
	 * getStartTransCommand, which catches only IOException.
	 */
	private static byte[] getTransTime(String fTime) throws MP200_BaseMiddlewareException{
		
		byte[] taglen = new byte[]{};
        long time;
        
		try {
            time = Integer.parseInt(fTime);

            byte[] out = MP200_BCD.DecToBCDArray(time, 3);

            // A small time value can come back shorter than three bytes. For example, "000530"
            // parses to 530, and one leading 0x00 byte is prepended to restore the full width.
            if(out.length < 3){
                // Must be midnight
                log2(TAG, "Must be midnight!");
                out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                        Arrays.asList(new byte[]{0x00}, out))
                );
            }
            log2(TAG, "Not midnight!");
			// The tag prefix goes in front only after the width is settled, so the padding byte
			// lands between the prefix and the time digits.
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(taglen, out))
			);
            return out;
		} catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransTime(), transaciton will fail.", e);
		}
	}

	/**
	 * Turns the host's response tags into a continue command for the reader. Absent keys are
	 * skipped, except 8A, which is always emitted. The element order is fixed: 91, 71, 72, 89, 8A,
	 * 81, 9F02.
	 */
	static byte[] getContinuePayment(HashMap<String, String> tagsFromHost, boolean ignoreSwitch) throws MP200_BaseMiddlewareException{
		
		String val91 = tagsFromHost.get("91");
		String val71 = tagsFromHost.get("71");
		String val72 = tagsFromHost.get("72");
		String val8A = tagsFromHost.get("");
		String val81 = tagsFromHost.get("81");
		String val89 = tagsFromHost.get("89");
		String val9F02 = tagsFromHost.get("");
		String result = tagsFromHost.get("result");
		String status = tagsFromHost.get("status");
        String len91 = null;
		String len71 = null;
		String len72 = null;
        String len89 = null;
		byte[] commandId = new byte[]{0x6B};

        // With ignoreSwitch set, the entry method is not consulted and the command id stays 0x6B.
        // Otherwise a swiped card short-circuits to the MSR frame, and any unlisted entry method
        // throws INVALID_ENTRY_METHOD.
        if(!ignoreSwitch) {
            switch (UEM_Singleton.entryMethod) {
                case SWIPED:
                    return getContinueMSRPayment(result, status);
                case ICC_CONTACT:
                    commandId = new byte[]{0x6B};
                    break;
                case ICC_CTLS:
                case MSD_CTLS:
                    commandId = new byte[]{0x70};
                    break;
                default:
                    log2(TAG, "Invalid entryMethod!!");
                    throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_ENTRY_METHOD, "Entry Method was invalid in getContinuePayment(): " + UEM_Singleton.entryMethod);
            }
        }
		
		StringBuilder builder = new StringBuilder();

		if(val91 != null){
            // The length byte is half the hex string length, because two hex characters make one
            // byte; division binds before the mask. 16 hex chars give 8. A 512-char value gives
            // 256, which the 0xff mask turns into 0.
            len91 = String.format("", 0xff & val91.length()/2);
            builder.append("91");
			builder.append(len91);
			builder.append(val91);
		}
		
		if(val71 != null){
			len71 = String.format("", 0xff & val71.length()/2);
			builder.append("71");
			builder.append(len71);
			builder.append(val71);
		}
				
		if(val72 != null){
			len72 = String.format("", 0xff & val72.length()/2);
			builder.append("72");
			builder.append(len72);
			builder.append(val72);
		}
		
        if(val89 != null){
            len89 = String.format("", 0xff & val89.length()/2);
            builder.append("89");
            builder.append(len89);
            builder.append(val89);
        }

		// A host-supplied 8A value gets a fixed length of 02. Without one, figureOut8A chooses a
		// value from result and status.
		if(val8A != null){
			builder.append("");
			builder.append("02");
			builder.append(val8A);
		}else {

            builder = figureOut8A(builder, result, status);
		}
		
		// Written with a fixed length of 04, so val81 must be exactly 8 hex characters; the code
		// does not check this.
		if(val81 != null){
			builder.append("81");
			builder.append("04");
			builder.append(val81);

		}
		
		if(val9F02 != null){
			builder.append("");
			builder.append("06");
			builder.append(val9F02);
		}
		
        // Uppercased so h2ba sees one letter case whatever the host sent.
        byte[] byteData = MP200_MSGFormatter.h2ba(builder.toString().toUpperCase());

        try {

            byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                            Arrays.asList(commandId, byteData))
                    );

            // The LRC is computed over the command id plus data, and the length prefix is taken
            // afterwards. The final layout is length(2), command, data, LRC.
            byteData = MP200_MSGFormatter.appendLRC(byteData);

            byte[] len = MP200_MSGFormatter.get2ByteLength(byteData);

            byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                            Arrays.asList(len, byteData))
            );
        }catch (IOException e){

            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinuePayment(), transaciton will fail.", e);
        }


        return byteData;
	}

	/**
	 * Starts from a default value and overrides it by comparing result against fixed strings. In
	 * one result branch, status is searched case-insensitively for "call" or "voice", with
	 * "timeout" checked next. A null result throws at the first equals; a null status throws only
	 * when that branch is reached. The builder is mutated in place and returned, so callers'
	 * reassignment leaves the same object.
	 */
	private static StringBuilder figureOut8A(StringBuilder builder, String result, String status) throws MP200_BaseMiddlewareException{

        String val8A = "3035";

        if(result.equals("") || result.equals("")){
            val8A = "3030";
        }else if(result.equals("")){
            val8A = "3035";
        }else if(result.equals("")){

            if (status.toLowerCase().contains("call") || status.toLowerCase().contains("voice") ) {
                val8A = "3031";
            } else if (status.toLowerCase().contains("timeout")) {
                val8A = "";
            }
        }

        builder.append("");
        builder.append("02");
        builder.append(val8A);

        return builder;
    }

    /**
     * Builds the swipe variant: command 0x6C with only the derived 8A element as payload, framed
     * like getContinuePayment.
     */
    static byte[] getContinueMSRPayment(String result, String status) throws MP200_BaseMiddlewareException{

        byte[] commandId = new byte[]{0x6C};
        StringBuilder builder = new StringBuilder();

        builder = figureOut8A(builder, result, status);

        log2(TAG,"Builder = " + builder.toString());

        byte[] byteData = MP200_MSGFormatter.h2ba(builder.toString().toUpperCase());

        try {

            byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                    Arrays.asList(commandId, byteData))
            );

            byteData = MP200_MSGFormatter.appendLRC(byteData);

            log2(TAG, "ByteData = " + MP200_MSGFormatter.bytesToHex(byteData));

            byte[] len = MP200_MSGFormatter.get2ByteLength(byteData);

            byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
                    Arrays.asList(len, byteData))
            );

            log2(TAG, "String out = " + builder.toString());

        }catch (IOException e){

            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueMSRPayment(), transaciton will fail.", e);
        }

        return byteData;

    }

	/**
	 * Builds the contactless variant with command 0x70. A caller-supplied t8a is used as hex after
	 * a fixed prefix; when t8a is null, the 8A value is derived from result and status instead.
	 */
	static byte[] getContinueNFCPayment(String result, String status, String t8a) throws MP200_BaseMiddlewareException{

        log(TAG, "Continuing NFC Payment, t8A = " + t8a);
		byte[] commandId = new byte[]{0x70};
		
		StringBuilder builder = new StringBuilder();
        byte[] byteData;

        if(t8a == null) {

            builder = figureOut8A(builder, result, status);
            byteData = MP200_MSGFormatter.h2ba(builder.toString().toUpperCase());
        }else{
            byteData = MP200_MSGFormatter.h2ba("" + t8a.toUpperCase());
        }

		try {
			byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(commandId, byteData))
					);
			
			byteData = MP200_MSGFormatter.appendLRC(byteData);
			
			byte[] len = MP200_MSGFormatter.get2ByteLength(byteData);
			
			byteData = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(len, byteData))
					);
			log2(TAG, "String out = " + MP200_MSGFormatter.bytesToHex(byteData));
		} catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
		}
		

		return byteData;
	}

    /**
     * Builds the start-transaction frame. It computes each tag and adds them in order: DFBE26, 9C,
     * 9F02, 9A, 9F21, then optional image and contactless elements, manual-entry DFBE13, and one
     * tip-dependent element. Parsing failures in any helper abort before any frame bytes are
     * produced.
     */
    @SuppressLint("SimpleDateFormat")
    static byte[] getStartTransCommand(byte commandId, String command, String amount, boolean tipEnabled, boolean fallbackMode, boolean emvEnabled, boolean disableCtls, boolean manualKey, boolean authOnly) throws MP200_BaseMiddlewareException {
		
		byte[] t9C = null;
		byte[] t9F02 = null;
		byte[] t5F2A = null;
		byte[] t9F1C = null;
		byte[] t9A = null;
		byte[] t9F21 = null;
        byte[] prop = null;
        byte[] tDFBE1C = null;
        byte[] manual = null;
 		
 		byte[] t9F33 = null;
		
		try{
        
		t9C = getTransType(command);
		t9F02 = getAmountAuthorized(amount);
		t5F2A = getCurrencyCode("0840");
		t9F1C = getTerminalId("");
				
		// Date and time are formatted from the same instant, so 9A and 9F21 stay consistent even
		// across a minute boundary.
		Date cDate = new Date(System.currentTimeMillis());
		t9A = getTransDate(new SimpleDateFormat("").format(cDate));
		t9F21 = getTransTime(new SimpleDateFormat("").format(cDate));
        // The fallback flag becomes true when either fallbackMode is set or EMV is disabled. With
        // the flag true, DFBE26 carries 00; otherwise it carries 01.
        prop = getDFBE26(fallbackMode || !emvEnabled);
        ArrayList<byte[]> list = new ArrayList<>();

        list.add(prop);
		list.add(t9C);
		list.add(t9F02);	
		list.add(t9A);
		list.add(t9F21);

		boolean FDMS = false;
		if(FDMS){
            t9F33 = new byte[]{};
			list.add(t9F33);
            byte[] tDF8118 = new byte[]{};
			list.add(tDF8118);
		}

        boolean GLOBAL_ALLCVM = false;
		if(GLOBAL_ALLCVM){
            t9F33 = new byte[]{};
			list.add(t9F33);
            byte[] tDF8118 = new byte[]{};
			list.add(tDF8118);
		}

		// disableCtls wins over authOnly. When both are set, only the "24.bmp" image and DFBE27 00
		// are added, not "11.bmp".
		if(disableCtls){
			list.add(getDFBE1C("24.bmp"));
            boolean enable_ctls = false;
			list.add(getDFBE27(enable_ctls));
		}else if(authOnly){
            list.add(getDFBE1C("11.bmp"));
        }

        if(manualKey){
            log(TAG, "Manual Key Started");
            manual = getDFBE13();
            list.add(manual);
        }

        if(tipEnabled){
            list.add(new byte[]{});
        }else {
            list.add(new byte[]{});
        }

        byte[] dataBytes = buildEMVDataTLV(commandId, list);

        log2(TAG, "Bytes = " + MP200_MSGFormatter.bytesToHex(dataBytes));

		if(dataBytes == null){
            throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_MP200_INPUT_PARAMETER, "One of the Input Params to Start Transaciton was incorrect or missing.");
		}
		
			// The command id is prepended to the joined elements and the LRC is appended. Then
			// get2ByteLength measures the command-plus-LRC block for the prefix.
			byte[] cmd_data = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(new byte[]{commandId}, dataBytes))
					);
			
			cmd_data = MP200_MSGFormatter.appendLRC(cmd_data);

			byte[] len_cmd_data = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(MP200_MSGFormatter.get2ByteLength(cmd_data), cmd_data))
					);
					
			return len_cmd_data;

        } catch (IOException e) {

            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
        }
	}

    /**
     * Always the same three-field element, DFBE13 01 01. It is added only when manual key entry is
     * requested.
     */
    private static byte[] getDFBE13() {

        String tag = "DFBE13";
        String length = "01";
        String value = "01";
        log2(TAG, tag + length + value + " Contactless Enabled");

        return MP200_MSGFormatter.h2ba(tag + length + value);
    }

    /**
     * The value is 01 when enabled is true and 00 when it is false; this class calls it only with
     * false.
     */
    private static byte[] getDFBE27(boolean enabled) {
        StringBuilder builder = new StringBuilder();

        String startString = "DFBE27";
        builder.append(startString);
        String length = "01";
        builder.append(length);
        String value = "01";
        if (!enabled) {
            value = "00";
        }
        builder.append(value);
        log2(TAG, builder.toString() + " Contactless Enabled? " + enabled);

        return MP200_MSGFormatter.h2ba(builder.toString());
    }

    /**
     * The value is inverted relative to the flag: 00 when fallbackMode is true and 01 when it is
     * false.
     */
    private static byte[] getDFBE26(boolean fallbackMode) {
        StringBuilder builder = new StringBuilder();

        String startString = "DFBE26";
        builder.append(startString);
        String length = "01";
        builder.append(length);
        String value = "00";
        if (!fallbackMode) {
            value = "01";
        }
        builder.append(value);
        log2(TAG, builder.toString() + " Fallback Mode? " + fallbackMode);

        return MP200_MSGFormatter.h2ba(builder.toString());
    }


    static byte[] selectFile(String name, boolean read){

        byte commandId = (byte)0xA1;
        byte[] operationMode = {};

        log2(TAG, "Selecing file for " + (read ? "read" : "write"));


		// The shared flags are set before the frame is built, so they change even when this method
		// ends up returning null.
		if(read){
            UEM_Singleton.isReadingFile = true;
            UEM_Singleton.isWritingFile = false;
            operationMode = new byte[]{0};
		}else {
            UEM_Singleton.isReadingFile = false;
            UEM_Singleton.isWritingFile = true;
            operationMode = new byte[]{1};
        }

		try {
			// The file name is sent zero-terminated. The frame is A1, mode byte (0 for read, 1 for
			// write), name, 0x00, then LRC, all behind a length prefix.
			byte[] fileName = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(name.getBytes(),new byte[]{0x00}))
					);
			
			byte[] cmd_opMode = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(new byte[]{commandId}, operationMode))
					);
			
			byte[] cmd_opMode_filename = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(cmd_opMode, fileName))
					);
			
			byte[] cmd_opMode_filename_LRC = MP200_MSGFormatter.appendLRC(cmd_opMode_filename);
			
			byte[] len_cmd_data = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
					Arrays.asList(MP200_MSGFormatter.get2ByteLength(cmd_opMode_filename_LRC), cmd_opMode_filename_LRC))
					);
			
			return len_cmd_data;

		} catch (IOException e) {
			// On IOException this method prints the trace and returns null instead of throwing, so
			// callers must check for null.
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Frame layout is length(2), A3, offset bytes decoded from the hex offsetString, data, then
	 * LRC.
	 */
	static byte[] writeFile(byte[] data, String offsetString) throws MP200_BaseMiddlewareException{
		
		byte[] commandId = new byte[]{(byte)0xA3};
		byte[] offset_b = MP200_MSGFormatter.h2ba(offsetString);
		
			byte[] cmd_offset;
			try {
				cmd_offset = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
						Arrays.asList(commandId, offset_b))
						);
						
						byte[] cmd_offset_data = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
								Arrays.asList(cmd_offset, data))
								);
						
						byte[] cmd_offset_data_LRC = MP200_MSGFormatter.appendLRC(cmd_offset_data);

						byte[] leng = new byte[2];
						
						// The length is taken from the data, not from the assembled frame, as data
						// length plus 4. For example, 100 data bytes give 0x0068. The masks keep
						// only the low 16 bits.
						int l = data.length + 4;
						
						leng[0] = (byte)((l & 0xFF00) >> 8);
						leng[1] = (byte)((l & 0x00FF));

						return MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(
								Arrays.asList(leng, cmd_offset_data_LRC))
								);
			} catch (IOException e) {
                throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in writeFile(). Update will cancel.", e);
			}
		
	}

    /**
     * Creates the shared logger wrapper on first use, then writes to Logcat at debug level; log2
     * does only the Logcat write.
     */
    private static void log(String tag, String text) {
        if(logs==null){
            logs = new UELogP(UEM_Singleton.getInstance().getLogger());
        }
        Log.d(tag, text);
    }

    private static void log2(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * Frame layout is 67 04, the zero-terminated image name, then LRC. The total length is
     * formatted through h2ba rather than get2ByteLength and prepended.
     */
    static byte[] getSendImageCommand(String img) throws MP200_BaseMiddlewareException {
        byte[] out = null;
        byte[] cmd_period = new byte[]{0x67, 0x04};
        byte[] name = img.getBytes();
        byte[] nul = new byte[]{0x00};
        try {
            name = MP200_MSGFormatter.concatBytes(new ArrayList<>(
                    Arrays.asList(name, nul))
            );
            out = MP200_MSGFormatter.concatBytes(new ArrayList<>(
                    Arrays.asList(cmd_period, name))
            );
            out = MP200_MSGFormatter.appendLRC(out);
            byte[] lenTot = MP200_MSGFormatter.h2ba(String.format("", out.length));
            out = MP200_MSGFormatter.concatBytes(new ArrayList<>(
                    Arrays.asList(lenTot, out))
            );
        } catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getSendImageCommand(), transaciton will fail.", e);
        }

        return out;
    }

    /**
     * Returns a new array on each call, so a caller may modify its copy without affecting later
     * calls.
     */
    static byte[] getCancelTransCommand() {
        return new byte[]{};
    }

    public static byte[] getDeviceInfoCommand() {
        return new byte[]{};
    }

    public static byte[] getA5() {
        return new byte[]{};
    }

    /**
     * Unlike the other builders, the length prefix here is the fixed pair 0, 6 rather than
     * computed. The offset's formatted text is cut to its first four characters, the count is
     * formatted, and the two are joined as hex before conversion.
     */
    public static byte[] getReceiveDataCommand(int offset, int count) throws IOException {
        byte[] command_length = new byte[]{0, 6};
        String offset_hex = String.format("", offset);
        offset_hex = offset_hex.substring(0, 4);

        String length = String.format("", count);

        String data = "" + offset_hex + length;

        byte[] payload = MP200_MSGFormatter.h2ba(data);

        // calculateLRC covers only the payload. Its result is appended after the length and
        // payload, and IOException propagates to the caller unwrapped.
        byte[] lrc = MP200_MSGFormatter.calculateLRC(payload);

        byte[] out = MP200_MSGFormatter.concatBytes(new ArrayList<>(
                Arrays.asList(command_length, payload))
        );

        return MP200_MSGFormatter.concatBytes(new ArrayList<>(
                Arrays.asList(out, lrc))
        );
    }

    /**
     * Builds a two-byte body of F6 plus the caller's subcommand byte, then appends the LRC and
     * prefixes the computed length. Returns null if concatenation fails.
     */
    static byte[] getKSNCmd(byte cmd) {

        byte[] out = new byte[2];

        out[0] = (byte)0xF6;
        out[1] = cmd;


        try {
            out = MP200_MSGFormatter.appendLRC(out);
            byte[] len = MP200_MSGFormatter.get2ByteLength(out);
            return MP200_MSGFormatter.concatBytes(new ArrayList<>(
                    Arrays.asList(len, out))
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
