/*
 * Loads a text asset as UTF-8 without blocking the UI and reports it through LoadFileInterface.
 * The Activity serves twice: it supplies the AssetManager on the background thread, and it is
 * passed to the listener afterwards.
 */
package com.seltaren.officespin.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.seltaren.officespin.interfaces.LoadFileInterface;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file of the app's assets into a String off the main thread, then hands it to the
 * listener on the main thread (null when the file cannot be read).
 */
public class LoadFileTask extends AsyncTask<String, Void, String> {

	private LoadFileInterface mListener;
	private Activity mActivity;

	public LoadFileTask(LoadFileInterface listener, Activity activity) {
		mListener = listener;
		mActivity = activity;
	}

	@Override
	protected String doInBackground(String... assetNames) {
		InputStream in = null;
		try {
			in = mActivity.getAssets().open(assetNames[0]);
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			Log.e("OFFICE SPIN", e.toString());
			return null;
		} finally {
			// closeQuietly accepts the null left when open failed, so the finally needs no check.
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	protected void onPostExecute(String text) {
		mListener.loadComplete(text, mActivity);
	}
}
