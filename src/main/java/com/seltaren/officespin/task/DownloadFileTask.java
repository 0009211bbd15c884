/*
 * Fetches one URL on a background thread and delivers the body, or null on any failure, to a
 * DownloadFileInterface on the main thread. doInBackground opens the connection and hands it to
 * readAnswer, which the POST subclass reuses. onPostExecute then passes the result along with the
 * stored Activity.
 */
package com.seltaren.officespin.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.seltaren.officespin.interfaces.DownloadFileInterface;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET of the url given to execute; the answer's body goes to the listener on the main
 * thread, or null when the request fails, so the caller can fall back.
 */
public class DownloadFileTask extends AsyncTask<String, Void, String> {

	/**
	 * In ms, applied separately to connecting and to each read; the POST subclass uses it too.
	 */
	protected static final int TIMEOUT = 15000;

	private DownloadFileInterface mListener;
	private Activity mActivity;

	public DownloadFileTask(DownloadFileInterface listener, Activity activity) {
		mListener = listener;
		mActivity = activity;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			// Only the first URL given to execute is fetched.
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return readAnswer(connection);
		} catch (IOException e) {
			Log.e("OFFICE SPIN", e.toString());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** The body of a 2xx answer; null for any other status. */
	protected static String readAnswer(HttpURLConnection connection) throws IOException {
		// getResponseCode sends the request if it has not gone yet. A 404 or a 500, for example,
		// yields null just as a network error does.
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			Log.e("OFFICE SPIN", connection.getURL() + " answered " + code);
			return null;
		}
		return IOUtils.toString(connection.getInputStream(), "UTF-8");
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.downloadComplete(result, mActivity);
	}
}
