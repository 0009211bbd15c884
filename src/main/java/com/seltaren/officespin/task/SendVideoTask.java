/*
 * Posts one recorded video and its metadata to the server as a single streamed multipart request.
 * doInBackground opens the file, writes six text parts through writeField, then the file part
 * header, the raw file bytes and the closing boundary, and only then reads the status and the
 * reply. onPostExecute passes the text, or null, to the listener.
 */
package com.seltaren.officespin.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.seltaren.officespin.interfaces.UploadVideoInterface;
import com.seltaren.officespin.model.VideoUploadModel;
import com.seltaren.officespin.utils.Constants;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a game's recorded video with its details to the game's server: a multipart/form-data
 * POST to <server>upload, the mp4 as file part "video" named model.videoFileName, and text parts
 * cityId, wager, lastReport, isDailyChallenge, isHost and isMultiPlayer. The server's JSON
 * answer ({"response":"1","message":"..."}) goes to the listener on the main thread, or null when
 * the upload fails.
 */
public class SendVideoTask extends AsyncTask<Void, Void, String> {

	/**
	 * Each part begins with -- and this marker, and the body ends with the marker followed by --,
	 * so the marker must not occur inside any part's content.
	 */
	private static final String BOUNDARY = "----OfficeSpinVideoUpload";
	private static final String CRLF = "\r\n";

	private VideoUploadModel mModel;
	private UploadVideoInterface mListener;

	public SendVideoTask(VideoUploadModel model, UploadVideoInterface listener, Activity activity) {
		mModel = model;
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream video = null;
		try {
			// The file is opened before connecting, so a missing video fails before any request is
			// sent.
			video = new FileInputStream(mModel.filePath);
			connection = (HttpURLConnection) new URL(Constants.getServerUrl() + "upload")
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// A chunk size of 0 picks the default, and the body goes out as it is written, so the
			// whole video is never held in memory to learn its length.
			connection.setChunkedStreamingMode(0);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			OutputStream out = connection.getOutputStream();
			writeField(out, "cityId", mModel.cityId);
			writeField(out, "wager", mModel.wager);
			writeField(out, "lastReport", mModel.lastReport);
			writeField(out, "isDailyChallenge", String.valueOf(mModel.isDailyChallenge));
			writeField(out, "isHost", String.valueOf(mModel.isHost));
			writeField(out, "isMultiPlayer", String.valueOf(mModel.isMultiPlayer));
			write(out, "--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"video\"; filename=\""
					+ mModel.videoFileName + "\"" + CRLF + "Content-Type: video/mp4" + CRLF + CRLF);
			IOUtils.copy(video, out);
			write(out, CRLF + "--" + BOUNDARY + "--" + CRLF);
			out.close();

			// Only 200 counts as success here. A 201, for example, gives null, unlike the 2xx
			// range that readAnswer accepts in DownloadFileTask.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("OFFICE SPIN", "video upload answered " + connection.getResponseCode());
				return null;
			}
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} catch (IOException e) {
			Log.e("OFFICE SPIN", e.toString());
			return null;
		} finally {
			// Closed on every exit, including an upload that failed partway.
			IOUtils.closeQuietly(video);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void writeField(OutputStream out, String name, String value) throws IOException {
		// A null value is sent as an empty part rather than left out, so the server always
		// receives all six fields.
		write(out, "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + name + "\""
				+ CRLF + CRLF + (value == null ? "" : value) + CRLF);
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.uploadCompleted(result);
	}
}
