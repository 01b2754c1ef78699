/*
 * Bridges a Haxe/Lime game to Android services: the public static methods are entry points the
 * Haxe side calls, and most of them post their work as a Runnable to callbackHandler and later
 * report back through call(). call() turns a method name and its arguments into JSON and queues
 * them on the GL thread for haxeCallback, so internalInit must run first; before it, events are
 * dropped and no storage directory, network polling or ad preload exists. onCreate builds the
 * shared state the other methods rely on: the sound tables, the hidden EditText, the sensor
 * manager with its availability flags, and the orientation listener. The lifecycle overrides pause
 * and resume sensors and sounds through the shared isPaused flag, and forward start, stop and
 * activity results to GameHelper. The ad section runs a Smart AdServer interstitial with an AdMob
 * interstitial as fallback, and static flags make sure each display request ends with at most one
 * onAdFinish.
 */
package ceramic.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ceramic.android.http.HttpRequest;
import ceramic.android.sensors.HardwareChecker;
import ceramic.android.sensors.accelerometer.AccelerometerProvider;
import ceramic.android.sensors.compass.CompassProvider;
import ceramic.android.sensors.gyroscope.provider.CalibratedGyroscopeProvider;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import lagamerie.nope.R;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAndroid extends Extension
{
    private static final String TAG = NativeAndroid.class.getSimpleName();

/// Internal

    public static final boolean debugAds = false;

    /**
     * Haxe object that receives every event sent through call() and trace(). It stays null until
     * internalInit stores it, and call() skips sending while it is null.
     */
    private static HaxeObject haxeCallback = null;

    /**
     * Set true in onDestroy and false in onCreate. The network polling loop and the ad watchdog
     * check it so they stop working once the activity is gone.
     */
    public static boolean sActivityDestroyed = false;

    /**
     * Stores the Haxe callback synchronously, then posts the setup work. Haxe only learns that
     * setup is done when onInternalInit arrives, so storageDirectory() can still return null
     * before that.
     */
    public static void internalInit(HaxeObject haxeCallback) {

        NativeAndroid.haxeCallback = haxeCallback;

        callbackHandler.post(new Runnable() {
        
            @Override
            public void run() {

                // Cached so storageDirectory() can return it later without touching the activity.
                sStorageDir = mainActivity.getFilesDir().getAbsolutePath();

                // Set here so it is in place before displaySmartAd issues any Smart AdServer
                // request.
                SASAdView.setBaseUrl("http://www6.smartadserver.com");

                // Preloads the AdMob fallback only when no instance exists, or when the existing
                // one is neither loaded nor loading, so a request already in flight is not
                // restarted. The same test guards every loadGad call in this class.
                if (adMobAd == null || (!adMobAd.isLoaded() && !adMobAd.isLoading())) {
                    loadGad();
                }

                // Sent after the storage directory is set and the first ad preload has started, so
                // Haxe can rely on storageDirectory() once it receives this event.
                call("onInternalInit");

            }
        });

        // The first network check is delayed by one second. checkNetwork then reschedules itself,
        // so this single post starts a one-second polling loop.
        callbackHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                checkNetwork(mainActivity.getApplicationContext());

            }

        }, 1000);

    } //internalInit

    /**
     * Polls connectivity. It records whether an active network is connected, then schedules itself
     * again after 1000 ms with the same context. Example: with no active network,
     * getActiveNetworkInfo returns null, so sIsConnected becomes false.
     */
    public static void checkNetwork(Context context)
    {
        // This early return is what ends the polling loop, because no new post is scheduled after
        // it.
        if (sActivityDestroyed)
            return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        sIsConnected = (info != null && info.isConnected());

        callbackHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                checkNetwork(context);
            }
        }, 1000);
    }

    /**
     * Packs the variable arguments into a JSONArray and passes the method name plus the array's
     * JSON text to the Haxe internalOnCall on the GL thread through queueEvent. For example,
     * call("onHttpResponse", 3, 200, "OK", body) sends the name together with the text
     * [3,200,"OK",...]. When mainView or haxeCallback is null, the event is dropped rather than
     * kept for later.
     */
    private static void call(String methodName, Object ... args)
    {
        // Built on the calling thread, so the argument values are captured now even though
        // delivery happens later on the GL thread.
        final JSONArray argsJson = new JSONArray(Arrays.asList(args));

        if (mainView != null && haxeCallback != null) {
            ((GLSurfaceView)mainView).queueEvent(new Runnable() {
                @Override
                public void run() {
                    haxeCallback.call2("internalOnCall", methodName, argsJson.toString());
                }
            });
        }

    } //call

    /**
     * Unlike call(), goes straight to the Haxe onTrace handler with one plain string instead of a
     * JSON argument list. It is used here to report misuse such as a second startEditingText.
     */
    private static void trace(final String message)
    {
        ((GLSurfaceView)mainView).queueEvent(new Runnable() {
            @Override
            public void run() {
                haxeCallback.call1("onTrace", message);
            }
        });
    }

    /**
     * Forwards the back key to Haxe as onBackPressed and always returns true.
     */
    @Override
    public boolean onBackPressed ()
    {
        call("onBackPressed");
        return true;
    }

/// Id

    private static int sNextId = 0;

    /**
     * Synchronized so concurrent callers never receive the same value. Because of the
     * post-increment, the first id is 0, then 1, 2 and so on. sendHttpRequest takes its request
     * ids from here.
     */
    public synchronized static int nextId()
    {
        return sNextId++;
    } //nextId

/// App info

    public static String sLanguage = "en";

/// Text editing

    static EditText editText = null;

    /**
     * True from a successful startEditingText until the next stopEditingText. It gates
     * setEditedText, the text-change reports and the keyboard reshow after touches.
     */
    static boolean editingText = false;

    /**
     * Sets up the hidden EditText for one editing session: it sets the starting text with the
     * cursor at its end, maps keyboardType to an input type and returnType to an IME action, then
     * brings up the soft keyboard. An unknown keyboard type falls back to plain text, and an
     * unknown return type falls back to Done.
     */
    public static void startEditingText(final String text, final String keyboardType, final String returnType)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Only one session can be open at a time. A second start while one is open is
                // reported to Haxe through trace and changes nothing.
                if (editingText) {
                    trace("Error: can't start editing text, already editing text.");
                    return;
                }

                // Set before setText so that the TextWatcher added in onCreate already reports the
                // starting text as an onEditedTextChange event.
                editingText = true;

                editText.setText(text);
                // Puts the cursor after the last character, for example at offset 5 for "hello".
                editText.setSelection(editText.getText().length());

                if ("Password".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if ("Decimal".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else if ("Name".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else if ("Email".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if ("Phone".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else if ("URL".equals(keyboardType)) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }

                // Every branch adds IME_FLAG_NO_FULLSCREEN so the keyboard never switches to a
                // full-screen extract view; only the action part differs between branches.
                if ("Go".equals(returnType)) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                } else if ("Next".equals(returnType)) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                } else if ("Search".equals(returnType)) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                } else if ("Send".equals(returnType)) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                } else if ("Done".equals(returnType)) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                } else {
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }

                // Focus and the keyboard request are delayed 100 ms, after the text and input
                // settings above have been applied.
                callbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mainContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    }
                }, 100);
            }
        });
    } //startEditingText

    /**
     * Replaces the field's text from the Haxe side, but only while a session is open; outside a
     * session the call is ignored. Because editingText is true, the new text also comes back as
     * onEditedTextChange.
     */
    public static void setEditedText(final String text)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (editingText) {
                    editText.setText(text);
                    editText.setSelection(editText.getText().length());
                }
            }
        });
        
    } //setEditedText

    /**
     * Ends the session by clearing the flag, removing focus from the field and hiding the keyboard
     * with the field's window token. It does nothing when no session is open.
     */
    public static void stopEditingText()
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (editingText) {
                    editingText = false;
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) mainContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // Moves focus from the hidden field back to the game view.
                    mainView.requestFocus();
                }
            }
        });
        
    } //stopEditingText

