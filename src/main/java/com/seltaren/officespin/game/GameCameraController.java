/*
 * Opens the first front camera that will open, shows its preview in a layout, sizes the camera
 * frame once the screen is laid out, and records video with MediaRecorder while an LED view
 * blinks. addCameraView must run first, because it opens mCamera and creates the Preview; onResume
 * then hands that camera to the preview. startRecord tries 480p and falls back to low quality
 * through retry, and the output path is published through GameHelper.setVideoUri. stopRecord stops
 * and releases the recorder and relocks the camera, and releseCamera gives the camera back to the
 * system. The frame and camera sizes are static, so every instance shares them and the last write
 * wins.
 */
package com.seltaren.officespin.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.widget.Preview;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GameCameraController {
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Index of the camera that getFrontFrontCamera opened, used so the CamcorderProfile lookup
	 * matches that camera; it stays 0 if no camera opened.
	 */
	private int mCameraId;
	/**
	 * 15 density-independent units in pixels, computed once at class load; at a density of 2.0
	 * this is 30 px.
	 */
	private static final int padding = (int) (15 * Constants.getPixelDensity());

	private Camera mCamera;
	Preview preview;
	private MediaRecorder mMediaRecorder;
	private boolean isRecording = false;
	private ImageView led;
	private Animation ledAnim;
	private static int mFrameCameraWidth;
	private static int mCameraWidth;
	private static int mCameraHeigth;

	/**
	 * Only the LED view and its animation are loaded here; the camera is opened later, in
	 * addCameraView.
	 */
	public GameCameraController(GameMainActivity gameMainActivity) {
		led = (ImageView) gameMainActivity.findViewById(R.id.led);
		ledAnim = AnimationUtils.loadAnimation(gameMainActivity,
				R.anim.led_anim);
	}

	public void addCameraView(final View frame, final ViewGroup layout,
			Context context) {
		// If no front camera opens, no preview is added but the size listener is still registered;
		// later prepareVideoRecorder then returns false because preview is null.
		mCamera = getFrontFrontCamera();
		if (mCamera != null) {
			disableCameraShutterSound(context);
			// Rotates the preview 90 degrees clockwise so it shows upright in portrait.
			mCamera.setDisplayOrientation(90);
			preview = new Preview(context);
			layout.addView(preview);
		}

		// The frame has no height until layout, so sizing waits for the first pre-draw pass.
		ViewTreeObserver vto = frame.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// With a frame height of 330 px and 30 px of padding, size is 300, and the right
				// and bottom padding become 300 / 13 = 23 by integer division.
				int size = frame.getHeight() - padding;
				setFrameCameraWidth(size);
				ViewGroup relativeLayout = (ViewGroup) layout
						.findViewById(R.id.cameraLayout);
				relativeLayout.getLayoutParams().width = size;
				relativeLayout.getLayoutParams().height = size;
				int paddintLeft = size / 13;
				relativeLayout.setPadding(0, 0,paddintLeft, paddintLeft);
				// The listener removes itself so the sizing runs once; returning true lets this
				// draw go ahead.
				frame.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	public void onResume() {
		if (preview != null)
			preview.setCamera(mCamera);
	}

	private boolean checkCameraHardware(Activity context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks every camera with one reused CameraInfo; a front camera that throws on open (for
	 * example one in use) is logged and skipped. Returns null when none opens.
	 */
	public Camera getFrontFrontCamera() {
		Camera cam = null;
		Camera.CameraInfo info = new Camera.CameraInfo();

		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					mCameraId = camIdx;
					break; // the first front camera that opens
				}
				catch (RuntimeException e) {
					Log.e("Woof for ",
							"Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}

	/**
	 * Needs an opened camera, since mCamera is used without a null check.
	 */
	public void setCameraOrietation() {
		mCamera.setDisplayOrientation(0);
	}

	/**
	 * The recorder is released first because releaseMediaRecorder relocks mCamera, and that must
	 * happen before the camera is released.
	 */
	public void releseCamera() {
		if (mCamera != null) {
			releaseMediaRecorder();
			mCamera.release(); // release the camera for other applications
		}
	}

	public void startRecord() {
		led.setVisibility(View.VISIBLE);
		led.startAnimation(ledAnim);
		// The Runnable is run directly, so preparing and starting happen on the calling thread.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// 480p is tried first; if start throws, retry rebuilds the recorder at
				// QUALITY_LOW.
				if (prepareVideoRecorder(CamcorderProfile.QUALITY_480P)) {
					try {
						mMediaRecorder.start();
					} catch (Exception e) {
						retry();
					}

					isRecording = true;
				} else {
					// prepare didn't work, release the camera
					releaseMediaRecorder();
				}
			}
		};
		runnable.run();
	}

	/**
	 * The result of prepareVideoRecorder is ignored here; any exception from these steps is logged
	 * and swallowed.
	 */
	public void retry() {
		try {
			releaseMediaRecorder();
			prepareVideoRecorder(CamcorderProfile.QUALITY_LOW);
			mMediaRecorder.start();
		} catch (Exception e) {
			Log.e("OFFICE SPIN", "Fail starting recording: " + e.toString());
		}

	}

	public void stopRecord() {
		// Both checks are needed: the flag says a start was attempted, and the recorder can
		// already have been released and nulled.
		if (isRecording && mMediaRecorder != null) {
			try {
				led.clearAnimation();
				led.setVisibility(View.INVISIBLE);
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
				// the catch then only releases the recorder.
				mMediaRecorder.stop();
				releaseMediaRecorder(); // if you are using MediaRecorder,
										// release it first
				mCamera.lock();
				isRecording = false;
			} catch (Exception e) {
				Log.d("unable to stop video", e.toString());
				releaseMediaRecorder();
			}
		}
	}

	/**
	 * MediaRecorder requires this order: unlock, then setCamera, then sources, then profile, then
	 * output and preview surface, and prepare last. Returns false when the camera or preview is
	 * missing, or when any step throws; the recorder is then released.
	 */
	private boolean prepareVideoRecorder(int videoQuality) {
		boolean prepared = true;
		if (mCamera != null && preview != null) {
			try {
				// A new recorder is created on each call; a failed one is released in the catch
				// blocks.
				mMediaRecorder = new MediaRecorder();

				// Step 1: Unlock and set camera to MediaRecorder
				mCamera.unlock();
				// The camera must be unlocked before setCamera so the recorder can take it over.
				mMediaRecorder.setCamera(mCamera);

				// Step 2: Set sources
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				mMediaRecorder
						.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				// Step 3: Set a CamcorderProfile
				CamcorderProfile temp = CamcorderProfile.get(mCameraId,
						videoQuality);
				mMediaRecorder.setProfile(temp);
				// Step 4: Set output file
				String path = getOutputMediaFile(MEDIA_TYPE_VIDEO).toString();
				GameHelper.setVideoUri(path);
				mMediaRecorder.setOutputFile(path);
				mMediaRecorder.setPreviewDisplay(preview.getHolder()
						.getSurface());
				// This stores rotation metadata for players; the frames themselves are not
				// rotated.
				mMediaRecorder.setOrientationHint(270);
				// Step 5: Prepare configured MediaRecorder
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				Log.d("OFFICE SPIN", "IllegalStateException preparing MediaRecorder: "
						+ e.getMessage());
				releaseMediaRecorder();
				prepared = false;
			} catch (IOException e) {
				Log.d("OFFICE SPIN", "IOException preparing MediaRecorder: "
						+ e.getMessage());
				releaseMediaRecorder();
				prepared = false;
			} catch (RuntimeException e) {
				Log.d("OFFICE SPIN", "camera is released");
				releaseMediaRecorder();
				prepared = false;
			}
		} else {
			prepared = false;
		}
		return prepared;
	}

	public void failToPrepareCamera() {
		releaseMediaRecorder();

	}

	/**
	 * Does nothing when no recorder exists. The relock is wrapped in try because mCamera may be
	 * null or already released, and its errors are ignored.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			try {
				mCamera.lock(); // lock camera for later use
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Files go under OfficeSpin/temp in the public Movies directory. Returns null if that
	 * directory cannot be created, if the type is unknown, or if the temp file cannot be made.
	 */
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"OfficeSpin/temp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			try {
				// createTempFile puts random digits between prefix and suffix, so two videos in
				// the same second still get distinct files.
				mediaFile = File.createTempFile("VID_" + timeStamp, ".mp4",
						mediaStorageDir);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Called only after mCamera is non-null. From API 17 the shutter sound is turned off on the
	 * camera; older versions set the device's system stream volume to 0, and it is not restored
	 * here.
	 */
	@SuppressLint("NewApi")
	public void disableCameraShutterSound(Context context) {
		if (Build.VERSION.SDK_INT >= 17) {
			mCamera.enableShutterSound(false);
		} else {
			AudioManager mgr = (AudioManager) context.getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}

	}

	/**
	 * Written by the pre-draw listener in addCameraView with the measured frame size.
	 */
	public static void setFrameCameraWidth(int i) {
		mFrameCameraWidth = i;

	}
	public static int getFrameCameraWidth(){
		return mFrameCameraWidth;
	}
	public static void setCameraWidth(int width) {
		mCameraWidth = width;
	}

	public static int getCameraWidth() {
		return mCameraWidth;
	}

	public static void setCameraHeigth(int heigth) {
		mCameraHeigth = heigth;
	}

	public static int getCameraHeight() {
		return mCameraHeigth;
	}
}
