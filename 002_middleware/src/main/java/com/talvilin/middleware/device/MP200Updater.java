/*
 * Drives file transfers with an MP200 device over a command and acknowledgement exchange. Outgoing
 * bytes go through sendCommand, which hands them to the status handler and then, unless a KSN read
 * is in progress, blocks on the shared SdkState lock until a callback calls notifyWaitLock.
 * Uploads take manifest entries one at a time: select the target file, write 1024-byte chunks,
 * close, and validate CAP or zip files. Downloads select a file and issue read commands until a
 * short chunk arrives. The same onStepProgress callback also routes KSN and device-info replies,
 * chosen by the waitingForKsn and deviceInfoRequested flags.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class MP200Updater extends UpdateManager implements UpdateListener {

	final String tag2 = MP200Updater.class.getSimpleName();

	/**
	 * This is the same object as SdkState.lock, so a notify here wakes one thread waiting on that
	 * object anywhere in the SDK.
	 */
	final Object waitLock = SdkState.lock;

	/**
	 * Offset last reported by the device in onStepProgress; the download loop requests the next
	 * chunk from here.
	 */
	int chunkOffset = 0;
	boolean downloadComplete = false;
	String responseBuffer = "";
	/**
	 * Bytes requested per read; a reply carrying fewer bytes than this ends the download.
	 */
	int chunkSize = 4096;
	private String currentFileName;
	private boolean validating = false;

	/**
	 * Byte length of the file being uploaded, used as the divisor for the progress percentage.
	 */
	private float fileLength = -1;
	private long startTimeNanos;
	
	MP200Updater(TransactionListener settings, DeviceEvents listener) {
		super(settings, listener);
		// Registers this instance as its own listener, so the acknowledgement callbacks below
		// arrive here.
		setListener(this);
	}

	void performTermUpdate(ArrayList<JSONObject> manifestEntriesToUpdate, boolean isPatch)  {
		logWithTag(tag2, "doPerformTermUpdate() called");
		// A null or empty list completes immediately unless this is a patch; a patch with no
		// entries still goes through updateFilesFromManifestEntries, which then reaches its ready
		// path.
		if (!isPatch && (manifestEntriesToUpdate == null || manifestEntriesToUpdate.size() == 0)) {
			logError(tag2, "Update stems null or size list 0 - No updates left");
			settings.onComplete();
		} else {
			logWithTag(tag2, "Update stems found");
			if (manifestEntriesToUpdate != null) {
				for (JSONObject entry : manifestEntriesToUpdate) {
					logWithTag(tag2, "stem = " + entry);
				}
			}
			try {
				updateFilesFromManifestEntries(manifestEntriesToUpdate);
			} catch (ErrorCodeException e) {
				handleError(e);
			}
		}
	}

	/**
	 * Each entry needs string keys filename and dest and a boolean key local; a missing or
	 * mistyped key becomes FORMATTING_EXCEPTION. Local entries are uploaded from the filename path
	 * as given, while remote ones are first downloaded and the saved path is uploaded.
	 */
	void updateFileViaManifest2(JSONObject file) throws ErrorCodeException
	{
		startTimeNanos = System.nanoTime();
		logWithTag(tag2, "Updaing file via manifest " + file);
		boolean isLocal;
		String fileName;
		String destination;
		try {
			fileName = file.getString("filename");
			destination = file.getString("dest");
			isLocal = file.getBoolean("local");
			String fileToUpdate;
			if (isLocal) {
				logWithTag(tag2, "Local file " + destination);
				updateTheFiles2(fileName, destination, true);
			} else {
				logWithTag(tag2, "Remote file - " + destination);
				fileToUpdate = downloadAndSave(fileName);
				logWithTag(tag2, "Outpath - " + fileToUpdate);
				updateTheFiles2(fileToUpdate, destination, false);
			}
		} catch (JSONException e) {
			throw new ErrorCodeException(UpdateError.FORMATTING_EXCEPTION,
					"JSONException caught in updateFileViaManifest()", e);
		}

	}

	/**
	 * Consumes the list from the front. An entry is removed only after its upload and config
	 * update succeed, so after an error the failed entry stays at index 0. The first error marks
	 * the device not ready and returns without onReady. The loop goes on only while entries remain
	 * and SdkState.isConnectedAndReady is true, which updateTheFiles2 sets for files that need no
	 * validation.
	 */
	void updateFilesFromManifestEntries(ArrayList<JSONObject> manifestEntriesToUpdate) throws ErrorCodeException {
		logWithTag(tag2, "updateFilesFromManifestEntries called");
		logWithTag(tag2, "Updating stems..");
		SdkState.manifestEntriesWritten = new ArrayList<>();

		do {
			// While a reboot is pending, set by onCancelled and not cleared here, each pass sleeps
			// 2 seconds before handling the next entry.
			if (SdkState.updaterWaitForReboot) {
				try {
					Thread.sleep(2000);
					logWithTag(tag2, "Updater is waiting for reboot");
				} catch (InterruptedException e) {
					if (Thread.interrupted()) {
						logWithTag(tag2, "updateFilesFromManifestEntriesThread Interrupred");
					}
					handleError(new ErrorCodeException(UpdateError.UPDATE_FAILED,
							"MP200 uploader thread was interrupted", e));
				}
			}
			if(manifestEntriesToUpdate != null && !manifestEntriesToUpdate.isEmpty()) {
				JSONObject topOfFiles = manifestEntriesToUpdate.get(0);
				try {
					updateFileViaManifest2(topOfFiles);

					// The config mapping is recorded only when a user config object is already
					// loaded.
					if (SdkState.mp200ConfigJson != null) {
						updateCastlesConfig(topOfFiles);
					}
					manifestEntriesToUpdate.remove(0);
					logWithTag(tag2, "-------FINISHED UPLOADING FILE-------");
				} catch (ErrorCodeException e) {
					logWithTag(tag2, "Exception after uploading " + e.getErrorCode().toString());
					SdkState.isConnectedAndReady = false;
					handleError(e);
					return;
				}


			}
		} while(manifestEntriesToUpdate != null &&
				manifestEntriesToUpdate.size() > 0 && SdkState.isConnectedAndReady);

		logWithTag(tag2, "Fell out of while UEM_Singleton.isConnectedAndReady, " +
				SdkState.isConnectedAndReady);
		logWithTag(tag2, "Mani Stems size = " + manifestEntriesToUpdate);
		// On the normal exit path, updating is marked over and later update checks are skipped.
		// The active terminal config, if present, is written on its own thread while onReady is
		// signalled.
		SdkState.isUpdating = false;
		SdkState.skipUpdateCheck = true;
		if(SdkState.terminalConfig != null) startConfigWrite();
		settings.onReady();
	}

	private void startConfigWrite() {
		new ConfigWriteThread(this).start();
	}

	void parseDeviceInfo(String response) {
		// Fixed-width hex fields; "00" padding is stripped from each
		int subStrProgress = 0;

		// Widths are in hex characters: 16, 32, 32, 16, 16, 2, 2 and 32, which is 148 in total.
		// Vendor is characters 0-15, product 16-47, serial 48-79, hw 80-95, sw 96-111, state
		// 112-113, battery 114-115 and misc 116-147; a response shorter than 148 characters throws
		// StringIndexOutOfBoundsException.
		String vendor = response.substring(subStrProgress, subStrProgress += 16).replaceAll("00", "");
		String product = response.substring(subStrProgress, subStrProgress += 32).replaceAll("00", "");
		String serialNum = response.substring(subStrProgress, subStrProgress += 32).replaceAll("00", "");
		String hw = response.substring(subStrProgress, subStrProgress += 16).replaceAll("00", "");
		String sw = response.substring(subStrProgress, subStrProgress += 16).replaceAll("00", "");
		String state = response.substring(subStrProgress, subStrProgress += 2).replaceAll("00", "");
		String battery = response.substring(subStrProgress, subStrProgress += 2).replaceAll("00", "");
		String misc = response.substring(subStrProgress, subStrProgress += 32).replaceAll("00", "");


		HashMap<String, String> map = new HashMap<String, String>();
		map.put("vendorID", HexDump.hexToAsciiOnly(vendor));
		map.put("productID", HexDump.hexToAsciiOnly(product));
		map.put("serialNum", HexDump.hexToAsciiOnly(serialNum));
		map.put("hwVersion", HexDump.hexToAsciiOnly(hw));
		map.put("swVersion", HexDump.hexToAsciiOnly(sw));
		// The device state is kept as raw hex; every other field is converted to ASCII.
		map.put("deviceState", state);
		map.put("batteryLevel", HexDump.hexToAsciiOnly(battery) + "");
		map.put("misc", HexDump.hexToAsciiOnly(misc));
		if (SdkState.ksnInfo != null) {
			// KSN entries are merged last, so any KSN key that matches a device field replaces
			// that field's value.
			map.putAll(SdkState.ksnInfo);
		}
		map.remove("misc");
		for(String key: map.keySet()) {
			logWithTag(tag2, "Key = " + key + " | Value = " + map.get(key));
		}
		// getDeviceInfo returns the map published here once the reply has been parsed.
		SdkState.deviceInfo = map;
	}

	void sendCommand(byte[] payload){
		logError(tag2, "deviceInterface = null?" + statusHandler);
		statusHandler.onBytesSent(payload);
		// During a KSN read the caller waits on ksnLock instead, so this does not also block on
		// waitLock.
		if(!waitingForKsn) {
			logError(tag2, "Waiting KSN");
			waitForLock();
		}
	}

	private synchronized void sendSelectFile(String fileName, boolean selectFlag) {
		byte[] command = PaymentMessageBuilder.selectFile(fileName, selectFlag);
		logWithTag(tag2, "Writing Select File Command! " + new String(command));
		sendCommand(command);
	}

	/**
	 * Resets the download state, selects the file, then repeatedly requests chunkSize bytes from
	 * the offset last reported by onStepProgress until a short chunk sets downloadComplete. A
	 * failed select of user_config.txt also sets that flag, leaving the buffer empty.
	 */
	String getFileFromMp200(String filename) {
		logWithTag(tag2, "-----------getFileFromMP200 called " + filename);
		chunkOffset = 0;
		downloadComplete = false;
		responseBuffer = "";
		currentFileName = filename;
		sendSelectFile(filename, false);
		logError("Got response.. wait lock finished");
		while (!downloadComplete) {
			logInfo(tag2, "-------------FileWrite not complete");
			logInfo(tag2, "Unlocked, getting more bytes");
			sendReadCommand(chunkOffset, chunkSize);
		}
		logInfo(tag2, "File download complete");
		return responseBuffer;
	}


	@Override
	public void onStepProgress(int chunkOffset, String chunk, boolean reverseBytes) {
		logError(tag2, "onChunkReceived: " + chunk);

		if (waitingForKsn) {
			logInfo(tag2, "Waiting on KSN");
			// Replies are named in arrival order from ksnTypeNames; after the fourth, the index
			// resets and KSN mode ends, so sendCommand blocks again.
			ksnInfoMap.put(ksnTypeNames[ksnIndex++], chunk);
			if (ksnIndex == 4) {
				ksnIndex = 0;
				waitingForKsn = false;
			}
			// ksnReceived is set under the lock so getKsnInfo still sees a reply that arrives
			// before it starts waiting.
			synchronized (ksnLock) {
				ksnReceived = true;
				ksnLock.notify();

			}
			if(ksnInfoMap != null) {
				logError(tag2, "KSN Info = " + new JSONObject(ksnInfoMap));
			}
		} else if(deviceInfoRequested) {
			parseDeviceInfo(chunk);
			notifyWaitLock();
		} else {
			// Chunks arrive as hex strings, so the buffer accumulates hex, not raw bytes.
			responseBuffer += chunk;
			this.chunkOffset = chunkOffset;
			// A chunk shorter than requested is the last one
			if (chunkSize > chunk.length() / 2) {
				// The chunk is hex, so length/2 is its byte count: 8192 characters is 4096 bytes
				// and continues, while 1000 characters is 500 bytes, which is less than 4096 and
				// ends the download. The close command 00 03 A4 00 plus the XOR of A4 00 is then
				// sent.
				byte[] complete = HexUtils.xorChecksum(new byte[]{(byte) 0xA4, 0x00});
				sendCommand(new byte[]{0x00, 0x03, (byte) 0xA4, 0x00, complete[0]});
				downloadComplete = true;
			}

		}
	}

	private void sendReadCommand(int cofs, final int clen){
		String readCommandCode = "A2";
		// The offset is formatted as six hex digits and only the first four are kept. For example,
		// offset 8192 gives 002000, then 0020; a length of 4096 gives 1000.
		String cofsFroHex = String.format("%06X", cofs).substring(0, 4);

		String clenToHex = String.format("%04X", clen);

		String payload = readCommandCode + cofsFroHex + clenToHex;
		byte[] payloadBytes = HexUtils.hexToBytes(payload);

		byte[] checksum = HexUtils.xorChecksum(payloadBytes);
		try {
			byte[] tagByte = new byte[]{0x00, 0x06};
			// The frame is 00 06, then A2, offset and length, then the XOR checksum of that
			// payload. If concatenation throws, the close command is sent instead of a read.
			byte[] message  = HexUtils.concatBytes(new ArrayList<>(Arrays.asList(tagByte, payloadBytes)));
			sendCommand(HexUtils.concatChecked(new ArrayList<>(Arrays.asList(message, checksum))));
		} catch(IOException e) {
			logWithTag(tag2, e.getMessage());
			byte[] complete = HexUtils.xorChecksum(new byte[]{(byte) 0xA4, 0x00});
			sendCommand(new byte[]{0x00, 0x03, (byte) 0xA4, 0x00, complete[0]});

		}
	}

	/**
	 * Uploads inLocation to outLocation on the device. It selects the target, then sends 1024-byte
	 * chunks through writeFile2 with the running byte offset, each send waiting for its
	 * acknowledgement. Afterwards it closes comms, validates .CAP or .zip paths (matched anywhere
	 * in the string) or else marks the device ready, and deletes the local file.
	 */
	void updateTheFiles2(String inLocation, String outLocation, boolean isLocalFile) throws ErrorCodeException {
		logWithTag(tag2, "UpdateTheFiles + isassets = " + isLocalFile);


		String[] array = inLocation.split("/");
		String filenamePlain = array[array.length - 1];
		logWithTag(tag2, "-Uploading file: " + filenamePlain + " as " + outLocation);
		String graceful = describeFile(inLocation);
		File fileLocation = new File(SdkState.filesDir);
		logWithTag(tag2, "Directory = " + fileLocation);
		logWithTag(tag2, "Filename = " + inLocation);
		File incomingFile = new File(inLocation);
		startTimeNanos = System.nanoTime();
		try {
			fileLength = incomingFile.length();
			byte[] out1;
			InputStream in = new FileInputStream(incomingFile);
			sendSelectFile(outLocation, false);
			logInfo(tag2, "Write bytes ok?");
			int reads = 1024;
			byte[] buffer = new byte[reads];
			Arrays.fill(buffer, (byte) 0x00); // reset the buffer
			int step = 0;
			int reachedFileEnd = 1;
			logWithTag(tag2, "Entering while loop of updateTheFiles()");
			int speed = 0;
			while (reachedFileEnd != 0) {
				int read = in.read(buffer, 0, reads);
				// read returns at most reads bytes, or -1 at end of stream; 0 or -1 ends the loop.
				if (read <= reads) {
					reachedFileEnd = read > 0 ? 1 : 0;
					if (reachedFileEnd != 0) {
						logWithTag(tag2, "reading");
						out1 = Arrays.copyOf(buffer, read);
						// The offset is encoded as in sendReadCommand: after 2048 bytes, 000800
						// becomes 0008.
						String offsetPre = String.format("%06X", step).substring(0,4);
						int uploadSize = HexUtils.toHex(out1).length();
						byte[] toWrite2 = PaymentMessageBuilder.writeFile2(out1, offsetPre);
						String toWrite = HexUtils.toHex(toWrite2);
						logError(tag2, "Command to Write: " + toWrite);
						step += read;
						speed += read;
						// The percentage is bytes sent over fileLength. For example, 1024 of 4096
						// bytes reports 25.0.
						settings.onProgress("Update in progress", "Updating " + graceful +
										".\n" +
										".\n" +
										"Please do not disconnect or power off the device",
								(((float) speed / fileLength) * 100));
						sendCommand(toWrite2);
					}
				} else {
					logWithTag(tag2, "WE HAVE A PROBLEM!!");
					logWithTag(tag2, "WE HAVE A PROBLEM!!");
					logWithTag(tag2, "WE HAVE A PROBLEM!!");
					logWithTag(tag2, "WE HAVE A PROBLEM!!");

					break;
				}
			}
			// Close comms, then validate if needed
			closeComms();
			logWithTag(tag2, "Finished uploading file");
			settings.onProgress("Updating", "Finished uploading file, cleaning up.", -2);
			logWithTag(tag2, inLocation + " = filename =  " + inLocation);
			if(inLocation.contains(".CAP") || inLocation.contains(".zip")) {
				logWithTag(tag2, "Cap and Zip files must be validated");
				validateFile();
			} else {
				logWithTag(tag2, "Not a CAP file");
				SdkState.isConnectedAndReady = true;
			}
			incomingFile.delete();
		} catch (IOException e) {
			// I/O failures while reading the local file surface as GENERAL_IO_EXCEPTION, which
			// stops the manifest loop.
			throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles",
					e);
		} catch (ErrorCodeException e) {
			throw e;
		}
	}

	/**
	 * Setting validating makes onUpdateResult wait for two OK acknowledgements before it releases
	 * the sendCommand wait.
	 */
	void validateFile() {
		validating = true;
		SdkState.isUpdating = true;
		logWithTag(tag2, "Validating file");
		byte[] filevalid = new byte[]{0x00, 0x02, (byte) 0xA5, (byte) 0xA5};
		settings.onProgress("Updating", "Validating the uploaded file, please wait.", -2);
		sendCommand(filevalid);
	}

	void closeComms() {
		logWithTag(tag2, "Closing Comms");
		// Close command: 00 03 A4 00 followed by the XOR checksum of A4 00, the same bytes used
		// when a download ends.
		byte[] complete = HexUtils.xorChecksum(new byte[]{(byte) 0xA4, 0x00});
		byte[] command = new byte[]{0x00, 0x03, (byte) 0xA4, 0x00, complete[0]};
		settings.onProgress("Updating", "Waiting for MP200 to validate file", 1);
		sendCommand(command);
	}

	/**
	 * Maps the entry's configkey to its filename up to the first dot. For example, filename
	 * abc.tipadj.bin with configkey k stores k = abc plus tipAdjust = true. An entry lacking
	 * configkey or filename is logged and skipped.
	 */
	void updateCastlesConfig(JSONObject file) {
		logWithTag(tag2, "Updating Castles Config");
		String name = null;
		try {
			name = file.getString("configkey");

			String filename = file.getString("filename");

			if (filename.contains("tipadj"))SdkState.mp200ConfigJson.put("tipAdjust", true);
			if (filename.contains("allcvm"))SdkState.mp200ConfigJson.put("allcvm", true);
			SdkState.mp200ConfigJson.put(name, filename.split("\\.")[0]);
			logWithTag(tag2, "Updated user config.." + SdkState.mp200ConfigJson.toString());
		}catch (JSONException e) {
			logWithTag(tag2, "Config Key does not exist for " + file.toString());
		}
	}

	/**
	 * This map is shared across calls and not cleared by getKsnInfo; each run overwrites the same
	 * four keys.
	 */
	HashMap ksnInfoMap = new HashMap();



	// saved position so we can know how to save ksn into map
	int ksnIndex = 0;
	String[] ksnTypeNames = {"DUKPT", "SRED", "DUKPT_DEFAULT", "DUKPT_MAC"};
	int okWriteCount = 0;//2 writes required

	/**
	 * notify wakes a single waiter, matching the one sender blocked in waitForLock.
	 */
	void notifyWaitLock() {
		synchronized (waitLock) {
			logInfo("Waitlock notified");
			waitLock.notify();
		}
	}
	/**
	 * An interruption is swallowed, and the caller returns as if the acknowledgement had arrived.
	 */
	void waitForLock() {
		synchronized (waitLock) {
			try {
				logInfo(tag2, "WaitLock called");
				waitLock.wait();
			} catch (InterruptedException ex) {
				if (Thread.interrupted()) {
				}
			}
		}
	}


	@Override
	public void onUpdateResult(boolean ok) {
		if(ok) {
			if(waitingForKsn) {
				notifyWaitLock();
			} else {
				if (validating) {
					logInfo(tag2, "OKwriteCount = " + okWriteCount);
					switch (okWriteCount) {
						case 0:
							okWriteCount++;
							logInfo(tag2, "Waiting for 2nd ACK");
							break;
						case 1:
							logInfo(tag2, "Got 2nd ACK.. OK to proceed");
							okWriteCount = 0;
							validating = false;
							notifyWaitLock();
							break;
						default:
							notifyWaitLock();
							break;
					}
				} else {
					notifyWaitLock();
				}
			}
		} else {
			logError(tag2, "Write not ok, onFile: " + currentFileName);
			if(currentFileName != null && currentFileName.equals("user_config.txt")) {
				logInfo(tag2, "MP200 config file not found on device");
				downloadComplete = true;
			} else {
				onReset();
			}
		}
	}
	@Override
	public void onFinished() {
		logInfo(tag2, "=====================onInvalidFile");
	}
	@Override
	public void onCancelled() {
		// This flag makes the manifest loop sleep 2 seconds per pass.
		SdkState.updaterWaitForReboot = true;
		settings.onProgress("Updating", "MP200 will now reboot. Please wait.", -3);
	}
	@Override
	public void onReset() {
		logInfo(tag2, "=====================onCancelUpdate");
	}
	/**
	 * Sends the four KSN tag requests one at a time and waits on ksnLock for each reply. The
	 * ksnReceived loop guards against a notify that came before the wait. waitingForKsn stops
	 * sendCommand from also blocking and is cleared by onStepProgress after the fourth reply.
	 */
	public Object getKsnInfo() {
		waitingForKsn = true;
		logInfo(tag2, "getKSNInfo called");
		byte[] tags = new byte[]{0x1a, 0x1b, 0x1c, 0x1d};
		int count = 0;
		for (byte tag: tags) {
			logInfo(tag2, "Getting KSN " + count++);
			sendCommand(PaymentMessageBuilder.buildTagged(tag));
			synchronized (ksnLock) {
				try {
					while (!ksnReceived) {
						ksnLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ksnReceived = false;
			}
		}
		return ksnInfoMap;
	}
	boolean waitingForKsn;
	boolean deviceInfoRequested;
	final Object ksnLock = new Object();
	private boolean ksnReceived = false;

	/**
	 * Sends an empty data command, blocks in sendCommand until onStepProgress parses the reply and
	 * notifies, then returns the map that parseDeviceInfo published.
	 */
	Object getDeviceInfo() {
		deviceInfoRequested = true;
		readDeviceInfo2();
		return SdkState.deviceInfo;
	}

	void readDeviceInfo2() {
		logError("readDeviceInfo() called");
		sendCommand(PaymentMessageBuilder.emptyData());
	}
}
