// Stand-in of Crashlytics Answers (an analytics service, not rebuilt): a named event.
package com.crashlytics.android.answers;

public class CustomEvent
{
    final String name;

    public CustomEvent(String name) { this.name = name; }
}
