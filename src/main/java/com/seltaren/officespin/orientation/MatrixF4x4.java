/*
 * A bare public array with no methods; callers read and write matrix in place.
 */
package com.seltaren.officespin.orientation;

/**
 * A 4x4 float matrix, row-major, as SensorManager.getRotationMatrix and
 * getRotationMatrixFromVector fill it. It starts as the identity.
 */
public class MatrixF4x4 {

	public float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
}
