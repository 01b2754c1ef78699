/*
 * Keeps the latest accelerometer and magnetic field readings and, after any event once both exist,
 * turns them into a rotation matrix and its azimuth, which the listener receives in degrees. Both
 * sensors share onSensorChanged and are told apart by sensor type. start clears the stored
 * readings, so a heading never mixes a reading from before a stop with one from after it.
 */
package ceramic.android.sensors.compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the heading in degrees from magnetic north, 0 to 360 clockwise, worked out from the
 * latest accelerometer and magnetic field readings once both have arrived.
 */
public class CompassProvider implements SensorEventListener
{
    public interface Listener
    {
        void onChange(float value);
    }

    private final SensorManager sensorManager;
    private Listener listener = null;

    /**
     * Null until the first accelerometer event after start.
     */
    private float[] gravity = null;
    private float[] geomagnetic = null;
    /**
     * Reused for every event, so no arrays are allocated per reading.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    public CompassProvider(SensorManager sensorManager)
    {
        this.sensorManager = sensorManager;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        gravity = null;
        geomagnetic = null;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop()
    {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied so the stored reading keeps its values until the next event from the same
            // sensor.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }

        // getRotationMatrix fails while the device is in free fall or the field is too weak.
        if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives the azimuth from -π to π. Adding 360 before the modulo brings a
            // negative angle into range, so -90° becomes 270°, while 90° stays 90°.
            float heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null) {
                listener.onChange(heading);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

} //CompassProvider
