// Stand-in of the Haxe game runtime's extension base class (the runtime is the host and is not rebuilt).
// The host activity sets the statics before it creates an extension, and forwards its lifecycle to it.
package org.haxe.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class Extension
{
    public static Activity mainActivity;
    public static Context mainContext;
    /** The game's GL view. */
    public static View mainView;
    /** Runs on the main looper. */
    public static Handler callbackHandler;

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onRestart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    /** False keeps the activity's own back handling from running. */
    public boolean onBackPressed() { return true; }

    /** False stops the result from reaching the activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return true; }
}
