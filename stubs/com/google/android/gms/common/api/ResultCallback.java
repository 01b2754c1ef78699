// Stand-in of Google Play services (not rebuilt).
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
    void onResult(R result);
}
