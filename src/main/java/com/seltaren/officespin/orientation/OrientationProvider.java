/*
 * Starts and stops sensor delivery for its subclasses and hands out the current orientation.
 * Subclasses write currentOrientationQuaternion and the rotation matrix in their sensor callbacks,
 * and readers copy them under syncToken, so a reader never sees half an update.
 */
package com.seltaren.officespin.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.seltaren.officespin.interfaces.OrientationProviderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the sensor listeners that track the phone's orientation. Subclasses fill sensorList
 * and keep the current orientation, as a quaternion and a rotation matrix, under syncToken.
 */
public abstract class OrientationProvider implements SensorEventListener, OrientationProviderInterface {

	/**
	 * Guards both orientation fields; writers must hold it too for getQuaternion's copy to be
	 * consistent.
	 */
	protected final Object syncToken = new Object();

	/**
	 * The sensors start() registers. It may hold null for a sensor the device lacks.
	 */
	protected List<Sensor> sensorList = new ArrayList<Sensor>();

	protected final MatrixF4x4 currentOrientationRotationMatrix = new MatrixF4x4();

	protected final Quaternion currentOrientationQuaternion = new Quaternion();

	protected SensorManager sensorManager;

	public OrientationProvider(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	/**
	 * SENSOR_DELAY_GAME gives a sample about every 20 ms, the interval the gyroscope integration
	 * expects.
	 */
	public void start() {
		for (Sensor sensor : sensorList) {
			// null entries are skipped, so a missing sensor simply sends no events.
			if (sensor != null)
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		// Removes this listener from every sensor at once, whatever start registered.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A copy, so the caller's value does not change under it.
	 */
	public Quaternion getQuaternion() {
		synchronized (syncToken) {
			return currentOrientationQuaternion.clone();
		}
	}
}