/// Language

    public static String language()
    {
        return sLanguage;
    }

/// Touch event

    public static void onMainViewTouchEvent(MotionEvent e)
    {

        // While editing, a touch on the game view that ends or is cancelled schedules the hidden
        // field to take focus and ask for the keyboard again after 500 ms. The flag is checked
        // again when the delay ends, in case editing stopped in the meantime.
        if (editingText && (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)) {
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editingText) {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mainContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 500);
        }

    } //onMainViewTouchEvent

/// Sounds

    private static ArrayList<MediaPlayer> pausedPlayers = null;
    /**
     * Maps each sound id to its current MediaPlayer. The entry is swapped for a new player
     * whenever playSound restarts a sound or stopSound rebuilds one. pausedPlayers holds the
     * players that onResume must start.
     */
    private static HashMap<Integer, MediaPlayer> mediaPlayers = null;
    /**
     * Asset path for each sound id, kept so that a released player can be rebuilt from the same
     * asset.
     */
    private static HashMap<Integer, String> mediaPlayerPaths = null;
    /**
     * Last volume set for each sound id, applied to rebuilt players; createSound starts it at 0.5.
     */
    private static HashMap<Integer, Float> mediaPlayerVolumes = null;
    /**
     * Next id handed out by createSound. onCreate resets it to 0 together with the maps, so ids
     * count from 0 again for each activity.
     */
    private static int nextSoundId = 0;

    /**
     * Attaches a completion listener to whichever player is mapped to soundId right now. Players
     * created later by stopSound or playSound need it bound again, and playSound does that on
     * every call. When playback completes, Haxe gets onSoundComplete with the id, and stopSound
     * rebuilds the sound so it can play again from the start.
     */
    static void bindCompleteEvent(final int soundId)
    {
        MediaPlayer player = mediaPlayers.get(soundId);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    call("onSoundComplete", soundId);
                    stopSound(soundId);
                }
            });
        }
    }

    /**
     * Returns the id at once, while the player is created and prepared later on the handler. Calls
     * made with this id are posted to the same handler, so they run after this setup. If the asset
     * cannot be opened, only the stack trace is printed and the id stays unmapped, so later play,
     * stop and destroy calls for it find no player.
     */
    public static int createSound(final String path)
    {
        final int soundId = nextSoundId++;

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    AssetFileDescriptor fd = mainContext.getAssets().openFd(path);

                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();

                    player.setLooping(false);
                    
                    float volume = 0.5f;
                    player.setVolume(volume, volume);
                    // Prepared asynchronously. playSound starts the player directly only when it
                    // is not currently playing.
                    player.prepareAsync();

                    mediaPlayers.put(soundId, player);
                    mediaPlayerPaths.put(soundId, path);
                    mediaPlayerVolumes.put(soundId, volume);
                
                } catch (IOException e) {
                
                    e.printStackTrace();
                
                }
            }
        });
        
        return soundId;
    } //createSound

    /**
     * Starts a sound, or restarts it from the beginning if it is already playing. A playing sound
     * is not rewound in place: its player is stopped, released and replaced by a new one built
     * from the stored path and volume, and the new player starts once it is prepared. A sound that
     * is mapped but not playing, such as a fresh one or one rebuilt by stopSound, is simply
     * started.
     */
    public static void playSound(final int soundId)
    {
        Log.e(TAG, "PLAY SOUND " + soundId);

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                MediaPlayer player = mediaPlayers.get(soundId);

                if (player != null && player.isPlaying()) {
                    
                    player.stop();
                    player.release();
                    // The released player must also leave pausedPlayers, otherwise onResume would
                    // call start on it.
                    pausedPlayers.remove(player);

                    mediaPlayers.remove(soundId);

                    try {

                        String path = mediaPlayerPaths.get(soundId);
                        AssetFileDescriptor fd = mainContext.getAssets().openFd(path);

                        player = new MediaPlayer();
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        fd.close();
                        
                        float volume = mediaPlayerVolumes.get(soundId);
                        player.setVolume(volume, volume);
                        player.setLooping(false);
                        player.prepareAsync();

                        final MediaPlayer finalPlayer = player;

                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {

                                // Starts the new player only if it is still the one mapped to this
                                // id and has not been started yet; a later stop, destroy or
                                // restart may have replaced it or removed it. While the activity
                                // is paused, the player is queued in pausedPlayers instead, and
                                // onResume starts it.
                                if (finalPlayer == mediaPlayers.get(soundId) && !finalPlayer.isPlaying()) {
                                    if (isPaused) {
                                        if (!pausedPlayers.contains(finalPlayer)) {
                                            pausedPlayers.add(finalPlayer);
                                        }
                                    } else {
                                        try {
                                            finalPlayer.start();
                                        } catch (IllegalStateException e) {
                                            // Ignore
                                        }
                                    }
                                }

                            }
                        });

                        // Mapped before bindCompleteEvent below runs, so the completion listener
                        // is attached to the new player and not to the released one.
                        mediaPlayers.put(soundId, player);
                    
                    } catch (IOException e) {
                    
                        e.printStackTrace();
                    }

                } else if (player != null && !player.isPlaying()) {
                    
                    player.start();
                }

                // Runs on every call. When no player is mapped, bindCompleteEvent does nothing.
                bindCompleteEvent(soundId);

            }
        });
        
    } //playSound

    /**
     * Stops and releases the current player, then registers a fresh prepared player for the same
     * asset so the next playSound starts from the top. The rebuild runs even when no player was
     * mapped, unless the asset never opened.
     */
    public static void stopSound(final int soundId)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                MediaPlayer player = mediaPlayers.get(soundId);
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    pausedPlayers.remove(player);

                    mediaPlayers.remove(soundId);
                }

                try {

                    // A null path means createSound never stored one for this id. destroySound
                    // leaves the path in place, so stopping a destroyed id maps a fresh player for
                    // it again.
                    String path = mediaPlayerPaths.get(soundId);
                    if (path == null) {
                        return;
                    }
                    AssetFileDescriptor fd = mainContext.getAssets().openFd(path);

                    player = new MediaPlayer();
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                    
                    float volume = mediaPlayerVolumes.get(soundId);
                    player.setVolume(volume, volume);
                    player.setLooping(false);
                    player.prepareAsync();
                    
                    // The rebuilt player has no completion listener until the next playSound binds
                    // one.
                    mediaPlayers.put(soundId, player);
                
                } catch (IOException e) {
                
                    e.printStackTrace();
                
                }
            }
        });
        
    } //stopSound

    /**
     * Stops and releases the player, then removes it from the id map and from pausedPlayers. The
     * stored path and volume remain.
     */
    public static void destroySound(final int soundId)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                MediaPlayer player = mediaPlayers.get(soundId);
                if (player != null) {
                    player.stop();
                    player.release();
                    pausedPlayers.remove(player);

                    mediaPlayers.remove(soundId);
                }
            }
        });
        
    } //destroySound

    /**
     * Applies the volume to the current player, if there is one, and always stores it, so a player
     * rebuilt later by stopSound or playSound gets the same level. Both channels get the same
     * value.
     */
    public static void setSoundVolume(final int soundId, final float volume)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                MediaPlayer player = mediaPlayers.get(soundId);
                if (player != null) {
                    player.setVolume(volume, volume);
                }
                mediaPlayerVolumes.put(soundId, volume);
        
            }
        });
    } //setSoundVolume

