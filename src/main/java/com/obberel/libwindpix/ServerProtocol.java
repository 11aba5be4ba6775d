/*
 * Client for a push server: each method puts a few fields into a JSON object and posts it to a
 * path under URL through ClientConnection.POST_JSON. getInfo and forceSendUserInfo check the
 * reply's "res" flag and pass the outcome to the caller's OnSuccess or OnError, while SendRead and
 * SendReply only log it. sendUserInfo limits how often peer/add is sent by using lastUserUpdate,
 * and it delays calls that come too early. getInstance returns the shared instance and chooses the
 * base URL once.
 */
package com.obberel.libwindpix;

import android.os.Handler;
import android.os.Looper;

import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerProtocol {

	static ServerProtocol Instance;
	/**
	 * Base that request paths are appended to; getInstance switches it to a development server
	 * when Util.IsAppProduction() returns false.
	 */
	public String URL = "https://api.pushserver.example";
	/**
	 * Earliest time the next peer/add may be sent; null until the first forced send.
	 */
	Timestamp lastUserUpdate;
	
	public static ServerProtocol getInstance() {
		if(Instance == null) {
			Instance = new ServerProtocol();
			if(Util.IsAppProduction() == false)
				Instance.URL = "http://dev.api.pushserver.example";
		}
		return Instance;
	}
	
	public void getInfo(String key, final ClientConnection.CallBack cb ) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("os", "Android");
			
			this.ServerRequest("peer/info", json, new ClientConnection.CallBack() {
				@Override
				public void OnSuccess(JSONObject data) {
					try {
						// Only a reply whose res is true counts as success. A false or missing res
						// goes to OnError with the reply's message, or an empty string if it has
						// none. If res isn't a boolean, the exception is printed and the caller
						// gets no callback.
						if(data.has("res") && data.getBoolean("res") == true) {
							cb.OnSuccess(data);
						}
						else {
							cb.OnError(data.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
				@Override
				public void OnError(String message) {
					Obberel.TRACE("Fail to connect to push server: " + message);
					cb.OnError(message);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public void Unregister(String token, String key, ClientConnection.CallBack back) {
		JSONObject json = new JSONObject();
		try {
			json.put("token", token);
			json.put("key", key);
		} catch (JSONException e) {
			e.printStackTrace();
			// If the body can't be built, no request is sent and the callback is never called.
			return;
		}
	
		this.ServerRequest("peer/disable", json, back);
	}
	
	public void SendRead(String key, final String id) {
		Obberel.TRACE("Send Message read " + id);
		
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("id", id);
			// time is the current epoch time in milliseconds.
			json.put("time", System.currentTimeMillis());
			
			this.ServerRequest("push/read", json, new ClientConnection.CallBack() {
				
				@Override
				public void OnSuccess(JSONObject data) {
					Obberel.TRACE("Push server response: " + data.toString());
				}
				
				@Override
				public void OnError(String message) {				
					Obberel.TRACE("Fail to connect to push server: " + message);
				}
			} );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public void SendReply(String key, String id) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("id", id);
			json.put("time", System.currentTimeMillis());
			
			this.ServerRequest("push/reply", json, new ClientConnection.CallBack() {
				
				@Override
				public void OnSuccess(JSONObject data) {
					Obberel.TRACE("Push server response: " + data.toString());
				}
				
				@Override
				public void OnError(String message) {				
					Obberel.TRACE("Fail to connect to push server: " + message);
				}
			} );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public void sendUserInfo(final JSONObject lastUserInfo, final ClientConnection.CallBack cb) {
		if(this.lastUserUpdate != null) {
			Timestamp nowTime = new Timestamp( Calendar.getInstance().getTime().getTime() );

			// With a rate of 60 seconds and a send at t = 0, lastUserUpdate is 60000 ms. A call at
			// t = 20000 is delayed 60000 - 20000 + 1 = 40001 ms, so it fires at 60001, just after
			// the window has passed.
			if(this.lastUserUpdate.compareTo(nowTime) < 0) {
				this.forceSendUserInfo(lastUserInfo, cb);
			}
			else {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// The delayed task runs on the main thread and checks the time again
						// before sending.
						sendUserInfoAuto(lastUserInfo, cb);
					}
				}, this.lastUserUpdate.getTime() - nowTime.getTime() + 1 );
			}
		}
		else {
			this.forceSendUserInfo(lastUserInfo, cb);
		}
	}
	
	void sendUserInfoAuto(JSONObject json, ClientConnection.CallBack back) {
		Timestamp nowTime = new Timestamp( Calendar.getInstance().getTime().getTime() );

		// If another send has moved lastUserUpdate forward meanwhile, the call waits again through
		// sendUserInfo, so calls queued in one window go out one per window in turn.
		if(this.lastUserUpdate.compareTo(nowTime) < 0) {
			this.forceSendUserInfo(json, back);
		}
		else {
			this.sendUserInfo(json, back);
		}
	}
	
	protected void forceSendUserInfo(JSONObject json, final ClientConnection.CallBack cb ) {
		this.ServerRequest("peer/add", json, new ClientConnection.CallBack() {
			@Override
			public void OnSuccess(JSONObject data) {
				try {
					if(data.has("res") && data.getBoolean("res") == true) {
						cb.OnSuccess(data);
					}
					else {
						cb.OnError(data.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			@Override
			public void OnError(String message) {
				Obberel.TRACE("Fail to connect to push server: " + message);
				cb.OnError(message);
			}
		});
        // The window starts when the request is issued, not when the reply arrives, and it is set
        // whether the request succeeds or fails.
        this.lastUserUpdate = new Timestamp( Calendar.getInstance().getTime().getTime() + Obberel.MAX_SEND_USER_INFO_RATE * 1000 );
	}
	
	public void ServerRequest(String path, JSONObject json, ClientConnection.CallBack back) {
		String url = "";
		// The base and path are joined with one slash whether or not the base ends in one, so both
		// forms of the base give the same URL for "peer/add".
		if(this.URL.endsWith("/"))
			url = this.URL + path;
		else 
			url = this.URL + "/" + path;
		
   		Obberel.TRACE("Sending to " + url + ": " + json);
		ClientConnection.POST_JSON(url, json, null, back);
	}
}
