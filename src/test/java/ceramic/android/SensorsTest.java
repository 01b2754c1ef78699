/*
 * Tests the native sensor bridge on a Robolectric device. startWith adds shadow sensors to the
 * application's SensorManager and then starts the host. send builds a SensorEvent for the default
 * sensor of a type and delivers it to the listeners registered at that moment. Each test reads the
 * callback named in await, whose arguments arrive as a JSON array string that floats turns into
 * numbers. The availability checks answer 1 or 0 depending on which sensor types were added. Once
 * a stop call is made or the activity is paused, later events must bring no callback.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 9-12: compass, gyroscope, accelerometer and orientation, with the pause rule of job 3. */
public class SensorsTest extends HostTestCase
{
    /**
     * Set by startWith and read by send, so send is only usable after startWith in the same test.
     */
    private SensorManager sensorManager;

    /** Puts these sensors on the device, then starts the host. */
    private void startWith(int... types)
    {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        start();
    }

    private void send(int type, long timestamp, float... values)
    {
        // The event reaches only the listeners registered when it is sent, so the stop and pause
        // checks below see silence exactly when the bridge has unregistered.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(timestamp).build());
    }

    private static float[] floats(String json) throws Exception
    {
        JSONArray array = new JSONArray(json);
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            // JSON numbers are read as doubles and narrowed to float, so "[1.5,0.5,1]" gives three
            // floats of those values.
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }

    @Test
    public void compassGivesTheHeadingFromMagneticNorth() throws Exception
    {
        startWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals(1, NativeAndroid.isCompassAvailable());
        NativeAndroid.startTrackingCompass();
        advance(0);
        // Flat, screen up, the field pointing along +y (north, ahead) then along -x (north on the left).
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 2, 0, 30, -40);
        // Gravity is along +z and the horizontal part of the field, 30, points along +y, so north
        // is straight ahead and the heading is 0, within half a degree; the -40 is the field's
        // downward dip.
        assertEquals(0, floats(await("onCompassChange"))[0], 0.5);
        // North now lies along -x, on the device's left, so the device faces east and the heading
        // read back is 90.
        send(Sensor.TYPE_MAGNETIC_FIELD, 3, -30, 0, -40);
        assertEquals(90, floats(await("onCompassChange"))[0], 0.5);

        NativeAndroid.stopTrackingCompass();
        advance(0);
        // This reading would give heading 0 again, so any callback here would mean the listener
        // survived the stop.
        send(Sensor.TYPE_MAGNETIC_FIELD, 4, 0, 30, -40);
        assertNoCall("onCompassChange");
    }

    @Test
    public void gyroscopeSumsTheAnglesSinceStart() throws Exception
    {
        startWith(Sensor.TYPE_GYROSCOPE);
        assertEquals(1, NativeAndroid.isGyroscopeAvailable());
        NativeAndroid.startTrackingGyroscope();
        advance(0);
        // The first reading has zero rates, so it contributes nothing and only fixes the start
        // time, at 1 s.
        send(Sensor.TYPE_GYROSCOPE, 1000000000L, 0, 0, 0);
        // These rates in rad/s around x, y and z, held for the 0.5 s since the last reading, give
        // 0.5, 1.0 and 1.5 rad.
        send(Sensor.TYPE_GYROSCOPE, 1500000000L, 1, 2, 3);
        float[] angles = floats(await("onGyroscopeChange"));
        // One more half second at 1 rad/s around x adds 0.5 to pitch, so the running sum becomes
        // 1.0 and checks that angles accumulate rather than reset.
        send(Sensor.TYPE_GYROSCOPE, 2000000000L, 1, 0, 0);
        float[] later = floats(await("onGyroscopeChange"));
        // yaw, pitch, roll: around z, x and y, over half a second each time.
        assertEquals(1.5, angles[0], 1e-5);
        assertEquals(0.5, angles[1], 1e-5);
        assertEquals(1.0, angles[2], 1e-5);
        assertEquals(1.0, later[1], 1e-5);
        NativeAndroid.stopTrackingGyroscope();
    }

    @Test
    public void accelerometerStopsWhilePausedAndRestartsOnResume() throws Exception
    {
        startWith(Sensor.TYPE_ACCELEROMETER);
        assertEquals(1, NativeAndroid.isAccelerometerAvailable());
        NativeAndroid.startTrackingAccelerometer();
        advance(0);
        // Values that are exact in binary, so the callback must pass them through unchanged within
        // 1e-6.
        send(Sensor.TYPE_ACCELEROMETER, 1, 1.5f, -2.5f, 9.75f);
        float[] values = floats(await("onAccelerometerChange"));
        assertEquals(1.5, values[0], 1e-6);
        assertEquals(-2.5, values[1], 1e-6);
        assertEquals(9.75, values[2], 1e-6);

        // The reading sent while paused must bring no callback; after resume a new reading must
        // arrive again, so tracking restarts without another start call.
        controller.pause();
        send(Sensor.TYPE_ACCELEROMETER, 2, 0, 0, 1);
        assertNoCall("onAccelerometerChange");
        controller.resume();
        send(Sensor.TYPE_ACCELEROMETER, 3, 0, 0, 1);
        await("onAccelerometerChange");
        NativeAndroid.stopTrackingAccelerometer();
    }

    @Test
    public void orientationReportsUnknownThenChanges()
    {
        startWith(Sensor.TYPE_ACCELEROMETER);
        assertEquals(1, NativeAndroid.isOrientationAvailable());
        NativeAndroid.startTrackingOrientation();
        // Before any reading arrives, the first report is "unknown", sent straight after the
        // start.
        assertEquals("[\"unknown\"]", await("onOrientationChange"));
        // Gravity along +y means the device is upright, which is read as portrait.
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 9.81f, 0);
        assertEquals("[\"portrait\"]", await("onOrientationChange"));
        // The same reading repeated must not report again, so only changes are sent.
        send(Sensor.TYPE_ACCELEROMETER, 2, 0, 9.81f, 0);
        assertNoCall("onOrientationChange");
        // Gravity along -y is the device upside down.
        send(Sensor.TYPE_ACCELEROMETER, 3, 0, -9.81f, 0);
        assertEquals("[\"portraitUpsideDown\"]", await("onOrientationChange"));
        NativeAndroid.stopTrackingOrientation();
    }

    @Test
    public void missingSensorsAreNotAvailable()
    {
        // With only a magnetometer, the compass still reads 0, so it also needs the accelerometer,
        // as the first test adds. The other three sensors are absent too.
        startWith(Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals(0, NativeAndroid.isCompassAvailable());
        assertEquals(0, NativeAndroid.isGyroscopeAvailable());
        assertEquals(0, NativeAndroid.isAccelerometerAvailable());
        assertEquals(0, NativeAndroid.isOrientationAvailable());
    }
}
