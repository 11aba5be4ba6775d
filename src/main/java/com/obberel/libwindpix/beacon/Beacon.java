/*
 * Holds one scanned beacon's identifiers and signal readings. It builds the key string that
 * regions use to match a beacon (the UUID followed by 4-hex Major and Minor values) and estimates
 * distance from the ratio of `Rssi` to `Power`.
 */
package com.obberel.libwindpix.beacon;

public class Beacon
{
	public String UUID;
	public int Power;
	public int	Major;
	public int	Minor;
	public int Rssi = 0;

	public String GetPrettyUUID()
	{
		// UUID needs 32 hex characters, grouped 8-4-4-4-12; a shorter UUID throws
		// StringIndexOutOfBoundsException.
		return UUID.substring(0,8)+"-"+UUID.substring(8,12)+"-"+UUID.substring(12,16)+"-"+UUID.substring(16,20)+"-"+UUID.substring(20,32);
	}

	/**
	 * Major 1 and Minor 255 give UUID + "0001" + "00ff", which is 40 characters for a 32-character
	 * UUID.
	 */
	public String GetEntireUUID() { return UUID + IntToHex(Major) + IntToHex(Minor); }
	
	
	public float GetDistance()
	{
		// An `Rssi` of 0 is the field's default and means no reading, so -1 is returned.
		if (Rssi == 0) return -1;
		
		// For example, Rssi -70 and Power -59 give a ratio of about 1.186, which takes the second
		// formula: 0.89976·1.186^7.7095 + 0.111 ≈ 3.46.
		double ratio = Rssi * 1.0 / Power;
		double distance;

		if (ratio < 1.0)
			distance =  Math.pow(ratio,10);
		else
			distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;

		// Round to cm
		return (float) Math.round(distance * 100) / 100;
	}


	public static String byteArrayToHex(byte[] a)
	{
		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public String IntToHex(int Value)
	{
		// Setting bit 16 forces at least five hex digits, and dropping the first one leaves four
		// zero-padded digits: 10 becomes "1000a" and then "000a". Values above 0xFFFF yield more
		// than four digits.
		return Integer.toHexString(Value | 0x10000).substring(1);
	}

	public static Beacon parseHEX(byte[] bytes) {return null; }
}
