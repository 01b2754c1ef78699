// Stand-in of the GameAnalytics SDK (an analytics service, not rebuilt): each event is written to the
// log under the tag GameAnalytics instead of being sent.
package com.gameanalytics.sdk;

import android.util.Log;

public final class GameAnalytics
{
    private static final String TAG = "GameAnalytics";

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01, String progression02, String progression03, double score)
    {
        Log.i(TAG, "progression " + status + " " + progression01 + ":" + progression02 + ":" + progression03 + " score " + score);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01, String progression02, String progression03)
    {
        Log.i(TAG, "progression " + status + " " + progression01 + ":" + progression02 + ":" + progression03);
    }
}
