package com.obberel.libwindpix.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * The radio that BeaconController scans with; each subclass uses one platform scan API.
 */
public abstract class BluetoothController
{
	BluetoothAdapter BA;

	public interface DeviceScan
	{
		void OnDeviceScanned(byte[] advertisedData, int rssi);
	}

	public abstract boolean isBluetoothAvailable();

	public abstract void StartScan(DeviceScan Scanned);

	public abstract void StopScan();
}
