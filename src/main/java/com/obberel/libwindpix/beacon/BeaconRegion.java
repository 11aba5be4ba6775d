package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

/**
 * Tracks the beacons seen in one region, keyed by each beacon's entire UUID. Every beacon holds a
 * BEACON_TIMEOUT-second timer that each sighting renews.
 */
public class BeaconRegion
{
	static final String TAG = "Obberel";

	public String UUID;
	public int Major=-1, Minor=-1;
	Hashtable<String, BeaconTimer> Beacons;

	public RegionDelegate regionDelegate;

	public BeaconRegion(String uuid) { UUID = uuid; Beacons = new Hashtable<String, BeaconTimer>(); }
	public BeaconRegion(String uuid, int major) { UUID = uuid; Major = major; Beacons = new Hashtable<String, BeaconTimer>(); }
	public BeaconRegion(String uuid, int major, int minor) { UUID = uuid; Major = major; Minor = minor; Beacons = new Hashtable<String, BeaconTimer>(); }

	public interface RegionDelegate
	{
		public void OnEnter(BeaconRegion region);
		public void OnLeave(BeaconRegion region);
	}

	// Synchronized with the timers' OnTimeout, which run on their own threads.
	public synchronized void AddBeacon(Beacon beacon)
	{
		Log.d(TAG,"Add beacon to region " + UUID+ " " + Major + " " + Minor);

		final String			EntireUUID = beacon.GetEntireUUID();

		boolean isNew = false;
		// On a repeat sighting the old timer is cancelled first, so only the newest timer can
		// expire the beacon.
		if (!Beacons.containsKey(EntireUUID)) isNew = true;
		else Beacons.get(EntireUUID).StopTimer();


		Beacons.put(EntireUUID, new BeaconTimer(beacon, BeaconController.BEACON_TIMEOUT,
			new BeaconTimer.TimerDelgate()
			{
				@Override
				public void OnTimeout(Beacon beacon)
				{
					// Runs on the timer's thread; the last beacon to expire fires OnLeave. A timer
					// that a new sighting replaced as it fired leaves the new one be.
					synchronized (BeaconRegion.this) {
						if (Beacons.containsKey(EntireUUID) && Beacons.get(EntireUUID).Beacon != beacon) return;
						Beacons.remove(EntireUUID);

						// If theres no beacons, trigger leave
						if (regionDelegate != null && Beacons.size() == 0)
							regionDelegate.OnLeave(BeaconRegion.this);
					}
				}
			}));

		// OnEnter fires only when the first beacon enters an empty region.
		if (isNew && Beacons.size() == 1 && regionDelegate != null)
			regionDelegate.OnEnter(this);
	}

	/**
	 * Cancels every timer so none fires OnLeave later. No OnLeave is sent here.
	 */
	public synchronized void RemoveAllBeacons()
	{
		for (BeaconTimer beacon : Beacons.values())
			beacon.StopTimer();

		Beacons.clear();
	}

	public String GetEntireUUID()
	{
		// Example: Major 1 and Minor 2 give the UUID followed by "0001" and "0002".
		if (Minor != -1)
			return UUID + IntToHex(Major) + IntToHex(Minor);
		else if (Major != -1)
			return UUID + IntToHex(Major);

		return UUID;
	}

	public String IntToHex(int Value)
	{
		return Integer.toHexString(Value | 0x10000).substring(1);
	}
}
