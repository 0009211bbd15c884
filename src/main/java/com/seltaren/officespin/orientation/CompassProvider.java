package com.seltaren.officespin.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.seltaren.officespin.interfaces.SpinRotationInterface;

/**
 * OrientationProvider implementation based on the accelerometer and the magnetic field sensor
 * of the Android device. The low-pass filtered values of both sensors are turned into a
 * rotation matrix with {@link SensorManager#getRotationMatrix}, from which
 * {@link SensorManager#getOrientation} yields the azimuth that is reported to the listener
 * as an angle relative to the starting position.
 */
public class CompassProvider extends OrientationProvider {

    //here we store Magnetic and Accelerometer values , used in lowPass(...)
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Low-pass weights: each new sample moves the filtered value by this share of the gap. 0.5
     * halves the gap, and 0.33334 closes about a third.
     */
    public static final float ALPHA_MAGNETIC_FIELD = 0.5f;
    public static final float ALPHA_ACCELEROMETER = 0.33334f;
    public static final int TYPE_MAGNETIC = 1;
    public static final int TYPE_ACCELEROMETER = 2;
    /**
     * About one degree in radians (pi/180 is 0.01745). It is compared against the azimuth, which
     * is in radians.
     */
    public static final float degreesToRad = .0175f;


    SpinRotationInterface mListener;

    //use Accelerometer and Magnetic sensors to get rotation matrix
    Sensor accelerometer;
    Sensor magnetometer;


    Float azimut = null;
    int degrees;
    private float initPos = 0;
    private boolean initPosSet = false;
    private boolean ignoreFirstResult = true;
    private float old_value = 0;


    private float mCurrentAngle = 0;

    /**
     * Constructor. Creates a new CompassProvider using the sensor service of the given context.
     *
     * @param context  the Context used to obtain the SensorManager
     * @param listener the listener notified about rotation and acceleration changes
     */
    public CompassProvider(Context context, SpinRotationInterface listener) {
        super((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        mListener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void start() {
        // Both sensors report to this same listener, so onSensorChanged tells them apart by sensor
        // type.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (ignoreFirstResult) {
            ignoreFirstResult = false;
        }


        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mListener.onAcceletationChange(event);

        // low-pass filter to the accelerometer values
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = lowPass(event.values.clone(), mGravity, TYPE_ACCELEROMETER);
        // low-pass filter to the geomagnetic values
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = lowPass(event.values.clone(), mGeomagnetic, TYPE_MAGNETIC);


        // No heading is reported until each sensor has delivered at least one sample.
        if (mGravity != null && mGeomagnetic != null) {
            float rotation[] = new float[9];
            float I[] = new float[9];
            // Returns false when the readings cannot give a matrix, for example near free fall.
            // Such samples are dropped.
            boolean success = SensorManager.getRotationMatrix(rotation, I, mGravity,
                    mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(rotation, orientation);

                // Azimuth in radians, from -pi to pi.
                azimut = orientation[0]; // orientation contains: azimut, pitch and roll

                // Azimuths within about one degree of old_value, the last one passed on, end here
                // without notifying the listener.
                if (Math.abs(azimut.floatValue() - old_value) <= degreesToRad)
                    return;
                old_value = azimut;

                // Fills degrees. On the first reading after goToStart it also takes that reading
                // as initPos, so the angle starts at 0.
                getDegrees();


                // need to consider the case if the initial position is closer to 360 or 0 than to the current position
                float degDifference = degrees - initPos;
                // A jump of more than 300 degrees is taken as a crossing of 0/360, and initPos is
                // shifted by a full turn. Example: initPos 10, angle -5, new reading 355 gives
                // 345; initPos becomes 370 and the angle -15. The bounds keep initPos above -720
                // and below 720.
                if (Math.abs(degDifference - mCurrentAngle) > 300.0f) {
                    if (degrees > 300) {
                        if (initPos < 360f) {
                            initPos += 360f;
                        }
                    } else {
                        if (initPos > -360f) {
                            initPos -= 360f;
                        }
                    }
                    degDifference = degrees - initPos;
                }
                mCurrentAngle = degDifference;


                mListener.onSensorChanged(mCurrentAngle);
            }
        }
    }


    /**
     * Truncates the azimuth to whole degrees in 0..359, e.g. -0.5 rad gives -28, then 332. Returns
     * 0 while no azimuth has arrived.
     */
    public float getDegrees() {

        if (azimut != null) {
            degrees = ((int) (azimut * 180 / Math.PI));

            if (degrees < 0)
                degrees = ((int) (degrees + 360));

            if (!initPosSet) {
                initPos = degrees;
                mCurrentAngle = 0f;
                initPosSet = true;
            }

            return degrees;

        }
        return 0f;
    }

    /**
     * This algorithm removes any short term fluctuations from the sensor values
     */
    protected float[] lowPass(float[] input, float[] output, int type) {
        // The first sample seeds the filter as is. Afterwards output is updated in place and
        // returned. Unknown types use the magnetic weight.
        if (output == null)
            return input;

        float alpha = CompassProvider.ALPHA_MAGNETIC_FIELD;
        switch (type) {
            case TYPE_MAGNETIC:
                alpha = CompassProvider.ALPHA_MAGNETIC_FIELD;
                break;
            case TYPE_ACCELEROMETER:
                alpha = CompassProvider.ALPHA_ACCELEROMETER;
                break;
            default:
                break;
        }

        for (int i = 0; i < input.length; i++) {
            // Example with alpha 0.33334: old 9 and new 12 give 10.
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }


    /**
     * The value set here stays the reference until goToStart lets the next reading replace it.
     */
    public void setInitPos(float val) {
        initPos = val;
    }


    public float getInitPos() {
        return initPos;
    }


    @Override
    public void goToStart() {
        // The next computed heading becomes the new zero.
        initPosSet = false;
    }

}
