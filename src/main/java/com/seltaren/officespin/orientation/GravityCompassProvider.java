/*
 * Keeps the newest gravity and magnetic field readings and, on each event, rebuilds the device
 * orientation from them. SensorManager.getRotationMatrix writes the shared rotation matrix, the
 * azimuth from getOrientation is logged, and the quaternion is derived from that same matrix. Each
 * event overwrites only its own array.
 */
package com.seltaren.officespin.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import com.seltaren.officespin.interfaces.SpinRotationInterface;

public class GravityCompassProvider extends OrientationProvider {
    private float[] magnitudeValues = new float[3];
    private float[] gravityValues = new float[3];




    private boolean initPosSet = false;

    private SpinRotationInterface mListener;


    public GravityCompassProvider(SensorManager sensorManager, SpinRotationInterface listener) {
        super(sensorManager);
        mListener = listener;

        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // A copy is kept so the stored reading does not change along with the event's values
            // array.
            magnitudeValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravityValues = event.values.clone();
        }

        if (magnitudeValues != null && gravityValues != null) {
            // Receives the inclination matrix, which getRotationMatrix accepts with 9 or 16
            // elements; it is not read afterwards.
            float [] temp = new float [16];
            SensorManager.getRotationMatrix(currentOrientationRotationMatrix.matrix, temp, gravityValues, magnitudeValues);



            float orientation[] = new float[3];
            SensorManager.getOrientation(currentOrientationRotationMatrix.matrix, orientation);
            Log.e("compass and gravity", String.valueOf(orientation[0]));





            // Built from the matrix written just above, so the quaternion and the matrix describe
            // the same orientation.
            currentOrientationQuaternion.setRowMajor(currentOrientationRotationMatrix.matrix);
        }
    }

    @Override
    public void goToStart() {
        initPosSet = false;
    }
}
