/*
 * Starts the host activity under Robolectric and makes Haxe's first call, then pauses, resumes and
 * destroys the activity. After each step it prints the calls that reached Haxe. Each print drains
 * the recorded calls, so every batch shows only what the step before it caused.
 */
package ceramic.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.haxe.extension.HostActivity;
import org.haxe.lime.HaxeObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Haxe runtime's part for NativeAndroid under Robolectric and prints each call
 * that reaches Haxe. Run by the README's start command, not by the tests; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private final HaxeObject haxe = new HaxeObject();

    /** Runs the main looper, gives the GL thread a moment, then prints what reached Haxe. */
    private void printCalls() throws InterruptedException
    {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // The call list is filled from another thread, so it is read and cleared while holding its
        // lock.
        synchronized (haxe.calls) {
            for (String call : haxe.calls) {
                System.out.println("Haxe got: " + call);
            }
            haxe.calls.clear();
        }
    }

    @Test
    public void run() throws InterruptedException
    {
        // setup creates, starts and resumes the activity.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        NativeAndroid.internalInit(haxe);
        printCalls();
        host.pause().resume();
        printCalls();
        host.pause().stop().destroy();
        printCalls();
    }
}
