// Stand-in of the Smart AdServer SDK (an ad service, not rebuilt): a loaded ad.
package com.smartadserver.android.library.model;

public class SASAdElement
{
    private final int adDuration;
    private final int portraitWidth;
    private final String impressionUrl;

    public SASAdElement(int adDuration, int portraitWidth, String impressionUrl)
    {
        this.adDuration = adDuration;
        this.portraitWidth = portraitWidth;
        this.impressionUrl = impressionUrl;
    }

    public int getAdDuration() { return adDuration; }

    public int getPortraitWidth() { return portraitWidth; }

    public String getImpressionUrlString() { return impressionUrl; }
}
