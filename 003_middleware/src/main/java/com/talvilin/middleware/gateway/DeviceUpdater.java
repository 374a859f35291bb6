/*
 * Drives file transfers and status reads with a payment device over a send-and-acknowledge byte
 * protocol. Uploads read a file in 1024-byte pieces and send select, write and close frames
 * through sendCommand. Outside KSN reads, sendCommand blocks on the shared MiddlewareState.lock
 * until writeOk or another callback calls notifyWaitLock, so each frame is sent only after the
 * previous one is acknowledged. Downloads, KSN queries, device-info reads and MD5 replies all
 * arrive through onChunkReceived, which routes each reply by the waitingKsn, waitingDeviceInfo and
 * MiddlewareState.waitingForMd5 flags; these must be set before the request is sent.
 * updateFilesFromManifest uploads manifest entries in order and reports readiness once they are
 * done.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.struct.HexDump;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceUpdater extends BaseDeviceTask implements UpdateCallback {

    final String logTag = DeviceUpdater.class.getSimpleName();
    /**
     * Shared with other classes through MiddlewareState, so notifyWaitLock wakes any thread
     * waiting on this lock, not only this updater's.
     */
    final Object waitLock = MiddlewareState.lock;
    /**
     * Offset reported with the last download chunk; getFileFromMp200 asks for the next chunk from
     * here.
     */
    int offset = 0;
    boolean fileComplete = false;
    /**
     * Hex text of the file being downloaded, appended to chunk by chunk.
     */
    String receivedData = "";
    /**
     * Bytes asked for in each download request (4096); a reply shorter than this marks the last
     * chunk.
     */
    int chunkSize = 0x1000;
    private String currentFile;
    private boolean validating = false;
    /**
     * A float, so the progress ratio avoids integer division; set from the source length before
     * each upload.
     */
    private float totalBytes = -1;
    private long startTime;

    /**
     * Filled by onChunkReceived in the order of ksnTypes while a KSN read is running.
     */
    HashMap<String,String> ksnInfo = new HashMap<String, String>();
    int ksnIndex = 0;
    String ksnTypes[] = { "DUKPT", "SRED", "DUKPT_DEFAULT", "DUKPT_MAC" };
    /**
     * Counts acks during validation on firmware that sends two acks; reset to 0 after the second.
     */
    int okWriteCount = 0;

    DeviceUpdater(TransactionListener resumeListener, DeviceEvents events) {
        super(resumeListener, events);
        register(this);
    }

    /**
     * When true, sendCommand does not wait on waitLock and onChunkReceived stores each reply as a
     * KSN value.
     */
    boolean waitingKsn;
    boolean waitingDeviceInfo;
    boolean cancelled = false;

    void performUpdate(ArrayList<JSONObject> stems, boolean isForcedUpdate) {
        logTagged(logTag, "doPerformTermUpdate() called");

        // A forced update goes on even with a null or empty list; updateFilesFromManifest then
        // does nothing inside its loop and still reaches onReady.
        if(!isForcedUpdate && (stems == null || stems.size() == 0)){
            logInfoTagged(logTag, "Update stems null or size list 0 - No updates left");
            progressReporter.onUpdateFinished();
            return;
        }

        logTagged(logTag, "Update stems found");
        if(stems != null){
            for (JSONObject o : stems) {
                logTagged(logTag, "stem = " + o);
            }
        }
        try {
            updateFilesFromManifest(stems);
        } catch (MiddlewareException2 e) {
            handleException(e);
        }
    }

    /**
     * Reads the required "filename", "dest" and "local" keys; a missing or mistyped key becomes a
     * FORMATTING_EXCEPTION. Local entries use filename directly as the source path, and remote
     * ones pass through resolvePath first; both upload to the device file named in dest.
     */
    void updateFileViaManifest(JSONObject manifestEntry) throws MiddlewareException2 {
        startTime = System.nanoTime();
        logTagged(logTag, "Updaing file via manifest " + manifestEntry);
        try {
            String filename = manifestEntry.getString("filename");
            String dest = manifestEntry.getString("dest");
            String outpath;

            if(manifestEntry.getBoolean("local")){
                logTagged(logTag, "Local file " + dest);
                updateFile(filename, dest, true);
            } else {
                logTagged(logTag, "Remote file - " + dest);
                outpath = resolvePath(filename);
                logTagged(logTag, "Outpath - " + outpath);
                updateFile(outpath, dest, false);
            }

        } catch (JSONException e) {
            throw new MiddlewareException2(ErrorCode.FORMATTING_EXCEPTION, "JSONException caught in updateFileViaManifest()", e);
        }

    }

    //starts file upload while loop for chunks of the active file
    void updateFilesFromManifest(ArrayList<JSONObject> manifestEntries) throws MiddlewareException2 {
        logTagged(logTag, "updateFilesFromManifestEntries called");
        logTagged(logTag, "Updating stems..");
        MiddlewareState.maniStemsWritten = new ArrayList<JSONObject>();
        // The head entry is removed only after it succeeds, so the caller's list shrinks as files
        // finish and a failed entry stays at index 0. The loop goes on only while
        // MiddlewareState.isConnectedAndReady is true; updateFile sets it for plain files, but for
        // .CAP or .zip files something else must set it before the next entry runs.
        do {
            // Once onRebootHappening sets this flag, each pass sleeps two seconds before it
            // handles the head entry.
            if(MiddlewareState.updaterWaitForReboot){
                try {
                    Thread.sleep(2000);
                    logTagged(logTag, "Updater is waiting for reboot");
                } catch (InterruptedException e) {
                    if (Thread.interrupted()) {
                        logTagged(logTag, "updateFilesFromManifestEntriesThread Interrupred");
                    }
                    handleException(new MiddlewareException2(ErrorCode.UPDATE_FAILED, "MP200 uploader thread was interrupted", e));
                }
            }
            if (manifestEntries != null && manifestEntries.size() > 0) {
                JSONObject entry = manifestEntries.get(0);
                try{
                    updateFileViaManifest(entry);
                    // The entry is recorded in the device config JSON only when that JSON has been
                    // loaded.
                    if(MiddlewareState.mp200ConfigJson != null){
                        updateCastlesConfig(entry);
                    }
                    manifestEntries.remove(0);
                    logTagged(logTag, "-------FINISHED UPLOADING FILE-------");
                }
                catch (MiddlewareException2 e) {
                    logTagged(logTag, "Exception after uploading " + e.getErrorCode().toString());
                    MiddlewareState.isConnectedAndReady = false;
                    handleException(e);
                    return;
                }
            }
        }
        while(manifestEntries != null && manifestEntries.size() > 0 && MiddlewareState.isConnectedAndReady);

        logTagged(logTag, "Fell out of while UEM_Singleton.isConnectedAndReady, " + MiddlewareState.isConnectedAndReady);
        logTagged(logTag, "Mani Stems size = " + manifestEntries);
        // Reached when all entries are done or the ready flag drops; it marks updating as finished
        // and tells later checks to skip the update step.
        MiddlewareState.isUpdating = false;
        MiddlewareState.skipUpdateCheck = true;

        if(MiddlewareState.activeConfig != null){
            writeActiveConfig();
        }
        // onReady fires right away; the config write started above runs on its own thread and may
        // finish later.
        progressReporter.onReady();


    }

    /**
     * Writes the active config as JSON to userterminalconfig.json in filesDir on a background
     * thread; a failed write is only logged.
     */
    protected void writeActiveConfig() {
        Thread wrt = new Thread(){
            public void run(){
                try {
                    writeFile(MiddlewareState.filesDir, "userterminalconfig.json", MiddlewareState.activeConfig.toJson().toString());
                } catch (MiddlewareException2 e) {
                    logDebug("FAILED to write active config: " + e.getDevReason());
                }
            }
        };
        wrt.start();
    }

    //format device info from castles mp200 and places into a hashmap
    void parseDeviceInfo(String deviceInfo) {

        // Splits a hex string by fixed widths: 16, 32, 32, 16 and 16 hex characters (8, 16, 16, 8
        // and 8 bytes) for vendor, product, serial, hardware version and software version, then 2
        // each for state and battery, and 32 for misc, 148 characters in all. A shorter input
        // throws StringIndexOutOfBoundsException. Each "00" substring is removed from every field
        // before conversion.
        int i = 0, j = i + 16;
        String vendorID = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 32;
        String productID = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 32;
        String serialNumber = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 16;
        String hwVersion = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 16;
        String swVersion = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 2;
        String deviceState = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 2;
        String battLevel = deviceInfo.substring(i, j).replaceAll("00", "");
        i = j;
        j = j + 32;
        String misc = deviceInfo.substring(i, j).replaceAll("00", "");
        //write to map

        HashMap<String, String> configMap = new HashMap<String, String>();
        configMap.put("vendorID", HexDump.hexToAsciiOnly(vendorID));
        configMap.put("productID", HexDump.hexToAsciiOnly(productID));
        configMap.put("serialNum", HexDump.hexToAsciiOnly(serialNumber));
        configMap.put("hwVersion", HexDump.hexToAsciiOnly(hwVersion));
        configMap.put("swVersion", HexDump.hexToAsciiOnly(swVersion));
        // The state byte stays as hex text; the other fields are converted to ASCII.
        configMap.put("deviceState", deviceState);
        configMap.put("batteryLevel", HexDump.hexToAsciiOnly(battLevel)+"");
        configMap.put("misc", HexDump.hexToAsciiOnly(misc));

        // Merged after the parsed fields, so a KSN key equal to a parsed key replaces that value.
        if(MiddlewareState.ksnInfo != null)
            configMap.putAll(MiddlewareState.ksnInfo);

        //remove misc key from final map as it does not have human readable context
        if(configMap.containsKey("misc"))
            configMap.remove("misc");

        //debugging device information
        for (String s : configMap.keySet()) {
            logTagged(logTag, "Key = " + s + " | Value = " + configMap.get(s));
        }
        // Replaces the shared device-info map that getDeviceInfo returns and that writeOk reads
        // swVersion from.
        MiddlewareState.deviceInfo = configMap;

    }

    /**
     * Holds waitLock while sending, so a notifyWaitLock from another thread cannot run between the
     * send and the wait; wait releases the lock until a notify arrives. During KSN reads it
     * returns right after sending, and getKsnInfo waits on ksnLock instead.
     */
    void sendCommand(final byte[] command){
        synchronized (waitLock) {
        //tell the reader class to write to the device using the given command
        events.onSendBytes(command);

        //after we tell the reader to write, lock up untill we get a notification from the reader that the byte has been received
        if (!waitingKsn){
            logInfoTagged(logTag, "Not Waiting KSN");
            waitForAck();
        }
        }
    }

    /**
     * Works like updateFile but takes an in-memory array and writes it to the device file named
     * filename. It does no validation and hands errors to handleException rather than throwing
     * them.
     */
    public void uploadFile(String filename, byte[] rawData){
        logInfoTagged(logTag, "-Uploading file: " + filename);

        int totalBytesSent = 0;
        boolean readingInput = true;
        int bytesRead;
        startTime = System.nanoTime();
        try{
            InputStream _emvInputStream;
            _emvInputStream = new ByteArrayInputStream(rawData);
            totalBytes = rawData.length;

            // The select frame waits for its ack before any data is sent.
            selectFile(filename, false);
            logDebugTagged(logTag, "Write bytes ok?");
            int readsize = 0x400; //1024

            byte[] buffer = new byte[readsize];
            int position = 0;
            Arrays.fill(buffer, (byte) 0);
            //Reading section of file and placing in buffer
            logTagged(logTag, "Entering while loop of updateTheFiles()");
            while (readingInput){
                bytesRead = _emvInputStream.read(buffer, 0, readsize);
                if(bytesRead <= readsize){
                    readingInput = bytesRead  > 0;
                    if(readingInput){
                        logTagged(logTag, "reading");

                        byte[] chunk = Arrays.copyOf(buffer, bytesRead);
                        // The position field is the first four of six hex digits, which is the
                        // offset in 256-byte units: offset 1024 gives "000400", cut to "0004".
                        String hexBytesWrittenSoFar = String.format("%06X", position);
                        hexBytesWrittenSoFar = hexBytesWrittenSoFar.substring(0, 4);
                        HexUtils.toHex(chunk).length();
                        //build the write command to send to the MP200
                        byte[] command = EmvCommandBuilder.buildWriteFile(chunk, hexBytesWrittenSoFar);

                        logInfoTagged(logTag, "Command to Write: " + HexUtils.toHex(command));
                        position += bytesRead;
                        totalBytesSent += bytesRead;

                        // Example: a 3000-byte source goes out as 1024, 1024 and 952 bytes,
                        // reporting about 34.1, 68.3 and 100 percent.
                        progressReporter.onProgress("Update in progress",
                                "Updating " + filename + ".\n" +
                                ".\n" +
                                "Please do not disconnect or power off the device", (float)totalBytesSent/(float)totalBytes*100);
                        // Blocks until this write is acknowledged, so the next read starts only
                        // after the device accepts the chunk.
                        sendCommand(command);
                    }
                }
                else {
                    //if this happens, there is an error with the EMV byte reader
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    break;
                }
            }
            //end while loop
            closeComms();
            logInfoTagged(logTag, "Finished uploading file " + filename);
            progressReporter.onProgress("Updating", "Finished uploading file, cleaning up.", -2);
        }
        catch (IOException e){
            handleException(new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles", e));
        } catch (MiddlewareException2 e) {
            handleException(e);
        }
    }

    /**
     * Also synchronized on this, so the object's monitor stays held while sendCommand waits for
     * the ack.
     */
    private synchronized void selectFile(String filename, boolean chunkSizeSmall){
        byte[] command = EmvCommandBuilder.buildSelectFile(filename, chunkSizeSmall);
        logTagged(logTag, "Writing Select File Command! " + new String(command));
        sendCommand(command);
    }

    /**
     * Downloads a device file as hex text. It resets the download state, selects the file, then
     * requests chunks from the last reported offset until onChunkReceived sees a short chunk or
     * the connection drops. Each request blocks in sendCommand until it is acknowledged.
     */
    String getFileFromMp200(String fileKey) throws MiddlewareException2 {
        logTagged(logTag, "-----------getFileFromMP200 called " + fileKey);
        offset = 0;
        fileComplete = false;
        receivedData = "";
        currentFile = fileKey;
        selectFile(fileKey, false);


            logDebug("Got response.. wait lock finished");
            //test if we have finished writing to file
            while(!fileComplete && MiddlewareState.isConnected) {
                logDebugTagged(logTag, "-------------FileWrite not complete");
                logDebugTagged(logTag, "Unlocked, getting more bytes");
                requestChunk(offset, chunkSize);
            }
            // A disconnect ends the loop with an exception instead of returning partial data.
            if(!MiddlewareState.isConnected){
                throw new MiddlewareException2(ErrorCode.NOT_CONNECTED, "Disconnected while downloading a file from the MP200");
            }
            logDebugTagged(logTag, "File download complete");

            return receivedData;
    }


    /**
     * Routes a device reply by its flags, in this order of priority: KSN read, device info, MD5,
     * then file download.
     */
    @Override
    public void onChunkReceived(int offset, String deviceData, boolean success){
        logInfoTagged(logTag, "onChunkReceived: " + deviceData);
        //make sure we're not expecting a read
        if(waitingKsn){
            logDebugTagged(logTag, "Waiting on KSN");

            // Replies are named by the order they arrive in; after the fourth the index wraps to 0
            // and KSN mode ends, so later replies go to the other branches.
            ksnInfo.put(ksnTypes[ksnIndex++], deviceData);
            if(ksnIndex == 4){
                ksnIndex = 0;
                waitingKsn = false;
            }

            // Wakes getKsnInfo so it sends the next status command.
            synchronized (ksnLock) {
                ksnLock.notify();
            }
            if(ksnInfo != null)
                logInfoTagged(logTag, "KSN Info = " + new JSONObject(ksnInfo));

            return;
        }
        else logInfo("Not Waiting KSN");

        if(this.waitingDeviceInfo){
            logInfo("Waiting Device Info");
            waitingDeviceInfo = false;
            parseDeviceInfo(deviceData);
            notifyWaitLock();
        }
        else if (MiddlewareState.waitingForMd5){
            logInfo("Waiting MD5");
            MiddlewareState.waitingForMd5 = false;
            storeMd5(deviceData);
            notifyWaitLock();
        }
        else {
            receivedData += deviceData;

            // The next request in getFileFromMp200 starts from the offset passed in here, not from
            // a running total kept in this class.
            this.offset = offset;
            // deviceData is hex, two characters per byte. With chunkSize 4096, a reply of 8192
            // characters is a full chunk and another is requested. A reply of 2000 characters
            // (1000 bytes) is short, so the close frame is sent and the download ends.
            if (chunkSize > (deviceData.length() / 2)) {
                byte[] eom = HexUtils.xorChecksum(new byte[]{(byte) 164, 0});
                sendCommand(new byte[]{0, 3, (byte) 164, 0, eom[0]});
                fileComplete = true;
            }

        }
    }

    /**
     * Pairs the reply with the oldest pending file name, so replies must come in request order; an
     * empty pending list throws IndexOutOfBoundsException.
     */
    private void storeMd5(String md5) {
        String settings = MiddlewareState.md5RequestedFiles.remove(0);
        MiddlewareState.deviceMd5s.put(settings, md5);
        logInfo("Received MD5 for " + settings + " : " + md5);
    }

    /**
     * Builds a read frame: 00 06, then a five-byte payload of A2, the four-digit position field
     * (offset in 256-byte units) and a two-byte length, then an XOR checksum of that payload.
     * Example: offset 4096 and length 4096 give payload A2 00 10 10 00, so the frame is 00 06 A2
     * 00 10 10 00 followed by the checksum.
     */
    private void requestChunk(int bytesWrittenSoFar, int numberOfBytesToRead){
        String command1and2 = "A2";//command to read
        String hexBytesWrittenSoFar = String.format("%06X", bytesWrittenSoFar);
        hexBytesWrittenSoFar = hexBytesWrittenSoFar.substring(0, 4);
        String hexNumberOfBytesToRead = String.format("%04X", numberOfBytesToRead);

        String requestQuery = command1and2 + hexBytesWrittenSoFar + hexNumberOfBytesToRead;
        byte[] command20x22 = HexUtils.hexToBytes(requestQuery);
        //request is prefixed with 00 06 and followed by its checksum byte
        byte[] eot = HexUtils.xorChecksum(command20x22);

        try {
            //combing all these byte arrays into one array
            ArrayList<byte[]> pieces = new ArrayList<byte[]>(Arrays.asList(new byte[][]{
                    {0, 6}, command20x22}
            ));
            byte[] com0023 = HexUtils.concatChecked(pieces);
            pieces = new ArrayList<byte[]>(Arrays.asList(new byte[][]{
                    com0023, eot}
            ));
            byte[] com0023eot0x22 = HexUtils.concatChecked(pieces);
            sendCommand(com0023eot0x22);
        } catch (IOException e) {
            logTagged(logTag, e.getMessage());
            byte[] eom = HexUtils.xorChecksum(new byte[]{(byte) 164, 0});
            sendCommand(new byte[]{0, 3, (byte) 164, 0, eom[0]});
        }
    }

    /**
     * Uploads a local file to the device file dest in 1024-byte write frames, each one
     * acknowledged before the next, then sends the close frame. Paths containing ".CAP" or ".zip"
     * (case-sensitive) are then validated, and other paths mark the device ready. The local file
     * is deleted afterwards unless an IOException is thrown.
     */
    void updateFile(String path, String dest, boolean unzip) throws MiddlewareException2 {
        logTagged(logTag, "UpdateTheFiles + isassets = " + unzip);
        String tmpPath[] = path.split("/");
        logTagged(logTag, "-Uploading file: " + tmpPath[tmpPath.length - 1] + " as " + dest);

        String filename = displayName(path);

        int totalBytesSent = 0;
        boolean readingInput = true;
        int bytesRead;
        File terminalDir = new File(MiddlewareState.filesDir);
        logTagged(logTag, "Directory = " + terminalDir);
        logTagged(logTag, "Filename = " + path);

        File file = new File(path);
        startTime = System.nanoTime();
        try{
            InputStream _emvInputStream;
            // For a missing file, length() returns 0 and the stream constructor throws
            // FileNotFoundException, which becomes GENERAL_IO_EXCEPTION below.
            totalBytes = file.length();
            _emvInputStream = new FileInputStream(file);
            selectFile(dest, false);
            logDebugTagged(logTag, "Write bytes ok?");
            int readsize = 0x400; //1024

            byte[] buffer = new byte[readsize];
            int position = 0;
            Arrays.fill(buffer, (byte) 0);
            //Reading section of file and placing in buffer
            logTagged(logTag, "Entering while loop of updateTheFiles()");
            while (readingInput){
                // read returns -1 at the end of the stream, which ends the loop; an empty file
                // sends no write frames but is still closed.
                bytesRead = _emvInputStream.read(buffer, 0, readsize);
                if(bytesRead <= readsize){
                    readingInput = bytesRead  > 0;
                    if(readingInput){
                        logTagged(logTag, "reading");

                        byte[] chunk = Arrays.copyOf(buffer, bytesRead);
                        // Same position encoding as uploadFile: offsets 0, 1024 and 2048 give
                        // "0000", "0004" and "0008".
                        String hexBytesWrittenSoFar = String.format("%06X", position);
                        hexBytesWrittenSoFar = hexBytesWrittenSoFar.substring(0, 4);
                        HexUtils.toHex(chunk).length();
                        //build the write command to send to the MP200
                        byte[] command = EmvCommandBuilder.buildWriteFile(chunk, hexBytesWrittenSoFar);

                        logInfoTagged(logTag, "Command to Write: " + HexUtils.toHex(command));
                        position += bytesRead;
                        totalBytesSent += bytesRead;

                        progressReporter.onProgress("Update in progress",
                                "Updating " + filename + ".\n" +
                                ".\n" +
                                "Please do not disconnect or power off the device", (float)totalBytesSent/(float)totalBytes*100);

                        sendCommand(command);
                    }
                }
                else {
                    //if this happens, there is an error with the EMV byte reader
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    logTagged(logTag, "WE HAVE A PROBLEM!!");
                    break;
                }
            }
            //end while loop
            closeComms();
            logTagged(logTag, "Finished uploading file");
            progressReporter.onProgress("Updating", "Finished uploading file, cleaning up.", -2);

            logTagged(logTag, path + " = filename =  " + path);
            // Validation runs after the close frame and waits for the device's acks through
            // writeOk.
            if(path.contains(".CAP") || path.contains(".zip")){
                logTagged(logTag, "Cap and Zip files must be validated");
                validateFile();
            }
            else{
                logTagged(logTag, "Not a CAP file");
                MiddlewareState.isConnectedAndReady = true;
            }
            file.delete();

        }
        catch (IOException e){
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles", e);
        }

    }
    /**
     * Sets validating so that writeOk expects one or two acks, depending on the firmware, before
     * it releases the wait.
     */
    void validateFile(){

        validating = true;
        MiddlewareState.isUpdating = true;
        logTagged(logTag, "Validating file");

        //Castles validation command
        byte[] com0023eot0x22 = {0, 2, (byte) 0xA5, (byte) 0xA5};

        progressReporter.onProgress("Updating", "Validating the uploaded file, please wait.", -2);
        sendCommand(com0023eot0x22);
    }

    /**
     * Sends 00 03 A4 00 and its XOR checksum; onChunkReceived sends the same frame to end a
     * download.
     */
    void closeComms(){
        logTagged(logTag, "Closing Comms");
        byte[] eom = HexUtils.xorChecksum(new byte[]{(byte) 164, 0});
        byte[] com0023eot0x22 = {0, 3, (byte) 164, 0, eom[0]};


        progressReporter.onProgress("Updating", "Waiting for MP200 to validate file", 1);

        sendCommand(com0023eot0x22);
    }

    /**
     * Reads the required "configkey"; without it the entry is logged and skipped. The stored value
     * is the text before the first dot: for example, filename "emv_tipadj.cfg" sets tipAdjust to
     * true and stores "emv_tipadj" under the config key.
     */
    void updateCastlesConfig(JSONObject entry){
        logTagged(logTag, "Updating Castles Config");
        try {
            String manifestKey = "";
            String manifestName = "";
            String configKey = entry.getString("configkey");
            manifestKey = configKey;
            manifestName = entry.getString("filename");
            if(manifestName.contains("tipadj")){
                MiddlewareState.mp200ConfigJson.put("tipAdjust", true);
            }
            if(manifestName.contains("allcvm")){
                MiddlewareState.mp200ConfigJson.put("allcvm", true);
            }
            MiddlewareState.mp200ConfigJson.put(manifestKey, manifestName.split("\\.")[0]);
            logTagged(logTag, "Updated user config.." + MiddlewareState.mp200ConfigJson.toString());
        } catch (JSONException e) {
            logTagged(logTag, "Config Key does not exist for " + entry.toString());
        }
    }

    /**
     * notifyAll wakes every thread waiting on the shared lock, not just one.
     */
    void notifyWaitLock() {
        synchronized (waitLock) {
            logInfo("Waitlock notified");
            waitLock.notifyAll();
        }
    }

    /**
     * Returns after one notify or after an interrupt, and callers cannot tell which one happened.
     */
    void waitForAck() {
        logInfo("waitLock() called");
        synchronized (waitLock) {
            try {
                logDebugTagged(logTag, "trying wait");
                    waitLock.wait();
            } catch (InterruptedException e) {
                if (Thread.interrupted()) {
                    return;
                }
            }
        }
    }

    /**
     * Implemented method of UpdateCallback, but is unrelated to updating (ACK processing)
     */
    @Override
    public void writeOk(boolean didWriteSucceed) {
        // A good ack releases the waiting sender. On firmware whose swVersion is 16082641 or
        // higher, one ack is enough. On older or unknown firmware, validation needs two acks,
        // counted in okWriteCount, while other writes need one.
        if(didWriteSucceed){
            if(waitingKsn){
                notifyWaitLock();
            } else {
                // swVersion is parsed with Integer.parseInt, so a value that is not a number
                // throws NumberFormatException here.
                if(MiddlewareState.deviceInfo != null && MiddlewareState.deviceInfo.containsKey("swVersion") && Integer.parseInt(MiddlewareState.deviceInfo.get("swVersion")) >= 16082641){ //no 2nd ack on newer firmwares
                    if(validating){
                        logDebugTagged(logTag, "OKwriteCount = " + okWriteCount);
                        validating = false;
                        notifyWaitLock();
                    }
                    else{
                        notifyWaitLock();
                    }
                }else
                    if(validating){
                        logDebugTagged(logTag, "OKwriteCount = " + okWriteCount);

                        switch (okWriteCount) {
                            case 0:
                                //GOT an Okay to write, so increment that
                                okWriteCount++;
                                logDebugTagged(logTag, "Waiting for 2nd ACK");
                                break;
                            case 1:
                                logDebugTagged(logTag, "Got 2nd ACK.. OK to proceed");
                                okWriteCount = 0;
                                validating = false;
                                notifyWaitLock();
                                break;
                            default:
                                notifyWaitLock();
                                break;
                        }
                    }
                    else{
                        notifyWaitLock();
                    }
            }
        } else {
            // A failed write while user_config.txt is current is taken to mean the file is absent
            // and ends that download; any other failure cancels the update.
            logTagged(logTag, "Write not ok, onFile: " + currentFile);
            if(currentFile != null && currentFile.equals("user_config.txt")){
                logDebugTagged(logTag, "MP200 config file not found on device");
                fileComplete = true;
            }
            else {
                onCancelUpdate();
            }
        }
    }

    /**
     * Implemented method of UpdateCallback
     */
    @Override
    public void onInvalidFile() {
        // Acts only while an MD5 is awaited. If paused, the update is cancelled; otherwise the
        // newest pending file gets "NONE" as its MD5 and the waiter is released.
        logDebugTagged(logTag, "=====================onInvalidFile");

        if(!MiddlewareState.waitingForMd5){
            return;
        }

        if(MiddlewareState.paused){
            logDebugTagged(logTag, "invalidCommandWhileWaitingMD5, cancelling update");
            MiddlewareState.paused = false;
            onCancelUpdate();
        } else {
            String fileSkipped = MiddlewareState.md5RequestedFiles.remove(MiddlewareState.md5RequestedFiles.size() - 1);
            logDebugTagged(logTag, "File skipped: " + fileSkipped);

            logDebugTagged(logTag, "Adding file to list to download..");
            MiddlewareState.deviceMd5s.put(fileSkipped, "NONE");
            notifyWaitLock();
        }
    }

    /**
     * Implemented method of UpdateCallback
     */
    @Override
    public void onRebootHappening() {
        // Makes each pass of updateFilesFromManifest sleep for two seconds.
        MiddlewareState.updaterWaitForReboot = true;
        progressReporter.onProgress("Updating", "MP200 will now reboot. Please wait.", -3);
    }

    /**
     * Implemented method of UpdateCallback
     */
    @Override
    public void onCancelUpdate() {
        // Turns EMV off, marks the task cancelled and releases any sender waiting for an ack.
        MiddlewareState.emvEnabled = false;
        cancelled = true;
        logDebugTagged(logTag, "=====================onCancelUpdate");
        notifyWaitLock();
    }

    final Object ksnLock = new Object();
    /**
     * Sends four status commands one at a time, each inside ksnLock, so a notify for the reply
     * coming from another thread cannot arrive before the wait begins. It returns this instance's
     * map, not MiddlewareState.ksnInfo. An interrupt is printed and the loop moves on to the next
     * command.
     */
    public Object getKsnInfo(){
        waitingKsn = true;
        logDebugTagged(logTag, "getKSNInfo called");

        byte[] commands = {0x1a, 0x1b, 0x1c, 0x1d};
        int i = 0;
        for (byte command : commands) {
            logDebugTagged(logTag, "Getting KSN " + i++);
            synchronized (ksnLock) {
                sendCommand(EmvCommandBuilder.buildStatusCommand(command));
                try {
                    ksnLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return ksnInfo;
    }


    //this.waitingDeviceInfo is set to true if waiting for device parameters
    Object getDeviceInfo(){
        // The flag makes onChunkReceived parse the reply; the method returns whatever
        // MiddlewareState.deviceInfo holds once the send's wait ends.
        waitingDeviceInfo = true;
        readDeviceInfo();
        return MiddlewareState.deviceInfo;
    }

    void readDeviceInfo(){
        logDebug("readDeviceInfo() called");
        sendCommand(EmvCommandBuilder.emptyBody());
    }
}
