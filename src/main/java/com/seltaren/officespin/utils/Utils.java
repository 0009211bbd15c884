/*
 * Gathers small stateless helpers the screens share: window flags and transitions, rounding, file
 * cleanup and copying, sensor and version checks, view transforms, remote images and web links.
 * Each method stands alone, and none depends on another having been called first.
 */
package com.seltaren.officespin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class Utils {

	/**
	 * One day in ms; the L makes every product with it long arithmetic.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Keeps the screen on while the activity is shown. */
	public static void preventDimming(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Cross-fades into the activity being started. */
	public static void overrideTransition(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Rounds down to one decimal: 5.59 gives 5.5. The value is first rounded to three decimals,
	 * so float noise is dropped: a float 12.7 (12.6999998...) still gives 12.7.
	 */
	public static double roundDown1(double value) {
		// Negatives move away from zero: -5.51 gives -5510, then -55.1, then floor -56, then -5.6.
		return Math.floor(Math.round(value * 1000) / 100.0) / 10;
	}

	/** Deletes the files of dir older than ageLimit days; 0 deletes them all. */
	public static void deleteOldFilesFromFolder(String dir, int ageLimit) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when dir is missing or is not a directory, which leaves nothing to
		// do.
		if (files == null) {
			return;
		}
		// Because DAY is long, ageLimit * DAY cannot overflow. With 7, the cutoff is exactly seven
		// days before now.
		long oldest = System.currentTimeMillis() - ageLimit * DAY;
		for (File file : files) {
			// Only plain files are removed; subdirectories and their contents stay.
			if (file.isFile() && (ageLimit == 0 || file.lastModified() < oldest)) {
				file.delete();
			}
		}
	}

	public static boolean hasGyroscope(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
	}

	/** The size in bytes of the file the Uri names (0 when there is none). */
	public static long getFileSize(Uri uri) {
		// Only the Uri's path is read, so this fits file Uris and not content Uris.
		return new File(uri.getPath()).length();
	}

	/** Copies the file into destDir (made when missing) under the same name. */
	public static void copyFile(String srcPath, String destDir) {
		try {
			FileUtils.copyFileToDirectory(new File(srcPath), new File(destDir));
		} catch (IOException e) {
			// Errors are logged, not thrown, so the caller cannot tell whether the copy happened.
			Log.e("OFFICE SPIN", e.toString());
		}
	}

	public static void rotateView(View view, int degrees) {
		view.setRotation(degrees);
	}

	/** Shifts the view along X by px. */
	public static void translate(View view, int px) {
		view.setTranslationX(px);
	}

	/** Loads the image at url into the view in the background, keeping a file cache. */
	public static void loadImageFromUrl(String url, ImageView imageView) {
		// The two flags turn the memory cache off and the file cache on.
		new AQuery(imageView.getContext()).id(imageView).image(url, false, true);
	}

	public static void openWebPage(String url, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static String getFacebookProfileUrl(String facebookId) {
		return "https://graph.facebook.com/" + facebookId + "/picture?width=400&height=400";
	}

	/** True when the device runs at least the given API level. */
	public static boolean checkVersion(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
