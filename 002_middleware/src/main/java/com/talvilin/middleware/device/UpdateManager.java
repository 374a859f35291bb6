/*
 * Downloads update files over HTTPS from one fixed base URL, either returning the bytes or saving
 * them under SdkState.filesDir, and reads locally cached JSON with an optional one-week age limit.
 * A non-200 response is reported to the DeviceEvents handler and gives null, and network or write
 * failures become ErrorCodeException. Failures while reading the cache go to the inherited
 * handleError instead. saveBytes writes only after checking free space and that the name resolves
 * inside the target directory. Static helpers turn JSON objects into TerminalConfig values, and
 * describeFile maps file names to readable labels.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateManager extends UpdaterErrorHandler
{

	private final long reserved = 0;
	
	/**
	 * setListener also registers this listener with ServiceLocator, so both hold the same one.
	 */
	UpdateListener listener;
	
	final TransactionListener settings;
	
	final DeviceEvents statusHandler;
		
	/**
	 * Log tag for the static parse methods, which log through android.util.Log rather than the
	 * inherited helpers.
	 */
	static String tag = UpdateManager.class.getSimpleName();
	
	UpdateManager(TransactionListener settings, DeviceEvents statusHandler)
	{
		this.statusHandler = statusHandler;
		this.settings = settings;
		
	}
	
	void setListener(UpdateListener listener)
	{
		this.listener = listener;
		ServiceLocator.setUpdateListener(listener);
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * characters, or an empty string if MD5 is unavailable.
	 */
	static final String md5(String in)
	{
		MessageDigest digest = null;
		byte[] input = in.getBytes();

		String ret = "";
		
		try 
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(input);

			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) 
			{
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes so each byte yields two characters; for example, 0x0A
				// gives "0a", not "a".
				if (h.length() == 1)
					hexString.append('0');
				hexString.append(h);
			}
			ret = hexString.toString();
		} 
		catch (NoSuchAlgorithmException nsae) 
		{
			ret = "";
		}

		return ret;
	}

	
	/**
	 * Returns the parsed JSON in path/filename, or null when the file is missing, unreadable or
	 * not valid JSON. With ttl, it also returns null when the file was last modified a week or
	 * more ago. Read and parse failures are also passed to handleError.
	 */
	final JSONObject readCachedJson(String path, String filename, boolean ttl) throws FileNotFoundException
	{
		try 
		{
			byte[] inputFile;
			
			File downloads = new File(path, filename);
			if(ttl)
			{
				// The age is taken in whole seconds, then whole hours: 170 hours is at least 168
				// and returns null, while 167 passes. A missing file has lastModified 0, so with
				// ttl it is also rejected here.
				long timeDiff = (System.currentTimeMillis() - downloads.lastModified())/1000;
				logDebug("Hours since last modified = " + timeDiff / 3600);
				if (timeDiff / 3600 >= 24 * 7) 
				{
					logInfo("Cached file more than 1 week old");
					return null;
				}
			}
			if(!downloads.exists())
				return null;
			
			FileInputStream instream = new FileInputStream(downloads);
			// The buffer is sized from the file length and filled by one read call.
			inputFile = new byte[(int)(downloads.length())];
			instream.read(inputFile);
			instream.close();
			String r = new String(inputFile);
			logError("Cached File " + r);
			JSONObject jsonObject = new JSONObject(r);
			return jsonObject;

		} 
		catch (IOException ioException) 
		{
			handleError(new ErrorCodeException(UpdateError.UPDATE_FILE_NOT_FOUND, "IOException while getting file from cache", ioException));
		}
		catch (JSONException jsonException)
		{
			handleError(new ErrorCodeException(UpdateError.UPDATE_FILE_NOT_FOUND, "JSONException while getting file from cache", jsonException));	
		}
		
		return null;

	}
	
	/**
	 * Fetches the base URL plus url into memory and returns the bytes. A non-200 status reports
	 * HTTP_CONNECTION_ERROR with true and returns null, and IO failures throw UPDATE_FAILED.
	 */
	final byte[] downloadFile(String url) throws ErrorCodeException
	{
		logDebug("Getting File From net");
		InputStream input = null;
	    HttpURLConnection connection = null;
	    String ret = "";
	    try 
	    {
	    	logDebug("url = " + "https://downloads.vendor.example/castles_update/" + url);
	        URL u = new URL("https://downloads.vendor.example/castles_update/" + url);
	        connection = (HttpURLConnection) u.openConnection();
	        // 30-second connect limit; downloadAndSave sets none and uses the default.
	        connection.setConnectTimeout(30000);
	        connection.connect();
	        logDebug("Connected to URL");

	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
	        	logDebug("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
	        	statusHandler.onEventReceived(UpdateError.HTTP_CONNECTION_ERROR, true);
	        	return null;
	        }
	        logDebug("Response code ok");

	        // might be -1: server did not report the length
	        int fileLength = connection.getContentLength();
	        logDebug("File Length = " + fileLength);
	        
	        input = connection.getInputStream();
	        // The body is read whole into memory, and the reported length is only logged, so a
	        // value of -1 needs no handling.
	        byte[] ret1 = readStream(input);
	        
	        input.close();
	        
	        if (connection != null)
	            connection.disconnect();
	        
	        return ret1;
	        
	    } 
	    catch (FileNotFoundException e) 
	    {
	    	// This catch must stay ahead of the IOException one, because a catch for a subclass
	    	// placed after its superclass does not compile.
	    	logInfo("File not found!");
	    	throw new ErrorCodeException(UpdateError.UPDATE_FAILED, "Cannot open update file for reading!", e);
	    } 
	    catch (IOException e) 
	    {
	    	logInfo("IOException caught when getting file from the net");
	    	throw new ErrorCodeException(UpdateError.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
	    }
	    finally 
	    {
	        // Runs on every path, so the connection is released even after a non-200 return or an
	        // exception.
	        if (connection != null)
	            connection.disconnect();
	    }

	}
	
	/**
	 * Does the same download as downloadFile, but saves the body through saveBytes under
	 * SdkState.filesDir as "/" + url and returns the saved path. A non-200 status reports
	 * HTTP_CONNECTION_ERROR with false and returns null.
	 */
	final String downloadAndSave(String url) throws ErrorCodeException
	{
		logDebug("Getting File From net");
		InputStream input = null;
	    HttpURLConnection connection = null;
	    String ret = "";
	    try 
	    {
	    	logDebug("url = " + "https://downloads.vendor.example/castles_update/" + url);
	        URL u = new URL("https://downloads.vendor.example/castles_update/" + url);
	        connection = (HttpURLConnection) u.openConnection();
	        connection.connect();
	        logDebug("Connected to URL");

	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
	        	logDebug("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
	        	statusHandler.onEventReceived(UpdateError.HTTP_CONNECTION_ERROR, false);
	        	return null;
	        }
	        logDebug("Response code ok");

	        // might be -1: server did not report the length
	        int fileLength = connection.getContentLength();
	        logDebug("File Length = " + fileLength);
	        
	        input = connection.getInputStream();
	        byte[] ret1 = readStream(input);
	        
	        input.close();
	        
	        // The leading slash is needed because saveBytes joins directory and name as plain
	        // text; saveBytes rejects a url that resolves outside filesDir.
	        ret = saveBytes(SdkState.filesDir, "/" + url, ret1);
	        
	        if (connection != null)
	            connection.disconnect();
	        
	        return ret;
	        
	    } 
	    catch (FileNotFoundException e) 
	    {
	    	logInfo("File not found!");
	    	throw new ErrorCodeException(UpdateError.UPDATE_FAILED, "Cannot open update file for reading!", e);
	    } 
	    catch (IOException e) 
	    {
	    	logInfo("IOException caught when getting file from the net");
	    	throw new ErrorCodeException(UpdateError.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
	    }
	    finally 
	    {
	        if (connection != null)
	            connection.disconnect();
	    }

	}
	
	/**
	 * Copies the stream in 1024-byte chunks until end of stream and returns all the bytes; the
	 * caller closes the stream.
	 */
	private final byte[] readStream(InputStream is) throws IOException
	{
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    byte[] b = new byte[1024];
	    int readBytes = 0;

	    while ((readBytes = is.read(b)) != -1)
	    {
	      bo.write(b, 0, readBytes);
	    }
	    byte[] result = bo.toByteArray();

	    return result;
	}
	
	/**
	 * Writes bytes to dir + filename and returns that path. filename is appended to the directory
	 * path as text, so it must begin with a separator: dir "/data/files" with "/fw.bin" gives
	 * "/data/files/fw.bin". Free space is checked first, then containment, before anything is
	 * written.
	 */
	final String saveBytes(String dir, String filename, byte[] bytes) throws ErrorCodeException 
	{
		FileOutputStream outStream = null;
		logDebug("Writing bytes to file: " + filename);
		
		File path = getFilesDir(dir);
		// Throws NOT_ENOUGH_SPACE_FOR_UPDATE when the partition's unallocated bytes are fewer than
		// the data size.
		if(path.getFreeSpace() < bytes.length)
			throw new ErrorCodeException(UpdateError.NOT_ENOUGH_SPACE_FOR_UPDATE, "Can't save file, not enough space");

		if(!isInsideDir(path, filename))
			throw new ErrorCodeException(UpdateError.UPDATE_FAILED, "Can't save file, invalid file name: " + filename);

		try 
		{
			outStream = new FileOutputStream(path.getPath() + filename);
			outStream.write(bytes);
			outStream.close();
		} 
		catch (IOException ioException) 
		{
			try
			{
				outStream.close();
				throw newError(UpdateError.GENERAL_IO_EXCEPTION, "Could not write update file to Android device, stream closed.");
			}
			catch (Exception nullStream) 
			{
				throw newError(UpdateError.GENERAL_IO_EXCEPTION, "Could not close FileOutputStream. Null or already closed.");
			}
		}
		return path.getPath() + filename;
	}
	
	/**
	 * True only if dir + filename, canonicalised so that any .. parts are resolved, lies under the
	 * canonical dir. The trailing separator keeps a sibling prefix from passing: base
	 * "/data/files/" rejects "/data/files2/x", and "/../x" resolves above dir and fails.
	 */
	private static boolean isInsideDir(File dir, String filename) throws ErrorCodeException
	{
		try
		{
			// An empty directory path is taken as the filesystem root.
			String base = new File(dir.getPath().isEmpty() ? File.separator : dir.getPath()).getCanonicalPath();
			if(!base.endsWith(File.separator))
				base += File.separator;
			String target = new File(dir.getPath() + filename).getCanonicalPath();
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "Could not resolve update file path", e);
		}
	}
	
	/**
	 * A null dir is reported as UPDATE_FAILED through reportError and returns null instead of
	 * throwing.
	 */
	File getFilesDir(String dir)
	{
		if(dir == null) 
		{
			reportError(UpdateError.UPDATE_FAILED, "No fiesDir");
			return null;
		}
		
		return new File(dir);
	}
	
	/**
	 * Writes data's bytes in the default charset to path/filename, creating any missing parent
	 * folders and deleting a previous file first. A missing file or permission problem throws
	 * UPDATE_FILE_NOT_FOUND, and other IO errors throw GENERAL_IO_EXCEPTION.
	 */
	void writeToFile(String path, String filename, String data) throws ErrorCodeException
	{
		logDebug("Write To File: " + filename);
	    try 
	    {
	    	File file = new File(getFilesDir(path), filename);
	    	logDebug("Filename = " + file.getName());
	    	logDebug("saving to: " + file.getPath());
	    	if(!file.exists()) // create folder structure
	    	{
	    		logDebug("File does not exist");
	    		boolean filePath = file.getParentFile().mkdirs();
	    		logDebug("Creating parent directories: " + filePath);
	    	}
	    	else // clean up from last run
	    	{
	    		logDebug("File exists");
	    		file.delete();
	    		file.getParentFile().mkdirs();
	    	}
	    	
	    	FileOutputStream outputStream = new FileOutputStream(file);
	    	logDebug("got output");
	    	outputStream.write(data.getBytes());
	    	logDebug("wrote bytes");
	    	outputStream.close();
	    	logDebug("Closing output");
	    } 
	    catch (FileNotFoundException e) 
	    {
	    	throw new ErrorCodeException(UpdateError.UPDATE_FILE_NOT_FOUND, "File not found, Probably permissions", e);
	    } 
	    catch (IOException e) 
	    {
	    	throw new ErrorCodeException(UpdateError.GENERAL_IO_EXCEPTION, "IOException, Probably permissions", e);
	    }
	}
	
	/**
	 * Labels an update file by the first matching marker, checked in order and case-sensitively.
	 * For example, "x_tc_allcvm" gives "Terminal Configuration - All CVM", any other _tc_ name
	 * gives Tip Adjust, and a _CardSel_ name containing NO gives Disabled. Unmatched names return
	 * an empty string.
	 */
	String describeFile(String fileName)
	{
		String ret = "";
		
		if(fileName.contains("_tc_"))
			return "Terminal Configuration - " + (fileName.contains("allcvm") ? "All CVM" : "Tip Adjust");
		else if(fileName.contains("_fw_"))
			return "Firmware";
		else if(fileName.contains("_app_"))
			return "Base Application";
		else if(fileName.contains("_CardSel_"))
			return "MSR Debit Selection - " + (fileName.contains("NO") ? "Disabled" : "Enabled");
		else if(fileName.contains("_logos_"))
			return "Logos";
		else if(fileName.contains("_pub_"))
			return "Resources File";
		
		return ret;
	}
	
	/**
	 * Debug and info messages both go through the inherited logInfo under this class's name, so
	 * they are logged the same way.
	 */
	final void logDebug(String message)
	{
		super.logInfo(UpdateManager.class.getSimpleName(), message);
	}
	
	@Override
	void logInfo(String message)
	{
		super.logInfo(UpdateManager.class.getSimpleName(), message);
	}
	
	/**
	 * All five keys must be present with the right types; any JSONException is logged and gives
	 * null rather than a partial config.
	 */
	public static TerminalConfig parseTerminalConfig(JSONObject tcObject)
	{
		String device;
		boolean emv;
		boolean debit;
		boolean tipAdjust;
		boolean contactless;
		try 
		{
			device = tcObject.getString("device_name");
			emv = tcObject.getBoolean("enable_emv");
			debit = tcObject.getBoolean("enable_debit_msr");
			tipAdjust = tcObject.getBoolean("enable_tip_adjust");
			contactless = tcObject.getBoolean("enable_contactless");
		} 
		catch (JSONException e) 
		{
			Log.d(tag, "Caught JSONException while converting config to TerminalConfig object: " + e.getLocalizedMessage());
			return null;
		}
		
		return new TerminalConfig(device, emv, debit, tipAdjust, contactless);
	}
	
	/**
	 * The device name is fixed. emv is true when an emv object is present, which must then hold
	 * contactless and tip_adjust. debit comes from creditcards.pin_debit when that object exists,
	 * and every other flag stays false. A missing or mistyped inner key gives null.
	 */
	public static TerminalConfig parseEmvConfig(JSONObject emvObject)
	{
		String device = "MP200";
		boolean emv = emvObject.has("emv");
		boolean debit = false;
		boolean tipAdjust = false;
		boolean contactless = false;
		try
		{
			if(emv)
			{
				JSONObject emvJSON = emvObject.getJSONObject("emv");
				contactless = emvJSON.getBoolean("contactless");
				tipAdjust = emvJSON.getBoolean("tip_adjust");
			}
			
			boolean creditcards = emvObject.has("creditcards");
			
			if(creditcards)
			{
				JSONObject ccJSON = emvObject.getJSONObject("creditcards");
				debit = ccJSON.getBoolean("pin_debit");
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Log.d(tag, "Caught JSONException while converting config to TerminalConfig object");
			return null;
		}
		
		return new TerminalConfig(device, emv, debit, tipAdjust, contactless);
	}
}
