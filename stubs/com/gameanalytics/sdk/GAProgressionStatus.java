// Stand-in of the GameAnalytics SDK (an analytics service, not rebuilt).
package com.gameanalytics.sdk;

public enum GAProgressionStatus
{
    Start, Complete, Fail
}
