/*
 * Tests sound playback through NativeAndroid on Robolectric's ShadowMediaPlayer, set so that every
 * source lasts 1000 ms. advance moves the test clock, so playback can reach its end within a test.
 * createSound returns an id that the other sound calls take, and onSoundComplete carries that id
 * as a one-element JSON array. The tests check when completion fires, that stop, destroy and a
 * missing asset each silence it, and that pausing the activity holds playback until resume.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 6: sounds from the assets, and the pause rule of job 3. */
public class SoundTest extends HostTestCase
{
    @Before
    public void soundsLastOneSecond()
    {
        // MediaInfo(1000, 0) gives every data source a duration of 1000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void playsASoundToItsEndAndAgain()
    {
        start();
        int id = NativeAndroid.createSound("sound.ogg");
        advance(0);
        NativeAndroid.setSoundVolume(id, 0.8f);
        NativeAndroid.playSound(id);
        // At 999 ms the sound must not have finished; the next millisecond reaches its 1000 ms
        // end.
        advance(999);
        assertNoCall("onSoundComplete");
        advance(1);
        assertEquals("[" + id + "]", await("onSoundComplete"));

        // After its end the sound has a fresh player, so it plays again; a stop cuts it short.
        NativeAndroid.playSound(id);
        advance(500);
        NativeAndroid.stopSound(id);
        advance(1000);
        assertNoCall("onSoundComplete");

        // Once destroyed, the id plays nothing and must never complete, even after twice the
        // sound's length.
        NativeAndroid.destroySound(id);
        NativeAndroid.playSound(id);
        advance(2000);
        assertNoCall("onSoundComplete");
    }

    @Test
    public void pauseHoldsPlayingSoundsUntilResume()
    {
        start();
        int id = NativeAndroid.createSound("sound.ogg");
        advance(0);
        NativeAndroid.playSound(id);
        advance(500);
        // 500 ms played before the pause plus 500 ms after resume make up the 1000 ms, so the 2000
        // ms spent paused must not count toward the end.
        controller.pause();
        advance(2000);
        assertNoCall("onSoundComplete");

        controller.resume();
        advance(500);
        assertEquals("[" + id + "]", await("onSoundComplete"));

        // A sound that the game stops or destroys while paused is not started again on resume.
        int other = NativeAndroid.createSound("sound.ogg");
        advance(0);
        NativeAndroid.playSound(id);
        NativeAndroid.playSound(other);
        advance(500);
        controller.pause();
        // Both calls come while paused, so on resume neither sound may be restarted, and neither
        // completes in the 2000 ms after.
        NativeAndroid.stopSound(id);
        NativeAndroid.destroySound(other);
        advance(0);
        controller.resume();
        advance(2000);
        assertNoCall("onSoundComplete");
    }

    @Test
    public void missingAssetGivesAnIdButNoSound()
    {
        start();
        // A missing asset still yields an id, and every later call on it must pass without error
        // and without a completion.
        int id = NativeAndroid.createSound("missing.ogg");
        advance(0);
        NativeAndroid.setSoundVolume(id, 0.8f);
        NativeAndroid.stopSound(id);
        NativeAndroid.playSound(id);
        advance(2000);
        assertNoCall("onSoundComplete");
    }
}
