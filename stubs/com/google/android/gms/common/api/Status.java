// Stand-in of Google Play services (not rebuilt): how a call ended; code 0 is success.
package com.google.android.gms.common.api;

public final class Status
{
    public static final Status SUCCESS = new Status(0, null);

    private final int code;
    private final String message;

    public Status(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() { return code == 0; }

    public String getStatusMessage() { return message; }
}
