/*
 * Sends one JSON request over HttpURLConnection and turns the response into a JSONObject or an
 * error. sendRestRequest builds a Basic Authorization token from the merchant key, a random seed
 * and the pin through buildAuthKey and sha256Hex. It then logs the request headers with the token
 * masked, writes the optional body and branches on the status code. A 200 response is read by
 * readJsonResponse; any other code reads the error stream, extracts the gateway's "error" field
 * and throws ErrorCodeException, while I/O and JSON failures are printed and yield null. The class
 * has no fields, so calls do not affect each other.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.struct.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    private String buildAuthKey(String merchantAPIKey, String merchantPin) throws ErrorCodeException{
        // The seed is the decimal text of a random double in [0, 1), such as "0.7318..."; it is
        // hashed as part of prehash and also embedded in clear text in apiHash.
        String seed = new SecureRandom().nextDouble()+"";
        logDebug("seed = " + seed);
        String prehash = merchantAPIKey+seed+merchantPin;
        // Worked example: key "K", seed "0.5" and pin "1" give prehash "K0.51" and apiHash
        // "s2/0.5/" followed by 64 hex digits; the token is the Base64 of "K:s2/0.5/...", encoded
        // with the platform default charset.
        String apiHash = "s2/"+seed+"/"+sha256Hex(prehash);
        String authKey = Base64.encodeBytes((merchantAPIKey+":"+apiHash).getBytes());
        return authKey;
    }

    private static String sha256Hex ( String input ) throws ErrorCodeException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance ( "SHA-256" );

            byte[] digest = md.digest(input.getBytes ( "UTF-8" ));

            StringBuffer sb = new StringBuffer ();

            for ( int i = 0; i < digest.length; i++ )
            {
                // Masking with 0xFF turns the signed byte into 0..255, so toHexString gives one or
                // two digits: a byte of -1 becomes "ff", and 10 becomes "a", padded to "0a". The
                // 32-byte digest therefore yields 64 lowercase hex characters.
                String hx = Integer.toHexString ( digest [ i ] & 0xFF );
                if ( hx.length () == 1 ) sb.append ( '0' );
                sb.append ( hx );
            }

            return sb.toString ();
        }
        catch ( Exception e )
        {
            // Any failure, including an unsupported encoding, is wrapped as an ErrorCodeException,
            // so buildAuthKey and sendRestRequest see a single error type.
            throw new ErrorCodeException ( UpdateError.GENERAL_IO_EXCEPTION, "Error during SHA256 encoding in Updater", e );
        }
    }

    /**
     * Sends a JSON request to the given URL and returns the parsed JSON response.
     * Returns null on I/O or JSON errors; gateway errors are thrown as ErrorCodeException.
     */
    public JSONObject sendRestRequest(String fullURL, String httpMethod, String merchantKey, String pin, JSONObject requestBody)
    {
        try
        {
            try
            {
                JSONObject jsonData = null;
                logDebug("sendRESTRequest, URL = "+fullURL);
                logDebug("request method is "+httpMethod);
                URL url = new URL(fullURL);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                // An ErrorCodeException from hashing passes the inner catches and is rethrown by
                // the outer Throwable handler.
                String authKey = buildAuthKey(merchantKey, pin);
                httpUrlConnection.addRequestProperty("Authorization", "Basic " + authKey);
                httpUrlConnection.setRequestMethod(httpMethod);
                // Only the connect timeout is set, at 10 seconds; reads keep the connection's
                // default.
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.setRequestProperty("Accept", "application/json");

                // Headers are captured before the output stream is opened, because
                // getRequestProperties throws IllegalStateException once the connection is
                // established.
                String reqbody = dumpRequestProperties(httpUrlConnection);
                logDebug("RequestBody = " + reqbody);

                // With no body nothing is written, and getResponseCode below opens the connection
                // and sends the request.
                if(requestBody != null)
                {
                    OutputStreamWriter wr = new OutputStreamWriter(httpUrlConnection.getOutputStream());
                    wr.write(requestBody.toString());
                    wr.flush();
                    wr.close();
                }

                int responseCode = httpUrlConnection.getResponseCode();
                // Only HTTP_OK returns data. Any other code, including other 2xx codes such as
                // 201, ends in the default branch and throws.
                switch(responseCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        jsonData = readJsonResponse(httpUrlConnection);
                        break;
                    case 404:
                    {
                        // If there is no error stream, readErrorBody returns null, and
                        // parseErrorMessage turns that into "Error Body is empty".
                        String errorBody  = readErrorBody(httpUrlConnection);
                        String errorMessage = parseErrorMessage(errorBody);

                        logDebug("404: Not found on Gateway. Error Code: "+httpUrlConnection.getResponseCode()
                                +"\n Request Body = "+reqbody
                                +"\n Response Body = "+errorMessage);
                        throw new ErrorCodeException(UpdateError.GATEWAY_404_NOT_FOUND, "Not found on Gateway. " +
                                "Error Code: "+httpUrlConnection.getResponseCode()
                                +"\n Request Body = "+reqbody
                                +"\n Response Body = "+errorMessage);
                    }
                    case 401:
                    {
                        String errorBody  = readErrorBody(httpUrlConnection);
                        String errorMessage = parseErrorMessage(errorBody);

                        logDebug("Error Code: "+httpUrlConnection.getResponseCode()
                                +"\n Request Body = "+reqbody
                                +"\n Response Body = "+errorMessage);
                        throw new ErrorCodeException(UpdateError.GATEWAY_401_UNAUTHORIZED, "Error Code: "+httpUrlConnection.getResponseCode()
                                +"\n Request Body = "+reqbody
                                +"\n Response Body = "+errorMessage);
                    }
                    default:
                    {
                        String errorBody  = readErrorBody(httpUrlConnection);
                        // Example: a 500 with no error stream yields the message "Error500"; with
                        // a body, the parsed "error" field or the raw body text replaces it.
                        String errorMessage = "Error"+responseCode;
                        if(errorBody != null)
                        {
                            errorMessage = parseErrorMessage(errorBody);
                        }
                        logDebug("ResponseCode = "+responseCode);
                        logDebug("Request Body = "+reqbody+"\n ResponseBody = "+errorMessage);
                        throw new ErrorCodeException(UpdateError.HTTP_CONNECTION_ERROR, "Request Body = "+reqbody+"\n ResponseBody = "+errorMessage);
                    }

                }

                return jsonData;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                return null;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        catch (Throwable t)
        {
            // ErrorCodeException is passed on to the caller undeclared
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the HTTP response body as a json object and returns a
     * JSONObject instance.
     *
     * @param connection
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject readJsonResponse(HttpURLConnection connection) throws IOException, JSONException {
        InputStream inputStream;
        inputStream = connection.getInputStream();
        // Lines are joined without separators and decoded with the platform default charset; the
        // stream is closed and the connection released before parsing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String json = "";
        String line;
        while ((line = reader.readLine ()) != null) {
            json += line;
        }
        logDebug("Content = "+json);
        reader.close();

        connection.disconnect();
        return new JSONObject(json);
    }

    private String dumpRequestProperties(HttpURLConnection hc) {
        Map<String, List<String>> requestProperties = hc.getRequestProperties();
        StringBuilder requestHeaders = new StringBuilder();

        for (String header : requestProperties.keySet()) {
            // Produces one "Header : value" line per header value, for example "Accept :
            // application/json"; the Authorization header is matched case-insensitively.
            for (String value : requestProperties.get(header)) {
                // credentials are kept out of logs and error messages
                if ("Authorization".equalsIgnoreCase(header)) {
                    value = "****";
                }
                requestHeaders.append(header + " : " + value + "\n");
            }
        }

        return requestHeaders.toString();
    }

    private String parseErrorMessage(String errorResponse)
    {
        String errorMsg = "";
        if (errorResponse == null)
        {
            return "Error Body is empty";
        }
        try
        {
            JSONObject jsonObject = new JSONObject(errorResponse);
            // getString throws JSONException when the body is not a JSON object or lacks an
            // "error" key. Either case, including an empty body, yields the "can not be parsed"
            // message with the raw text appended.
            errorMsg = jsonObject.getString("error");
        }
        catch (JSONException e)
        {
            errorMsg = "Error Body can not be parsed "+errorResponse;
        }
        return errorMsg;
    }

    private String readErrorBody(HttpURLConnection connection) throws IOException
    {
        String json = "";
        // getErrorStream gives null when the server sent no error data, and that null is passed on
        // to the callers.
        InputStream errorStream = connection.getErrorStream();
        if(errorStream == null)
        {
            logDebug("ErrorStream is null");
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        String line;
        while ((line = reader.readLine()) != null)
        {
            json += line;
        }
        return json;
    }

    private void logDebug(String message)
    {
        Log.d(getClass().getSimpleName().toString(), message+"");
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler needs no throws clause,
     * while the erased cast rethrows the original throwable unchanged. The RuntimeException return
     * type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
