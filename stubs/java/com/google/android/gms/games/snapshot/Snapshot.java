/*
 * Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshot (not served
 * here): an open saved game, its metadata and contents.
 */
package com.google.android.gms.games.snapshot;

public final class Snapshot {

	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;

	Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
		this.metadata = metadata;
		this.contents = contents;
	}

	public SnapshotMetadata getMetadata() {
		return metadata;
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