/// Game center

    private static GameHelper mGameHelper = null;
    /**
     * Each of these counters is raised when a request starts, and the request's callbacks capture
     * that value. A callback acts only if its captured value still equals the counter, so only the
     * latest request of each kind reports back to Haxe.
     */
    private static int nextGameCenterInitId = 0;
    private static int nextRetrieveHighScoresId = 0;
    private static int nextSubmitScoreId = 0;

    /**
     * With autoAuthenticate 0, it only reports whether an existing GameHelper is signed in. Any
     * other value discards the current helper and builds a new one on the UI thread that connects
     * on start and makes at most one automatic sign-in attempt. The whole body runs after a 100 ms
     * delay.
     */
    public static void initGameCenter(final int autoAuthenticate)
    {
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Token for this attempt. Example: two quick calls take tokens 1 and 2, and
                // callbacks from the first then see 1 != 2 and are ignored.
                final int initId = ++nextGameCenterInitId;

                Log.e(TAG, "INIT GAME CENTER ANDROID");

                if (autoAuthenticate == 0) {

                    call("onGameCenterInitResult", (mGameHelper != null && mGameHelper.isSignedIn()));

                } else { 
                    // Cleared before the new helper is built. Until the UI-thread runnable assigns
                    // a new one, retrieveHighScores and submitScore see no helper and report
                    // failure.
                    mGameHelper = null;

                    Extension.mainActivity.runOnUiThread(new Runnable(){
			            public void run(){

                            try {

                                mGameHelper = new GameHelper(Extension.mainActivity, GameHelper.CLIENT_GAMES);
                                mGameHelper.enableDebugLog(true);

                                mGameHelper.setup(new GameHelper.GameHelperListener() {

                                    @Override
                                    public void onSignInFailed() {
                                        if (initId == nextGameCenterInitId) {
                                            // Raising the counter after reporting makes this
                                            // attempt stale, so a later success or failure
                                            // callback from the same helper is not reported a
                                            // second time. The success branch does the same.
                                            nextGameCenterInitId++;
                                            call("onGameCenterInitResult", false);
                                            Log.e(TAG, "PlayGames: SIGN IN FAILED");
                                        }
                                    }

                                    @Override
                                    public void onSignInSucceeded() {
                                        if (initId == nextGameCenterInitId) {
                                            nextGameCenterInitId++;
                                            call("onGameCenterInitResult", true);
                                            Log.e(TAG, "PlayGames: SIGN IN SUCCESS");
                                        }
                                    }

                                    @Override
                                    public void onSignInStart() {
                                        if (initId == nextGameCenterInitId) {
                                            Log.e(TAG, "PlayGames: SIGN IN START");
                                        }
                                    }
                                });

                                mGameHelper.setMaxAutoSignInAttempts(1);
                                mGameHelper.setConnectOnStart(true);

                                mGameHelper.onStart(Extension.mainActivity, true);

                                Log.e(TAG, "PlayGames: INIT COMPLETE");

                            } catch (Exception ex) {
                                // A failure while building or starting the helper is only logged,
                                // and no onGameCenterInitResult is sent for that attempt.
                                Log.e(TAG, "PlayGames: INIT Exception");
                                Log.e(TAG, ex.toString());
                            }

                        }
                    });
                }
            }
        }, 100);
        
    } //initGameCenter

    /**
     * Loads the top 10 all-time public leaderboard scores, then the signed-in player's own entry,
     * and reports both as JSON strings in one onRetrieveHighScoresResult. Both arguments are null
     * when the player is not signed in, when the top-score load fails, when the player has no
     * entry or when the top list is empty. Only the newest request reports; a request that has
     * been superseded stays silent.
     */
    public static void retrieveHighScores()
    {
        Log.e(TAG, "RETRIEVE HIGH SCORES (ANDROID)");

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                final int id = ++nextRetrieveHighScoresId;

                // The final true passed to loadTopScores asks for a fresh load instead of cached
                // data.
                if (mGameHelper != null && mGameHelper.isSignedIn()) {

                    /* Async */
                    PendingResult<Leaderboards.LoadScoresResult> pendingResult = Games.Leaderboards.loadTopScores(mGameHelper.mGoogleApiClient, "YOUR_LEADERBOARD_ID", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 10, true);
                    pendingResult.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>(){

                        @Override
                        public void onResult(@NonNull Leaderboards.LoadScoresResult loadScoresResult) {

                            Log.e(TAG, "LOAD SCORES RESULT");

                            if (id == nextRetrieveHighScoresId) {

                                if (loadScoresResult.getStatus().isSuccess()) {

                                    JSONArray scoresData = new JSONArray();

                                    /* iterate over the loadScoresResult object */
                                    LeaderboardScoreBuffer scores = loadScoresResult.getScores();
                                    // Each non-null entry becomes an object with date, rank,
                                    // formattedValue, value, playerId and playerName. If filling a
                                    // field throws, the error is logged and the partly filled
                                    // object is still added.
                                    Iterator<LeaderboardScore> it = scores.iterator();
                                    while(it.hasNext()){
                                    
                                        LeaderboardScore item = it.next();
                                        if (item != null) {

                                            JSONObject data = new JSONObject();

                                            try {                                    
                                                // The timestamp is converted to seconds as 0.001 ×
                                                // millis; for example, 1500000 ms gives 1500.0.
                                                data.put("date", 0.001 * item.getTimestampMillis()); // 1234567890,
                                                data.put("rank", item.getRank()); // 1,
                                                data.put("formattedValue", item.getDisplayScore()); // "1234567,890",
                                                data.put("value", item.getRawScore()); // 1234567890,
                                                // playerId is null when the entry has no score
                                                // holder. JSONObject.put with a null value removes
                                                // the key instead of storing null.
                                                data.put("playerId", item.getScoreHolder() != null ? item.getScoreHolder().getPlayerId() : null); // "GKHJDHFLEKJDF",
                                                data.put("playerName", item.getScoreHolderDisplayName()); // "SomePlayer"
                                            } catch (Throwable t) {
                                                Log.e(TAG, t.getMessage(), t);
                                            }

                                            Log.e(TAG, "SCORE player" + item.getScoreHolderDisplayName() + " id:" + item.getRawScore() + " Rank: " + item.getRank());
                                        
                                            scoresData.put(data);
                                        
                                        } else {

                                            Log.e(TAG, "Score item is null?");
                                        
                                        }
                                    
                                    }

                                    Log.e(TAG, "SUCCESS WHEN GETTING SCORES");

                                    /* fetch the currently signed in player's scoreresult for the
                                        leaderboard */
                                    PendingResult<Leaderboards.LoadPlayerScoreResult> loadPlayerResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGameHelper.mGoogleApiClient, "YOUR_LEADERBOARD_ID", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
                                    loadPlayerResult.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>(){

                                        @Override
                                        public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {

                                            // A stale or failed player-score load sends nothing,
                                            // and the top-score data gathered above is dropped
                                            // with it.
                                            if (id == nextRetrieveHighScoresId && loadPlayerScoreResult.getStatus().isSuccess()) {

                                                JSONObject playerScoreData = new JSONObject();

                                                // Marks a successful load with no entry for the
                                                // player. Like an empty top list, this turns both
                                                // reported values into null.
                                                boolean isNull = false;

                                                try {

                                                    LeaderboardScore item = loadPlayerScoreResult.getScore();

                                                    if (item != null) {

                                                        playerScoreData.put("date", 0.001 * item.getTimestampMillis()); // 1234567890,
                                                        playerScoreData.put("rank", item.getRank()); // 1,
                                                        playerScoreData.put("formattedValue", item.getDisplayScore()); // "1234567,890",
                                                        playerScoreData.put("value", item.getRawScore()); // 1234567890,
                                                        playerScoreData.put("playerId", item.getScoreHolder() != null ? item.getScoreHolder().getPlayerId() : null); // "GKHJDHFLEKJDF",
                                                        playerScoreData.put("playerName", item.getScoreHolderDisplayName()); // "SomePlayer",

                                                    } else {

                                                        isNull = true;

                                                    }

                                                } catch (Throwable t) {
                                                    Log.e(TAG, t.getMessage(), t);
                                                }

                                                Log.e(TAG, "SCORES JSON: " + scoresData.toString());
                                                Log.e(TAG, "PLAYER SCORE JSON: " + playerScoreData.toString());

                                                // Example: 3 top scores and a player entry give two
                                                // JSON strings, while 0 top scores or no player
                                                // entry give (null, null).
                                                call("onRetrieveHighScoresResult", (isNull || scoresData.length() == 0) ? null : scoresData.toString(), (isNull || scoresData.length() == 0) ? null : playerScoreData.toString());

                                            } //success

                                            // Releasing the score buffer is wrapped so that any
                                            // error here is only logged.
                                            try {

                                                loadScoresResult.release();

                                            } catch (Throwable t) {

                                                Log.e(TAG, t.getMessage(), t);

                                            }
                                        }
                                    
                                    });
                                
                                } else {

                                    Log.e(TAG, "ERROR WHEN GETTING SCORES: " + loadScoresResult.getStatus().getStatusMessage());

                                    call("onRetrieveHighScoresResult", null, null);

                                } //not success

                            }

                            try {

                                loadScoresResult.release();

                            } catch (Throwable t) {

                                Log.e(TAG, t.getMessage(), t);

                            }
                        }

                    });

                } else {

                    // With no helper, or no sign-in, it reports (null, null) at once, so Haxe
                    // still gets an answer to this request.
                    call("onRetrieveHighScoresResult", null, null);

                }
            }
        });
        
    } //retrieveHighScores

    /**
     * Submits the score to the leaderboard immediately and reports success as a boolean. If the
     * player is not signed in, it reports false. A newer submission makes older pending ones
     * silent.
     */
    public static void submitScore(final int scoreValue)
    {
        Log.e(TAG, "SUBMIT SCORE: " + scoreValue + " (ANDROID)");

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

               final int id = ++nextSubmitScoreId;

               if (mGameHelper != null && mGameHelper.isSignedIn()) {

                    PendingResult<Leaderboards.SubmitScoreResult> pendingResult = Games.Leaderboards.submitScoreImmediate(mGameHelper.mGoogleApiClient, "YOUR_LEADERBOARD_ID", scoreValue);
                    pendingResult.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>(){

                        @Override
                        public void onResult(@NonNull Leaderboards.SubmitScoreResult submitScoreResult) {
                        
                            if (id != nextSubmitScoreId) return;

                            call("onSubmitScoreResult", submitScoreResult.getStatus().isSuccess());

                        }
                    }
                );

               } else {

                   call("onSubmitScoreResult", false);

               }

            }

        });
        
    } //submitScore


