// Stand-in of Google Mobile Ads (an ad service, not rebuilt). There is no ad server here: a load
// stays loading until it answers onAdFailedToLoad on the main looper, so nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
    private AdListener listener = null;
    private boolean loading = false;

    public InterstitialAd(Context context) {}

    /**
     * The id is dropped here; the real InterstitialAd throws on loadAd if no ad unit id was set.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request)
    {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() { return loading; }

    /** No load succeeds here. */
    public boolean isLoaded() { return false; }

    public void show() {}

    public String getMediationAdapterClassName() { return null; }
}
