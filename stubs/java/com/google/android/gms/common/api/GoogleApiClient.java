/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not
 * served here). Sign-in is to a local player: connect() always succeeds, and on the main thread
 * the client becomes connected and calls onConnected(null) on each ConnectionCallbacks. A
 * disconnect() before then cancels the attempt. The Games calls of the stand-in keep their data
 * in the files folder of the client's context.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		/**
		 * Never called by this stub, whose local connection never drops; the library calls it when
		 * its connection to the service is lost.
		 */
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** The local sign-in never fails, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/** Every Api of the stand-in is available to the local player. */
		public Builder addApi(Api api) {
			return this;
		}

		/** Every scope is granted to the local player. */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context.getApplicationContext(), callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean connected;
	private boolean connecting;

	private final Runnable finishConnect = new Runnable() {

		@Override
		public void run() {
			connecting = false;
			connected = true;
			for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
				c.onConnected(null);
			}
		}
	};

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/** The context whose files folder holds the player's data. */
	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(finishConnect);
	}

	/**
	 * The library also has isConnecting(); here the connecting flag is not exposed, so a caller
	 * sees false both before connect() and while an attempt is pending.
	 */
	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		mainHandler.removeCallbacks(finishConnect);
		connecting = false;
		connected = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}
}
