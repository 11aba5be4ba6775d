package com.obberel.libunityproxyactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A listener that ProxyActivity creates by name from an application meta-data key starting with
 * "CustomActivity". ProxyActivity sets activity and context, then forwards its lifecycle here.
 * Every callback does nothing unless a subclass overrides it.
 */
public class CustomActivity {

	public Activity activity;
	public Context context;

	protected void onCreate(Bundle savedInstanceState) {}
	protected void onStart() {}
	protected void onRestart() {}
	protected void onResume() {}
	protected void onPause() {}
	protected void onStop() {}
	protected void onDestroy() {}
	protected void onNewIntent(Intent intent) {}
	protected void onPostCreate(Bundle savedInstanceState) {}
	protected void onPostResume() {}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {}
	protected void onSaveInstanceState(Bundle outState) {}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
