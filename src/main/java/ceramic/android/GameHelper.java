/*
 * Connects a GoogleApiClient built by setup and reports sign-in start, success and failure to one
 * listener. onStart starts a connection, which ends in onConnected or onConnectionFailed. A
 * failure that has a resolution goes through the activity and comes back in onActivityResult,
 * which either connects again or counts the failure. mUserInitiated is set by the latest onStart
 * that connected, and decides whether signInFailed adds to mFailedAutoSignIns, the count onStart
 * compares with mMaxAutoSignInAttempts. setup must run before onStart, onStop or onActivityResult,
 * because those use the client without a null check.
 */
package ceramic.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Play Games services and keeps the client connected while the activity is
 * started. A failure that has a resolution is resolved through the activity, and its answer comes
 * back through onActivityResult. Sign-ins that the game did not ask for are automatic, and after
 * the maximum number of failed automatic ones onStart stops trying.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = GameHelper.class.getSimpleName();

    /**
     * A bit flag: setup adds the Games API only when clientsToUse has this bit set.
     */
    public static final int CLIENT_GAMES = 1;

    /** Request code of a resolution started by this helper. */
    private static final int RC_RESOLVE = 9001;

    public interface GameHelperListener
    {
        void onSignInStart();

        void onSignInSucceeded();

        void onSignInFailed();
    }

    /**
     * Null until setup builds it; isSignedIn is the only method that checks for null.
     */
    public GoogleApiClient mGoogleApiClient = null;

    /**
     * Replaced on every onStart, so a resolution always starts from the latest activity.
     */
    private Activity mActivity;
    private final int mRequestedClients;
    private GameHelperListener mListener = null;

    private boolean mDebugLog = false;
    private boolean mConnectOnStart = true;
    private int mMaxAutoSignInAttempts = 3;
    /**
     * Never reset in this class, so once it reaches the maximum, only a sign-in the game asks for
     * connects again.
     */
    private int mFailedAutoSignIns = 0;
    private boolean mUserInitiated = false;

    public GameHelper(Activity activity, int clientsToUse)
    {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
    }

    private void debugLog(String message)
    {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        mGoogleApiClient = builder.build();
    }

    public void setMaxAutoSignInAttempts(int max)
    {
        mMaxAutoSignInAttempts = max;
    }

    public void setConnectOnStart(boolean connectOnStart)
    {
        mConnectOnStart = connectOnStart;
    }

    /**
     * userInitiated is true when the game asks to sign in, false when the activity starts. Only
     * the latter counts against the maximum of automatic attempts.
     */
    public void onStart(Activity activity, boolean userInitiated)
    {
        mActivity = activity;

        // setConnectOnStart(false) turns off every connection from onStart, including the ones the
        // game asks for.
        if (!mConnectOnStart || mGoogleApiClient.isConnected()) {
            return;
        }
        // Example with the default maximum of 3: after three failed automatic sign-ins, a fourth
        // automatic onStart returns here, while onStart(activity, true) still connects.
        if (!userInitiated && mFailedAutoSignIns >= mMaxAutoSignInAttempts) {
            debugLog("Not signing in: " + mFailedAutoSignIns + " automatic sign-ins failed already");
            return;
        }

        mUserInitiated = userInitiated;
        debugLog("Signing in");
        mListener.onSignInStart();
        mGoogleApiClient.connect();
    }

    public void onStop()
    {
        mGoogleApiClient.disconnect();
    }

    public boolean isSignedIn()
    {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            debugLog("Resolved, signing in again");
            // The resolution's answer arrives without a new onStart, so mUserInitiated is still
            // that of the sign-in that failed.
            mGoogleApiClient.connect();
        } else {
            signInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        debugLog("Signed in");
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        debugLog("Sign-in failed, error " + result.getErrorCode());
        if (result.hasResolution()) {
            // Nothing is reported to the listener here; the outcome arrives later through
            // onActivityResult.
            result.startResolutionForResult(mActivity, RC_RESOLVE);
        } else {
            signInFailed();
        }
    }

    private void signInFailed()
    {
        if (!mUserInitiated) {
            mFailedAutoSignIns++;
        }
        mListener.onSignInFailed();
    }

} //GameHelper
