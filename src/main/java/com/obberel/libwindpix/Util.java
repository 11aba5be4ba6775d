/*
 * Sends library logs to Android's log under one tag, dropping TRACE messages while the app counts
 * as a production install.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.util.Log;

public class Util
{
    private static String TAG = "Obberel";

    public static void LOG(final String msg)
    {
        Log.i(TAG, msg);
    }

    public static void TRACE(final String msg)
    {
        if (!Util.IsAppProduction())
            Log.d(TAG, msg);
    }

    public static void ERROR(final String msg)
    {
        Log.e(TAG, msg);
    }

    static Boolean IsAppProductionProcessed = false;
    static Boolean IsAppProductionRes = true;

    public static Boolean IsAppProduction()
    {
        return IsAppProductionRes;
    }

    /**
     * An app whose package manager reports an installer counts as production. One with no recorded
     * installer gets TRACE output; until this runs, IsAppProduction reports true.
     */
    public static Boolean ProcessIsAppProduction(final Activity activity)
    {
        final String installerPackageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        IsAppProductionProcessed = true;
        IsAppProductionRes = (installerPackageName != null);
        return IsAppProductionRes;
    }
}
