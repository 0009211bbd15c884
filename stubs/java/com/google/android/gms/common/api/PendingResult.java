/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
 * here). The stand-in's services work on local files, so a result is worked out when it is asked
 * for: await() works it out on the calling thread, setResultCallback on the main thread, where the
 * callback then receives it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

	/** Does the call and answers its result. */
	protected abstract R produce();

	/**
	 * Runs on whatever thread calls it, the main one included; the library throws
	 * IllegalStateException when await() is called on the main thread.
	 */
	public R await() {
		return produce();
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				callback.onResult(produce());
			}
		});
	}
}
