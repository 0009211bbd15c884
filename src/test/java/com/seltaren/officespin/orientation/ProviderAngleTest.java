/*
 * Drives GyroscopeProvider and OrientationSensorProvider with built sensor events through
 * Robolectric's shadow SensorManager, then checks the angle each reports. The listener keeps only
 * the last reported degrees in the angle field, and each test reads that field after its events
 * are sent. Each sensor is added to the shadow manager, and each provider is started, before any
 * event is sent, so that start() has registered a listener to receive it.
 */
package com.seltaren.officespin.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.seltaren.officespin.interfaces.SpinRotationInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The turn the providers report to the game, from sensor events sent to what start() registered. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAngleTest {

	private double angle;
	private final SpinRotationInterface listener = new SpinRotationInterface() {
		public void onSensorChanged(double degrees) {
			angle = degrees;
		}

		public void onAcceletationChange(SensorEvent event) {
		}
	};
	private final SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE);

	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(manager).addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, long timestamp, float... values) {
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setTimestamp(timestamp).setValues(values).build());
	}

	/**
	 * The turn a GyroscopeProvider reports for a phone raised from flat by tilt degrees about its
	 * x axis, turning left about the vertical at 90 deg/s, sampled every 0.1 s (9 degrees); the
	 * rotation vector agrees. The first turned heading is the zero.
	 */
	private double quarterTurnLeft(Sensor gyroscope, Sensor rotation, double tilt) {
		GyroscopeProvider provider = new GyroscopeProvider(manager, listener);
		provider.start();
		// Half-angle sine and cosine give the tilt about x as a unit quaternion, with up as the x
		// part and flat as the scalar part; a tilt of 0 gives (0, 0, 0, 1).
		float up = (float) Math.sin(Math.toRadians(tilt) / 2), flat = (float) Math.cos(Math.toRadians(tilt) / 2);
		send(rotation, 0, up, 0, 0, flat);
		// A zero-rate sample at 0.1 s gives a previous timestamp, so every later gyroscope sample
		// comes 0.1 s after the one before.
		send(gyroscope, 100000000L, 0, 0, 0);
		// Eleven steps of 9 degrees reach 99. Taking the first turned heading (9) as the zero
		// leaves 90 degrees of left turn, reported as -90.
		for (int k = 1; k <= 11; k++) {
			float c = (float) Math.cos(Math.toRadians(9 * k) / 2), s = (float) Math.sin(Math.toRadians(9 * k) / 2);
			// This is the product of a yaw of 9k degrees about vertical z and the tilt, as (c·up,
			// s·up, s·flat, c·flat); for k = 10 lying flat it is (0, 0, 0.707, 0.707).
			send(rotation, 0, c * up, s * up, s * flat, c * flat);
			// Rates are in rad/s in the phone's frame: the vertical turn of pi/2 splits over y and
			// z by the tilt. At 75 degrees that is about 1.52 on y and 0.41 on z; lying flat, all
			// of it falls on z.
			send(gyroscope, (k + 1) * 100000000L, 0, (float) (Math.PI / 2 * Math.sin(Math.toRadians(tilt))),
					(float) (Math.PI / 2 * Math.cos(Math.toRadians(tilt))));
		}
		provider.stop();
		return angle;
	}

	@Test
	public void gyroscopeProviderReportsAQuarterTurnFromTheFirstFixFlatOrRaised() {
		Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
		Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
		// The heading falls as the phone turns left, lying flat or held up 75 degrees from flat.
		assertEquals(-90, quarterTurnLeft(gyroscope, rotation, 0), 1);
		assertEquals(-90, quarterTurnLeft(gyroscope, rotation, 75), 1);
	}

	@Test
	public void orientationSensorProviderFollowsATurnThroughNorth() {
		Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
		OrientationSensorProvider right = new OrientationSensorProvider(manager, listener);
		right.start();
		// Azimuth runs 300, 350, 20, 80, clockwise through north. The steps are 50 + 30 + 60 =
		// 140, each taken the short way across 360.
		for (float azimuth : new float[] { 300, 350, 20, 80 })
			send(orientation, 0, azimuth, 0, 0);
		assertEquals(140, angle, 0);
		right.stop();

		// Turning left through north a second time, the turn stays a turn to the left.
		new OrientationSensorProvider(manager, listener).start();
		// The steps are -5, -10, -105, -100, -100, -45 and -10, each under 180 to the left, for
		// -375 in all. The turn is negative although the azimuth ends near where it began.
		for (float azimuth : new float[] { 10, 5, 355, 250, 150, 50, 5, 355 })
			send(orientation, 0, azimuth, 0, 0);
		assertTrue(angle < 0);
	}
}
