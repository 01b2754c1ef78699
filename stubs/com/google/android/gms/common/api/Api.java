// Stand-in of Google Play services (not rebuilt): an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api
{
}