/// Sensors

    private static boolean compassAvailable = false;
    private static boolean gyroscopeAvailable = false;
    private static boolean accelerometerAvailable = false;

    private static boolean isTrackingCompass = false;
    private static boolean isTrackingGyroscope = false;
    private static boolean isTrackingAccelerometer = false;

    /**
     * Obtained in onCreate and passed to each sensor provider when that provider is first created.
     */
    private static SensorManager sensorManager = null;
    private static CompassProvider compassProvider = null;
    private static CalibratedGyroscopeProvider gyroscopeProvider = null;
    private static AccelerometerProvider accelerometerProvider = null;

    /**
     * True from onPause until onResume. Start and stop calls made during that time only change the
     * tracking flags, and onResume starts the providers whose flag is set. playSound also checks
     * this flag to queue restarted sounds.
     */
    private static boolean isPaused = false;

    /**
     * Reads the ceramic_is_large_screen boolean resource once and caches it. The ad code uses it
     * to choose the site and page ids.
     */
    public static boolean isLargeScreen()
    {
        // Computed once, then cached
        if (!didComputeLargeScreen) {
            didComputeLargeScreen = true;
            isLargeScreenValue = mainActivity.getResources().getBoolean(R.bool.ceramic_is_large_screen);
        }
        return isLargeScreenValue;
    }

    /**
     * Returned as 1 or 0. The flag is set in onCreate from HardwareChecker, so it reads 0 before
     * that.
     */
    public static int isCompassAvailable()
    {
        // Return compass availability
        return compassAvailable ? 1 : 0;
    }

    public static void startTrackingCompass()
    {
        // Start updating heading events
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Idempotent: a second start while already tracking does nothing.
                if (!isTrackingCompass) {
                    isTrackingCompass = true;
                    // The provider is created once and reused across start and stop cycles. Its
                    // listener is replaced on every start and forwards each heading to Haxe as
                    // onCompassChange.
                    if (compassProvider == null) {
                        compassProvider = new CompassProvider(sensorManager);
                    }
                    compassProvider.setListener(new CompassProvider.Listener() {
                        @Override
                        public void onChange(float value) {
                            call("onCompassChange", value);
                        }
                    });
                    // While paused, only the flag is set, and onResume starts the provider.
                    if (!isPaused) {
                        compassProvider.start();
                    }
                }
            }
        });
    }

    public static void stopTrackingCompass()
    {
        // Stop updating heading events
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stopping when not tracking does nothing. While paused, onPause has already
                // stopped the provider, so only the flag is cleared.
                if (isTrackingCompass) {
                    isTrackingCompass = false;
                    if (!isPaused) {
                        compassProvider.stop();
                    }
                }
            }
        });
    }

    public static int isGyroscopeAvailable()
    {
        // Return gyroscope availability
        return gyroscopeAvailable ? 1 : 0;
    }

    public static void startTrackingGyroscope()
    {
        // Start updating gyroscope values
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Same pattern as the compass: one reused provider, guarded by the tracking flag
                // and isPaused, reporting onGyroscopeChange with yaw, pitch and roll.
                if (!isTrackingGyroscope) {
                    isTrackingGyroscope = true;
                    if (gyroscopeProvider == null) {
                        gyroscopeProvider = new CalibratedGyroscopeProvider(sensorManager);
                    }
                    gyroscopeProvider.setListener(new CalibratedGyroscopeProvider.Listener() {
                        @Override
                        public void onChange(float yaw, float pitch, float roll) {
                            call("onGyroscopeChange", yaw, pitch, roll);
                        }
                    });
                    if (!isPaused) {
                        gyroscopeProvider.start();
                    }
                }
            }
        });
    }

    public static void stopTrackingGyroscope()
    {
        // Stop updating gyroscope values
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTrackingGyroscope) {
                    isTrackingGyroscope = false;
                    if (!isPaused) {
                        gyroscopeProvider.stop();
                    }
                }
            }
        });
    }

    public static int isAccelerometerAvailable()
    {
        // Return accelerometer availability
        return accelerometerAvailable ? 1 : 0;
    }

    public static void startTrackingAccelerometer()
    {
        // Start updating acceleration values
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Same pattern as the compass, reporting onAccelerometerChange with x, y and z.
                if (!isTrackingAccelerometer) {
                    isTrackingAccelerometer = true;
                    if (accelerometerProvider == null) {
                        accelerometerProvider = new AccelerometerProvider(sensorManager);
                    }
                    accelerometerProvider.setListener(new AccelerometerProvider.Listener() {
                        @Override
                        public void onChange(float x, float y, float z) {
                            call("onAccelerometerChange", x, y, z);
                        }
                    });
                    if (!isPaused) {
                        accelerometerProvider.start();
                    }
                }
            }
        });
    }

    public static void stopTrackingAccelerometer()
    {
        // Stop updating acceleration values
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTrackingAccelerometer) {
                    isTrackingAccelerometer = false;
                    if (!isPaused) {
                        accelerometerProvider.stop();
                    }
                }
            }
        });
    }

