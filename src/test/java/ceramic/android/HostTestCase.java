/*
 * Base class for the host tests. Before each test it restores NativeAndroid's static fields. start
 * builds the host activity and waits for onInternalInit, and after each test the activity is
 * destroyed if it is still alive. Calls to Haxe collect in haxe.calls from the GL thread; await
 * and assertNoCall run the main looper, then take removes the first call with a given name, so
 * each call is consumed only once. Simulated main-looper time moves only through advance, while
 * await and assertNoCall wait in real time.
 */
package ceramic.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.haxe.extension.HostActivity;
import org.haxe.lime.HaxeObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs NativeAndroid in the host activity as the Haxe runtime does, and reads the calls that reach
 * Haxe, which come on the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase
{
    /** NativeAndroid's statics as they were first, for each Robolectric sandbox. */
    private static Map<Field, Object> firstStatics = null;

    protected ActivityController<HostActivity> controller;
    protected HostActivity activity;
    protected HaxeObject haxe = new HaxeObject();

    @Before
    public void resetStatics() throws Exception
    {
        // The statics outlive a test in the same sandbox, as they outlive an activity in a process.
        if (firstStatics == null) {
            firstStatics = new HashMap<Field, Object>();
            for (Field field : NativeAndroid.class.getDeclaredFields()) {
                // Final fields are skipped, because reflection cannot set a static final field.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    firstStatics.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : firstStatics.entrySet()) {
            // Setting the captured values back, not just nulling the fields, restores their
            // initial values.
            entry.getKey().set(null, entry.getValue());
        }
    }

    /** Creates, starts and resumes the host activity, then makes Haxe's first call. */
    protected void start()
    {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        NativeAndroid.internalInit(haxe);
        await("onInternalInit");
    }

    @After
    public void destroy()
    {
        // Skips tests that never started an activity and tests that destroyed it themselves.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void advance(long millis)
    {
        // Runs every main-looper task due within that many simulated milliseconds; advance(0) runs
        // only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The arguments (a JSON array, or a trace's message) of the first call of that name that has
     * reached Haxe and was not awaited before. Fails after five seconds.
     */
    protected String await(String method)
    {
        // Five seconds of real time, because the calls come from another thread.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String args = take(method);
            if (args != null) {
                return args;
            }
            if (System.currentTimeMillis() > end) {
                fail("Haxe got no " + method + ", only " + haxe.calls);
            }
            sleep(10);
        }
    }

    /** Checks that no call of that name reaches Haxe within a while. */
    protected void assertNoCall(String method)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Real time, so work on other threads has a chance to arrive.
        sleep(300);
        String args = take(method);
        assertNull("Haxe got " + method + " " + args, args);
    }

    private String take(String method)
    {
        synchronized (haxe.calls) {
            Iterator<String> it = haxe.calls.iterator();
            while (it.hasNext()) {
                // Example: "internalOnCall onAdFinish []" becomes "onAdFinish []", and
                // take("onAdFinish") returns "[]".
                String call = it.next().replaceFirst("^internalOnCall ", "");
                // The space after the name keeps "onStart" from matching a call named "onStartX".
                if (call.startsWith(method + " ")) {
                    it.remove();
                    return call.substring(method.length() + 1);
                }
            }
        }
        return null;
    }

    private static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped so that the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
