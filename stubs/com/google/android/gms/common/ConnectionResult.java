// Stand-in of Google Play services (a sign-in service, not rebuilt): why a connection failed, and
// the activity that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
    private final int errorCode;
    private final Intent resolution;

    /** A null resolution means nothing can be done about the failure. */
    public ConnectionResult(int errorCode, Intent resolution)
    {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() { return errorCode; }

    public boolean hasResolution() { return resolution != null; }

    /** Its answer comes back to the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode)
    {
        activity.startActivityForResult(resolution, requestCode);
    }
}
