package com.seltaren.officespin.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import com.seltaren.officespin.interfaces.SpinRotationInterface;

/**
 * OrientationProvider that integrates gyroscope data and corrects its drift with the rotation vector sensor.
 */
public class GyroscopeProvider extends OrientationProvider {

	/**
	 * The quaternion which is being changed with the gyroscope data over time.
	 * It is initialised once with the orientation from the rotation vector
	 * when the first rotation vector value arrives.
	 */
	private Quaternion quaternionGyroscope;

	/**
	 * The quaternion which is only used to correct the drift on long term
	 * sensor use. It holds the current absolute orientation of the phone.
	 * Do not rely on it as being completely accurate, as possible HighSpeed
	 * motion will disturb its values. It is only being used to slowly correct
	 * the quaternionGyroscope.
	 */
	private Quaternion quaternionRotationVector;
	/**
	 * This stays 0 until the first gyroscope sample. That sample only records its time, as no
	 * interval exists yet.
	 */
	private long timestamp;
	private double gyroscopeRotationVelocity;
	private boolean positionInitialised;

	/**
	 * Number of samples in a row with |dot| below 0.65 before the gyro estimate is forced onto the
	 * rotation vector. Any agreeing sample resets the count.
	 */
	private static final int PANIC_THRESHOLD = 60;
	/**
	 * Sensor timestamps are in nanoseconds; 20,000,000 ns between samples gives dT 0.02 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;

	/**
	 * Dot products are compared by absolute value because q and -q are the same rotation.
	 */
	private static final float OUTLIER_THRESHOLD = 0.85f;
	private static final float OUTLIER_PANIC_THRESHOLD = 0.65f;
	/**
	 * Share of the way toward the rotation vector taken on each agreeing gyro sample.
	 */
	private static final float DIRECT_INTERPOLATION_WEIGHT = 0.005f;
	/**
	 * Angular speed in rad/s below which the axis is left unnormalised, so there is no division by
	 * a near-zero length.
	 */
	private static final double EPSILON = 0.1f;

	private boolean initPosSet = false;

	private double mCurrentAngle = 0f;
	/**
	 * Last whole-degree heading, used to unwrap crossings of 0/360. It stays -1 until getDegrees
	 * seeds it.
	 */
	private double previewAngle = -1f;

	private SpinRotationInterface mListener;

	public GyroscopeProvider(SensorManager sensorManager, SpinRotationInterface listener) {
		super(sensorManager);
		quaternionGyroscope = new Quaternion();
		quaternionRotationVector = new Quaternion();
		gyroscopeRotationVelocity = 0f;
		positionInitialised =false;

		mListener = listener;

		sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
		sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	private int panicCounter;
	/**
	 * Reused for every sample, so nothing is allocated on each gyroscope event.
	 */
	private final Quaternion deltaQuaternion = new Quaternion();

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()) {
			case Sensor.TYPE_GYROSCOPE:
				final float dT;
				if(timestamp != 0) {
					dT = (event.timestamp - timestamp) * NS2S;
					float axisX = event.values[0];
					float axisY = event.values[1];
					float axisZ = event.values[2];

					// Calculate the angular speed of the sample
					gyroscopeRotationVelocity = Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);

					// Normalize the rotation vector if it's big enough to get the axis
					if(gyroscopeRotationVelocity > EPSILON) {
						axisX /= gyroscopeRotationVelocity;
						axisY /= gyroscopeRotationVelocity;
						axisZ /= gyroscopeRotationVelocity;
					}

					// Integrate around this axis with the angular speed by the timestep
					// in order to get a delta rotation from this sample over the timestep
					// We will convert this axis-angle representation of the delta rotation
					// into a quaternion before turning it into the rotation matrix.
					final double thetaOverTwo = gyroscopeRotationVelocity * dT / 2.0f;
					final double sinThetaOverTwo = Math.sin(thetaOverTwo);
					final double cosThetaOverTwo = Math.cos(thetaOverTwo);

					deltaQuaternion.setX((float)(sinThetaOverTwo * axisX));
					deltaQuaternion.setY((float)(sinThetaOverTwo * axisY));
					deltaQuaternion.setZ((float)(sinThetaOverTwo * axisZ));
					// w is stored negated. The rotation vector quaternion uses the same sign, and
					// setOrientationQuaternionAndMatrix undoes it for the matrix.
					deltaQuaternion.setW(-(float)cosThetaOverTwo);

					// Move current gyro orientation
					deltaQuaternion.multiplyByQuat(quaternionGyroscope, quaternionGyroscope);

					// Calculate dot-product to calculate whether the two orientation sensors have diverged
					// (if the dot-product is closer to 0 than to 1), because it should be close to 1 if both are the same.
					float dotProd = quaternionGyroscope.dotProduct(quaternionRotationVector);

					// If they have diverged, rely on gyroscope only for now (this happens on some devices when
					// Rotation Vector "jumps").
					if(Math.abs(dotProd) < OUTLIER_THRESHOLD) {

						// Increase panic counter if gyroscope and rotation vector are very different
						if(Math.abs(dotProd) < OUTLIER_PANIC_THRESHOLD) {
							panicCounter++;
						}

						setOrientationQuaternionAndMatrix(quaternionGyroscope);
					}
					// Otherwise, use interpolation between both sensors
					else {

						// Use spherical interpolation between the two orientations Gyroscope and Rotation Vector to get the final orientation
						Quaternion interpolate = new Quaternion();
						quaternionGyroscope.slerp(quaternionRotationVector,
								interpolate,
								DIRECT_INTERPOLATION_WEIGHT);

						setOrientationQuaternionAndMatrix(interpolate);
						// Keeping the blended value makes the slow correction accumulate instead
						// of being lost on the next sample.
						quaternionGyroscope.copyVec4(interpolate);

						// If they don't differ that much, then everything seems fine (no panic) and reset panic counter
						panicCounter = 0;
					}

					/**
					 * If there was a panic due to divergence between Rotation Vector and Gyroscope, reset if needed -
					 * but only if user is NOT currently moving the device! Otherwise,
					 * the orientation might jump all of a sudden, just because we
					 * forced a reset while performing a 360 spin (for example).
					 */
					if(panicCounter > PANIC_THRESHOLD) {
						Log.d("Rotation Vector", "Panic counter is bigger than threshold; this indicates a Gyroscope failure. Panic reset is imminent.");
						// A reset while turning faster than 3 rad/s would make the angle jump, so
						// the reset waits.
						if(gyroscopeRotationVelocity < 3) {
							Log.d("Rotation Vector", "Performing Panic-reset. Resetting orientation to rotation-vector value.");
							setOrientationQuaternionAndMatrix(quaternionRotationVector);
							quaternionGyroscope.copyVec4(quaternionRotationVector);
							panicCounter = 0;
						}
						else {
							Log.d("Rotation Vector", String.format("Panic reset delayed due to ongoing motion (user is still shaking the device). Gyroscope Velocity: %.2f > 3", gyroscopeRotationVelocity));
						}
					}
				}
				// Updated on every gyro sample, including the first, so dT always spans exactly
				// one interval.
				timestamp = event.timestamp;
				mListener.onSensorChanged(set(getQuaternion()));
				break;
			case Sensor.TYPE_ROTATION_VECTOR:
				float[] floats = new float[4];
				// getQuaternionFromVector gives w, x, y, z. It is reordered to x, y, z, w, with w
				// negated to match deltaQuaternion.
				SensorManager.getQuaternionFromVector(floats, event.values);
				quaternionRotationVector.setXYZW(floats[1], floats[2], floats[3], -floats[0]);

