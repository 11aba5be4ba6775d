package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (a device service, not served): the result code that says
 * the services are there.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
