/*
 * Wraps a private SharedPreferences file with typed getters and setters, each write committed
 * synchronously. An integer under "_SettingsVersion" gates defaults: the three-argument setters
 * write only when their forVersion exceeds the version loaded at construction. After writing
 * defaults, a caller raises the version with UpgradeVersion, so those defaults are not applied
 * again over later values. Dictionaries and arrays are stored as JSON strings.
 */
package com.obberel.libwindpix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	SharedPreferences Preferences;
	/**
	 * Cached copy of "_SettingsVersion", read once in the constructor and updated by
	 * SetCurrentSettingsVersion.
	 */
	int Version;

	public Settings (Context context, String settingsName)
	{
		Preferences = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		Version = GetCurrentSettingsVersion();
	}

	/**
	 * A file that has never been versioned reports 0.
	 */
	public int GetCurrentSettingsVersion () { return Preferences.getInt("_SettingsVersion", 0); }

	public void SetCurrentSettingsVersion (int newVersion)
	{
		Preferences.edit().putInt("_SettingsVersion", newVersion).commit();
		Version = newVersion;
	}

	/**
	 * Only raises the version; a lower or equal number changes nothing.
	 */
	public void UpgradeVersion (int newVersion)
	{
		if (Version < newVersion)
		{
			SetCurrentSettingsVersion (newVersion);
		}
	}

	public void Remove(String name) {
		Preferences.edit().remove(name).commit();
	}

	public void RemoveAll () {
		Preferences.edit().clear().commit();
	}

	/**
	 * Missing keys give 0, 0.0 or false.
	 */
	public int GetInteger (String name)  { return Preferences.getInt(name, 0); }
	public float GetFloat (String name) { return Preferences.getFloat(name, 0); }
	public double GetDouble (String name) { return Preferences.getFloat(name, 0); }
	public boolean GetBool (String name) { return Preferences.getBoolean(name, false); }
	public String GetString (String name)
	{
		return Preferences.getString(name, null);
	}
	/**
	 * Returns null both for a missing key and for text that is not a JSON object.
	 */
	public JSONObject GetJson (String name) {
		try {
			String str = Preferences.getString(name, null);
			if (str == null)  return null;
			return new JSONObject(str);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	/**
	 * A missing key parses as "{}" and gives an empty table; unparsable text gives null.
	 */
	public Hashtable<String, Object> GetDictionary (String name) {
		String str = Preferences.getString(name, "{}");
		return GetHash(str);
	}

	public Object[] GetArray (String name) {
		try {
			String str = Preferences.getString(name, null);
			if (str == null) return null;
			JSONArray json = new JSONArray(str);
			Object arr[] = new Object[json.length()];
			for (int i = 0; i < json.length(); i++)
			{
				arr[i] = json.get(i);
			}
			return arr;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Versioned write: for example, with a stored version of 1, a call with forVersion 1 is
	 * skipped and a call with forVersion 2 writes.
	 */
	public void SetInteger(String name, int value, int forVersion) {
		if (forVersion > Version) SetInteger (name, value);
	}
	public void SetFloat(String name, float value, int forVersion) {
		if (forVersion > Version) SetFloat (name, value);
	}
	public void SetDouble(String name, double value, int forVersion) {
		if (forVersion > Version) SetDouble (name, value);
	}
	public void SetBool(String name, boolean value, int forVersion) {
		if (forVersion > Version) SetBool (name, value);
	}
	public void SetObject(String name, Object value, int forVersion) {
		if (forVersion > Version) SetObject (name, value);
	}
	public void SetString(String name, String value, int forVersion)
	{
		if (forVersion > Version) SetString (name, value);
	}
	public void SetJson(String name, JSONObject value, int forVersion) {
		if (forVersion > Version) SetJson (name, value);
	}
	public void SetDictionary(String name, Hashtable<String, Object> value, int forVersion) {
		if (forVersion > Version) SetDictionary (name, value);
	}
	public void SetArray(String name, Object[] value, int forVersion) {
		if (forVersion > Version) SetArray (name, value);
	}


	public void SetInteger(String name, int value) { Preferences.edit().putInt(name, value).commit(); }
	public void SetFloat(String name, float value) {
		Preferences.edit().putFloat(name, value).commit();
	}
	/**
	 * Doubles are kept as floats, so GetDouble returns only float precision.
	 */
	public void SetDouble(String name, double value) { Preferences.edit().putFloat(name, (float)value).commit(); }
	public void SetBool(String name, boolean value) { Preferences.edit().putBoolean(name, value).commit(); }
	public void SetObject(String name, Object value)
	{
	}

	public void SetString(String name, String value)
	{
		// A null value writes nothing and leaves any earlier value in place.
		if (value != null)
			Preferences.edit().putString(name, value).commit();
	}

	public void SetJson(String name, JSONObject value) {
		Preferences.edit().putString(name, value.toString()).commit ();
	}
	public void SetDictionary(String name, Hashtable<String, Object> value) {
		Preferences.edit().putString(name, GetJson(value)).commit();
	}
	public void SetArray(String name, Object[] value) {
		JSONArray json = new JSONArray ();
		for (int i = 0; i < value.length; i++)
		{
			json.put(value[i]);
		}
		Preferences.edit().putString(name, json.toString()).commit ();
	}

	/**
	 * Copies the top-level keys only; nested objects and arrays stay as JSONObject or JSONArray
	 * values.
	 */
	Hashtable<String, Object> GetHash(String json)
	{
		Hashtable<String, Object> res = new Hashtable<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject (json);
			Iterator<String>  it = jsonObject.keys ();
			while (it.hasNext ()) {
				String key = it.next ();
				res.put (key, jsonObject.get (key));
			}
			return res;
		}
		catch (JSONException e)
		{
			return null;
		}
		
	}
	/**
	 * Serialises the table to a JSON string; it differs from GetJson(String) only by its parameter
	 * type.
	 */
	String GetJson(Hashtable<String, Object> value)
	{
		JSONObject json = new JSONObject ();
		Enumeration<String> enu = value.keys ();
		try {
			while (enu.hasMoreElements ()) {
				String key = enu.nextElement ();
				json.put (key, value.get (key));
			}
		}
		catch (JSONException e)
		{
			return null;
		}
		return json.toString ();
	}
}
