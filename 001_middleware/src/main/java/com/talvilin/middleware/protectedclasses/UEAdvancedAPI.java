/*
 * Sends JSON requests to a REST gateway using HTTP Basic authentication derived from a source key
 * and pin. sendRESTRequest opens the connection and gets a freshly seeded authorization value from
 * getAuthKey and sha256. It records the headers other than Authorization and writes the optional
 * JSON body, then branches on the status code. A 200 response is read and parsed by getContent. A
 * 404, a 401 or any other code reads the error stream, extracts a message with parseErrorBody and
 * throws MP200_BaseMiddlewareException. IO and JSON failures are printed and produce a null
 * result.
 */
package com.talvilin.middleware.protectedclasses;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UEAdvancedAPI {

	private String getAuthKey(String sourceKey, String pin) throws MP200_BaseMiddlewareException {
		// A new random seed on every call means the same key and pin give a different
		// authorization value on each request; the seed is embedded in the hash string beside the
		// digest.
		String seed = Math.random()+"";
		log("seed = " + seed);
		String prehash = sourceKey + seed +pin ;
		String apihash = "s2/" + seed +"/"+sha256(prehash);
		// The header value is the Base64 of sourceKey:s2/seed/hex, where hex is the 64-character
		// SHA-256 of key, seed and pin joined without separators.
		String authKey = Base64.encodeBytes( ( sourceKey + ":" + apihash ).getBytes() );
		return authKey;
	}
	
	private static String sha256(String base) throws MP200_BaseMiddlewareException {
	    try{
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");
	        // Hashes the UTF-8 bytes; any failure, including a missing algorithm, is rethrown as a
	        // GENERAL_IO_EXCEPTION middleware exception.
	        byte[] hash = digest.digest(base.getBytes("UTF-8"));
	        StringBuffer hexString = new StringBuffer();

	        for (int i = 0; i < hash.length; i++) {
	            String hex = Integer.toHexString(0xff & hash[i]);
	            if(hex.length() == 1) hexString.append('0');
	            hexString.append(hex);
	        }

	        return hexString.toString();
	    } catch(Exception ex){
			throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "Error during SHA256 encoding in Updater", ex);
	    }
	}
	
	public JSONObject sendRESTRequest (String urlString, String reqMethod, String sourceKey, String pin, JSONObject params) throws MP200_BaseMiddlewareException {
		try {
			log("sendRESTRequest, URL = "+ urlString);
			log("request method is "+ reqMethod);
			URL url = new URL(urlString);
			JSONObject jobj = null;
			
			//open connection and set headers
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.addRequestProperty("Authorization","Basic "+ getAuthKey(sourceKey,pin));
			connection.setRequestMethod(reqMethod);
			// Only the connect phase is limited to 10 seconds; no read timeout is set.
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput (true);
			connection.setUseCaches (false);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty ("Accept", "application/json");
			
			//collect the request headers for logging
			String requestbody = parseRequestBody(connection);
			log("RequestBody = "+ requestbody);
			
			if(params != null) { //for POST, PUT, etc
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(params.toString());
				writer.flush();
				writer.close();
			}
			
			//parse response code
			switch(connection.getResponseCode()) {
			
			case HttpURLConnection.HTTP_OK:
				jobj = getContent(connection);
				break;
			
			case HttpURLConnection.HTTP_NOT_FOUND: {
				//return error message
				String errorstream = getErrorStream(connection);
				String responsebody = parseErrorBody(errorstream);
				log("404: Not found on Gateway. Error Code: "+ connection.getResponseCode() +"\n Request Body = "+ requestbody + "\n Response Body = "+responsebody);
				throw new MP200_BaseMiddlewareException(	SOME_ERROR.GATEWAY_404_NOT_FOUND, "Not found on Gateway. Error Code: "+ connection.getResponseCode() +"\n Request Body = "+ requestbody + "\n Response Body = "+responsebody );
			}
			case HttpURLConnection.HTTP_UNAUTHORIZED: {
				String errorstream = getErrorStream(connection);
				String responsebody = parseErrorBody(errorstream);
				log("Error Code: "+ connection.getResponseCode() +"\n Request Body = "+ requestbody + "\n Response Body = "+responsebody);
				throw new MP200_BaseMiddlewareException(SOME_ERROR.GATEWAY_401_UNAUTHORIZED, "Error Code: "+ connection.getResponseCode() +"\n Request Body = "+ requestbody + "\n Response Body = "+responsebody );
			}
			default: {
				String errorstream = getErrorStream(connection);
				// Falls back to Error followed by the status code, for example Error500, when the
				// server sent no error body.
				String responsebody = "Error"+ connection.getResponseCode();
				if(errorstream != null) {
					responsebody = parseErrorBody(errorstream);
				}
				log("ResponseCode = "+connection.getResponseCode());
				log("Request Body = "+ requestbody + "\n ResponseBody = " +  responsebody);
				throw new MP200_BaseMiddlewareException(SOME_ERROR.HTTP_CONNECTION_ERROR, "Request Body = "+ requestbody + "\n ResponseBody = " +  responsebody );
			}
			
			}	
			return jobj;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException or a JSONException was caught and printed.
		return null;
	}
	
	/**
	 * Joins entries as key=value pairs separated by &, in HashMap iteration order, and then drops
	 * the trailing &, so {a=1} gives a=1.
	 */
	private String getParams(HashMap<String, String> params){
		Iterator it = params.entrySet().iterator();
		String out = "";
		while( it.hasNext() ) {
			Map.Entry pairs = (Map.Entry) it.next();
			out+= pairs.getKey() + "=";
			out += pairs.getValue()+"&";
		}
		//remove last ampersand
		out = out.substring(0, out.length()-1);
		return out;
	}
	
	private JSONObject getContent(HttpURLConnection connection) throws IOException, JSONException {
		//return JSONObject of content
			 
		// Buffer the result into a string
		InputStream is = connection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String output = "";
		String inputLine;
		// Line breaks are dropped as the lines are joined, and the joined text must be a single
		// JSON object or the JSONObject constructor throws JSONException.
		while ((inputLine = in.readLine()) != null) {
			output += inputLine;
		}
		log("Content = "+output);
		in.close();
		connection.disconnect();

		JSONObject j = new JSONObject(output);
		return j;
	}

	private String parseRequestBody(HttpURLConnection connection) {
		Map<String,List<String>> props = connection.getRequestProperties();
		
		StringBuilder out = new StringBuilder();
		for(String key : props.keySet()) {
			if("Authorization".equalsIgnoreCase(key)) {
				continue;
			}
			List<String> list = props.get(key);
			for(String val : list) {
				// Each value of a multi-valued header gets its own key : value line.
				out.append(key +" : "+ val+"\n");
			}
		}
		return out.toString();
	}
	
	private String parseErrorBody(String jobj) {
		try {
			JSONObject body = new JSONObject(jobj);
			// Returns the error field of a JSON body; text that is not JSON or has no error field
			// gets the fallback message with the raw body appended.
			return body.getString("error");
		} catch (JSONException e) {
		}
		return "Error Body can not be parsed "+ jobj;
	}
	
	private String getErrorStream(HttpURLConnection connection) throws IOException {
		InputStream errorstream = connection.getErrorStream();
		// With no error body this returns null, which the default branch of sendRESTRequest
		// replaces with Error followed by the status code.
		if(errorstream == null) {
			log("ErrorStream is null");
			return null;
		}
		String response = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(errorstream));
		String line;
		while ((line = br.readLine()) != null) {
			   response+=line;
		}
		return response;
	}

	//Logging
	private void log(String string) {
		// Tags each entry with the simple class name, and appending an empty string turns a null
		// message into the text null.
		Log.d(getClass().getSimpleName().toString(),string + "");
	}
	
}
