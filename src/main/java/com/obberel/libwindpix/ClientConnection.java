/*
 * Sends a JSON body by HTTP POST on a new thread and hands the reply to a callback on the main
 * looper. POST_JSON turns the JSON into text before the thread starts. The thread writes that text
 * as UTF-8 with the JSON content type and any extra headers. A status below 400 has its whole body
 * read and parsed as a JSON object. A status from 400 up, or any exception, becomes an error
 * string instead.
 */
package com.obberel.libwindpix;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the push server off the main thread and calls back on the main thread.
 */
public class ClientConnection {

	public interface CallBack {
		void OnSuccess(JSONObject result);
		void OnError(String error);
	}

	public static void POST_JSON(final String url, final JSONObject json, final Map<String, String> headers, final CallBack callBack) {
		final String request = json.toString(); // as it is now: callers go on changing their JSON
		new Thread(new Runnable() {
			public void run() {
				JSONObject result = null;
				String error = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					if (headers != null)
						for (Map.Entry<String, String> header : headers.entrySet())
							connection.setRequestProperty(header.getKey(), header.getValue());
					OutputStream out = connection.getOutputStream();
					out.write(request.getBytes("UTF-8"));
					out.close();

					int status = connection.getResponseCode();
					// The body of an error status is never read; for example, status 404 becomes
					// the error text "HTTP 404".
					if (status >= 400) {
						error = "HTTP " + status;
					} else {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Copies the reply in chunks of up to 4096 bytes, stopping when read
						// returns 0 or -1.
						for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
						in.close();
						result = new JSONObject(body.toString("UTF-8"));
					}
					connection.disconnect();
				} catch (JSONException e) {
					// A reply that does not parse as a JSON object gets its own message; network
					// and I/O failures fall to the next catch as the exception's text.
					error = "Reply is not JSON: " + e.getMessage();
				} catch (Exception e) {
					error = e.toString();
				}

				// With no callback the request still runs, but nothing is posted to the main
				// looper.
				if (callBack == null) return;
				final JSONObject success = result;
				final String failure = error;
				// Only one of the two callbacks runs, on the main looper; a null error picks
				// OnSuccess, and any error picks OnError.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (failure == null) callBack.OnSuccess(success);
						else callBack.OnError(failure);
					}
				});
			}
		}).start();
	}
}
