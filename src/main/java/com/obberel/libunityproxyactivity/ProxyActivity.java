/*
 * Extends Unity's player activity so that it hosts plug-in objects listed in the app manifest's
 * meta-data and exposes a LifecycleRegistry as a LifecycleOwner. onCreate finds each meta-data key
 * that starts with "CustomActivity", instantiates the class named by its string value and keeps
 * it. Each later callback calls super first, then, for start, resume, pause, stop and destroy,
 * moves the registry to the matching state. It then forwards the call to each kept plug-in in the
 * order they were added. onRestart and the intent, result and state callbacks are forwarded
 * without a registry event.
 */
package com.obberel.libunityproxyactivity;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Set;

public class ProxyActivity extends UnityPlayerActivity implements LifecycleOwner {

	// The game's lifecycle, which plug-ins such as libbluetooth's Centra observe.
	LifecycleRegistry lifecycle = new LifecycleRegistry(this);

	@Override public Lifecycle getLifecycle() { return lifecycle; }

	/**
	 * Filled only in onCreate; its order comes from iterating the meta-data key set, and every
	 * forwarded callback visits the plug-ins in that order.
	 */
	ArrayList<CustomActivity> ClassListeners = new ArrayList<CustomActivity>();
	
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);    	
    	lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    	
    	try {
	    	final ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
	        Set<String> list = applicationInfo.metaData.keySet();
	        
	        for(String key : list)
	        {
	        	// A class that can't be found or created is logged and skipped, and the remaining
	        	// keys are still processed.
	        	try 
	        	{
		        	// The key's value must be a fully qualified class name with an accessible
		        	// no-argument constructor, and the class must extend CustomActivity.
		        	if(key.startsWith("CustomActivity"))
		        	{
		        		CustomActivity a = (CustomActivity) Class.forName(applicationInfo.metaData.getString(key)).newInstance();
		        		// activity and context are filled before the plug-in's onCreate so that it
		        		// can use them there; it receives the same saved state bundle as this
		        		// activity.
		        		a.activity = this;
		        		a.context = this;
		        		ClassListeners.add(a);
		        		a.onCreate(savedInstanceState);
		        	}
	        	} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
	        }
    	} catch (PackageManager.NameNotFoundException e) {
			 // If the package's own info can't be read, no plug-ins are loaded and the forwarded
			 // callbacks reach none.
			 e.printStackTrace();
		}
    }
    @Override protected void onStart() {
    	super.onStart();
    	lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    	for(CustomActivity a : ClassListeners)
    	{
    		a.onStart();
    	}
    }
    
    @Override protected void onRestart() {
        super.onRestart();
        for(CustomActivity a : ClassListeners)
    	{
    		a.onRestart();
    	}
    }
    @Override protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        for(CustomActivity a : ClassListeners)
    	{
    		a.onResume();
    	}
    }
    
    @Override protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        for(CustomActivity a : ClassListeners)
    	{
    		a.onPause();
    	}
    }
    @Override protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        for(CustomActivity a : ClassListeners)
    	{
    		a.onStop();
    	}
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        for(CustomActivity a : ClassListeners)
    	{
    		a.onDestroy();
    	}
    }
    
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for(CustomActivity a : ClassListeners) a.onNewIntent(intent);
    }
    
    @Override protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	for(CustomActivity a : ClassListeners) a.onPostCreate(savedInstanceState);
    }
    
    @Override protected void onPostResume() {
    	super.onPostResume();
    	for(CustomActivity a : ClassListeners) a.onPostResume();
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	for(CustomActivity a : ClassListeners) a.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	for(CustomActivity a : ClassListeners) a.onSaveInstanceState(outState);
    }
    
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for(CustomActivity a : ClassListeners) a.onActivityResult(requestCode, resultCode, data);
	}
}
