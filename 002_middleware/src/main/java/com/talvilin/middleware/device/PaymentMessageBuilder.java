/*
 * Builds the byte frames sent to a payment terminal: start-transaction, continue-payment for
 * contact, contactless and swiped cards, file select and write, image display, and a one-byte
 * tagged reply. Most builders share one layout: a command byte followed by tag/length/value data,
 * then HexUtils.appendChecksum over that body, then HexUtils.encodeLength prepended. The private
 * get*2 helpers each turn one string field into identifier bytes plus a BCD value, and
 * buildStartTransaction gathers their outputs into one list that buildTlv joins. SdkState is
 * shared: its entryMethod chooses the continue-payment path, and selectFile sets its file
 * read/write flags.
 */
package com.talvilin.middleware.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lombok.SneakyThrows;

class PaymentMessageBuilder {
   private static final String TAG = PaymentMessageBuilder.class.getSimpleName();
   /**
    * Created on the first logDebugLazy call from the SdkState log listener; messages themselves go
    * to android.util.Log.
    */
   private static TraceLogger logger;
   /**
    * Joins the arrays in list order. A null element aborts with INVALID_MP200_INPUT_PARAMETER, so
    * every slot the caller adds must be filled; empty arrays are accepted and add no bytes. An
    * empty list yields an empty array, never null.
    */
   private static byte[] buildTlv(byte pre, ArrayList<byte[]> bytesList) throws ErrorCodeException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for(byte[] bytes : bytesList) {
         if(bytes != null) {
            logDebug(TAG, "Bytes = " + HexUtils.toHex(bytes));
            try {
               // OutputStream.write(byte[]) declares IOException, so it is rethrown as
               // GENERAL_IO_EXCEPTION even though an in-memory stream is used.
               stream.write(bytes);
            } catch(IOException e) {
               throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException in buildEMVDataTLV()", e);
            }
         } else {
            logDebugLazy(TAG, "Null parameter in buildEMVDataTLV");
            throw new ErrorCodeException(UpdateError.INVALID_MP200_INPUT_PARAMETER, "Null parameter in buildEMVDataTLV");
         }
      }
      return stream.toByteArray();
   }
   /**
    * Returns identifier, length and the text's bytes in that order; getBytes() uses the platform
    * default charset. Used for the bitmap names added in buildStartTransaction.
    */
   private static byte[] buildLengthPrefixed(String text) throws ErrorCodeException {
      byte[] identifer = new byte[]{};
      byte[] bytes = text.getBytes();
      byte[] length = HexUtils.hexToBytes(String.format("", bytes.length));
      try {
         
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifer, length, bytes)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "", e);
      }
   }
   /**
    * Maps the transaction type to tag 9C with one value byte: sale and authonly give 00, credit
    * gives 20, so "cc:credit" becomes 9C 01 20. Any other type returns null, which buildTlv later
    * rejects with INVALID_MP200_INPUT_PARAMETER.
    */
   private static byte[] getTransType2(String transType) throws ErrorCodeException {
      byte[] identifier = new byte[]{(byte) 0x9C, 0x01};
      byte[] type = null;
      if(transType.equals("cc:sale") || transType.equals("cc:authonly")) {
         type = new byte[]{0x00};
      } else if(transType.equals("cc:credit")) {
         type = new byte[]{0x20};
      }
      if(type != null) {
         try {
            
            return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, type)));
         } catch(IOException e) {
            throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException in getTransType()", e);
         }
      }
      return null;
   }
   /**
    * Removes every dot before parsing, so "12.34" becomes 1234. The input must therefore always
    * carry the same number of decimals: "12.5" gives 125 but "12.50" gives 1250.
    */
   private static byte[] getAmountAuthorized2(String amount) throws ErrorCodeException {
      logDebug(TAG, "Amount = " + Long.parseLong(amount.replaceAll("\\.", "")));
      try {
         
         byte[] amountAuthorized = BcdEncoder.encodeBcd(Long.parseLong(amount.replaceAll("\\.", "")), 12);
         byte[] identifier = new byte[]{};
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, amountAuthorized)));
      } catch(NumberFormatException e) {
         throw new ErrorCodeException(UpdateError.FORMATTING_EXCEPTION, "NumberFormatException in getAmountAuthorized()", e);
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException in getAmountAuthorized()", e);
      }
   }
   /**
    * Parses through double and truncates to long, so "0840" becomes 840 before BCD encoding with
    * width argument 4. A non-numeric string throws an unchecked NumberFormatException from this
    * method.
    */
   private static byte[] getCurrencyCode2(String currencyCode) throws ErrorCodeException {
      byte[] identifier = new byte[]{};
      long currencyCodeLong = (long) Double.parseDouble(currencyCode);
      try {
         
         byte[] currencyCodeBytes = BcdEncoder.encodeBcd(currencyCodeLong, 4);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, currencyCodeBytes)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getCurrencyCode(), transaciton will fail.", e);
      }
   }
   /**
    * Same parsing as the currency code: the double is truncated to long, then BCD encoded with
    * width argument 16.
    */
   private static byte[] getTerminalId2(String terminalId) throws ErrorCodeException {
      byte[] identifier = new byte[]{};
      long terminalIdLong = (long) Double.parseDouble(terminalId);
      try {
         
         byte[] terminalIdBytes = BcdEncoder.encodeBcd(terminalIdLong, 16);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, terminalIdBytes)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTerminalId(), transaciton will fail.", e);
      }
   }
   /**
    * Emits tag 9A, length 03, then the BCD date. Integer.parseInt drops leading zeros from the
    * string, so the encoder's width argument of 3 decides the padding.
    */
   private static byte[] getTransDate2(String date) throws ErrorCodeException {
      byte[] identifier = new byte[]{(byte) 0x9A, 0x03};
      long dateLong = Integer.parseInt(date);
      try {
         
         byte[] dateBytes = BcdEncoder.encodeBcd(dateLong, 3);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, dateBytes)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransDate(), transaciton will fail.", e);
      }
   }
   /**
    * Pads a short BCD result with one leading 00 byte: a 2-byte result becomes 3 bytes. Only one
    * byte is ever added, so a 1-byte result ends up 2 bytes long.
    */
   private static byte[] getTransTime2(String time) throws ErrorCodeException {
      byte[] identifier = new byte[]{};
      try {
         
         byte[] timeBytes = BcdEncoder.encodeBcd(Integer.parseInt(time), 3);
         if(timeBytes.length < 3) {
            byte[] leadingZeros = new byte[]{(byte) 0x00};
            timeBytes = HexUtils.concatBytes(new ArrayList(Arrays.asList(leadingZeros, timeBytes)));
         }
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(identifier, timeBytes)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransTime(), transaciton will fail.", e);
      }
   }
   @SneakyThrows
   static byte[] getContinuePayment2(HashMap<String,String> data, boolean isOnline){
      String emvData = data.get("91");
      String emvAmount = data.get("71");
      String emvDate = data.get("72");
      String encryptedEmvData = data.get("");
      String pinBlock = data.get("81");
      String ksn = data.get("89");
      String swipeData = data.get("");
      String msrResult = data.get("result");
      String txtStatus = data.get("status");
      ArrayList<byte[]> tlvObjects = new ArrayList<>();
      StringBuilder builder = new StringBuilder();
      byte[] fi = new byte[]{(byte) 0x6B};
      if(!isOnline) {
         switch(SdkState.entryMethod) {
            case SWIPED:
               return getContinueMSRPayment2(msrResult,txtStatus);
            case ICC_CTLS:
            case MSD_CTLS:
               //contactless mode
               fi= new byte[]{(byte) 0x70};
               break;
            case ICC_CONTACT:
               //contact mode
               fi= new byte[]{(byte) 0x6B};
               break;
            default:
               logDebug(TAG, "Invalid entryMethod!!");
               throw new ErrorCodeException(UpdateError.INVALID_ENTRY_METHOD, "Entry Method was invalid in getContinuePayment(): " + SdkState.entryMethod);
         }
      }
      if(emvData != null) {
         // The length is the number of hex characters divided by two, so 16 characters give 8
         // bytes. The (byte) cast and & 0xFF keep it in 0..255, which means a count of 256 wraps
         // to 0.
         String length = String.format("", ((byte) (emvData.length() / 2)) & 0xFF);
         builder.append("91");
         builder.append(length);
         builder.append(emvData);
      }
      if(emvAmount != null) {
         String length = String.format("", ((byte) (emvAmount.length() / 2)) & 0xFF);
         builder.append("71");
         builder.append(length);
         builder.append(emvAmount);
      }
      if(emvDate != null) {
         String length = String.format("", ((byte) (emvDate.length() / 2)) & 0xFF);
         builder.append("72");
         builder.append(length);
         builder.append(emvDate);
      }
      if(ksn != null) {
         String ksnRetVal = String.format("", ((byte) (ksn.length() / 2)) & 0xFF);
         builder.append("89");
         builder.append(ksnRetVal);
         builder.append(ksn);
      }
      // Without encrypted data the status code is appended instead. appendStatusCode calls
      // result.equals, so in this branch the map must contain a "result" entry.
      if(encryptedEmvData != null) {
         builder.append("");
         builder.append("02");
         builder.append(encryptedEmvData);
      } else {
         builder = appendStatusCode( builder,msrResult,txtStatus);
      }
      if(pinBlock != null) {
         builder.append("81");
         // The length is fixed at 04 whatever the string holds, so the PIN block is expected to be
         // exactly 8 hex characters.
         builder.append("04");
         builder.append(pinBlock);
      }
      if(swipeData!=null){
         builder.append("");
         builder.append("06");
         builder.append(swipeData);
      }
      // Uppercasing here covers every appended value, so callers may pass lowercase hex.
      byte[] dataTlv = HexUtils.hexToBytes(builder.toString().toUpperCase());
      try {
         
         tlvObjects.add(fi);
         
         tlvObjects.add(dataTlv);
         // The checksum covers the frame byte and the data. The length is computed only after the
         // checksum is appended, so it counts the checksum bytes but not itself.
         byte[] lastStepTlv = HexUtils.concatBytes(tlvObjects);
         lastStepTlv = HexUtils.appendChecksum(lastStepTlv);
         byte[] prefix = HexUtils.encodeLength(lastStepTlv);
         ArrayList<byte[]> bytes = new ArrayList<>();
         bytes.add(prefix);
         bytes.add(lastStepTlv);
         return HexUtils.concatChecked(bytes);
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinuePayment(), transaciton will fail.", e);
      }
   }
   /**
    * Starts from code 3035 and overrides it according to the result string. For one result value,
    * the status text is searched case-insensitively: "call" or "voice" gives 3031 and "timeout"
    * gives another code, so status must be non-null when that branch is taken. Appends a tag,
    * length 02 and the code to the given builder, then returns that same builder.
    */
   private static StringBuilder appendStatusCode(final StringBuilder builder,final String result,final String status){

      String statusCode = "3035";
      if(result.equals("") || result.equals("")) {
         statusCode = "3030";
      } else if(result.equals("")) {
         statusCode = "3035";
      } else if(result.equals("")) {
         if(status.toLowerCase().contains("call") || status.toLowerCase().contains("voice")) {
            statusCode = "3031";
         } else if(status.toLowerCase().contains("timeout")) {
            statusCode = "";
         }
      }
      builder.append("");
      builder.append("02");
      builder.append(statusCode);
      return builder;
   }

   /**
    * Builds the swipe reply: frame byte 6C, the status-code TLV from appendStatusCode, a checksum,
    * then a length prefix. The layout matches the end of getContinuePayment2.
    */
   static byte[] getContinueMSRPayment2(String result,String status) throws ErrorCodeException {
      byte[] identifier = new byte[]{(byte) 0x6C};

      StringBuilder builder=appendStatusCode( new StringBuilder(),result,  status);

      logDebug(TAG, "Builder = " + builder.toString());
      byte[] dataTlv = HexUtils.hexToBytes(builder.toString().toUpperCase());
      try {
         ArrayList<byte[]> bytes = new ArrayList<>();
         bytes.add(identifier);
         bytes.add(dataTlv);
         byte[] byteData = HexUtils.concatBytes(bytes);
         byteData = HexUtils.appendChecksum(byteData);
         logDebug(TAG, "ByteData = " + HexUtils.toHex(byteData));
         byte[] prefix = HexUtils.encodeLength(byteData);
         bytes = new ArrayList<>();
         bytes.add(prefix);
         bytes.add(byteData);
         byte[] out = HexUtils.concatChecked(bytes);
         logDebug(TAG, "String out = " + builder.toString());
         return out;
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueMSRPayment(), transaciton will fail.", e);
      }
   }

   /**
    * Contactless reply with frame byte 70. When t8A is null, the status code from result and
    * status is sent. Otherwise t8A, uppercased, is appended after a tag prefix and carries the
    * response, and result and status are not read.
    */
   static byte[] getContinueNFCPayment2( String result,String status,String t8A) throws ErrorCodeException {
      logDebugLazy(TAG, "Continuing NFC Payment, t8A = " + t8A);
      byte[] identifier = new byte[]{(byte) 0x70};
      byte[] dataTlv;
      StringBuilder builder = new StringBuilder();
      if(t8A == null) {
         builder = appendStatusCode( builder,result,status);
         dataTlv = HexUtils.hexToBytes(builder.toString().toUpperCase());
      } else {
         builder.append("");
         builder.append(t8A.toUpperCase());
         dataTlv = HexUtils.hexToBytes(builder.toString());
      }
      try {
         ArrayList<byte[]> bytes = new ArrayList<>();
         bytes.add(identifier);
         bytes.add(dataTlv);
         byte[] byteData = HexUtils.concatBytes(bytes);
         byteData = HexUtils.appendChecksum(byteData);
         byte[] prefix = HexUtils.encodeLength(byteData);
         ArrayList<byte[]> allBytes = new ArrayList<>();
         allBytes.add(prefix);
         allBytes.add(byteData);
         byte[] out = HexUtils.concatChecked(allBytes);
         logDebug(TAG, "String out = " + HexUtils.toHex(out));
         return out;
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
      }
   }

   /**
    * Builds one start-transaction frame. The elements go in this order: card-slot mode,
    * transaction type (9C), amount, date (9A), time, then optional contactless or auth-only
    * entries, an optional manual-entry entry, and finally an online/offline element. buildTlv
    * joins them; the entry mode byte is then prepended and a checksum and length prefix added. Any
    * helper failure, or a transaction type that maps to null, aborts the whole frame.
    */
   @SuppressLint("SimpleDateFormat")
   static byte[] buildStartTransaction( byte entryMode,
                                       String transType,
                                       String amount,
                                       boolean isOnline,
                                       boolean fallback,
                                       boolean isEmv,
                                       boolean isContactlessEnabled,
                                       boolean isManualKeyEntry,
                                       boolean isAuthOnly) throws ErrorCodeException {

      ArrayList<byte[]> commandList;

      byte[] cardSlot = null;
      byte[] contactlessEnAndTrans = null;
      byte[] amtAuth = null;
      byte[] transactionType = null;
      byte[] contactlessState = null;
      byte[] dateData = null;
      byte[] timeData = null;

      byte[] tlvData = null;
      byte[] emvData = null;

      try {
         transactionType = getTransType2(transType);
         amtAuth = getAmountAuthorized2(amount);
         getCurrencyCode2("0840");
         getTerminalId2("");
         // Date and time are both formatted from this single instant, so the two fields cannot
         // straddle midnight.
         Date date = new Date(System.currentTimeMillis());
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("");
         dateData = getTransDate2(simpleDateFormat.format(date));
         simpleDateFormat = new SimpleDateFormat("");
         timeData = getTransTime2(simpleDateFormat.format(date));
         if(!isEmv) {
            logDebug(TAG, "Disabling card slot (emv not enabled)");
         } else if(fallback) {
            logDebug(TAG, "Disabling card slot (fallback mode)");
         }
         // Passing true (fallback, or EMV off) yields DFBE2601 00; passing false yields DFBE2601
         // 01.
         cardSlot = buildCardSlotMode(fallback || !isEmv);
         commandList = new ArrayList<>();
         commandList.add(cardSlot);
         commandList.add(transactionType);
         commandList.add(amtAuth);
         commandList.add(dateData);
         commandList.add(timeData);

         if (false) {
            commandList.add(new byte[]{});
            commandList.add(new byte[]{});
         }
         if (false) {
            commandList.add(new byte[]{});
            commandList.add(new byte[]{});
         }
         // The contactless branch takes priority: when it is taken, isAuthOnly is ignored. This
         // branch adds the "24.bmp" name and the DFBE270100 mode command from
         // buildContactlessMode(false).
         if(isContactlessEnabled) {
            logDebug(TAG, "Disabling contactless" + (fallback ? "(fallback)" : ""));
            commandList.add(buildLengthPrefixed("24.bmp"));
            contactlessEnAndTrans = buildContactlessMode(false);
            commandList.add(contactlessEnAndTrans);
         } else if(isAuthOnly) {
            logDebug(TAG, "Enabling auth only");
            commandList.add(buildLengthPrefixed("11.bmp"));
         }
         // Adds DFBE130101 independently of the contactless and auth-only choices above.
         if(isManualKeyEntry) {
            logDebugLazy(TAG, "Manual Key Started");
            contactlessState = buildContactlessEnabled();
            commandList.add(contactlessState);
         }
         if(isOnline) {
            commandList.add(new byte[]{});      //Online
         } else {
            commandList.add(new byte[]{});      //Offline
         }
         tlvData = buildTlv(entryMode, commandList);
         logDebug(TAG, "Bytes = " + HexUtils.toHex(tlvData));
         if(tlvData == null)
            throw new ErrorCodeException(UpdateError.INVALID_MP200_INPUT_PARAMETER, "One of the Input Params to Start Transaciton was incorrect or missing.");
         // The entry mode byte is the command identifier at the head of the frame, ahead of the
         // joined TLV data. The checksum is then appended over both, and the length prefix goes in
         // front last.
         byte[] entryModeBytes = {entryMode};
         commandList = new ArrayList<>();
         commandList.add(entryModeBytes);
         commandList.add(tlvData);
         emvData = HexUtils.concatBytes(commandList);
         emvData = HexUtils.appendChecksum(emvData);
         byte[] tlvLength = HexUtils.encodeLength(emvData);
         commandList = new ArrayList<>();
         commandList.add(tlvLength);
         commandList.add(emvData);
         emvData = HexUtils.concatChecked(commandList);
         return emvData;
      } catch(IOException e) {             
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
      }
   }
   private static byte[] buildContactlessEnabled() {
      String contactlessCommand = "DFBE130101";
      logDebug(TAG, contactlessCommand + " Contactless Enabled");
      return HexUtils.hexToBytes(contactlessCommand);
   }
   /**
    * The command is "DFBE27010" plus one digit, giving 5 bytes: true ends in 01 and false ends in
    * 00.
    */
   private static byte[] buildContactlessMode(boolean enable) {
      StringBuilder contactLessCommand = new StringBuilder();
      contactLessCommand.append("DFBE27010" + (enable ? "1" : "0"));
      return HexUtils.hexToBytes(contactLessCommand.toString());
   }
   /**
    * Uses the opposite mapping to buildContactlessMode: true ends in 00 and false ends in 01.
    */
   private static byte[] buildCardSlotMode(boolean enable) {
      StringBuilder contactLessCommand = new StringBuilder();
      contactLessCommand.append("DFBE26010" + (enable ? "0" : "1"));
      return HexUtils.hexToBytes(contactLessCommand.toString());
   }
   
   /**
    * Sets SdkState.isReadingFile and isWritingFile to opposite values before the frame is built.
    * The frame is A1, then 00 for read or 01 for write, then the filename bytes ending in a 00
    * byte, then a checksum and a length prefix. On IOException it returns null instead of
    * throwing, so callers must check for null.
    */
   static byte[] selectFile(String filename, boolean read) {
      logDebug(TAG, "Selecing file for " + (read ? "read" : "write"));
      byte[] sf = new byte[]{(byte) 0xA1};
      byte[] readByte = null;
      if(read) {
         SdkState.isReadingFile = true;
         SdkState.isWritingFile = false;
         readByte = new byte[]{(byte) 0x00};
      } else {
         SdkState.isReadingFile = false;
         SdkState.isWritingFile = true;
         readByte = new byte[]{(byte) 0x01};
      }
      byte[] filenameBytes = filename.getBytes();
      byte[] fileName = {0x00};
      try {
         
         fileName = HexUtils.concatBytes(new ArrayList(Arrays.asList(filenameBytes, fileName)));
         byte[] data = HexUtils.concatBytes(new ArrayList(Arrays.asList(sf, readByte)));
         data = HexUtils.concatBytes(new ArrayList(Arrays.asList(data, fileName)));
         data = HexUtils.appendChecksum(data);
         byte[] length = HexUtils.encodeLength(data);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(length, data)));
      } catch(IOException e) {
         e.printStackTrace();
         return null;
      }
   }
   
   /**
    * The frame is A3, the hex-decoded offset, the data and a checksum. Unlike the other builders,
    * the two-byte big-endian length prefix is computed by hand as data.length + 4, whatever the
    * decoded offset's size.
    */
   static byte[] writeFile2( byte[] data, String offset) throws ErrorCodeException {
      byte[] command = new byte[]{(byte) 0xA3};
      byte[] fOffset = HexUtils.hexToBytes(offset);
      try {
         
         ArrayList<byte[]> fileCommand = new ArrayList<>();
         fileCommand.add(command);
         fileCommand.add(fOffset);
         command = HexUtils.concatBytes(fileCommand);
         fileCommand = new ArrayList<>();
         fileCommand.add(command);
         fileCommand.add(data);
         byte[] length = HexUtils.appendChecksum(HexUtils.concatBytes(fileCommand));
         byte[] temp = new byte[2];
         // + binds tighter than &, so this is (data.length + 4) & 0xff00. For example, 250 data
         // bytes give 254, which is 00 FE. Lengths above 65535 lose their high bits.
         temp[0] = (byte) ((data.length + 4 & 0xff00) >> 8);
         temp[1] = (byte) (data.length + 4 & 0xff);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(temp, length)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in writeFile(). Update will cancel.", e);
      }
   }
   /**
    * Creates the TraceLogger only on the first call, then logs through Log.d exactly like
    * logDebug.
    */
   private static void logDebugLazy(String tag, String msg) {
      if(logger == null) {
         logger = new TraceLogger(SdkState.getInstance().getLogListener());
      }
      Log.d(tag, msg);
   }
   private static void logDebug(String tag, String msg) {
      Log.d(tag, msg);
   }
   
   
   /**
    * The frame is prefix 67 04, the filename bytes ending in a 00 byte, and a checksum. Its length
    * prefix is made by formatting commandData.length and hex-decoding the result rather than with
    * encodeLength.
    */
   static byte[] getSendImageCommand2(String filename) throws ErrorCodeException {
      byte[] prefix = new byte[]{(byte) 0x67, 0x04};
      byte[] fileNameBytes = filename.getBytes();
      byte[] checksum = new byte[]{0x00};
      try {
         
         fileNameBytes = HexUtils.concatBytes(new ArrayList(Arrays.asList(fileNameBytes, checksum)));
         byte[] commandData = HexUtils.concatBytes(new ArrayList(Arrays.asList(prefix, fileNameBytes)));
         commandData = HexUtils.appendChecksum(commandData);
         String rez = String.format("", commandData.length);
         byte[] tempLen = HexUtils.hexToBytes(rez);
         return HexUtils.concatChecked(new ArrayList(Arrays.asList(tempLen, commandData)));
      } catch(IOException e) {
         throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getSendImageCommand(), transaciton will fail.", e);
      }
   }
   
   /**
    * Returns a new zero-length array on every call, so callers never share one instance.
    */
   static byte[] emptyBytes() {
      return new byte[]{};
   }


   public static byte[] emptyData() {
      return new byte[]{};
   }

   /**
    * The frame is F6 followed by the given byte, then a checksum, then a length prefix. On
    * IOException it returns null.
    */
   static byte[] buildTagged(byte data) {
         byte[] responseData = null;
         byte[] prefix = null;
         byte[] temp;
         temp = new byte[]{(byte) 0xF6, data};
      
         try {
            
            responseData = HexUtils.appendChecksum(temp);
            prefix = HexUtils.encodeLength(responseData);
            ArrayList<byte[]> collection = new ArrayList<>();
            collection.add(prefix);
            collection.add(responseData);
            return HexUtils.concatChecked(collection);
         } catch(IOException e) {
            e.printStackTrace();
         }
         return null;
   }
}
