// Stand-in of Google Play services' client (a sign-in service, not rebuilt): connect() signs in one
// local player, answering on the main looper; a test's own call can make the next connection fail.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            client.callbacks = callbacks;
            client.failedListener = failedListener;
        }

        public Builder addApi(Api api)
        {
            client.apis.add(api);
            return this;
        }

        public GoogleApiClient build() { return client; }
    }

    private static ConnectionResult nextFailure = null;

    /** For a test: the next connect() of any client fails with this result. */
    public static void failNextConnect(ConnectionResult result) { nextFailure = result; }

    private final Set<Api> apis = new HashSet<Api>();
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected = false;

    /**
     * The real client does nothing when already connected or connecting; here every call posts a
     * fresh answer, so onConnected may come more than once.
     */
    public void connect()
    {
        final ConnectionResult failure = nextFailure;
        nextFailure = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    failedListener.onConnectionFailed(failure);
                } else {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public boolean hasConnectedApi(Api api) { return connected && apis.contains(api); }
}
