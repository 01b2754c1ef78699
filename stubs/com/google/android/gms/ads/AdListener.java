// Stand-in of Google Mobile Ads (an ad service, not rebuilt): what an interstitial tells its app.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed() {}

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}
}
