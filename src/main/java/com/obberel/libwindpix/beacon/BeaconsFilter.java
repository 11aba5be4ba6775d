/*
 * Maps region keys to `BeaconRegion` objects. A key is the lowercased UUID, optionally followed by
 * 4-hex Major and Minor values. Each sighting is checked against the three keys it can match
 * (UUID, UUID+Major, and UUID+Major+Minor), and the region's enter and leave events are passed to
 * `delegate`.
 */
package com.obberel.libwindpix.beacon;

import android.util.Log;

import java.util.Hashtable;

public class BeaconsFilter
{
	static final String TAG = "Obberel";
	
	Hashtable<String, BeaconRegion> BeaconRegions;


	BeaconFilterDelegate delegate;

	public interface BeaconFilterDelegate
	{
		public void OnEnterRegion(BeaconRegion region);
		public void OnLeaveRegion(BeaconRegion region);
	}

	public BeaconsFilter()
	{
		BeaconRegions = new Hashtable<String, BeaconRegion>();
	}


	public int NumRegions() { return BeaconRegions.size(); }

	public void ListenRegion(String EntireUUID) { ListenRegion(EntireUUID,-1,-1); }
	public void ListenRegion(String UUID, int Major){ ListenRegion(UUID, Major, -1); }

	public void ListenRegion(String UUID, int Major, int Minor)
	{
		// The UUID is lowercased so that mixed-case input maps to the same key, and -1 parts are
		// omitted from it.
		String RegionUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);
		
		Log.d(TAG,"Listen region " + RegionUUID);
		
		// Listening to the same key twice keeps the existing region along with its tracked
		// beacons.
		if (!BeaconRegions.containsKey(RegionUUID))
		{
			final BeaconRegion Region = new BeaconRegion(UUID.toLowerCase(), Major, Minor);
			Region.regionDelegate = new BeaconRegion.RegionDelegate()
			{
				@Override
				public void OnEnter(BeaconRegion region)
				{
					if (delegate != null) delegate.OnEnterRegion(region);
				}

				@Override
				public void OnLeave(BeaconRegion region)
				{
					if (delegate != null) delegate.OnLeaveRegion(region);
				}
			};
			
			BeaconRegions.put(RegionUUID, Region);
		}
	}

	public void StopListenRegion(String EntireUUID) { StopListenRegion(EntireUUID,-1,-1); }
	public void StopListenRegion(String UUID, int Major){ StopListenRegion(UUID,Major,-1); }

	public void StopListenRegion(String UUID, int Major, int Minor)
	{
		String RegionUUID = GetEntireUUID(UUID.toLowerCase(), Major, Minor);

		if (BeaconRegions.containsKey(RegionUUID))
		{
			// Pending beacon timers are stopped before removal; removing a region does not itself
			// raise a leave event.
			BeaconRegions.get(RegionUUID).RemoveAllBeacons();
			
			BeaconRegions.remove(RegionUUID);
		}
	}

	public void AddBeacon(Beacon beacon)
	{
		Log.d(TAG,"New beacon detected " + beacon.UUID + " " + beacon.Major + " " + beacon.Minor);
		
		String EntireUUID = beacon.GetEntireUUID();

		// Trimming 4 and then 4 more characters yields the keys: UUID + "0001" + "00ff" is checked
		// as UUID, UUID + "0001", and the full string.
		String partialUUID = EntireUUID.substring(0,EntireUUID.length()-4);
		AddBeacon(beacon, partialUUID.substring(0, partialUUID.length()-4)); // UUID only
		AddBeacon(beacon, partialUUID); // Major
		AddBeacon(beacon, EntireUUID);
	}

	private void AddBeacon(Beacon beacon, String partialUUID)
	{
		if (BeaconRegions.containsKey(partialUUID))
		{
			Log.d(TAG,"Beacon is in searched region");
			
			BeaconRegions.get(partialUUID).AddBeacon(beacon);
		}
	}

	
	public String GetEntireUUID(String UUID, int Major, int Minor)
	{		
		// -1 means "any", so that part is left out of the key and the region matches every value.
		if (Major != -1)
			UUID += IntToHex(Major);
		if (Minor != -1)
			UUID += IntToHex(Minor);
		
		return UUID;
	}

	public String IntToHex(int Value)
	{
		return Integer.toHexString(Value | 0x10000).substring(1);
	}
}