/// Http

    public static int sendHttpRequest(final String paramsJson)
    {
        // The id comes synchronously from the shared nextId counter and is returned before the
        // request exists, so Haxe can match the later onHttpResponse(requestId, status,
        // statusMessage, body) to this call.
        final int requestId = nextId();

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                HttpRequest request = new HttpRequest(paramsJson, new HttpRequest.Listener() {

                    @Override
                    public void onComplete(int status, String statusMessage, String body) {
                        call("onHttpResponse", requestId, status, statusMessage, body);
                    }
                });
                // paramsJson is passed on unread here; this method only connects the request's
                // completion to Haxe.
                request.execute();

            }
        });

        return requestId;

    } //sendHttpRequest

/// Activity callbacks

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Sent before the rest of the setup. It reaches Haxe only if internalInit has already
        // registered a callback and mainView exists, because call() drops it otherwise.
        call("onCreate");

        // Static fields outlive an activity instance, so the destroyed flag, the sound tables and
        // the sound id counter are reset here.
        sActivityDestroyed = false;
        // Keeps only the language part of the default locale, for example "fr" for a French
        // locale.
        sLanguage = Locale.getDefault().getLanguage();

        mediaPlayers = new HashMap<Integer, MediaPlayer>();
        mediaPlayerPaths = new HashMap<Integer, String>();
        mediaPlayerVolumes = new HashMap<Integer, Float>();
        pausedPlayers = new ArrayList<MediaPlayer>();
        nextSoundId = 0;

        // The hidden text field that receives keyboard input. It is fully transparent, placed at
        // -9999 on both axes and sized 1×1 below, so it takes input without being seen.
        editText = new EditText(mainContext);
        editText.setSingleLine(true);
        editText.setAlpha(0);
        editText.setX(-9999);
        editText.setY(-9999);
        editText.setText("");
        // Any IME action, such as Go, Next or Done, is reported as onEditedTextReturn without the
        // action id. Returning false leaves the default handling of the action in place.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                call("onEditedTextReturn");
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made during a session are reported, each time as the whole current
                // text.
                if (editingText) {
                    call("onEditedTextChange", "" + s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        mainActivity.addContentView(editText, params);

        // Create sensor manager
        sensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);

        // Check available sensors
        HardwareChecker sensors = new HardwareChecker(sensorManager);
        gyroscopeAvailable = sensors.isGyroscopeAvailable();
        compassAvailable = sensors.isCompassAvailable();
        accelerometerAvailable = sensors.isAccelerometerAvailable();

        // Records every raw orientation reading. While tracking, it reports only the coarse
        // result, and only when that result differs from the last one sent.
        mOrientationListener = new OrientationEventListener(mainActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                /*
                    int     The orientation of the device in degrees.
                */

                mCurrentOrientation = orientation;

                if (mTrackingOrientation) {

                    // A reading within 20 degrees of 180 counts as upside down, and anything else
                    // as portrait. Examples: 170 and 200 give portraitUpsideDown, while 201, 0 and
                    // the -1 reported when no orientation can be found give portrait.
                    String computed = Math.abs(mCurrentOrientation - 180) <= 20 ? "portraitUpsideDown" : "portrait";

                    if (!computed.equals(mPrevComputedOrientation)) {
                        mPrevComputedOrientation = computed;
                        call("onOrientationChange", computed);
                    }
                }

            } // onOrientationChanged()
        };

        // Computed once at creation; isOrientationAvailable returns it as 1 or 0.
        mOrientationAvailable = (mOrientationListener.canDetectOrientation());

    } //onCreate

    /**
     * Releases the Smart AdServer view and sets the destroyed flag before notifying Haxe.
     * displaySmartAd creates a new view on its next call.
     */
    @Override
    public void onDestroy()
    {
        if (interstitialView != null) {
            interstitialView.onDestroy();
            interstitialView = null;
        }

        sActivityDestroyed = true;

        call("onDestroy");
    }

    @Override
    public void onRestart()
    {
        call("onRestart");
    }

    /**
     * Stops the tracked sensors without clearing their flags, so onResume can restart exactly
     * those. It also pauses each playing sound and records it in pausedPlayers.
     */
    @Override
    public void onPause()
    {
        isPaused = true;

        if (isTrackingCompass) {
            compassProvider.stop();
        }
        if (isTrackingGyroscope) {
            gyroscopeProvider.stop();
        }
        if (isTrackingAccelerometer) {
            accelerometerProvider.stop();
        }

        // Only players that are playing right now are recorded; stopped or unprepared players are
        // left alone.
        for (MediaPlayer player : mediaPlayers.values()) {
            if (player.isPlaying()) {
                player.pause();
                pausedPlayers.add(player);
            }
        }

        call("onPause");
    }

    /**
     * Reverses onPause. It restarts the sensors still marked as tracked and starts every recorded
     * player, including players that playSound queued while paused, then empties the list.
     */
    @Override
    public void onResume()
    {
        isPaused = false;

        if (isTrackingCompass) {
            compassProvider.start();
        }
        if (isTrackingGyroscope) {
            gyroscopeProvider.start();
        }
        if (isTrackingAccelerometer) {
            accelerometerProvider.start();
        }

        for (MediaPlayer player : pausedPlayers) {
            player.start();
        }
        pausedPlayers.clear();

        call("onResume");
    }

    @Override
    public void onStart()
    {

        call("onStart");

        // Forwards to the helper only after initGameCenter has created one.
        if (mGameHelper != null) {
            mGameHelper.onStart(Extension.mainActivity, false);
        }

    } //onStart

    @Override
    public void onStop()
    {
        call("onStop");

        if (mGameHelper != null) {
            mGameHelper.onStop();
        }

    } //onStop

    /**
     * Passes every activity result to the helper when one exists, and returns true for every
     * request code.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (mGameHelper != null) {
            mGameHelper.onActivityResult(requestCode, resultCode, intent);
        }

        return true;

    } //onActivityResult

/// Ads

    static boolean didComputeLargeScreen = false;
    /**
     * Cache for isLargeScreen, filled on its first call.
     */
    static boolean isLargeScreenValue = false;

    private static boolean gadLoaded = false;

    /**
     * True from the start of a Smart AdServer request until the ad loads, times out or is hidden.
     * The failure paths use it to decide whether to try the AdMob fallback.
     */
    private static boolean loadingAd = false;
    /**
     * Set once the current Smart AdServer attempt has ended by any path, so the hidden event, the
     * failure handlers and the watchdog each finish it only once.
     */
    private static boolean didFinishSmartAd = false;
    /**
     * Set when an ad actually goes on screen from either network. The 10-second watchdog acts only
     * while it is false.
     */
    private static boolean didLoadAd = false;
    /**
     * One-shot guard. The two display methods set it, and the first path that sends onAdFinish
     * clears it, so each display request ends with at most one onAdFinish.
     */
    private static boolean canCallOnAdFinish = false;
    /**
     * Raised by each displaySmartAd request. Callbacks compare their captured number with it, so a
     * newer request leaves older callbacks without effect on the shared flags.
     */
    private static int adNumber = 0;

    public static SASInterstitialView interstitialView = null;
    /**
     * Kept so that the previous request's listener can be removed before a new one is added to the
     * reused view.
     */
    static SASAdView.OnStateChangeListener sSmartAdChangeListener = null;

    private static InterstitialAd adMobAd = null;
    /**
     * Set when Smart AdServer failed while the AdMob ad was still loading; onAdLoaded then shows
     * that ad.
     */
    private static boolean needsGadDisplay = false;
    /**
     * False while an AdMob ad is shown, or awaited, in place of a Smart AdServer ad. The AdMob
     * close and failure callbacks send onAdFinish only in that state, and only once.
     */
    private static boolean didFinishAdMobAd = true;

    /**
     * Shows the startup interstitial. It arms the onAdFinish guard and picks the page id for the
     * device's screen class.
     */
    public static void displayStartupAd()
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                canCallOnAdFinish = true;

                int formatId = 18775;
                final String pageId = isLargeScreen() ? "726017" : "725927";

                displaySmartAd(formatId, pageId);
            }
        });
    } //displayStartupAd

    /**
     * Same as displayStartupAd, but with the interstitial page ids.
     */
    public static void displayInterstitialAd()
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                canCallOnAdFinish = true;

                int formatId = 18775;
                final String pageId = isLargeScreen() ? "726015" : "725928";

                displaySmartAd(formatId, pageId);
            }
        });
    } //displayInterstitialAd

    /**
     * Requests one Smart AdServer interstitial. A 10-second watchdog is armed, the flags are
     * reset, the AdMob fallback is preloaded, the reused view gets a fresh loader and state
     * listener, and loadAd is issued with a 6-second server timeout. The ad ends through the
     * hidden state, a load failure (falling back to AdMob when possible) or the watchdog. Each
     * path checks this call's ad number and didFinishSmartAd, so only one of them finishes the ad.
     */
    public static void displaySmartAd(final int formatId, final String pageId) 
    {
        // Chosen on the calling thread, before the post, from the cached screen-size flag.
        final int siteId = isLargeScreen() ? 126103 : 126064;

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Captured by most callbacks below. A later call raises adNumber, and this call's
                // callbacks then leave the shared flags alone.
                final int thisAdNumber = ++adNumber;

                // Watchdog: after 10 s, if nothing was shown and no newer request has started, it
                // closes the Smart AdServer view if it is still open, stops waiting for AdMob, and
                // sends onAdFinish if one is still owed. Example: a request made at t=0 that never
                // loads finishes at t=10 s.
                callbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (sActivityDestroyed) return;
                        Log.e(TAG, "-- AD DELAY");

                        // didLoadAd is reset further down, long before this delayed check runs, so
                        // a true value here means this request, or a fallback for it, put an ad on
                        // screen.
                        if (
                            !didLoadAd &&
                            thisAdNumber == adNumber
                        ) {
                            loadingAd = false;
                            if (!didFinishSmartAd) {
                                didFinishSmartAd = true;
                                if (interstitialView != null) {
                                    interstitialView.close();
                                }
                            }
                            // Stops waiting for the AdMob fallback so that a late load is not
                            // shown, and starts a new load only if none is loaded or loading.
                            if (needsGadDisplay) {
                                needsGadDisplay = false;
                                if (adMobAd == null || (!adMobAd.isLoaded() && !adMobAd.isLoading())) {
                                    loadGad();
                                }
                            }
                            if (canCallOnAdFinish) {
                                canCallOnAdFinish = false;
                                call("onAdFinish");
                            }
                            Log.e(TAG, "AD FINISH 3");
                        }
                    }

                }, 10000); //10sec
                
                // Reset for this request. Together with loadingAd = true below, these flags mark a
                // Smart AdServer attempt in progress.
                didLoadAd = false;

                didFinishSmartAd = false;
                loadingAd = true;

                if (adMobAd == null || (!adMobAd.isLoaded() && !adMobAd.isLoading())) {
                    loadGad();
                }

                Log.e(TAG, "LOAD AD");

                // The view is reused across requests, so the previous listener must be removed;
                // otherwise both listeners would react to this ad's state changes.
                if (interstitialView != null && sSmartAdChangeListener != null) {
                    interstitialView.removeStateChangeListener(sSmartAdChangeListener);
                }

                if (interstitialView == null)
                    interstitialView = new SASInterstitialView(Extension.mainActivity);

                // A new black rotating loader replaces any previous one. The removal is wrapped so
                // that an error there is only logged and does not stop the load.
                SASRotatingImageLoader loaderView = new SASRotatingImageLoader(Extension.mainActivity);
                loaderView.setBackgroundColor(Color.BLACK);

                try {
                    if (interstitialView.getLoaderView() != null) {
                        interstitialView.removeLoaderView(interstitialView.getLoaderView());
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                interstitialView.setLoaderView(loaderView);

                sSmartAdChangeListener = new SASAdView.OnStateChangeListener() {
                                                
                    @Override
                    public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {

                        switch (stateChangeEvent.getType()) {

                            case SASAdView.VIEW_EXPANDED:

                                Log.e(TAG, "-- AD STATE EXPANDED");
                                
                                break;

                            case SASAdView.VIEW_DEFAULT:

                                Log.e(TAG, "-- AD STATE DEFAULT");
                                
                                break;

                            // Hides the view. If this request is still current and not yet
                            // finished, it marks it finished, ends loading and sends onAdFinish
                            // when one is owed.
                            case SASAdView.VIEW_HIDDEN:

                                Log.e(TAG, "-- AD STATE HIDDEN");
                                
                                try {

                                    if (interstitialView != null) {
                                        interstitialView.setVisibility(View.GONE);
                                    }

                                } catch (Throwable t) {

                                    Log.e(TAG, t.getMessage(), t);

                                }

                                if (!didFinishSmartAd && thisAdNumber == adNumber) {
                                    didFinishSmartAd = true;
                                    loadingAd = false;
                                    if (canCallOnAdFinish) {
                                        canCallOnAdFinish = false;
                                        call("onAdFinish");
                                    }
                                    Log.e(TAG, "AD FINISH 1");
                                }

                                break;

                            default:
                                break;
                        }

                    }

                };

                interstitialView.addStateChangeListener(sSmartAdChangeListener);
                
                // Results arrive on SDK callbacks, and each handler posts to the main looper
                // before touching the view or the shared flags.
                interstitialView.loadAd(siteId, pageId, formatId, true, "", 
                    new SASAdView.AdResponseHandler() {
                                                
                        @Override
                        public void adLoadingCompleted(final SASAdElement adElement) {

                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                public void run(){
                                    
                                    Log.e(TAG, "AD LOADING COMPLETE (data=" + adElement.getAdDuration() + " / " + adElement.getPortraitWidth() + " / " + adElement.getImpressionUrlString() + ")");

                                    // Normal path: mark the ad as shown and make the view visible,
                                    // after which the watchdog leaves it alone. The else branch
                                    // applies only when onDestroy has released the view in the
                                    // meantime, and it mirrors adLoadingFailed.
                                    if (interstitialView != null) {
                                        didLoadAd = true;
                                        loadingAd = false;
                                        interstitialView.setVisibility(View.VISIBLE);
                                        Log.e(TAG, "SET AD VISIBLE");
                                    } else {
                                        Log.e(TAG, "PROBLEM?");
                                        if (!didFinishSmartAd && thisAdNumber == adNumber) {
                                            didFinishSmartAd = true;
                                            // The fallback is tried only while the Smart AdServer
                                            // request was still loading, since the watchdog clears
                                            // loadingAd. It shows AdMob if ready, waits for it if
                                            // loading, and otherwise finishes at once.
                                            if (loadingAd) {
                                                //problem with smartADS
                                                if (adMobAd != null && adMobAd.isLoaded()) {
                                                    Log.e(TAG, "GAD ALREADY LOADED, show it " + adMobAd.getMediationAdapterClassName());
                                                    needsGadDisplay = false;
                                                    didFinishAdMobAd = false;
                                                    didLoadAd = true;
                                                    adMobAd.show();
                                                } else if (adMobAd != null && adMobAd.isLoading()) {
                                                    Log.e(TAG, "GAD LOADING, wait for it " + adMobAd.getMediationAdapterClassName());
                                                    needsGadDisplay = true;
                                                    didFinishAdMobAd = false;
                                                } else {
                                                    needsGadDisplay = false;
                                                    didFinishAdMobAd = true;
                                                    if (canCallOnAdFinish) {
                                                        canCallOnAdFinish = false;
                                                        call("onAdFinish");
                                                    }
                                                }
                                            } else {
                                                if (canCallOnAdFinish) {
                                                    canCallOnAdFinish = false;
                                                    call("onAdFinish");
                                                }
                                                Log.e(TAG, "AD FINISH 2");
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        
                        @Override
                        public void adLoadingFailed(Exception e) {

                            Log.e(TAG, "AD LOADING FAILED");

                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                public void run(){
                                    
                                    if (interstitialView != null) {
                                        interstitialView.setVisibility(View.GONE);
                                    }

                                    // Same fallback decision as the released-view case above.
                                    // Example: with AdMob still loading, needsGadDisplay becomes
                                    // true and didFinishAdMobAd false; onAdLoaded later shows the
                                    // ad, and closing it sends onAdFinish.
                                    if (!didFinishSmartAd && thisAdNumber == adNumber) {
                                        didFinishSmartAd = true;
                                        if (loadingAd) {
                                            //problem with smartADS
                                            if (adMobAd != null && adMobAd.isLoaded()) {
                                                Log.e(TAG, "GAD ALREADY LOADED, show it");
                                                needsGadDisplay = false;
                                                didFinishAdMobAd = false;
                                                // Set before show so that the 10-second watchdog
                                                // does not also finish this ad.
                                                didLoadAd = true;
                                                adMobAd.show();
                                            } else if (adMobAd != null && adMobAd.isLoading()) {
                                                Log.e(TAG, "GAD LOADING, wait for it");
                                                needsGadDisplay = true;
                                                didFinishAdMobAd = false;
                                            } else {
                                                needsGadDisplay = false;
                                                didFinishAdMobAd = true;
                                                if (canCallOnAdFinish) {
                                                    canCallOnAdFinish = false;
                                                    call("onAdFinish");
                                                }
                                            }
                                        } else {
                                            if (canCallOnAdFinish) {
                                                canCallOnAdFinish = false;
                                                call("onAdFinish");
                                            }
                                        }
                                    }
                                }

                            });
                        }
                    },
                    6000); // 6 sec to get a response from the server.                                              

            } //run

        });

    } //displaySmartAd

    /**
     * Creates the single AdMob interstitial and its listener on first use, then starts a load.
     * Later calls reuse the same instance and only start a new request. Errors thrown while
     * starting the load are logged, not passed on.
     */
    private static void loadGad()
    {
        if (adMobAd == null) {
            adMobAd = new InterstitialAd(mainContext);
            adMobAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");

            adMobAd.setAdListener(new AdListener() {
                // Closing a fallback ad finishes it once, then starts loading the next AdMob ad
                // directly so that the next fallback can be ready.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    Log.e(TAG, "ADMOB CLOSED");

                    if (!didFinishAdMobAd) {
                        didFinishAdMobAd = true;
                        if (canCallOnAdFinish) {
                            canCallOnAdFinish = false;
                            call("onAdFinish");
                        }
                    }

                    AdRequest adRequest = new AdRequest.Builder().build();

                    adMobAd.loadAd(adRequest);

                    Log.e(TAG, " =====> START NEW PRELOAD GAD REQUEST");

                } //onAdClosed

                @Override
                public void onAdLoaded() {

                    gadLoaded = true;

                    super.onAdLoaded();

                    Log.e(TAG, "ADMOB LOADED " + adMobAd.getMediationAdapterClassName());

                    // Shows the ad only if a Smart AdServer failure asked for it while it was
                    // loading. Otherwise the ad stays loaded for a later fallback.
                    if (needsGadDisplay) {

                        Log.e(TAG, "ADMOB DISPLAY " + adMobAd.getMediationAdapterClassName());
                        didLoadAd = true;
                        loadingAd = false;
                        needsGadDisplay = false;

                        // Checked again right before show; when it reports not loaded, only a log
                        // line is written.
                        if (adMobAd.isLoaded()) {
                            adMobAd.show();
                        } else {
                            Log.e(TAG, "ADMOB onAdLoaded Can't display because isLoaded() returns FALSE");
                        }

                        gadLoaded = false;
                    }

                } //onAdLoaded

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    Log.e(TAG, "ADMOB FAILED " + adMobAd.getMediationAdapterClassName());

                    // A failed AdMob load finishes the ad only when a fallback display was
                    // pending; a failed background preload changes nothing.
                    if (!didFinishAdMobAd) {
                        didFinishAdMobAd = true;
                        if (canCallOnAdFinish) {
                            canCallOnAdFinish = false;
                            call("onAdFinish");
                        }
                    }
                }
            });
        }

        Log.e(TAG, "LOAD GAD");

        try {

            AdRequest adRequest = new AdRequest.Builder().build();

            adMobAd.loadAd(adRequest);

            Log.e(TAG, " =====> START LOAD GAD REQUEST");

        } catch (Throwable t) {

            Log.e(TAG, "Exception when loading GAD", t);
        }

    } //loadGad

