/*
 * Reads and writes the middleware's JSON cache files, downloads update files over HTTPS, and
 * converts configuration JSON into TerminalConfig objects. Cached JSON is read whole from a file
 * and parsed, with an optional age check that treats files at least a week old as absent. The
 * middleware manifest is also held in the shared UEM_Singleton.middlewareManifest, so later calls
 * skip the disk. Downloads go through an HttpURLConnection, are read fully by readBytes, and are
 * either returned as bytes or written under UEM_Singleton.filesDir by writeBytesToFile. Non-200
 * responses go to deviceInterface.onError, and most I/O failures become
 * MP200_BaseMiddlewareException, either thrown or passed to the inherited handle.
 */
package com.talvilin.middleware.protectedclasses;

import android.content.Context;
import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits handle, log2 and makeException from MP200_UpdaterExceptionHandler. Error paths either
 * throw an MP200_BaseMiddlewareException tagged with a SOME_ERROR code, pass one to handle, or
 * return null.
 */
class FileUtils extends MP200_UpdaterExceptionHandler {
    /**
     * Names of JSON files kept in the app's files directory; of these, this class itself reads
     * only MIDDLEWARE_MANIFEST, in getMiddlewareManifestFromCache.
     */
    static final String MIDDLEWARE_MANIFEST = "middlware_manifest.json";
    static final String MERCH_INFO_FILE = "merchinfo.json";
    static final String CUSTOM_USER_SETTINGS_FILE = "customsettings.json";
    static final String MERCH_CAPABILITIES_FILE = "merchconfig.json";
    static final String CACHED_VALID_CONFIG = "userterminalconfig.json";
    static final String CACHED_MP200_CONFIG = "cachedmp200config.json";

    /**
     * Supplied at construction: connectionInterface receives the progress update from readFileIn,
     * and deviceInterface receives HTTP errors from the two download methods.
     */
    final MP200_ConnectionInterface connectionInterface;
    final MP200_DeviceInterface deviceInterface;
    /**
     * Not final and not set by the constructor, so it stays null until setUpdaterInterface is
     * called.
     */
    MP200_UpdaterInterface updaterInterface;

    /**
     * Maximum cache age in hours, 24 × 7 = 168; a file exactly 168 hours old already counts as
     * stale.
     */
    static final int ONE_WEEK_HOURS = 24 * 7;
    /**
     * Milliseconds per hour, 1000 × 60 × 60 = 3,600,000; the long literal keeps the product in
     * long arithmetic.
     */
    private final long MS_TO_HOURS = 1000L * 60 * 60;


    FileUtils(MP200_ConnectionInterface connectionInterface, MP200_DeviceInterface deviceInterface){
        this.deviceInterface = deviceInterface;
        this.connectionInterface = connectionInterface;
    }

    void setUpdaterInterface(MP200_UpdaterInterface updaterInterface){
        this.updaterInterface = updaterInterface;
    }

