/*
 * Uploads files to the device and reads files back from it over a byte protocol, one acknowledged
 * command at a time. doPerformTermUpdate hands a list of manifest entries to
 * updateFilesFromManifestEntries. Each entry is resolved to a local or downloaded file and
 * streamed through updateTheFiles in 1024-byte write commands. The transfer is then closed, and
 * for .CAP or .zip files the device is asked to validate. Every send goes through writeBytes,
 * which blocks on the shared UEM_Singleton.waitLock until writeOK releases it from the device's
 * response path. Reads use the same handshake: getFileFromMP200 requests blocks and
 * onChunkReceived appends them until a short block ends the file.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.struct.HexDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class Updater_FileTransferUtil extends FileUtils implements MP200_UpdaterInterface
{

	final String TAG = Updater_FileTransferUtil.class.getSimpleName();
	/**
	 * Taken from UEM_Singleton.waitLock, so every instance shares one monitor; waitLock and
	 * notifyLock pair on it.
	 */
	final Object lock = UEM_Singleton.waitLock;
	/**
	 * offset, file and fileComplete are read state shared between getFileFromMP200 and
	 * onChunkReceived; getFileFromMP200 resets all three before each read.
	 */
	int offset = 0;
	boolean fileComplete = false;
	String file = "";
	/**
	 * Bytes requested per read command; onChunkReceived treats any chunk shorter than this as the
	 * last one.
	 */
	int blocksize = 4096;
	private String onFile;
	/**
	 * isValidating makes writeOK wait for two acknowledgements instead of one; lockNotified
	 * records a release so a notify that arrives before the wait is not lost.
	 */
	private boolean isValidating = false;
	private boolean lockNotified = false;
	static final String MP200_CUSTOM_CONFIG = "custom_config.txt";
	Updater_FileTransferUtil(MP200_ConnectionInterface mmc, MP200_DeviceInterface mmd)
	{
		super(mmc, mmd);
		setUpdaterInterface(this);
	}

	private float filesize = -1;
	private long timestart;
	/**
	 * With fromReboot false, a null or empty list ends the update at once through
	 * onUpdateFinished. With fromReboot true the list may be null; updateFilesFromManifestEntries
	 * then breaks out of its loop immediately and still runs its finishing steps. Middleware
	 * errors go to handle rather than to the caller.
	 */
	void doPerformTermUpdate(ArrayList<JSONObject> mani_stems_to_update, boolean fromReboot) 
	{
		logT(TAG, "doPerformTermUpdate() called");
		if(!fromReboot && (mani_stems_to_update == null || mani_stems_to_update.size() == 0))
		{
			log(TAG, "Update stems null or size list 0 - No updates left");
			connectionInterface.onUpdateFinished();
			return;
		}
		else
		{
			logT(TAG, "Update stems found");
			if(mani_stems_to_update != null)
			for(JSONObject stem: mani_stems_to_update)
			{
				logT(TAG, "stem = " + stem);
			}
			try {
				updateFilesFromManifestEntries(mani_stems_to_update);
			} catch (MP200_BaseMiddlewareException e) {
				handle(e);
			}
		}
	}
	private ArrayList<JSONObject> mani_stems_to_update;
	
	/**
	 * Writes the fixed JSON text to the given file and returns the same text parsed; any file or
	 * JSON failure is printed and yields null, so callers must check for null.
	 */
	JSONObject createDefaultConfig(File mp200ConfigFile)
	{
		try 
		{
			FileOutputStream fos = new FileOutputStream(mp200ConfigFile);
			String hardcoded = "{\n" +
					"   \"tipAdjust\": false,\n" +
					"   \"creditDebitMSR\": true,\n" +
					"   \"msrDebit\": true,\n" +
					"   \"emvDebit\": false,\n" +
					"   \"contactEMV\":false,\n" +
					"   \"PubFull\":\"glbl_allcvm_pub_full_20170720\",\n" +
					"   \"ctlsEMV\":true,\n" +
					"   \"Processor\":\"Global\",\n" +
					"   \"AppVers\":\"glbl_prod_app_20170720\",\n" +
					"   \"Firmware\":\"glbl_fw_update_20160720\",\n" +
					"   \"DeviceID\":\"\",\n" +
					"   \"TermConfig\":\"glbl_allcvm_tc_20160720\",\n" +
					"   \"Logos\":\"talvilin_logos_20170720\",\n" +
					"   \"CardSelect\":\"CardSel_NO_20160720\",\n" +
					"   \"SupportsUEVersionRange\":\"20160720\"\n" +
					"}";
			fos.write(hardcoded.getBytes());
			fos.close();
			
			return new JSONObject(hardcoded);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (JSONException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
		
	}
	/**
	 * Expects filename, dest and local in the selector. For local entries filename is used
	 * directly as the source path; otherwise getFileStringFromNet fetches it and the returned path
	 * is uploaded. Missing keys or wrong types become FORMATTING_EXCEPTION; upload errors
	 * propagate unchanged.
	 */
	void updateFileViaManifest(JSONObject selector) throws MP200_BaseMiddlewareException
	{
		timestart = System.nanoTime();
		logT(TAG, "Updaing file via manifest " + selector);
		String filename;
		try 
		{
			filename = selector.getString("filename");
			String filename_dest = selector.getString("dest");
			if(selector.getBoolean("local"))
			{
				logT(TAG, "Local file " + filename_dest);
				updateTheFiles(filename, filename_dest, true);
			}
			else
			{
				logT(TAG, "Remote file - " + filename_dest);
				String outpath = getFileStringFromNet(filename);
				logT(TAG, "Outpath - " + outpath);
				updateTheFiles(outpath, filename_dest, false);
			}
		} 
		catch (JSONException e) 
		{
			throw new MP200_BaseMiddlewareException(SOME_ERROR.FORMATTING_EXCEPTION ,"JSONException caught in updateFileViaManifest()", e);
		}
		
	}
	/**
	 * Same as the public overload, but writes to targetFilename instead of the dest key and
	 * reports bad JSON as INVALID_FILE.
	 */
	private void updateFileViaManifest(JSONObject selector, String targetFilename) throws MP200_BaseMiddlewareException
	{
		timestart = System.nanoTime();
		logT(TAG, "Updaing file via manifest");
		String filename;
		try 
		{
			filename = selector.getString("filename");
			if(selector.getBoolean("local"))
			{
				logT(TAG, "Local file " + targetFilename);
				updateTheFiles(filename, targetFilename, true);
			}
			else
			{
				logT(TAG, "Remote file " + targetFilename);
				String dlpath = getFileStringFromNet(filename);
				updateTheFiles(dlpath, targetFilename, false);
			}
		} catch (JSONException e) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.INVALID_FILE,"Bad JSON in manifest", e);
		}
		
	}
	/**
	 * Works through the list from its head and removes each entry only after it uploads, so the
	 * caller's list is consumed in place and a failed entry stays at index 0. On a middleware
	 * error it marks the connection not ready, passes the error to handle and returns without the
	 * finishing steps below.
	 */
	void updateFilesFromManifestEntries(ArrayList<JSONObject> mani_stems) throws MP200_BaseMiddlewareException
	{
		logT(TAG, "updateFilesFromManifestEntries called");
			logT(TAG, "Updating stems..");
			UEM_Singleton.mani_stems_written = new ArrayList<JSONObject>();
			do
			{
				// While a reboot is pending, each pass sleeps two seconds once before processing
				// its entry; an interrupt is reported through handle and the loop carries on.
				if(UEM_Singleton.updaterWaitForReboot)
				{
					try {
						Thread.sleep(2*1000);
						logT(TAG, "Updater is waiting for reboot");
					} catch (InterruptedException e) 
					{
						if(Thread.interrupted())
							logT(TAG, "updateFilesFromManifestEntriesThread Interrupred");
						handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED, "MP200 uploader thread was interrupted", e));
					}
				}
				// Checked inside the loop because a do-while body runs before its condition; a
				// null list from a reboot resume ends here.
				if(mani_stems == null || mani_stems.isEmpty())
					break;
				JSONObject mani_stem = mani_stems.get(0);
				try 
				{
					updateFileViaManifest(mani_stem);
					// Config bookkeeping runs only after a successful upload and only when a
					// device config object is loaded.
					if(UEM_Singleton.MP200ConfigJSONObject != null)
						updateCastlesConfig(mani_stem);
					mani_stems.remove(0);
					logT(TAG, "-------FINISHED UPLOADING FILE-------");
				} 
				catch (MP200_BaseMiddlewareException e) 
				{
					logT(TAG,"Exception after uploading " + e.getMiddlewareError().toString());
					UEM_Singleton.isConnectedAndReady = false;
					handle(e);
					return;
				}
			}
			while(mani_stems.size() > 0 && UEM_Singleton.isConnectedAndReady);
			logT(TAG, "Fell out of while UEM_Singleton.isConnectedAndReady, " + UEM_Singleton.isConnectedAndReady);
			logT(TAG, "Mani Stems size = " + (mani_stems == null ? 0 : mani_stems.size()));
				
			// Finishing steps: clear the updating flag, skip the next update check, save the
			// target terminal config when one is set, and report connected.
			UEM_Singleton.isUpdating = false;
			UEM_Singleton.skipUpdateCheck = true;
			if(UEM_Singleton.targetTerminalConfig != null)
				saveTargetTerminalConfig();
			connectionInterface.connected();
			
	}
	/**
	 * Writes on a new thread so connected() is not held up by file I/O; a failure is only logged.
	 */
	private void saveTargetTerminalConfig()
	{
		new Thread(){
			public void run() {
				try {
					writeToFile(UEM_Singleton.filesDir, "userterminalconfig.json", UEM_Singleton.targetTerminalConfig.toJson().toString());
				} catch (MP200_BaseMiddlewareException e) {

					log2("FAILED to write active config: " + e.getDevReason());			
				}
			}
		}.start();
	}
	/**
	 * Splits a hex string into fixed-width fields of 16, 32, 32, 16, 16, 2, 2 and 32 characters,
	 * 148 in all; i advances by each width as its substring is taken, and a shorter string throws
	 * StringIndexOutOfBoundsException. Text fields are converted from hex to ASCII and the battery
	 * field to an int, while the status field stays hex. The map is stored in UEM_Singleton and
	 * passed on to onConfigDetailsReceived.
	 */
	void parseDeviceData(String deviceData) 
	{
		int i = 0;
		String T_MFG = deviceData.substring(i, i=i+16);
		String T_MODEL = deviceData.substring(i, i=i+32);
		String T_SN = deviceData.substring(i, i=i+32);
		String T_HVER = deviceData.substring(i, i=i+16);
		String T_SVER = deviceData.substring(i, i=i+16);
		String T_STATUS = deviceData.substring(i, i=i+2);
		String T_BAT = deviceData.substring(i, i=i+2);
		String T_RES = deviceData.substring(i, i=i+32);
		
		HashMap<String,String> devInfo = new HashMap<String, String>();
		
		devInfo.put("vendorID",HexDump.hexToAscii(T_MFG));
		devInfo.put("productID",HexDump.hexToAscii(T_MODEL));
		devInfo.put("serialNum", HexDump.hexToAscii(T_SN));
		devInfo.put("hwVersion", HexDump.hexToAscii(T_HVER));
		devInfo.put("swVersion", HexDump.hexToAscii(T_SVER));
		devInfo.put("deviceState", T_STATUS);
		devInfo.put("batteryLevel", HexDump.hexToInt(T_BAT)+"");
		devInfo.put("misc", HexDump.hexToAscii(T_RES));
		
		for(String s: devInfo.keySet())
		{
			logT(TAG, "Key = " + s + " | Value = " + devInfo.get(s));
		}
		UEM_Singleton.deviceInfo = devInfo;
		updaterInterface.onConfigDetailsReceived(devInfo);
	}
	/**
	 * Sends and then blocks until writeOK(true) releases the lock, so each call waits for one
	 * device acknowledgement, or two during validation.
	 */
	void writeBytes(byte[] data)
	{		
		log(TAG, "deviceInterface = null?" + deviceInterface);
		deviceInterface.onSendBytes(data);
		waitLock();
	}
	private synchronized void selectFileCommand(String fileName, boolean read)
	{
		byte[] selectCMD = MP200_CommandBuilder.selectFile(fileName, read);
		logT(TAG, "Writing Select File Command! " + new String(selectCMD));
		writeBytes(selectCMD);
	}
	/**
	 * Selects the file, then repeatedly requests blocksize bytes from the last offset reported by
	 * onChunkReceived until fileComplete is set. A failed write on user_config.txt also sets
	 * fileComplete, so the method then returns whatever text was collected, possibly empty.
	 */
	String getFileFromMP200(String filename)
	{
		logT(TAG, "-----------getFileFromMP200 called " + filename);
		offset = 0;
		file = "";
		fileComplete = false;
		onFile = filename;
		selectFileCommand(filename, false);
		log2("Got response.. wait lock finished");
		while(!fileComplete)
		{
			log2(TAG, "-------------FileWrite not complete");
	        log2(TAG, "Unlocked, getting more bytes");
			getMoreBytes(offset, blocksize);
		}
		log2(TAG, "File download complete");
		return file;
	}

	@Override
	public void onChunkReceived(int offset, String chunk, boolean fileComplete) 
	{
		file += chunk;
		this.offset = offset;
		if(blocksize > chunk.length()/2)
		{
			//end of reading
			byte[] out = new byte[] {(byte) 0xa4, 0x00};
			byte[] lrc_ = MP200_MSGFormatter.calculateLRC(out);
			byte[] close = {0x00, 0x03, (byte)0xa4, 0x00, lrc_[0]};
			writeBytes(close);
			this.fileComplete = true;
		}
	}
	

	/**
	 * Builds the request as hex: the byte A2, the first four of six hex digits of the offset, and
	 * the count as four digits (4096 gives 1000). The LRC of those five bytes follows them behind
	 * a 00 06 header. Like the 00 03 and 00 02 headers elsewhere, that header equals the number of
	 * bytes after it. If concatenation fails, the close command is sent instead.
	 */
	private void getMoreBytes(int offset, int count)
	{

		String data = "A2";
		String off_h = String.format("%06X", offset);
		off_h = off_h.substring(0, 4);
		data += off_h;
		String length = String.format("%04X", count);
		
		
		data += length;
		
		byte[] d = MP200_MSGFormatter.h2ba(data);
		
		byte[] lrc = MP200_MSGFormatter.calculateLRC(d);
		byte[] out;
		try {
			//Error handle the concat
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(Arrays.asList(new byte[] {0x00, 0x06} ,d)));
			out = MP200_MSGFormatter.concatBytes(new ArrayList<byte[]>(Arrays.asList(out, lrc)));
			writeBytes(out);

		} catch (IOException e) 
		{
			logT(TAG, e.getMessage());
			byte[] lrc_ = MP200_MSGFormatter.calculateLRC(new byte[] {(byte) 0xa4, 0x00});
			byte[] close = {0x00, 0x03, (byte)0xa4, 0x00, lrc_[0]};
			writeBytes(close);
		}

		
	}
	
	
	int okWriteCount = 0;

	/**
	 * Streams the source file to filename_to in chunks of up to 1024 bytes. Each chunk is wrapped
	 * by writeFile with its offset and sent through writeBytes, which blocks until the device
	 * acknowledges. The last chunk is trimmed to the bytes actually read. Afterwards the transfer
	 * is closed, .CAP or .zip sources go to validation, other files mark the connection ready, and
	 * the source file is deleted.
	 */
	void updateTheFiles(String filename_from, String filename_to, boolean isAssets) throws MP200_BaseMiddlewareException
	{
		logT(TAG, "UpdateTheFiles + isassets = " + isAssets);
		String[] fna = filename_from.split("/");
		logT(TAG, "-Uploading file: " + fna[fna.length-1] + " as " + filename_to);
		String niceName = getNiceFileNameForProgressBar(filename_from);
		
		File directory = new File(UEM_Singleton.filesDir);
		logT(TAG, "Directory = " + directory);
		String filename = filename_from;
		logT(TAG, "Filename = " + filename);
		File f = new File(filename);
		InputStream is;
		
		byte[] buffer;
		boolean reading = true;
		int bytesRead;
		int offset = 0;
		int totBytesRead = 0;
		int count = 1024;
		timestart = System.nanoTime();
		try 
		{
			// filesize is a float, so the progress division below is not integer division: 512 of
			// 2048 bytes reports 25.0.
			filesize = f.length();
			is = new FileInputStream(f);
			
			selectFileCommand(filename_to, false);

			log2(TAG, "Write bytes ok?" );
			
			
			buffer = new byte[count];
			Arrays.fill(buffer, (byte) 0x00);
			logT(TAG, "Entering while loop of updateTheFiles()");
			while(reading)
			{
				bytesRead = is.read(buffer, 0, count);
				if(bytesRead <= count)
				{	
					
					// read returns -1 at end of file, which ends the loop; an empty file sends no
					// chunks.
					reading = (bytesRead > 0);
					
					if(reading)
					{
						
						
						logT(TAG, "reading");
						byte[] seg = Arrays.copyOf(buffer, bytesRead);
						String off_h = String.format("%06X", offset);
						off_h = off_h.substring(0, 4);
						
						String seg_s = MP200_MSGFormatter.bytesToHex(seg);
						
						
						seg = MP200_CommandBuilder.writeFile(seg, off_h);
						
						log(TAG,"Command to Write: " + MP200_MSGFormatter.bytesToHex(seg));
						offset+=bytesRead;
						totBytesRead += bytesRead;
						connectionInterface.onProgressUpdate("Update in progress", "Updating " + niceName + ".\n.\nPlease do not disconnect or power off the device" , totBytesRead/filesize * 100);
						// blocks until the device acknowledges this chunk
						writeBytes(seg);
					}
				}
				else
				{
					logT(TAG, "WE HAVE A PROBLEM!!");
					logT(TAG, "WE HAVE A PROBLEM!!");
					logT(TAG, "WE HAVE A PROBLEM!!");
					logT(TAG, "WE HAVE A PROBLEM!!");
					break;
				}
			}
			
			closeComms();
			logT(TAG, "Finished uploading file");
			connectionInterface.onProgressUpdate("Updating", "Finished uploading file, cleaning up.", -2);
			logT(TAG, filename_from + " = filename =  " + filename_from);
			// A name containing .CAP or .zip anywhere, not only at the end, triggers validation.
			if(filename_from.contains(".CAP") || filename_from.contains(".zip"))
			{
				logT(TAG, "Cap and Zip files must be validated");
				validateFile();
			}
			else
			{
				logT(TAG, "Not a CAP file");
				UEM_Singleton.isConnectedAndReady = true;
			}
			
			f.delete();
		} 
		catch (IOException e) 
		{
			throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles", e);
		} 
		catch (MP200_BaseMiddlewareException e) 
		{
			throw e;
		}
	}

	
	/**
	 * Puts writeOK into two-acknowledgement mode before sending, so writeBytes returns only after
	 * the device answers twice.
	 */
	void validateFile()
	{
		isValidating = true;
		UEM_Singleton.isUpdating = true;
		logT(TAG, "Validating file");
		//out = 00 02 a5a5
		byte[] verify = new byte[] {0x00, 0x02, (byte)0xa5, (byte)0xa5};
		connectionInterface.onProgressUpdate("Updating", "Validating the uploaded file, please wait.", -2);
		writeBytes(verify);
	}
	
	/**
	 * Sends the close command with its LRC and waits for one acknowledgement.
	 */
	void closeComms()
	{
		logT(TAG, "Closing Comms");
		byte[] out = new byte[] {(byte) 0xa4, 0x00};
		byte[] lrc_ = MP200_MSGFormatter.calculateLRC(out);
		byte[] close = {(byte) 0x00, (byte) 0x03, (byte)0xa4, (byte)0x00, lrc_[0]};
		connectionInterface.onProgressUpdate("Updating", "Waiting for MP200 to validate file", 1);
		writeBytes(close);
	}
	
	/**
	 * Requires UEM_Singleton.MP200ConfigJSONObject to be non-null, which the caller checks.
	 * configkey is read first, so a stem without it changes nothing and is only logged. Otherwise
	 * the filename up to its first dot is stored under that key (a.b.CAP gives a), and certain
	 * substrings in the filename set two extra flags.
	 */
	void updateCastlesConfig(JSONObject stem)
	{
		logT(TAG, "Updating Castles Config");
		String configKey = null;
		try 
		{
			configKey = stem.getString("configkey");
			String updatedFile = stem.getString("filename");
			if(updatedFile.contains("tipadj"))
				UEM_Singleton.MP200ConfigJSONObject.put("tipAdjust", true);
			if(updatedFile.contains("allcvm"))
				UEM_Singleton.MP200ConfigJSONObject.put("allcvm", true);
			UEM_Singleton.MP200ConfigJSONObject.put(configKey, updatedFile.split("\\.")[0]);
			logT(TAG, "Updated user config.." + UEM_Singleton.MP200ConfigJSONObject.toString());
		} catch (JSONException e) 
		{
			logT(TAG, "Config Key does not exist for " + stem.toString());
		}
	}
	
	/**
	 * Sets lockNotified under the lock, so waitLock sees the release even if it starts waiting
	 * after this call.
	 */
	void notifyLock()
	{
		synchronized (lock) 
		{
			log("Waitlock notified");
			lockNotified = true;
			lock.notify();
		}		
	}
	/**
	 * Blocks until notifyLock has run, then clears the flag so the next wait needs a fresh
	 * release. The loop also absorbs spurious wakeups, and an interrupt ends the wait early.
	 */
	void waitLock()
	{
		synchronized (lock) 
		{
			try 
			{
				log2(TAG, "WaitLock called");
				while(!lockNotified)
					lock.wait();
				lockNotified = false;
	
			} catch (InterruptedException e) 
			{
				if(Thread.interrupted())
				return;				
			}
		}
	}
	@Override
	public void writeOK(boolean OK) 
	{
		if(OK)
		{			
			if(isValidating)
			{
				log2(TAG, "OKwriteCount = " + okWriteCount);
				switch(okWriteCount)
				{
				case 0: okWriteCount++; log2(TAG, "Waiting for 2nd ACK"); return;
				case 1: log2(TAG, "Got 2nd ACK.. OK to proceed");okWriteCount = 0;isValidating = false; notifyLock(); return;
				}
			}
			notifyLock();
		}
		else
		{
			log(TAG, "Write not ok, onFile: " + onFile);
			if(onFile.equals("user_config.txt"))
			{
				log2(TAG, "MP200 config file not found on device");
				fileComplete = true;
			}
			else
				onCancelUpdate();
		}
		
	}

	@Override
	public void onConfigDetailsReceived(
			HashMap<String, String> mp200DevInfo) 
	{
		log2(TAG,"onConfigDetailsReceived");

	}

	@Override
	public void onInvalidFile() 
	{
		log2(TAG, "=====================onInvalidFile");

	}

	@Override
	public void onRebootHappening() 
	{
		// Makes updateFilesFromManifestEntries sleep two seconds on each pass while the flag stays
		// set.
		UEM_Singleton.updaterWaitForReboot = true;
		connectionInterface.onProgressUpdate("Updating", "MP200 will now reboot. Please wait.", -3);

	}

	@Override
	public void onCancelUpdate() 
	{
		log2(TAG, "=====================onCancelUpdate");		
	}

}
