// Stand-in of the Smart AdServer SDK (an ad service, not rebuilt): a full-screen ad view.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView
{
    public SASInterstitialView(Context context) { super(context); }
}
