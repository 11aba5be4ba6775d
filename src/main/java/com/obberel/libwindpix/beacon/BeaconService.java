/*
 * Android service that owns a `BeaconController` and keeps the set of listened regions in step
 * with a list of region strings. On creation it restores the server URL and the saved region list
 * from Settings. Each update compares the new list with `beaconRegions`, starts and stops the
 * regions that differ, and saves the list when anything changed. Region events go to a bound
 * `Delegate` if one is set; otherwise they are reported to the server, whose reply can carry a new
 * region list that feeds back into the same update.
 */
package com.obberel.libwindpix.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obberel.libwindpix.ClientConnection;
import com.obberel.libwindpix.ServerProtocol;
import com.obberel.libwindpix.Settings;
import com.obberel.libwindpix.Obberel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends Service
{
	public class ServiceBinder extends Binder
	{
		public BeaconService getService()
		{
			// Return this instance so clients can call public methods
			return BeaconService.this;
		}
	}
	
	/**
	 * The same binder is returned by every `onBind`, so every client reaches this one service
	 * instance.
	 */
	private final IBinder mBinder = new ServiceBinder();
	
	BeaconController        BC;
	public BeaconsFilter.BeaconFilterDelegate   Delegate;

	ServerProtocol Server;
    Settings settings;
	
	ArrayList<String> 		beaconRegions;
	
	
	@Override
	public void onCreate()
	{
		Obberel.TRACE("SERVICE: onCreate");

        // The server URL is overridden only when one has been saved.
        Server = ServerProtocol.getInstance();
		
        settings = new Settings(this,"com.obberel");
        
        if (settings.GetString("serverURL") != null)
        	Server.URL = settings.GetString("serverURL");
        	
	    // Must run before the region calls below, because it creates `BC` and `beaconRegions`,
	    // which they use.
	    StartupBeacons();
	    
		// Since `beaconRegions` starts empty, every saved region counts as new and is listened to,
		// and the list is written back to Settings.
		Object[] regions = settings.GetArray("beaconRegions");
		if (regions != null)
		{
			String [] RegionStrings = new String[regions.length];
			for (int I=0; I<regions.length; I++)
				RegionStrings [I] = regions[I].toString();
			listenBeaconRegions(RegionStrings);
		}
	}
	
	@Override
	public void onDestroy()
	{
		Obberel.TRACE("SERVICE: onDestroy");
	}
	
	void ListenRegion(String EntireUUID) { BC.ListenRegion(EntireUUID); }
	void ListenRegion(String UUID, int Major){ BC.ListenRegion(UUID, Major); }
	void ListenRegion(String UUID, int Major, int Minor) { BC.ListenRegion(UUID, Major, Minor); }
	void ListenRegions(ArrayList<String> Regions) { BC.ListenRegions(Regions); }
	
	void StopListenRegion(String EntireUUID) { BC.StopListenRegion(EntireUUID); }
	void StopListenRegion(String UUID, int Major){ BC.StopListenRegion(UUID,Major); }
	void StopListenRegion(String UUID, int Major, int Minor){ BC.StopListenRegion(UUID,Major,Minor); }
	void StopListenRegions(ArrayList<String> Regions) { BC.StopListenRegions(Regions); }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Obberel.TRACE("onStartCommand");
        // Asks Android to recreate the service after it is killed, which runs `onCreate` again and
        // restores the saved regions.
        return START_STICKY;
    }

    /**
     * A JSONException on any element aborts the whole update, leaving the regions unchanged.
     */
    public void listenBeaconRegions(JSONArray newRegionStrings)
	{
		try
		{
			String [] RegionStrings = new String[newRegionStrings.length()];
			for (int I=0; I<newRegionStrings.length(); I++)
				RegionStrings [I] = newRegionStrings.getString(I);
			
			listenBeaconRegions(RegionStrings);
	    	
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with current regions [A, B] and new regions [B, C], C is listened to, A is stopped,
	 * and [B, C] is saved.
	 */
	public void listenBeaconRegions(String[] newRegions)
	{
		Obberel.TRACE("Changing listen regions");
		
		boolean Changed = false;
		
		ArrayList<String> tListen = new ArrayList<String>();
		for (String newRegion : newRegions)
		{
			boolean isNew = true;
			for (String region : this.beaconRegions)
				if (newRegion.equals(region)) {isNew = false; break; }
			
			if (isNew)
			{
				tListen.add(newRegion);
				this.beaconRegions.add(newRegion);
				
				Changed = true;
			}
			
		}
		this.ListenRegions(tListen);
		
		tListen.clear();
		for (int I=0; I<this.beaconRegions.size(); I++)
		{
			String R = this.beaconRegions.get(I);
					
			boolean isOld = true;
			for (String newRegion : newRegions)
				if (newRegion.equals(R)) { isOld = false; break;}
		
			if (isOld)
			{
				this.beaconRegions.remove(R);
				I--;
				
				tListen.add(R);
				
				Changed = true;
			}
		}
		this.StopListenRegions(tListen);
		
		// Settings are written only when a region was added or removed.
		if (Changed)
			settings.SetArray("beaconRegions",newRegions);
	}
	
	
	/*****************************************   BEACONS  ******************************************/
	
	void StartupBeacons()
	{
		// The guard keeps a single controller and region list across repeated calls.
		if (BC == null)
		{
			beaconRegions = new ArrayList<String>();
			
			BC                      = new BeaconController();
			
			BC.Delegate = new BeaconsFilter.BeaconFilterDelegate()
			{
				@Override
				public void OnLeaveRegion(BeaconRegion Region)
				{
					// A bound Delegate takes over the event, and in that case nothing is sent to
					// the server.
					if (Delegate != null)
						Delegate.OnLeaveRegion(Region);
					else
						ManageRegionChange(Region, false);
				}
				
				@Override
				public void OnEnterRegion(BeaconRegion Region)
				{
					if (Delegate != null)
						Delegate.OnEnterRegion(Region);
					else
						ManageRegionChange(Region, true);
				}
			};
		}
	}
	
	boolean Bound;
	@Override
	public IBinder onBind(Intent intent)
	{
		Obberel.TRACE("SERVICE: onBind");
		
		this.Bound = true;
		
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		Obberel.TRACE("SERVICE: onUnBind");
		
		Bound = false;
		
		return super.onUnbind(intent);
	}
	
	void ManageRegionChange(BeaconRegion Region, Boolean Entered)
	{
		JSONObject userInfo = settings.GetJson("lastUserInfo");
		
		try
		{
			// The value is "i" for enter or "o" for leave, followed by the region key, for example
			// "i" + UUID + "0001".
			userInfo.put("beacon", (Entered? "i" : "o") + Region.GetEntireUUID());

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Server.sendUserInfo(userInfo, new ClientConnection.CallBack()
		{
			@Override
			public void OnSuccess(JSONObject response)
			{
				try
				{
					if (response.has("listenBeaconRegions"))
					{
						// The server's list replaces the listened set through the same add/remove
						// comparison.
						listenBeaconRegions(response.getJSONArray("listenBeaconRegions"));
					}


				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void OnError(String error) { }
		});
	}
}
