/*
 * Acts as the SDK delegate that turns Obberel callbacks into UnitySendMessage calls on the Unity
 * object "_LibObberel", and exposes methods that Unity calls to drive Obberel's static API. A
 * single lazily created instance installs itself as `Obberel.delegate` when it is constructed.
 * Notifications that arrive before that instance exists are stored in the static `NotifQueue`
 * through `EnqueueNewNotification`. They are replayed by `SendQueuedNotifications` after `Start`
 * or `StartWithServer` has started the SDK. Beacon and notification data reach Unity as JSON
 * strings, because UnitySendMessage carries a single string argument.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Obberel callbacks to the Unity object "_LibObberel". Each callback is forwarded with
 * UnitySendMessage to the method of the same name prefixed by "_".
 */
public class ObberelUnity implements Obberel.ObberelDelegate
{
    /**
     * Created on the first `getInstance` call; creating it replaces `Obberel.delegate`.
     */
    private static ObberelUnity     _instance;
    private static Activity     Unityactivity; //Quizas es mejor usar un weak reference 

    
    /**
     * Static, so it fills even before any instance exists; only `SendQueuedNotifications` drains
     * it.
     */
    static ArrayList<RemoteNotification> NotifQueue = new ArrayList<RemoteNotification>();
    
	/**
	 * Constructing this makes it the Obberel delegate and replaces any earlier one, such as the
	 * queuing delegate set in ObberelUnityActivity.
	 */
	protected ObberelUnity() {
        // Only the first construction takes `UnityPlayer.currentActivity`; `ColdStart` overwrites
        // it afterwards with the activity it is given.
        if (Unityactivity == null) Unityactivity = UnityPlayer.currentActivity;
        
        Obberel.delegate = this;
	}
	
    public static ObberelUnity getInstance() {
        if(_instance == null) {
        	_instance = new ObberelUnity();
        }
        return _instance;
    }
    
    static public void EnqueueNewNotification(String message, Bundle info, Boolean appIsRunning)
    {
    	Obberel.TRACE("Queue notification " + message);
    	NotifQueue.add(new RemoteNotification(message,info,appIsRunning));
    }
    
    void SendQueuedNotifications()
    {
    	Obberel.TRACE("Send queue " + NotifQueue.size() + " notifications");
    	// Replays in arrival order through the same path as live notifications, so Unity receives
    	// the same JSON shape for both.
    	for (RemoteNotification notif : NotifQueue)
    		onReceiveRemoteNotification(notif.message,notif.info,notif.AppIsRunning);

    	// Cleared only after the loop, because removing items inside the for-each would throw
    	// ConcurrentModificationException. Clearing stops a later start from sending the same
    	// notifications twice.
    	NotifQueue.clear();
		
    }
    
    static public void ColdStart(Activity activity)
    {
    	// Creating the instance first makes it the delegate; the assignment on the next line then
    	// replaces the activity that the constructor may have taken, before `Start` passes it on.
    	getInstance();
    	Unityactivity = activity;
    	getInstance().Start(null);
    
    }
    
    static public void onNewIntent(Intent intent)
    {
    	Obberel.onNewIntent(intent);
    }
    
/////////////////////////////////////////    
    // OBBEREL METHODS CALLED BY UNITY
/////////////////////////////////////////
    public void StartWithServer(String serverUrl,String appKey)
    {
    	// The queue is drained only after the SDK start call returns, so queued notifications
    	// reach the delegate that has just been installed.
    	Obberel.startWithServer(serverUrl,appKey,Unityactivity);

        // Some code to run every time the app is open and the SDK has started
        SendQueuedNotifications();
        
    }
    

    public void Start(String appKey)
    {
    	Obberel.start(appKey,Unityactivity);

        // Some code to run every time the app is open and the SDK has started
        SendQueuedNotifications();
    }
    
    public void RegisterDevice()
    {
    	Obberel.registerDevice();
    }
    
    public void UnregisterDevice()
    {
    	Obberel.unregisterDevice();
    }
    
    public void SetDefaultDeviceData()
    {
    	Obberel.setDeviceData(null);
    }
    
    public void SetDeviceData(String json)
    {
    	try
		{
			// When the JSON is malformed, the stack trace is printed and `setDeviceData` is not
			// called at all.
			Obberel.setDeviceData(new JSONObject(json));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    
/////////////////////////////////////////  
    // OBBEREL METHODS CALLING UNITY OBJECTS
/////////////////////////////////////////
	@Override
	public void onRegisterDevice(String deviceID)
	{
		UnityPlayer.UnitySendMessage("_LibObberel", "_onRegisterDevice", deviceID);
	}

	@Override
	public void onFailToRegisterDevice(String error)
	{
		UnityPlayer.UnitySendMessage("_LibObberel", "_onFailToRegisterDevice", error);
	}
	
	@Override
	public void onReceiveRemoteNotification(String message, Bundle info,	Boolean AppIsRunning)
	{
		// Builds `{"message":…, "info":{…}, "AppIsRunning":…}`, where `info` holds every Bundle
		// extra that could be converted.
		JSONObject notification = new JSONObject();
    	try
		{
			JSONObject bundle = new JSONObject();

			for (String key : info.keySet())
			{
				try
				{
					// `JSONObject.wrap` converts collections and arrays to JSONArray and maps to
					// JSONObject. If one key fails, only that key is skipped; the rest of the
					// bundle is still sent.
					bundle.put(key, JSONObject.wrap(info.get(key)));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

	    	notification.put("message", message);
	    	notification.put("info", bundle);
	    	notification.put("AppIsRunning", AppIsRunning);
			
	    	Obberel.TRACE("Send notification to unity: " + notification.toString());
			UnityPlayer.UnitySendMessage("_LibObberel", "_onReceiveRemoteNotification", notification.toString());
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	public void onEnterBeaconRegion(String UUID, int Major, int Minor)
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("UUID", UUID);
			// A negative Major or Minor, which is the -1 "any" value used in the beacon code, is
			// left out. For example, Major 5 and Minor -1 produce `{"UUID":"…","Major":5}`.
			if (Major >= 0) data.put("Major", Major);
			if (Minor >= 0) data.put("Minor", Minor);
			
			UnityPlayer.UnitySendMessage("_LibObberel", "_onEnterBeaconRegion", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLeaveBeaconRegion(String UUID, int Major, int Minor)
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("UUID", UUID);
			// Uses the same omission rule as enter events, so Unity sees identical shapes for
			// both.
			if (Major >= 0) data.put("Major", Major);
			if (Minor >= 0) data.put("Minor", Minor);
			
			UnityPlayer.UnitySendMessage("_LibObberel", "_onLeaveBeaconRegion", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeepLink(String url) {
		UnityPlayer.UnitySendMessage("_LibObberel", "_onDeepLink", url);
	}

}
