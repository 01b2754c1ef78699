/*
 * Forwards every accelerometer event to the listener as its three axis values, from start until
 * stop, at the SENSOR_DELAY_GAME rate.
 */
package ceramic.android.sensors.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the accelerometer's x, y and z (m/s², gravity included) as it gives them, between
 * start() and stop().
 */
public class AccelerometerProvider implements SensorEventListener
{
    public interface Listener
    {
        void onChange(float x, float y, float z);
    }

    private final SensorManager sensorManager;
    /**
     * May stay null or be set at any time; events that arrive without a listener are dropped.
     */
    private Listener listener = null;

    public AccelerometerProvider(SensorManager sensorManager)
    {
        this.sensorManager = sensorManager;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        // Expects the device to have an accelerometer, which
        // HardwareChecker.isAccelerometerAvailable reports.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop()
    {
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (listener != null) {
            listener.onChange(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

} //AccelerometerProvider
