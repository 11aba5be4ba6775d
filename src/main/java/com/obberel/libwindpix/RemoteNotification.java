/*
 * Holds one received push notification: its message, its extra data bundle, and whether the app
 * was running.
 */
package com.obberel.libwindpix;

import android.os.Bundle;

class RemoteNotification {
	public String message;
	public Bundle info;
	public Boolean AppIsRunning;
	
	public RemoteNotification(String _message, Bundle _info, Boolean _AppIsRunning) {
		this.message = _message;
		this.info = _info;
		this.AppIsRunning = _AppIsRunning;
	}
}
