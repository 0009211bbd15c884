/*
 * Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadata (not
 * served here): a saved game's name and when it was last committed.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {

	private final String uniqueName;
	private final long lastModifiedTimestamp;

	SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
		this.uniqueName = uniqueName;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}
}
