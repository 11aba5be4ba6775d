/*
 * One-shot timer for one beacon sighting. After `Seconds` seconds it passes the beacon to the
 * delegate on the Timer's own thread, unless `StopTimer` cancels it first.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BeaconTimer
{
	static final String TAG = "Obberel";

	public Beacon         Beacon;
	Timer           Timer;
	
	public interface TimerDelgate
	{
		public void OnTimeout(Beacon beacon);
	}
	
	public BeaconTimer(Beacon beacon, int Seconds, final TimerDelgate Timeout)
	{
		Beacon = beacon;
		Timer = new Timer();

		Log.d(TAG,"Waiting beacon for " + Seconds +"seg " + beacon.UUID + " " + beacon.Major + " " + beacon.Minor);
		
		TimerTask callTimeout = new TimerTask()
		{
			@Override
			public void run()
			{
				Log.d(TAG,"Beacon lost " + beacon.UUID + " " + beacon.Major + " " + beacon.Minor);

				Timeout.OnTimeout(beacon);
			}
		};
		// For example, `BEACON_TIMEOUT` of 40 s gives 40000 ms.
		Timer.schedule(callTimeout, Seconds*1000);
	}
	
	/**
	 * Cancels the pending task and ends the Timer's thread; a timeout that is already running
	 * still finishes.
	 */
	public void StopTimer() { Timer.cancel(); }

}
