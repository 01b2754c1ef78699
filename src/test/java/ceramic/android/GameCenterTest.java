/*
 * Drives sign-in and leaderboards through NativeAndroid and checks what reaches Haxe. The argument
 * to initGameCenter sets whether to sign in automatically, and each test reads the result from
 * onGameCenterInitResult. GoogleApiClient.failNextConnect makes the next connection fail with the
 * given ConnectionResult. That lets the tests go through GameHelper's failure, resolution and
 * attempt-limit paths.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: leaderboards through GameHelper and the Play Games stand-in. */
public class GameCenterTest extends HostTestCase
{
    /**
     * Gives the sign-in 100 simulated ms before reading its result.
     */
    private String initGameCenter(int autoAuthenticate)
    {
        NativeAndroid.initGameCenter(autoAuthenticate);
        advance(100);
        return await("onGameCenterInitResult");
    }

    @Test
    public void signsInSubmitsAndRetrievesTheBestScore() throws Exception
    {
        start();
        assertEquals("[true]", initGameCenter(1));
        NativeAndroid.submitScore(1200);
        assertEquals("[true]", await("onSubmitScoreResult"));
        NativeAndroid.submitScore(800);
        assertEquals("[true]", await("onSubmitScoreResult"));

        // The result is a JSON array of two strings: the leaderboard's scores as JSON and the
        // player's own entry as JSON.
        NativeAndroid.retrieveHighScores();
        JSONArray result = new JSONArray(await("onRetrieveHighScoresResult"));
        JSONArray scores = new JSONArray(result.getString(0));
        JSONObject player = new JSONObject(result.getString(1));
        // One entry of 1200 and none of 800: only the best submitted score is expected to be kept.
        assertEquals(1, scores.length());
        assertEquals(1200, scores.getJSONObject(0).getLong("value"));
        assertEquals(1, scores.getJSONObject(0).getInt("rank"));
        assertEquals(1200, player.getLong("value"));
        assertEquals(1, player.getInt("rank"));

        // The activity's stop and start reach the helper: it disconnects, then signs in again.
        controller.pause().stop();
        // With 0, no sign-in is started, so the result shows the client that the stop
        // disconnected.
        assertEquals("[false]", initGameCenter(0));
        controller.restart().resume();
        advance(0);
        assertEquals("[true]", initGameCenter(0));
    }

    @Test
    public void withoutSignInScoresFailAndComeBackNull()
    {
        start();
        assertEquals("[false]", initGameCenter(0));
        NativeAndroid.submitScore(10);
        assertEquals("[false]", await("onSubmitScoreResult"));
        NativeAndroid.retrieveHighScores();
        assertEquals("[null,null]", await("onRetrieveHighScoresResult"));
    }

    @Test
    public void failedSignInIsReportedOnceOrResolvedThroughTheActivity()
    {
        start();
        GoogleApiClient.failNextConnect(new ConnectionResult(7, null));
        assertEquals("[false]", initGameCenter(1));
        // A failure without a resolution is reported once, and no second result follows it.
        assertNoCall("onGameCenterInitResult");

        // A resolution runs as an activity whose result reaches the helper through the host.
        for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            GoogleApiClient.failNextConnect(new ConnectionResult(4, new Intent("sign-in")));
            NativeAndroid.initGameCenter(1);
            advance(100);
            ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("sign-in", resolution.intent.getAction());
            // Hands the resolution's result back to the activity, which passes it on to
            // GameHelper.onActivityResult. Cancel is expected to report false, and OK to connect
            // and report true.
            shadowOf(activity).receiveResult(resolution.intent, resultCode, null);
            assertEquals(resultCode == Activity.RESULT_OK ? "[true]" : "[false]", await("onGameCenterInitResult"));
        }
    }

    @Test
    public void automaticSignInStopsAtTheMaximum()
    {
        start();
        assertEquals("[true]", initGameCenter(1));
        controller.pause().stop();
        // Only the automatic sign-in on the next restart fails. The second restart is then
        // expected not to connect, so init without sign-in reports false.
        GoogleApiClient.failNextConnect(new ConnectionResult(7, null));
        controller.restart().resume();
        advance(0);
        controller.pause().stop().restart().resume();
        advance(0);
        assertEquals("[false]", initGameCenter(0));
    }
}
