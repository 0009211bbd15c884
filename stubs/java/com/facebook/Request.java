/*
 * Stand-in for the Facebook Android SDK 3.x Request: a graph read answered by the stand-in's
 * graph (LocalGraph) on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	/**
	 * The parameters and the HTTP method are ignored, unlike the SDK, which sends them with the
	 * request.
	 */
	public Request(Session session, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = LocalGraph.answer(session, graphPath);
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
