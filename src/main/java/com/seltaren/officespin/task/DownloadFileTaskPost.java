/*
 * Sends name/value pairs as a form body and passes the reply to the same listener as the GET task.
 * The body is built in full before connecting and then written in one piece. readAnswer from the
 * parent decides between the reply text and null.
 */
package com.seltaren.officespin.task;

import android.app.Activity;
import android.util.Log;

import com.seltaren.officespin.interfaces.DownloadFileInterface;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An HTTP POST of the name/value pairs, form-encoded, to the url given to execute; the answer
 * reaches the listener as in DownloadFileTask.
 */
public class DownloadFileTaskPost extends DownloadFileTask {

	private ArrayList<NameValuePair> mParams;

	public DownloadFileTaskPost(DownloadFileInterface listener, Activity activity,
			ArrayList<NameValuePair> params) {
		super(listener, activity);
		mParams = params;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : mParams) {
				// The separator goes only between pairs: the pairs (a, "x y") and (b, "1&2") give
				// a=x+y&b=1%262.
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Knowing the byte length up front lets the connection send a Content-Length header
			// and stream the body without buffering it. An empty list sends a zero-length body.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readAnswer(connection);
		} catch (IOException e) {
			Log.e("OFFICE SPIN", e.toString());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
