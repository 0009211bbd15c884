/*
 * Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadataChange
 * (not served here). The stand-in's metadata is the name and the commit time, which the service
 * sets itself, so a change carries nothing more.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {

	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

	public static final class Builder {

		public Builder fromMetadata(SnapshotMetadata metadata) {
			// Ignores the metadata, which the library copies into the change.
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}

	private SnapshotMetadataChange() {
	}
}
