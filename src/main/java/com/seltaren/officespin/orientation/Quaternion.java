/*
 * Holds a rotation as four floats and gives what an orientation tracker needs: composing two
 * rotations, blending between them, building one from a rotation matrix, and exporting the
 * components for SensorManager. The math methods write into a Quaternion the caller passes, so
 * instances can be reused from frame to frame. set, copyVec4 and clone copy all four components
 * between instances.
 */
package com.seltaren.officespin.orientation;

/**
 * A rotation as a unit quaternion: vector part x, y, z and scalar part w. A new one is the
 * identity.
 */
public class Quaternion {

	private float x, y, z, w = 1;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getW() {
		return w;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public void setW(float w) {
		this.w = w;
	}

	public float w() {
		return w;
	}

	public void w(float w) {
		this.w = w;
	}

	public void setXYZW(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public void set(Quaternion q) {
		setXYZW(q.x, q.y, q.z, q.w);
	}

	public void copyVec4(Quaternion q) {
		set(q);
	}

	@Override
	public Quaternion clone() {
		Quaternion q = new Quaternion();
		q.set(this);
		return q;
	}

	/**
	 * x, y, z, w: the order SensorManager.getRotationMatrixFromVector reads.
	 */
	public float[] ToArray() {
		return new float[] { x, y, z, w };
	}

	/**
	 * For two unit quaternions this is the cosine of half the angle between the rotations, and its
	 * sign tells which of q and -q lies nearer.
	 */
	public float dotProduct(Quaternion q) {
		return x * q.x + y * q.y + z * q.z + w * q.w;
	}

	/**
	 * output = this * input (Hamilton product). output may be this or input.
	 */
	public void multiplyByQuat(Quaternion input, Quaternion output) {
		output.setXYZW(w * input.x + x * input.w + y * input.z - z * input.y,
				w * input.y - x * input.z + y * input.w + z * input.x,
				w * input.z + x * input.y - y * input.x + z * input.w,
				w * input.w - x * input.x - y * input.y - z * input.z);
	}

	/**
	 * Spherical interpolation from this (t = 0) to target (t = 1) into output. q and -q are the
	 * same rotation, so it goes toward whichever of the two is nearer.
	 */
	public void slerp(Quaternion target, Quaternion output, float t) {
		float dot = dotProduct(target);
		// A negative dot means -target is nearer, so target is flipped through b below instead of
		// taking the long way round.
		float sign = dot < 0 ? -1 : 1;
		// From here dot is in 0..1, so acos gives theta from 0 to pi/2.
		dot *= sign;
		// These linear weights stay in use when the two are nearly equal.
		double a = 1 - t, b = t;
		// Nearly equal: the sines vanish, and a straight line is as good.
		if (dot < 0.9995f) {
			double theta = Math.acos(dot);
			a = Math.sin((1 - t) * theta) / Math.sin(theta);
			// Example: from the identity to 90 degrees about z, (0, 0, 0.7071, 0.7071), at t =
			// 0.5: theta = pi/4 and a = b = 0.5412, giving (0, 0, 0.3827, 0.9239), which is 45
			// degrees about z.
			b = Math.sin(t * theta) / Math.sin(theta);
		}
		b *= sign;
		double ox = a * x + b * target.x, oy = a * y + b * target.y;
		double oz = a * z + b * target.z, ow = a * w + b * target.w;
		// Rescaling to length 1 corrects the linear branch, whose blend is shorter than 1, and
		// float drift. Every input is read before output is written, so output may be this or
		// target.
		double length = Math.sqrt(ox * ox + oy * oy + oz * oz + ow * ow);
		output.setXYZW((float) (ox / length), (float) (oy / length), (float) (oz / length),
				(float) (ow / length));
	}

	/**
	 * From a row-major rotation matrix of 16 (4x4) or 9 (3x3) elements. The largest of w, x, y,
	 * z is found first, so nothing is divided by a value near zero.
	 */
	public void setRowMajor(float[] m) {
		// Only a length of exactly 16 is read as 4x4, and only its upper-left 3x3 is used. Any
		// other length is read as 3x3, and fewer than 9 elements throws
		// ArrayIndexOutOfBoundsException.
		int n = m.length == 16 ? 4 : 3;
		float m00 = m[0], m01 = m[1], m02 = m[2];
		float m10 = m[n], m11 = m[n + 1], m12 = m[n + 2];
		float m20 = m[2 * n], m21 = m[2 * n + 1], m22 = m[2 * n + 2];
		float trace = m00 + m11 + m22;
		// Example: the identity matrix has trace 3, so s = 4 and the result is (0, 0, 0, 1). A
		// half turn about x, with diagonal 1, -1, -1, has trace -1 and takes the m00 branch with s
		// = 4, giving (1, 0, 0, 0).
		if (trace > 0) {
			float s = (float) Math.sqrt(trace + 1) * 2;
			setXYZW((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4);
		} else if (m00 > m11 && m00 > m22) {
			float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
			setXYZW(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
		} else if (m11 > m22) {
			float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
			setXYZW((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s);
		} else {
			float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
			setXYZW((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s);
		}
	}
}