/// Crash / Analytics

    public static void crashWithError(String message, String stackTrace)
    {
        // Logs the message and each stack-trace line under the CRASH tag. Splitting on newlines
        // gives one log entry per line, for example three for "a\nb\nc". A null trace logs only
        // the message.
        Log.e("CRASH", message);
        if (stackTrace != null) {
            for (String line : stackTrace.split("\n")) {
                Log.e("CRASH", line);
            }
        }
    } //crashWithError

    public static void promptForRating()
    {
        // @NOOP
    } //promptForRating

    /**
     * Opens the system share chooser with a fixed plain-text subject and the message, followed by
     * a space and the url, as the text.
     */
    public static void socialShareApplication(final String message, final String url)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                // share message
                shareIntent.setType("text/plain");
                
                shareIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "NOPE QUIZ"
                    );
                shareIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT, 
                    message + " " + url
                    );
                
                mainActivity.startActivity(Intent.createChooser(shareIntent, "Partage NOPE QUIZ"));
                // Sent right after the chooser is launched, not when sharing completes.
                call("onSocialShareFinish");

            }
        });

    }

    /**
     * The type values "complete" and "fail" map to those statuses; any other value, including
     * null, logs a Start event. A negative score selects the overload without a score, so -1
     * records no score while 0 records 0.
     */
    public static void logProgressionEvent(final String type, final String category, final String level01, final String level02, final int score)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                GAProgressionStatus progressionStatus = GAProgressionStatus.Start;
                if ("complete".equals(type)) {
                    progressionStatus = GAProgressionStatus.Complete;
                } else if ("fail".equals(type)) {
                    progressionStatus = GAProgressionStatus.Fail;
                }

                if (score >= 0) {
                    GameAnalytics.addProgressionEventWithProgressionStatus(progressionStatus, category, level01, level02, score);
                } else {
                    GameAnalytics.addProgressionEventWithProgressionStatus(progressionStatus, category, level01, level02);
                }

            }
        });
    } //logProgressionEvent

    public static void logCustomEvent(final String name)
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Records a named custom event with the Crashlytics Answers SDK on the handler.
                Answers.getInstance().logCustom(new CustomEvent(name));

            }
        });
    } //logCustomEvent

