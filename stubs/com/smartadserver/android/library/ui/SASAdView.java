// Stand-in of the Smart AdServer SDK (an ad service, not rebuilt). There is no ad server here:
// loadAd answers adLoadingFailed on the main looper; close() hides the view and tells its listeners.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout
{
    public static final int VIEW_EXPANDED = 0;
    public static final int VIEW_DEFAULT = 1;
    public static final int VIEW_HIDDEN = 2;

    public interface OnStateChangeListener
    {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    public interface AdResponseHandler
    {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }

    public static class StateChangeEvent
    {
        private final int type;

        public StateChangeEvent(int type) { this.type = type; }

        public int getType() { return type; }
    }

    private static String baseUrl = null;

    public static void setBaseUrl(String url) { baseUrl = url; }

    private final List<OnStateChangeListener> listeners = new ArrayList<OnStateChangeListener>();
    private View loaderView = null;

    public SASAdView(Context context) { super(context); }

    public void addStateChangeListener(OnStateChangeListener listener) { listeners.add(listener); }

    public void removeStateChangeListener(OnStateChangeListener listener) { listeners.remove(listener); }

    public View getLoaderView() { return loaderView; }

    public void setLoaderView(View view)
    {
        loaderView = view;
        addView(view);
    }

    public void removeLoaderView(View view)
    {
        removeView(view);
        if (view == loaderView) {
            loaderView = null;
        }
    }

    /**
     * Nothing is requested here, unlike the real SDK: master, target and timeout are ignored and a
     * failure always follows.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler, int timeout)
    {
        final Exception noAd = new Exception("No ad server at " + baseUrl + " for site " + siteId + ", page " + pageId + ", format " + formatId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.adLoadingFailed(noAd);
            }
        });
    }

    public void close()
    {
        setVisibility(View.GONE);
        for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(listeners)) {
            listener.onStateChanged(new StateChangeEvent(VIEW_HIDDEN));
        }
    }

    public void onDestroy()
    {
        listeners.clear();
        removeAllViews();
    }
}