    //Cache Operations
    final JSONObject getCachedFile(File file, boolean checkAge){
        // Reads the whole file and parses it as one JSON object. Returns null when checkAge finds
        // the file stale, or when reading or parsing fails; a failure is also passed to handle as
        // UPDATE_FILE_NOT_FOUND.
        try {
            if (checkAge) {
                // Integer division drops partial hours: a file modified 167 h 59 min ago gives 167
                // and is still read. A missing file has lastModified 0, so its age is huge and it
                // is reported as stale rather than as not found.
                long hoursSinceLastModified = (System.currentTimeMillis() - file.lastModified()) / 1000 / 3600;
                logT("Hours since last modified = " + hoursSinceLastModified);
                if (hoursSinceLastModified >= ONE_WEEK_HOURS) {
                    log("Cached file more than 1 week old");
                    return null;
                }
            }

            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length cast to int, so the whole file is held in
            // memory in one array.
            int size = (int) file.length();
            byte[] buff = new byte[size];
            fis.read(buff);
            fis.close();
            // Decodes with the platform default charset.
            final String conf = new String(buff);
            log2("Cached File " + conf);
            JSONObject cachedConfig = new JSONObject(conf);
            return cachedConfig;

        } catch (FileNotFoundException e) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "FileNotFoundException while getting file from cache", e));
        } catch (IOException e) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "IOException while getting file from cache", e));
        } catch (JSONException e) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "JSONException while getting file from cache", e));
        }
        return null;
    }

    /**
     * Hashes the string's default-charset bytes with MD5 and returns the digest as lowercase hex,
     * 32 characters for the 16-byte digest. Returns an empty string if the MD5 algorithm is
     * unavailable.
     */
    final static String md5(final String s) {
        final String MD5 = "MD5";
        String sHash = null;
        byte[] bytes = s.getBytes();
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(bytes);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0–255 before conversion, so byte -1
                // becomes ff rather than ffffffff. A single-digit result, such as a for byte 10,
                // is padded to 0a, so every byte yields exactly two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                if (h.length() == 1)
                    hexString.append('0');
                hexString.append(h);
            }
            sHash = hexString.toString();

            return sHash;
        } catch (NoSuchAlgorithmException ex) {
        }
        return "";
    }

    /**
     * Built-in manifest JSON: a middleware versionRange, then one entry per component, nested by
     * tip_adjust or all_cvm where a component has variants. Entries give a local flag, a source
     * filename, a dest name and the configkey they apply to, and most also give a reboot flag.
     */
    static final String hardcodemanifest = "{\n" +
            "   \"middleware\":{\n" +
            "      \"versionRange\":\"20160721\"\n" +
            "   },\n" +
            "   \"pub_full\":{\n" +
            "      \"tip_adjust\":{\n" +
            "         \"local\":false,\n" +
            "         \"reboot\":false,\n" +
            "         \"filename\":\"glbl_tipadj_pub_full_20160721.CAP\",\n" +
            "         \"dest\":\"pub.CAP\",\n" +
            "         \"configkey\":\"PubFull\"\n" +
            "      },\n" +
            "      \"all_cvm\":{\n" +
            "         \"local\":false,\n" +
            "         \"reboot\":false,\n" +
            "         \"filename\":\"glbl_allcvm_pub_full_20160721.CAP\",\n" +
            "         \"dest\":\"pub.CAP\",\n" +
            "         \"configkey\":\"PubFull\"\n" +
            "      }\n" +
            "   },\n" +
            "   \"term_config\":{\n" +
            "      \"tip_adjust\":{\n" +
            "         \"local\":false,\n" +
            "         \"reboot\":false,\n" +
            "         \"filename\":\"glbl_tipadj_tc_20160721.CAP\",\n" +
            "         \"dest\":\"pub.CAP\",\n" +
            "         \"configkey\":\"TermConfig\"\n" +
            "      },\n" +
            "      \"all_cvm\":{\n" +
            "         \"local\":false,\n" +
            "         \"reboot\":false,\n" +
            "         \"filename\":\"glbl_allcvm_tc_20160721.CAP\",\n" +
            "         \"dest\":\"pub.CAP\",\n" +
            "         \"configkey\":\"TermConfig\"\n" +
            "      }\n" +
            "   },\n" +
            "   \"firmware\":{\n" +
            "      \"local\":false,\n" +
            "      \"reboot\":true,\n" +
            "      \"filename\":\"glbl_fw_update_20160721.zip\",\n" +
            "      \"dest\":\"update.zip\",\n" +
            "      \"configkey\":\"Firmware\"\n" +
            "   },\n" +
            "   \"app\":{\n" +
            "      \"local\":false,\n" +
            "      \"reboot\":true,\n" +
            "      \"filename\":\"glbl_prod_app_20160721.CAP\",\n" +
            "      \"dest\":\"App.CAP\",\n" +
            "      \"configkey\":\"AppVers\"\n" +
            "   },\n" +
            "   \"config_changes\":{\n" +
            "      \"tip_adjust\":{\n" +
            "         \"cardsel_no\":{\n" +
            "            \"local\":false,\n" +
            "            \"filename\":\"CardSel_NO_20160721.CAP\",\n" +
            "            \"dest\":\"pub.CAP\",\n" +
            "            \"configkey\":\"CardSelect\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"all_cvm\":{\n" +
            "         \"cardsel_yes\":{\n" +
            "            \"local\":false,\n" +
            "            \"filename\":\"CardSel_YES_20160721.CAP\",\n" +
            "            \"dest\":\"pub.CAP\",\n" +
            "            \"configkey\":\"CardSelect\"\n" +
            "         },\n" +
            "         \"cardsel_no\":{\n" +
            "            \"local\":false,\n" +
            "            \"filename\":\"CardSel_NO_20160721.CAP\",\n" +
            "            \"dest\":\"pub.CAP\",\n" +
            "            \"configkey\":\"CardSelect\"\n" +
            "         }\n" +
            "      }\n" +
            "   },\n" +
            "   \"logos\":{\n" +
            "      \"local\":false,\n" +
            "      \"filename\":\"talvilin_logos_20160721.CAP\",\n" +
            "      \"dest\":\"pub.CAP\",\n" +
            "      \"configkey\":\"Logos\"\n" +
            "   }\n" +
            "}";

    /**
     * Does the same read and parse as the File overload, but builds the path from filesDir and
     * filename. A missing file returns null without being reported, while an IOException or
     * JSONException is passed to handle before null is returned.
     */
    final JSONObject getCachedFile(String filesDir, String filename, boolean checkAge) throws FileNotFoundException {
        try {
            File file = new File(filesDir, filename);

            // The age test runs before the existence test; for a missing file lastModified is 0,
            // so with checkAge true the method returns null here with the stale message.
            if (checkAge) {
                long hoursSinceLastModified = (System.currentTimeMillis() - file.lastModified()) / 1000 / 3600;
                logT("Hours since last modified = " + hoursSinceLastModified);
                if (hoursSinceLastModified >= ONE_WEEK_HOURS) {
                    log("Cached file more than 1 week old");
                    return null;
                }
            }

            if(!file.exists()) {
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            int size = (int) file.length();
            byte[] buff = new byte[size];
            fis.read(buff);
            fis.close();
            final String conf = new String(buff);

            log2("Cached File " + conf);
            JSONObject cachedConfig = new JSONObject(conf);
            return cachedConfig;

        } catch (IOException e) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "IOException while getting file from cache", e));
            return null;
        } catch (JSONException e) {
            handle(new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "JSONException while getting file from cache", e));
            return null;
        }
    }

    /**
     * Returns the manifest from UEM_Singleton.middlewareManifest, loading it from the files
     * directory only while that shared field is still null. The file is loaded only if it exists
     * and is under ONE_WEEK_HOURS old; otherwise the field stays null and the caller gets null.
     */
    final JSONObject getMiddlewareManifestFromCache(Context context){
        JSONObject middlewareManfest = null;
        if (UEM_Singleton.middlewareManifest == null) {
            final File directory = context.getFilesDir();
            File f = new File(directory, MIDDLEWARE_MANIFEST);
            // A file modified 100 hours ago gives 360,000,000 / 3,600,000 = 100, which is under
            // 168, so it is loaded; at 168 hours it is skipped. getCachedFile repeats the same
            // check with the same result.
            if (f.exists() && (System.currentTimeMillis() - f.lastModified()) / MS_TO_HOURS < (ONE_WEEK_HOURS)) {
                //Get configuration information
                middlewareManfest = getCachedFile(f, true);
                logT("GOT MIDDLEWARE MANIFEST FROM CACHE: " + middlewareManfest);
                // Assigned even when parsing failed; the field then stays null, and the next call
                // reads the file again.
                UEM_Singleton.middlewareManifest = middlewareManfest;
            } else {
                logT("NEED TO GET MIDDLEWARE MANIFEST FROM GATEWAY!!");
            }
        }
        // Read back from the shared field, so a manifest cached by an earlier call is returned
        // without touching the disk.
        middlewareManfest = UEM_Singleton.middlewareManifest;
        return middlewareManfest;
    }

    /**
     * Downloads filename from the update base URL and returns the full body. A non-200 response is
     * reported to deviceInterface.onError with true and yields null, while I/O failures are thrown
     * as UPDATE_FAILED.
     */
    final byte[] getFileFromNet(String filename)throws MP200_BaseMiddlewareException {
        logT("Getting File From net");
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        String outpath = "";
        try {
            logT("url = https://downloads.payments.example/castles_update/" + filename);
            URL url = new URL("https://downloads.payments.example/castles_update/" + filename);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, to 30 seconds; no read timeout is set here.
            connection.setConnectTimeout(30000);
            connection.connect();
            logT("Connected to URL");
            // expect HTTP 200 OK, so we don't mistakenly use an error
            // report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logT("Server returned HTTP "
                        + connection.getResponseCode() + " " + connection.getResponseMessage());
                // The second argument is true here and false in getFileStringFromNet.
                deviceInterface.onError(SOME_ERROR.HTTP_CONNECTION_ERROR, true);
                return null;
            }
            logT("Response code ok");

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // The content length is only logged; the body is read to the end of the stream
            // regardless, so a length of -1 does not stop the download.
            logT("File Length = " + fileLength);

            // download the file
            input = connection.getInputStream();
            byte[] outbytes = readBytes(input);
            input.close();

            return outbytes;
        } catch (FileNotFoundException e) {
            log("File not found!");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED, "Cannot open update file for reading!", e);
        } catch (IOException e) {
            log("IOException caught when getting file from the net");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early null return, so the connection is
                // disconnected in every case.
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads in the same way as getFileFromNet, but saves the body under UEM_Singleton.filesDir
     * with the same name and returns the saved path instead of the bytes. No connect timeout is
     * set, and a non-200 response calls onError with false and returns null.
     */
    final String getFileStringFromNet(String filename) throws MP200_BaseMiddlewareException {
        logT("Getting File From net");
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        String outpath = "";
        try {
            logT("url = https://downloads.payments.example/castles_update/" + filename);
            URL url = new URL("https://downloads.payments.example/castles_update/" + filename);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            logT("Connected to URL");
            // expect HTTP 200 OK, so we don't mistakenly save error
            // report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logT("Server returned HTTP "
                        + connection.getResponseCode() + " " + connection.getResponseMessage());
                deviceInterface.onError(SOME_ERROR.HTTP_CONNECTION_ERROR, false);
                return null;
            }
            logT("Response code ok");

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            logT("File Length = " + fileLength);

            // download the file
            input = connection.getInputStream();
            byte [] outbytes = readBytes(input);
            input.close();


            //Save to cache directory
            outpath = writeBytesToFile(UEM_Singleton.filesDir, "/"+filename, outbytes);
            // The path is filesDir followed by "/" and filename, because writeBytesToFile joins
            // them by plain concatenation. Middleware exceptions from the write, including lack of
            // space, reach the caller unchanged.
            return outpath;
        } catch (FileNotFoundException e) {
            log("File not found!");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED, "Cannot open update file for reading!", e);
        } catch (IOException e) {
            log("IOException caught when getting file from the net");
            throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED, "IOException caught when getting update file from the net",e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns everything read; an
     * empty stream gives a zero-length array. The stream is left open for the caller to close.
     */
    private final byte[] readBytes(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Writes outbytes to the path formed by appending filename to filesDir as text, so filename
     * must begin with a separator: "/data/files" plus "/a.CAP" gives "/data/files/a.CAP". That
     * same string is returned.
     */
    final String writeBytesToFile(String filesDir, String filename, byte[] outbytes) throws MP200_BaseMiddlewareException {
        logT("Writing bytes to file: " + filename);

        File dir = getCacheDir(filesDir);
        // Compares the free bytes on the target filesystem with the payload size and throws
        // NOT_ENOUGH_SPACE_FOR_UPDATE before any file is opened.
        if(dir.getFreeSpace() < outbytes.length){
            throw new MP200_BaseMiddlewareException(SOME_ERROR.NOT_ENOUGH_SPACE_FOR_UPDATE, "Can't save file, not enough space");
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(dir.getPath() + filename);
            output.write(outbytes);
            output.close();
        } catch (IOException e) {
            // A write failure ends as a GENERAL_IO_EXCEPTION built by makeException in either
            // branch.
            try {
                output.close();
                throw makeException(SOME_ERROR.GENERAL_IO_EXCEPTION, "Could not write update file to Android device, stream closed.");
            }catch(Exception e1 ){
                throw makeException(SOME_ERROR.GENERAL_IO_EXCEPTION, "Could not close FileOutputStream. Null or already closed.");
            }
        }

        return dir.getPath() + filename ;
    }

    /**
     * Wraps filesDir in a File without creating or checking the directory; a null filesDir is
     * passed to handle as UPDATE_FAILED and gives null.
     */
    File getCacheDir(String filesDir){
        if(filesDir == null){
            handle(SOME_ERROR.UPDATE_FAILED, "No fiesDir");
            return null;
        }
        return new File(filesDir);
    }

    /**
     * Replaces filename under filesDir with content, encoded in the default charset, and creates
     * parent directories as needed. A FileNotFoundException becomes UPDATE_FILE_NOT_FOUND and any
     * other IOException becomes GENERAL_IO_EXCEPTION.
     */
    void writeToFile(String filesDir, String filename, String content) throws MP200_BaseMiddlewareException {
        logT("Write To File: "+ filename);
        try {
            File f = new File(getCacheDir(filesDir), filename);
            logT("Filename = " + f.getName());
            logT("saving to: "+f.getPath());

            if (!f.exists()) {
                logT("File does not exist");
                logT("Creating parent directories: "+f.getParentFile().mkdirs());
            } else {
                logT("File exists");
                // The old file is deleted first, so if opening or writing the new one fails, the
                // previous content is already gone.
                f.delete();
                f.getParentFile().mkdirs();
            }
            FileOutputStream output = new java.io.FileOutputStream(f);
            logT("got output");
            output.write(content.getBytes());
            logT("wrote bytes");
            output.close();
            logT("Closing output");
        }catch(java.io.FileNotFoundException e){
            throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FILE_NOT_FOUND, "File not found, Probably permissions", e);
        } catch (IOException e) {
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException, Probably permissions", e);
        }
    }

    /**
     * Reads the whole stream into memory, closes it, then writes the bytes to filename in the
     * app's files directory, overwriting any existing file, and returns that File. IOExceptions
     * propagate unwrapped.
     */
    protected File getFileFromInputStream(Context context, String filename, InputStream in) throws IOException {
        final File directory = context.getFilesDir();
        File f = new File(directory, filename);
        byte[] buff = readBytes(in);
        in.close();

        FileOutputStream fos = new FileOutputStream(f);
        fos.write(buff);
        fos.close();

        return f;
    }

    /**
     * Returns the file's text with its line breaks removed, or null for a null file. Only
     * file.getName() is used, so openFileInput reads the file of that name in the app's private
     * files directory, whatever directory the File points to.
     */
    private String readFileIn(Context context, File file) throws MP200_BaseMiddlewareException {
        if(file == null){
            return null;
        }

        BufferedReader reader = null;
        log("Reading file: " + file.getName());

        try {
            FileInputStream fis = context.openFileInput(file.getName());
            logT("Got File Input Stream");
            reader = new BufferedReader(new InputStreamReader(fis));
            logT("Got reader.");

            String fileContents = "";
            String mLine = "";
            // Progress value -2 is sent once, before reading begins.
            connectionInterface.onProgressUpdate("Updating", "Reading file from cached source", -2);
            while ((mLine = reader.readLine()) != null) {
                // readLine strips line terminators and nothing adds them back, so the lines "a"
                // and "b" become "ab".
                fileContents += mLine;
            }
            reader.close();
            return fileContents;
        } catch (IOException e) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e1) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            }
            logT("Caught error while reading file form internal storage ");
            // After trying to close the reader, the failure is rethrown as GENERAL_IO_EXCEPTION
            // carrying the file path.
            throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException while reading " + file.getPath(), e);

        }
    }

    /**
     * Maps an update filename to a progress label by substring tests in a fixed order; the first
     * match wins, and an empty string is returned when none match. Because _tc_ is tested before
     * _pub_, a name containing both is labelled as terminal configuration.
     */
    String getNiceFileNameForProgressBar(String filename_from){
        String niceName = "";
        if(filename_from.contains("_tc_")){
            // Within the terminal configuration case, allcvm selects All CVM and anything else
            // gives Tip Adjust; for example, a name with _tc_ and tipadj gives "Terminal
            // Configuration - Tip Adjust".
            return "Terminal Configuration - "+ ((filename_from.contains("allcvm"))? "All CVM" : "Tip Adjust");
        }
        if(filename_from.contains("_fw_"))
            return "Firmware";
        if(filename_from.contains("_app_"))
            return "Base Application";
        // An uppercase NO anywhere in the name, not only as a suffix, selects Disabled.
        if(filename_from.contains("_CardSel_"))
            return "MSR Debit Selection - "+ ((filename_from.contains("NO"))? "Disabled" : "Enabled");
        if(filename_from.contains("_logos_"))
            return "Logos";
        if(filename_from.contains("_pub_"))
            return "Resources File";
        return niceName;
    }

    //Logging
    final void logT(String text) {
        // logT and log both write through log2 with this class's simple name as the tag, so trace
        // and normal messages here are logged the same way.
        super.log2(FileUtils.class.getSimpleName(), text);
    }

    /**
     * Overrides the superclass log so that messages from this class carry the FileUtils tag.
     */
    @Override
    void log(String text){
        super.log2(FileUtils.class.getSimpleName(), text);
    }

    /**
     * Returns true when any name under the assets folder updates contains fragment; a null
     * context, no match, or an IOException from listing gives false.
     */
    @Deprecated
    private boolean checkLocalFileExists(Context context, String fragment) {
        log("Checking file exists: " + fragment);
        if(context!=null) {
            try {
                String[] fileList = context.getAssets().list("updates");
                for (final String fn : fileList) {
                    logT("FileName = " + fn);
                    if (fn.contains(fragment))
                        return true;
                }
                return false;
            } catch (IOException e) {
                logT(e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Requires all five keys with the right types. If any is missing or mistyped, the
     * JSONException is logged and null is returned instead of a partly filled config.
     */
    public static TerminalConfig jsonToTerminalConfig(JSONObject json){
        String device_name;
        boolean enable_emv;
        boolean enable_debit_msr;
        boolean enable_tip_adjust;
        boolean enable_contactless;
        try {
            device_name = json.getString("device_name");
            enable_emv = json.getBoolean("enable_emv");
            enable_debit_msr = json.getBoolean("enable_debit_msr");
            enable_tip_adjust = json.getBoolean("enable_tip_adjust");
            enable_contactless = json.getBoolean("enable_contactless");

        }catch(JSONException e){
            Log.d(TAG, "Caught JSONException while converting config to TerminalConfig object: "+e.getLocalizedMessage());
            return null;
        }

        return new TerminalConfig(device_name, enable_emv, enable_debit_msr, enable_tip_adjust, enable_contactless);
    }

    /**
     * Builds a TerminalConfig from the merchant capabilities layout: the device name is always
     * MP200, EMV is on whenever an emv key exists, and absent sections leave their flags false.
     * For example, {"emv":{"contactless":true,"tip_adjust":false}} gives EMV on, contactless on,
     * tip adjust off and debit off.
     */
    public static TerminalConfig merchCapabilitiesJSONToTerminalConfig(JSONObject json){
        String device_name = "MP200";
        boolean enable_emv = false;
        boolean enable_debit_msr = false;
        boolean enable_tip_adjust = false;
        boolean enable_contactless = false;

        try {
            // An emv object that exists but lacks a boolean contactless or tip_adjust throws
            // below, and the whole conversion then returns null.
            enable_emv = json.has("emv");
            if(enable_emv) {
                enable_contactless = json.getJSONObject("emv").getBoolean("contactless");
                enable_tip_adjust = json.getJSONObject("emv").getBoolean("tip_adjust");
            }

            if(json.has("creditcards")) {
                enable_debit_msr = json.getJSONObject("creditcards").getBoolean("pin_debit");
            }

        }catch(JSONException e){

            e.printStackTrace();
            Log.d(TAG, "Caught JSONException while converting config to TerminalConfig object");
            return null;
        }
        return new TerminalConfig(device_name, enable_emv, enable_debit_msr, enable_tip_adjust, enable_contactless);

    }

    /**
     * Log tag for the static converters, which cannot use the instance method logT.
     */
    static String TAG = FileUtils.class.getSimpleName();
}
