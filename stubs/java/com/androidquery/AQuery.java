/*
 * Stand-in for the AQuery library's image loading: id(view).image(url, memCache, fileCache)
 * loads a picture over HttpURLConnection on a background thread, keeps it in the file cache
 * (the app's cache folder, "aquery/<hash of the URL>") and sets it on the ImageView on the main
 * thread; memCache also keeps the bitmap in memory. A failed load leaves the view alone.
 * Facebook's picture addresses are answered by the Facebook stand-in (com.facebook.LocalGraph):
 * nothing reaches Facebook's servers.
 * getCachedFile(url) is the cached file, or null.
 */
package com.androidquery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.facebook.LocalGraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AQuery {

	private static final String TAG = "AQuery";
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(20);

	private final Context context;
	private View view;

	public AQuery(Context context) {
		this.context = context;
	}

	public AQuery id(View view) {
		this.view = view;
		return this;
	}

	public AQuery image(final String url, final boolean memCache, final boolean fileCache) {
		if (!(view instanceof ImageView) || url == null) {
			return this;
		}
		final ImageView imageView = (ImageView) view;
		Bitmap cached = memCache ? memoryCache.get(url) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return this;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, fileCache);
				if (bitmap == null) {
					return;
				}
				if (memCache) {
					memoryCache.put(url, bitmap);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A load that finishes after the same view was asked for another picture
						// still sets its bitmap here. AQuery itself tags the view with its URL and
						// drops such a late result.
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}, TAG).start();
		return this;
	}

	public File getCachedFile(String url) {
		File file = cacheFile(url);
		return file.isFile() ? file : null;
	}

	private File cacheFile(String url) {
		return new File(new File(context.getCacheDir(), "aquery"),
				Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	private Bitmap load(String url, boolean fileCache) {
		File file = cacheFile(url);
		if (fileCache && file.isFile()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			byte[] bytes = download(url);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null && fileCache) {
				write(file, bytes);
			}
			return bitmap;
		} catch (IOException e) {
			Log.w(TAG, "could not load " + url + ": " + e);
			return null;
		}
	}

	private static byte[] download(String url) throws IOException {
		if (url.startsWith(LocalGraph.GRAPH_URL)) {
			return LocalGraph.picture(url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		File temp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("could not write " + file);
		}
	}
}
