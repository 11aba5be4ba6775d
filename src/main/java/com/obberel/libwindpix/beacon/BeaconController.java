/*
 * Runs repeated Bluetooth scans while any region is listened to: a 2 s scan, then a 15 s pause,
 * then a new scan. Each advertisement that parses as a beacon goes into a `BeaconsFilter`, whose
 * enter and leave events are relayed to `Delegate`. `Searching` and `startScanTimer` are shared
 * with the timer threads, so the start and stop methods are synchronized. `ListenRegion` starts
 * the cycle, and it stops once `StopListenRegion` removes the last region.
 */
package com.obberel.libwindpix.beacon;

import android.os.Build;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconController
{
	// SCANEO / TIMEOUT / NOALA

	static final int BEACON_SEARCH_TIME = 2; // In Seconds
	static final int BEACON_WAIT_NEW_SEARCH = 15; // In Seconds
	static final int BEACON_TIMEOUT = 40; // In Seconds

	BluetoothController Bluetooth;
	public BeaconsFilter.BeaconFilterDelegate Delegate;

	BeaconsFilter Filter;
	boolean Searching = false;
	Timer startScanTimer; // the next scan's start, pending in a pause

	public BeaconController()
	{
		Filter = new BeaconsFilter();

		Filter.delegate = new BeaconsFilter.BeaconFilterDelegate()
		{
			@Override
			public void OnEnterRegion(BeaconRegion region)
			{
				if (Delegate != null)
					Delegate.OnEnterRegion(region);

			}

			@Override
			public void OnLeaveRegion(BeaconRegion region)
			{
				if (Delegate != null)
					Delegate.OnLeaveRegion(region);
			}
		};



		// Picks the Bluetooth implementation by platform level; both are used only through
		// `StartScan` and `StopScan`.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			Bluetooth = new BluetoothControllerLollipop();
		else
			Bluetooth = new BluetoothControllerOldDevices();
	}

	synchronized void StartSearch()
	{
		if (!Searching)
		{
			Searching = true;
			// Cancels a restart that is waiting out a pause, so only one scan cycle runs at a
			// time.
			if (startScanTimer != null)
				startScanTimer.cancel();

			Bluetooth.StartScan(new BluetoothController.DeviceScan()
			{
				@Override
				public void OnDeviceScanned(byte[] advertisedData, int rssi)
				{
					IBeacon beacon = IBeacon.parseHEX(advertisedData);
					if (beacon != null)
						Filter.AddBeacon(beacon);

				}
			});

			// Each scan gets its own one-shot Timer; after 2000 ms it stops the scan and schedules
			// the next start.
			final Timer stopScanTimer = new Timer();
			int milliseconds = BEACON_SEARCH_TIME*1000;
			TimerTask stopScanTask = new TimerTask() {
				@Override
				public void run() {

					StopSearchAndSchedule();
					stopScanTimer.cancel(); // its one task is done: the Timer's thread ends

				}
			};
			stopScanTimer.schedule(stopScanTask, milliseconds);
		}
	}

	synchronized void StopSearch()
	{
		// Cancelled even when not scanning, because during a pause the pending restart is the only
		// thing left running.
		if (startScanTimer != null)
			startScanTimer.cancel();

		if (Searching)
		{
			Bluetooth.StopScan();

			Searching = false;
		}
	}

	synchronized void StopSearchAndSchedule()
	{
		if (Searching)
		{
			Bluetooth.StopScan();

			Searching = false;

			startScanTimer = new Timer();

			int milliseconds = BEACON_WAIT_NEW_SEARCH*1000;

			TimerTask startScanTask = new TimerTask() {
				@Override
				public void run() {
					StartSearch();
				}
			};
			startScanTimer.schedule(startScanTask, milliseconds);
		}
	}


	public void ListenRegion(String EntireUUID) { ListenRegion(EntireUUID,-1,-1); }
	public void ListenRegion(String UUID, int Major){ ListenRegion(UUID,Major,-1); }

	public void ListenRegion(String UUID, int Major, int Minor)
	{
		Filter.ListenRegion(UUID,Major,Minor);

		// Ignored while a scan is running; during a pause it starts a scan at once and drops the
		// pending restart.
		StartSearch();
	}

	public void ListenRegions(ArrayList<String> Regions)
	{
		for (String entireUUID : Regions)
		{
			// Expects 32 hex UUID characters, then 4 for Major and 4 for Minor. For example, UUID
			// + "0001" + "00ff" yields Major 1 and Minor 255. Strings of 33 to 35 characters, or
			// shorter than 32, throw StringIndexOutOfBoundsException.
			String UUID = entireUUID.substring(0,32);

			if (entireUUID.length() == 40)
			{
				int Major = HexToInt(entireUUID.substring(32, 36));
				int Minor = HexToInt(entireUUID.substring(36));

				ListenRegion(UUID, Major, Minor);
			}
			else if (entireUUID.length() > 32)
			{
				int Major = HexToInt(entireUUID.substring(32, 36));
				ListenRegion(UUID, Major);
			}
			else
				ListenRegion(UUID);
		}
	}



	public void StopListenRegion(String EntireUUID) { StopListenRegion(EntireUUID,-1,-1); }
	public void StopListenRegion(String UUID, int Major){ StopListenRegion(UUID,Major,-1); }

	public void StopListenRegion(String UUID, int Major, int Minor)
	{
		Filter.StopListenRegion(UUID, Major, Minor);

		// Scanning stops only when no region remains; removing one of several leaves the cycle
		// running.
		if (Filter.NumRegions() == 0)
			StopSearch();
	}

	public void StopListenRegions(ArrayList<String> Regions)
	{
		for (String entireUUID : Regions)
		{
			String UUID = entireUUID.substring(0,32);

			if (entireUUID.length() == 40)
			{
				int Major = HexToInt(entireUUID.substring(32, 36));
				int Minor = HexToInt(entireUUID.substring(36));

				StopListenRegion(UUID, Major, Minor);
			}
			else if (entireUUID.length() > 32)
			{
				int Major = HexToInt(entireUUID.substring(32, 36));
				StopListenRegion(UUID, Major);
			}
			else
				StopListenRegion(UUID);
		}
	}

	int HexToInt(String HexNumber)
	{
		// Any non-hex text throws NumberFormatException and ends the loop that called it.
		return Integer.parseInt(HexNumber, 16);
	}
}
