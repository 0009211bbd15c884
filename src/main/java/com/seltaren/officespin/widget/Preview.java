/*
 * Shows the camera preview on a SurfaceView and keeps the camera and surface lifecycles in step.
 * setCamera and surfaceChanged both call startPreview, which does nothing without a camera.
 * surfaceDestroyed clears the stored width, so a later setCamera waits for a new surface.
 * startPreview also reports the chosen size to GameCameraController.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltaren.officespin.game.GameCameraController;

import java.io.IOException;
import java.util.List;

/**
 * The surface that shows the front camera's live picture. The preview starts once both the camera
 * and a sized surface exist, whichever comes last.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	public Preview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are what older Android versions need for a camera preview surface; newer
		// versions ignore this setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mSurfaceWidth > 0)
			startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceWidth = 0;
		try {
			if (mCamera != null)
				mCamera.stopPreview();
		} catch (RuntimeException e) {
			// the camera was already released
		}
	}

	/**
	 * The camera is shown turned by 90 degrees, so its picture's width is the height on screen.
	 * Of the supported sizes, the one nearest the surface's size is used, and handed to
	 * GameCameraController as shown on screen, for the replay of the video.
	 */
	private void startPreview() {
		if (mCamera == null)
			return;
		try {
			// The preview size cannot change while a preview runs, so any running preview is
			// stopped first.
			mCamera.stopPreview();
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			Camera.Size best = null;
			for (Camera.Size size : sizes) {
				if (best == null || distance(size) < distance(best))
					best = size;
			}
			if (best != null) {
				params.setPreviewSize(best.width, best.height);
				mCamera.setParameters(params);
				GameCameraController.setCameraWidth(best.height);
				GameCameraController.setCameraHeigth(best.width);
			}
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e("OFFICE SPIN", "Camera preview failed: " + e.getMessage());
		}
	}

	private int distance(Camera.Size size) {
		// Example: for a 720 x 1280 surface, 1280 x 720 scores 0 and 640 x 480 scores 640 + 240 =
		// 880, so 1280 x 720 wins.
		return Math.abs(size.width - mSurfaceHeight) + Math.abs(size.height - mSurfaceWidth);
	}
}