				/**
				 * Initialize orientation with the absolute orientation from the rotation vector.
				 *
				 * This is important, because otherwise the gyroscope would be initialized with identity orientation,
				 * resulting in unwanted random drift over time. (And such drift could occur easily, even when user
				 * doesn't notices this)
				 *
				 * By using the rotation vector here, on the other hand, the object very likely will be pointing
				 * heads-up from the beginning - thus kind of mimicking a compass orientation.
				 */
				if(!positionInitialised) {
					quaternionGyroscope.set(quaternionRotationVector);
					positionInitialised = true;
				}
				mListener.onSensorChanged(set(getQuaternion()));
				break;
			case Sensor.TYPE_ACCELEROMETER:
				mListener.onAcceletationChange(event);
				break;
		}
	}

	/**
	 * The stored quaternion keeps the negated w, while the matrix is built from the restored one.
	 * Both are written under syncToken, so readers see a matching pair.
	 */
	private void setOrientationQuaternionAndMatrix(Quaternion quaternion)
	{
		// We inverted w in the deltaQuaternion, because currentOrientationQuaternion required it.
		// Before converting it back to matrix representation, we need to revert this process
		Quaternion correctedQuat = quaternion.clone();
		correctedQuat.w(-correctedQuat.w());

		synchronized (syncToken) {
			currentOrientationQuaternion.copyVec4(quaternion);
			SensorManager.getRotationMatrixFromVector(currentOrientationRotationMatrix.matrix, correctedQuat.ToArray());
		}
	}

	/**
	 * Returns the accumulated heading in degrees. The yaw comes from the quaternion via atan2 and
	 * is unwrapped across 0/360, so it can go past 360 or below 0. With w stored negated it is the
	 * negated yaw at any tilt. Null gives 0 without touching state.
	 */
	public double set(Quaternion q1) {
		if (q1 == null) {
			return 0d;
		}

		double bank = Math.atan2(2d*((q1.getW()*q1.getZ()) - (q1.getX()*q1.getY())), (q1.getW() * q1.getW()) + (q1.getX() * q1.getX()) - (q1.getY() * q1.getY()) - (q1.getZ() * q1.getZ()));

		double degrees = getDegrees(bank);


		// need to consider the case if the initial position is closer to 360 or 0 than to the current position
		double degDifference = degrees - previewAngle;
		// Crossings of 0/360 are taken the short way round: 10 then 350 gives -20, and 350 then 5
		// gives 15.
		if (previewAngle < 90f && degrees > 270) {
			degDifference = (0 - previewAngle) + (degrees - 360);
		} else {
			if (previewAngle > 270f && degrees < 90) {
				degDifference = (360 - previewAngle) + (0 + degrees);
			}
		}
		previewAngle = degrees;
		mCurrentAngle = mCurrentAngle + degDifference;
		return mCurrentAngle;
	}

	/**
	 * Truncates radians to whole degrees in 0..359. The first non-zero reading after goToStart
	 * becomes previewAngle, with the angle reset to 0. An exact 0 does not seed it.
	 */
	public double getDegrees(double value) {
		double degrees = ((int) (value * 180 / Math.PI));

		if (degrees < 0)
			degrees = ((int) (degrees + 360));

		if (!initPosSet && degrees != 0) {
			previewAngle = degrees;
			mCurrentAngle = 0f;
			initPosSet = true;
		}

		return degrees;
	}


	@Override
	public void goToStart() {
		// The next non-zero heading becomes the new zero.
		initPosSet = false;
	}
}