/// API

    public static String sStorageDir = null;

    /**
     * Null until the runnable posted by internalInit has run.
     */
    public static String storageDirectory()
    {
        return sStorageDir;
    }

    /**
     * Starts true, so callers see a connection before the first check, which happens one second
     * after internalInit's setup.
     */
    private static boolean sIsConnected = true;

    /**
     * Reflects the last one-second poll, so it can trail a change in connectivity by about a
     * second.
     */
    public static int canReachInternet()
    {
        return sIsConnected ? 1 : 0;
    }

/// Orientation

    private static OrientationEventListener mOrientationListener = null;
    private static boolean mOrientationAvailable = false;
    /**
     * Last raw reading in degrees from the listener; -1 until the first reading arrives.
     */
    private static int mCurrentOrientation = -1;
    private static boolean mTrackingOrientation = false;
    /**
     * Last coarse orientation sent to Haxe. It is reset to "unknown" on each start so the first
     * real reading always differs from it and is reported.
     */
    private static String mPrevComputedOrientation = "unknown";

    public static int isOrientationAvailable()
    {
        // Return orientation availability
        return mOrientationAvailable ? 1 : 0;
    }

    /**
     * Reports "unknown" at once, then enables the listener, whose first reading sends portrait or
     * portraitUpsideDown.
     */
    public static void startTrackingOrientation()
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                mTrackingOrientation = true;

                mPrevComputedOrientation = "unknown";
                call("onOrientationChange", mPrevComputedOrientation);

                mOrientationListener.enable();

            }
        });

    } //startTrackingOrientation

    /**
     * Clears the flag before disabling the listener, so a reading that is still delivered is
     * recorded but not reported.
     */
    public static void stopTrackingOrientation()
    {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                mTrackingOrientation = false;

                mOrientationListener.disable();

            }
        });

    } //stopTrackingOrientation

} //NativeAndroid
