/*
 * Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotContents (not
 * served here): the bytes of an open saved game; they reach its file on commitAndClose.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {

	private byte[] bytes;

	SnapshotContents(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] readFully() throws IOException {
		return bytes.clone();
	}

	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		// Always true; the library's write can fail.
		return true;
	}
}
