// Stand-in of the Haxe game runtime's activity (the host, not rebuilt): it gives the extension its
// statics, a GL view that draws nothing, and forwards its lifecycle, results and the view's touches.
package org.haxe.extension;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ceramic.android.NativeAndroid;

public class HostActivity extends Activity
{
    private final Extension extension = new NativeAndroid();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Extension.mainActivity = this;
        Extension.mainContext = this;
        Extension.callbackHandler = new Handler(Looper.getMainLooper());

        GLSurfaceView view = new GLSurfaceView(this);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            @Override public void onSurfaceChanged(GL10 gl, int width, int height) {}
            @Override public void onDrawFrame(GL10 gl) {}
        });
        // The game view takes the keys and the focus, which stopEditingText gives back to it.
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener((v, event) -> {
            NativeAndroid.onMainViewTouchEvent(event);
            return true;
        });
        Extension.mainView = view;
        setContentView(view);

        extension.onCreate(savedInstanceState);
    }

    @Override protected void onStart() { super.onStart(); extension.onStart(); }
    @Override protected void onRestart() { super.onRestart(); extension.onRestart(); }
    @Override protected void onResume() { super.onResume(); extension.onResume(); }
    @Override protected void onPause() { extension.onPause(); super.onPause(); }
    @Override protected void onStop() { extension.onStop(); super.onStop(); }
    @Override protected void onDestroy() { extension.onDestroy(); super.onDestroy(); }

    @Override
    public void onBackPressed()
    {
        if (extension.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (extension.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
