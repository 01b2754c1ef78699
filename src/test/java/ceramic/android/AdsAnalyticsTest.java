/*
 * Checks that each ad display ends in exactly one onAdFinish call. Also checks that progression
 * and custom events reach the analytics logs with the expected text. After each ad call, ten
 * simulated seconds must pass with no second onAdFinish. Analytics calls are checked through the
 * log lines under each analytics tag.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 14 and 17: ads with their fallback and watchdog, and analytics events. */
public class AdsAnalyticsTest extends HostTestCase
{
    @Test
    public void eachAdDisplayFinishesOnce()
    {
        start();
        NativeAndroid.displayInterstitialAd();
        assertEquals("[]", await("onAdFinish"));
        // Ten simulated seconds run every delayed main-looper task due by then, so a late second
        // onAdFinish would show up here.
        advance(10000);
        assertNoCall("onAdFinish");

        NativeAndroid.displayStartupAd();
        await("onAdFinish");
        advance(10000);
        assertNoCall("onAdFinish");
    }

    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void eventsReachTheAnalyticsWithTheirValues()
    {
        start();
        // Drops the log lines written during start, so only these events are compared.
        ShadowLog.clear();
        NativeAndroid.logProgressionEvent("complete", "quiz", "level1", "stage2", 42);
        NativeAndroid.logProgressionEvent("fail", "quiz", "level1", "stage3", -1);
        NativeAndroid.logProgressionEvent("begin", "quiz", "level2", "stage1", 0);
        NativeAndroid.logCustomEvent("shared");
        advance(0);
        // The expected mapping: complete and fail keep their names, capitalized, begin becomes
        // Start, and the fail event with score -1 logs no score.
        assertEquals(List.of(
            "progression Complete quiz:level1:stage2 score 42.0",
            "progression Fail quiz:level1:stage3",
            "progression Start quiz:level2:stage1 score 0.0"), logs("GameAnalytics"));
        assertEquals(List.of("custom shared"), logs("Answers"));
    }
}
