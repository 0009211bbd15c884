package com.seltaren.officespin.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.seltaren.officespin.interfaces.SpinRotationInterface;

/**
 * Heading from the TYPE_ORIENTATION sensor. Its values[0] is already in degrees, so no radian
 * conversion is needed.
 */
public class OrientationSensorProvider extends OrientationProvider{
    float [] mGravity;
    float [] mGeomagnetic;


    Float azimut;
    private int degrees;

    private boolean initPosSet = false;
    private float initPos =0;

    private float mCurrentAngle = 0;

    private SpinRotationInterface mListener;

    public OrientationSensorProvider(SensorManager sensorManager, SpinRotationInterface listener) {
        super(sensorManager);
        // Replaces the inherited list with every orientation sensor. The list is empty on devices
        // without one.
        sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        mListener = listener;


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            azimut = sensorEvent.values[0];


                getDegrees();


                // need to consider the case if the initial position is closer to 360 or 0 than to the current position
                float degDifference = degrees - initPos;
                // Same wrap handling as CompassProvider: a jump of more than 300 degrees shifts
                // initPos by a full turn, up when the reading crossed to the high side. The bounds
                // keep initPos above -720 and below 720.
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

    public float getDegrees() {

        if (azimut != null) {
            // Truncated to a whole degree. The first reading after goToStart becomes initPos.
            degrees = (int) ((float) azimut);

            if (degrees < 0)
                degrees = degrees + 360;

            if (!initPosSet) {
                initPos = degrees;
                mCurrentAngle = 0f;
                initPosSet = true;
            }

            return degrees;

        }
        return 0f;
    }

    public void setInitPos(float val) {
        initPos = val;
    }


    public float getInitPos() {
        return initPos;
    }


    @Override
    public void goToStart() {
        // The next reading becomes the new zero.
        initPosSet = false;
    }
}
