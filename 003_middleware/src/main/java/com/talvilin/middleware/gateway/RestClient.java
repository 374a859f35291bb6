/*
 * Sends JSON requests to the gateway over HttpURLConnection, with a Basic authorization header
 * rebuilt for every request from the source key, PIN and a fresh random seed. sendRestRequest
 * writes the optional JSON body and then maps the status code: 200 is parsed into a JSONObject,
 * 401 and 404 get their own error codes, and any other status becomes a connection error. Error
 * messages carry the request headers, without Authorization, and the gateway's "error" text. I/O
 * and JSON parse failures are caught and return null instead of throwing.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    // Basic auth value: base64 of "key:s2/seed/sha256(key + seed + pin)"
    private String buildAuthKey(String sourceKey, String sourcePIN) throws MiddlewareException2 {
        // The seed comes from Math.random(), so each call yields a different hash and header even
        // for the same key and PIN; the seed travels in the header next to the hash.
        String signature = sourceKey;

        String seed = Math.random() + "";
        log("seed = " + seed);

        String pinHash = sourceKey + seed + sourcePIN;
        log("prehash = " + pinHash);

        String hash = "s2/" + seed + "/" + sha256Hex(pinHash);
        log("apihash = " + hash);

        signature = signature + ":" + hash;
        // getBytes() here uses the platform default charset, while sha256Hex hashes UTF-8 bytes.
        String base64encoded = Base64.encodeBytes(signature.getBytes());
        log("authKey = " + base64encoded);

        return base64encoded;
    }

    private static String sha256Hex(String base) throws MiddlewareException2 {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            // Each byte is masked to 0..255 and written as two lowercase hex digits, with a
            // leading zero when needed: 0x0A gives "a", which is padded to "0a". SHA-256 yields 32
            // bytes, so the result is 64 characters.
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception e) {
            // Any failure, including an unsupported algorithm or encoding, is wrapped as
            // GENERAL_IO_EXCEPTION.
            throw new MiddlewareException2(ErrorCode.GENERAL_IO_EXCEPTION,
                    "Error during SHA256 encoding in Updater", e);
        }
    }

    private void log(String msg) {
    }

    public JSONObject sendRestRequest(String urlString, String requestMethod, String user, String pin, JSONObject data)
            throws MiddlewareException2 {
        JSONObject result = null;
        try {
            log("sendRESTRequest, URL = " + urlString);
            log("request method is " + requestMethod);
            URL url = new URL(urlString);
            // Creates HTTP connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Set Authorization Header
            connection.addRequestProperty("Authorization", "Basic " + buildAuthKey(user, pin));
            connection.setRequestMethod(requestMethod);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // Taken after all headers are set, so the dump lists Content-Type and Accept but never
            // Authorization; it is used only in log and exception text.
            String requestBody = headersToString(connection);
            log("RequestBody = " + requestBody);

            // With null data nothing is written, and the request is sent when getResponseCode is
            // called.
            if (data != null) {
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(data.toString());
                wr.flush();
                wr.close();
            }
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                // Only 200 counts as success; other 2xx codes such as 201 or 204 fall to the
                // default branch and throw.
                case HttpURLConnection.HTTP_OK: // 200
                    result = readResponseJson(connection);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                    String content401 = readErrorStream(connection);
                    String errorText401 = parseErrorMessage(content401);
                    log("Error Code: " + connection.getResponseCode() + "\n Request Body = " + requestBody
                            + "\n Response Body = " + errorText401);
                    throw new MiddlewareException2(ErrorCode.GATEWAY_401_UNAUTHORIZED,
                            "Error Code: " + connection.getResponseCode() + "\n Request Body = " + requestBody
                                    + "\n Response Body = " + errorText401);
                case HttpURLConnection.HTTP_NOT_FOUND: // 404
                    String content404 = readErrorStream(connection);
                    String errorText404 = parseErrorMessage(content404);
                    log("404: Not found on Gateway. Error Code: " + connection.getResponseCode() + "\n Request Body = " + requestBody
                            + "\n Response Body = " + errorText404);
                    throw new MiddlewareException2(ErrorCode.GATEWAY_404_NOT_FOUND,
                            "Not found on Gateway. Error Code: " + connection.getResponseCode() + "\n Request Body = " + requestBody
                                    + "\n Response Body = " + errorText404);

                default:
                    String errorBody = readErrorStream(connection);
                    // Used only when the server sent no error body, e.g. "Error500" for a 500
                    // response without a body.
                    String errorText = "Error" + responseCode;
                    if (errorBody != null)
                        errorText = parseErrorMessage(errorBody);

                    log("ResponseCode = " + responseCode);
                    log("Request Body = " + requestBody + "\n ResponseBody = " + errorText);

                    throw new MiddlewareException2(ErrorCode.HTTP_CONNECTION_ERROR,
                            "Request Body = " + requestBody + "\n ResponseBody = " + errorText);

            }
        } catch (IOException e) {
            // Network failures, error-stream read failures and unparseable 200 bodies all end here
            // as a null result, so callers must treat null as failure; a MiddlewareException2
            // thrown above is not caught.
            return null;
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * Lines are joined without their newlines before parsing, and the connection is closed before
     * the JSON is built; an empty body makes the JSONObject constructor throw.
     */
    private JSONObject readResponseJson(HttpURLConnection connection) throws IOException, JSONException {
        JSONObject result;
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String content = "";
        String line = "";
        while ((line = reader.readLine()) != null) {
            content += line;
        }
        log("Content = " + content);
        reader.close();
        connection.disconnect();
        result = new JSONObject(content);
        return result;
    }

    private String headersToString(HttpURLConnection connection) {
        Map<String, List<String>> requestProperties = connection.getRequestProperties();
        StringBuilder sb = new StringBuilder();
        for (String key : requestProperties.keySet()) {
            List<String> list = requestProperties.get(key);
            // Matched case-insensitively so the credential never appears in logs or exception
            // messages.
            if ("Authorization".equalsIgnoreCase(key)) {
                continue;
            }
            for (String s : list) {
                String header = key + " : " + s + "\n";
                sb.append(header);
            }
        }
        return sb.toString();
    }

    /**
     * Never throws. Null gives "Error Body is empty", a JSON object with a string "error" field
     * gives that text, and anything else, including JSON without "error", gives the parse-failure
     * text with the raw body appended.
     */
    private String parseErrorMessage(String errorBody) {
        if (errorBody == null) {
            return "Error Body is empty";
        }
        try {
            JSONObject response = new JSONObject(errorBody);
            String error = response.getString("error");
            return error;
        } catch (JSONException e) {
            return "Error Body can not be parsed " + errorBody;
        }
    }

    private String readErrorStream(HttpURLConnection connection) throws IOException {
        // HttpURLConnection gives no error stream when the server sent no body, so null is passed
        // up and the callers substitute a default message.
        InputStream str = connection.getErrorStream();
        if (str == null) {
            log("ErrorStream is null");
            return null;
        }
        String content = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(str));
        String line = "";
        while ((line = reader.readLine()) != null) {
            content += line;
        }
        return content;
    }


}
