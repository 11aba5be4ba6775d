package com.obberel.libwindpix;

import android.content.Intent;
import android.os.Bundle;

import com.obberel.libunityproxyactivity.CustomActivity;

/**
 * Launch activity that starts the SDK with no app key and queues notifications until ObberelUnity
 * takes over as delegate.
 */
public class ObberelUnityActivity extends CustomActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Obberel.TRACE("onCreate without app key");
		
		// Queue notifications until the Unity side has started
		Obberel.delegate = new Obberel.ObberelDelegate()
		{
			@Override
			public void onReceiveRemoteNotification(String message,	Bundle info, Boolean AppIsRunning)
			{
				ObberelUnity.EnqueueNewNotification(message,info,AppIsRunning);
			}

			@Override
			public void onRegisterDevice(String deviceID)
			{
			}

			@Override
			public void onFailToRegisterDevice(String error)
			{
			}

			@Override
			public void onEnterBeaconRegion(String UUID, int Major, int Minor)
			{	
			}

			@Override
			public void onLeaveBeaconRegion(String UUID, int Major, int Minor)
			{
			}

			@Override
			public void onDeepLink(String url)
			{
			}
		};
		
		// The queuing delegate is installed before start so it is already in place for anything
		// start delivers.
		Obberel.start(null,activity);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Obberel.TRACE("onNewIntent");
		Obberel.onNewIntent(intent);
	}
}
