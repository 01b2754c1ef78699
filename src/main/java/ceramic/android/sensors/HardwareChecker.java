/*
 * Answers, for each sensor provider, whether the device has a default sensor of every type that
 * provider registers for; getDefaultSensor gives null when one is missing.
 */
package ceramic.android.sensors;

import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Tells which of the sensor providers can run: each needs its sensors on the device.
 */
public class HardwareChecker
{
    private final SensorManager sensorManager;

    public HardwareChecker(SensorManager sensorManager)
    {
        this.sensorManager = sensorManager;
    }

    private boolean has(int type)
    {
        return sensorManager.getDefaultSensor(type) != null;
    }

    public boolean isAccelerometerAvailable()
    {
        return has(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * The compass reads the accelerometer and the magnetic field sensor.
     */
    public boolean isCompassAvailable()
    {
        return has(Sensor.TYPE_ACCELEROMETER) && has(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean isGyroscopeAvailable()
    {
        return has(Sensor.TYPE_GYROSCOPE);
    }

} //HardwareChecker
