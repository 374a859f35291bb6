package com.talvilin.middleware.gateway;

import com.talvilin.middleware.device.HexUtils;
import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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

/**
 * Base of the reader updater: the cached files under the files dir, downloads of update files,
 * the terminal config file and the progress of an update.
 */
class BaseDeviceTask extends UpdateExceptionHandler {

    /**
     * Log tag of this class.
     */
    private static final String tag = BaseDeviceTask.class.getSimpleName();

    // where the manifest and the update files of the reader are downloaded from
    private static final String UPDATE_URL = "https://pos.gateway.example/api/v2/downloads/";

    // a cached file older than this is read again from the gateway
    private static final long CACHE_TTL_MS = 7L * 24 * 3600 * 1000;

    final TransactionListener progressReporter;
    final DeviceEvents events;

    BaseDeviceTask(TransactionListener listener, DeviceEvents events) {
        this.progressReporter = listener;
        this.events = events;
    }

    /**
     * Makes the updater the update callback of the error handlers created after it.
     */
    void register(DeviceUpdater updater) {
        UpdaterRegistry.setUpdateCallback(updater);
    }

    /**
     * Lowercase hex of the MD5 digest of the seed, whose bytes use the platform default charset,
     * so a non-ASCII seed can hash differently from one platform to another. Gives an empty string
     * when MD5 is not available.
     */
    static String hashConfigKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes());
            return HexUtils.toHex(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * All five keys must be present. A missing key, or a flag that is neither a boolean nor the
     * string true or false, gives null rather than a partial config.
     */
    static TerminalConfig parseTerminalConfig(JSONObject config) {
        try {
            return new TerminalConfig(config.getString("device_name"),
                    config.getBoolean("enable_emv"),
                    config.getBoolean("enable_debit_msr"),
                    config.getBoolean("enable_tip_adjust"),
                    config.getBoolean("enable_contactless"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads a cached JSON file.
     *
     * @param ttl true to ignore the file when it is older than a week
     * @return the JSON, or null when it is too old or cannot be read
     * @throws FileNotFoundException when there is no such file
     */
    JSONObject readJsonFile(String dir, String name, boolean ttl) throws FileNotFoundException {
        File file = new File(dir, name);
        // The stream is opened before the age check so that a missing file throws
        // FileNotFoundException, as documented. A missing file has lastModified 0, so the age
        // check alone would quietly give null.
        InputStream input = new FileInputStream(file);
        try {
            // CACHE_TTL_MS is 7 * 24 * 3600 * 1000 = 604,800,000 ms. A file modified 8 days ago is
            // ignored and one modified 6 days ago is read.
            if (ttl && System.currentTimeMillis() - file.lastModified() > CACHE_TTL_MS) {
                logDebugTagged(tag, "Cached file " + name + " is more than a week old");
                return null;
            }
            // Decoded with the platform default charset.
            return new JSONObject(new String(readStream(input)));
        } catch (IOException | JSONException e) {
            logDebugTagged(tag, "Could not read cached file " + name + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the too-old return.
            close(input);
        }
    }

    void writeFile(String dir, String name, String data) throws MiddlewareException2 {
        // Encoded with the platform default charset. Missing parent dirs are created and an
        // existing file is overwritten.
        writeBytes(new File(dir, name), data.getBytes());
    }

    /**
     * Downloads an update file.
     */
    byte[] downloadFile(String fileName) throws MiddlewareException2 {
        return downloadBytes(UPDATE_URL + fileName, fileName);
    }

    /**
     * Downloads an update file and saves it under the files dir.
     *
     * @return the path of the saved file
     */
    String resolvePath(String fileName) throws MiddlewareException2 {
        // Always under MiddlewareState.filesDir. The download finishes before the file is opened,
        // so a failed download never truncates an existing file of that name.
        File file = new File(MiddlewareState.filesDir, fileName);
        writeBytes(file, downloadFile(fileName));
        return file.getPath();
    }

    byte[] downloadBytes(String url, String name) throws MiddlewareException2 {
        logDebugTagged(tag, "Downloading " + name + " from " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s to open the connection.
            connection.setConnectTimeout(30000);
            int status = connection.getResponseCode();
            // Any status other than 200, even another 2xx such as 204, fails without the body
            // being read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MiddlewareException2(ErrorCode.HTTP_CONNECTION_ERROR, "Server returned HTTP " + status + " for " + name);
            }
            InputStream input = connection.getInputStream();
            try {
                return readStream(input);
            } finally {
                close(input);
            }
        } catch (IOException e) {
            // Unknown hosts, timeouts and read errors all become UPDATE_FAILED.
            throw new MiddlewareException2(ErrorCode.UPDATE_FAILED, "IOException while downloading " + name, e);
        } finally {
            // Also runs after a bad status.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The name of an update file as shown with the update progress.
     */
    String displayName(String path) {
        // The checks are case sensitive and the first match wins. A path with both _tc_ and _fw_
        // shows as a terminal configuration, and "NO" anywhere in a _CardSel_ path, e.g.
        // x_CardSel_NO.cfg, shows Disabled.
        if (path.contains("_tc_"))
            return "Terminal Configuration - " + (path.contains("allcvm") ? "All CVM" : "Tip Adjust");
        else if (path.contains("_fw_"))
            return "Firmware";
        else if (path.contains("_app_"))
            return "Base Application";
        else if (path.contains("_CardSel_"))
            return "MSR Debit Selection - " + (path.contains("NO") ? "Disabled" : "Enabled");
        else if (path.contains("_logos_"))
            return "Logos";
        else if (path.contains("_pub_"))
            return "Resources File";
        // Anything else is shown by its last path element, e.g. dir/a.bin as a.bin.
        return new File(path).getName();
    }

    private void writeBytes(File file, byte[] data) throws MiddlewareException2 {
        logDebugTagged(tag, "Writing " + file.getPath());
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. When the dir cannot be made, opening the file below
        // throws FileNotFoundException.
        if (parent != null)
            parent.mkdirs();
        try {
            // An existing file is truncated before it is written.
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(data);
            } finally {
                close(output);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first.
            // It covers a missing dir, a directory in the way and a lack of permission.
            throw new MiddlewareException2(ErrorCode.UPDATE_FILE_NOT_FOUND, "Cannot open " + file.getPath() + " for writing", e);
        } catch (IOException e) {
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION, "IOException while writing " + file.getPath(), e);
        }
    }

    /**
     * Reads to end of stream in 4 KB steps and keeps the whole content in memory. An empty stream
     * gives an empty array.
     */
    private static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Used in finally blocks, so a close error never replaces the exception already on its way
     * out.
     */
    private static void close(Closeable stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // nothing left to do with it
        }
    }
}
