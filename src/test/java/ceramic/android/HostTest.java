/*
 * Starts the host activity through HostTestCase and checks NativeAndroid's answers and the calls
 * that reach Haxe. It covers start-up, network state, lifecycle, locale, screen size, crash
 * logging and sharing. The locale and screen-size tests set the device configuration through
 * Robolectric's Config before the activity is created.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-4, 8, 15 and 16: start, network, lifecycle, language, screen size, crash log and share. */
public class HostTest extends HostTestCase
{
    @Test
    public void startsInTheHostAndAnswersInternalInit()
    {
        start();

        // The text field is expected to be in the view tree but fully transparent.
        assertTrue(NativeAndroid.editText.getParent() != null);
        assertEquals(0, NativeAndroid.editText.getAlpha(), 0);
        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeAndroid.storageDirectory());
        // onCreate ran before internalInit: that call was dropped, not queued.
        assertNoCall("onCreate");
    }

    @Test
    public void followsTheActiveNetworkUntilDestroyed()
    {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // One simulated second lets the change be noticed before the check.
        advance(1000);
        assertEquals(0, NativeAndroid.canReachInternet());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        advance(1000);
        assertEquals(1, NativeAndroid.canReachInternet());

        // After destroy the network is no longer followed, so the last known value, 1, stays even
        // when the network goes away.
        controller.pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advance(3000);
        assertEquals(1, NativeAndroid.canReachInternet());
    }

    @Test
    public void lifecycleReachesHaxe()
    {
        start();
        controller.pause().stop().restart().resume();
        activity.onBackPressed();
        // await takes the first matching call wherever it is in the list, so this checks that each
        // call came, not the order they came in.
        for (String method : List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onBackPressed")) {
            await(method);
        }
        // The back press is expected to finish the activity.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        await("onDestroy");
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageIsTheDevices()
    {
        start();
        assertEquals("fr", NativeAndroid.language());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenComesFromResources()
    {
        start();
        assertTrue(NativeAndroid.isLargeScreen());
    }

    @Test
    public void crashLogsEachLine()
    {
        // Needs no activity; clearing the log keeps only the lines from this call.
        ShadowLog.clear();
        NativeAndroid.crashWithError("boom", "at a\nat b");
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CRASH")) {
            assertEquals(Log.ERROR, item.type);
            lines.add(item.msg);
        }
        assertEquals(List.of("boom", "at a", "at b"), lines);
    }

    @Test
    public void shareOpensAChooserForText()
    {
        start();
        NativeAndroid.socialShareApplication("Play with me", "https://example.org");
        await("onSocialShareFinish");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text and the link are expected to be joined by one space.
        assertEquals("Play with me https://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
