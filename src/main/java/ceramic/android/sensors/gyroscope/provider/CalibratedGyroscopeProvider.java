/*
 * Integrates the gyroscope's angular speeds over the time between its events into three angles.
 * The listener gets the running totals after every event except the first. start zeroes the totals
 * and the timestamp, so each run measures rotation from its own start.
 */
package ceramic.android.sensors.gyroscope.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the device's rotation in radians since start(): the calibrated gyroscope's angular speeds
 * around z (yaw), x (pitch) and y (roll), summed over the time between its events.
 */
public class CalibratedGyroscopeProvider implements SensorEventListener
{
    public interface Listener
    {
        void onChange(float yaw, float pitch, float roll);
    }

    /**
     * Event timestamps are in nanoseconds.
     */
    private static final float NS_TO_S = 1.0f / 1000000000.0f;

    private final SensorManager sensorManager;
    private Listener listener = null;

    /**
     * 0 means no event has arrived since start.
     */
    private long lastTimestamp = 0;
    private float yaw = 0;
    private float pitch = 0;
    private float roll = 0;

    public CalibratedGyroscopeProvider(SensorManager sensorManager)
    {
        this.sensorManager = sensorManager;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        lastTimestamp = 0;
        yaw = 0;
        pitch = 0;
        roll = 0;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop()
    {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The first event only gives the time that the next one is measured from.
        if (lastTimestamp != 0) {
            // Example: events 20,000,000 ns apart give dt = 0.02 s, and a speed of 1.5 rad/s
            // around x then adds 0.03 rad to pitch.
            float dt = (event.timestamp - lastTimestamp) * NS_TO_S;
            pitch += event.values[0] * dt;
            roll += event.values[1] * dt;
            yaw += event.values[2] * dt;
            if (listener != null) {
                listener.onChange(yaw, pitch, roll);
            }
        }
        // Stored after every event, the first one included, so each dt spans only the time since
        // the previous event.
        lastTimestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

} //CalibratedGyroscopeProvider
