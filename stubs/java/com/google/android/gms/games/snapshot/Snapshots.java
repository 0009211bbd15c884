/*
 * Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshots (not served
 * here). Each saved game of the local player is a file files/games/snapshots/<name> of the
 * client's context; its last-modified time is the snapshot's. open() reads it (a missing one
 * answers STATUS_GAME_NOT_FOUND, or a new empty snapshot when asked to create it), and
 * commitAndClose() writes it. One player on one device keeps one copy, so no open reports a
 * conflict; resolveConflict() keeps the snapshot it is given. Calls while the client is not
 * connected answer STATUS_CLIENT_RECONNECT_REQUIRED.
 */
package com.google.android.gms.games.snapshot;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Snapshots {

	/** A snapshot picker answers the unique name of the chosen snapshot under this key. */
	private static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	/** The library's code for a commit that failed. */
	private static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;

	public static final class OpenSnapshotResult implements Result {

		private final Status status;
		private final Snapshot snapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot) {
			this.status = new Status(statusCode);
			this.snapshot = snapshot;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		/** The stand-in reports no conflicts. */
		public Snapshot getConflictingSnapshot() {
			return null;
		}

		/** The stand-in reports no conflicts. */
		public String getConflictId() {
			return null;
		}
	}

	public static final class CommitSnapshotResult implements Result {

		private final Status status;

		CommitSnapshotResult(int statusCode) {
			this.status = new Status(statusCode);
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	private static final Object LOCK = new Object();

	public PendingResult<OpenSnapshotResult> open(final GoogleApiClient client,
			final String fileName, final boolean createIfMissing) {
		final File file = file(client, fileName);
		return new PendingResult<OpenSnapshotResult>() {

			@Override
			protected OpenSnapshotResult produce() {
				// Checked only when the result is produced, and answered as a status; the library
				// throws IllegalStateException when a call is made on a client that is not
				// connected.
				if (!client.isConnected()) {
					return new OpenSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null);
				}
				synchronized (LOCK) {
					if (!file.exists()) {
						if (!createIfMissing) {
							return new OpenSnapshotResult(GamesStatusCodes.STATUS_GAME_NOT_FOUND, null);
						}
						return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, new Snapshot(
								new SnapshotMetadata(fileName, System.currentTimeMillis()),
								new SnapshotContents(new byte[0])));
					}
					try {
						byte[] bytes = read(file);
						return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, new Snapshot(
								new SnapshotMetadata(fileName, file.lastModified()),
								new SnapshotContents(bytes)));
					} catch (IOException e) {
						return new OpenSnapshotResult(
								GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null);
					}
				}
			}
		};
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(final GoogleApiClient client,
			final Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		return new PendingResult<CommitSnapshotResult>() {

			@Override
			protected CommitSnapshotResult produce() {
				// metadataChange is ignored and the snapshot stays usable afterwards; the library
				// applies the change and closes the snapshot, which can't be used after the
				// commit.
				return new CommitSnapshotResult(write(client, snapshot));
			}
		};
	}

	public PendingResult<OpenSnapshotResult> resolveConflict(final GoogleApiClient client,
			String conflictId, final Snapshot snapshot) {
		// conflictId is ignored and the given snapshot is written even when no conflict is
		// pending; the library needs the id that an open reported for a conflict.
		final PendingResult<OpenSnapshotResult> reopen = open(client,
				snapshot.getMetadata().getUniqueName(), false);
		return new PendingResult<OpenSnapshotResult>() {

			@Override
			protected OpenSnapshotResult produce() {
				int status = write(client, snapshot);
				if (status != GamesStatusCodes.STATUS_OK) {
					return new OpenSnapshotResult(status, null);
				}
				return reopen.await();
			}
		};
	}

	public SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
		if (extras == null || extras.getString(EXTRA_SNAPSHOT_METADATA) == null) {
			return null;
		}
		// The picker's answer holds the name only; the time is read when the snapshot is opened.
		return new SnapshotMetadata(extras.getString(EXTRA_SNAPSHOT_METADATA), 0);
	}

	private static int write(GoogleApiClient client, Snapshot snapshot) {
		if (!client.isConnected()) {
			return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
		}
		File file = file(client, snapshot.getMetadata().getUniqueName());
		synchronized (LOCK) {
			try {
				file.getParentFile().mkdirs();
				File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(snapshot.getSnapshotContents().readFully());
				} finally {
					out.close();
				}
				if (!tmp.renameTo(file)) {
					return STATUS_SNAPSHOT_COMMIT_FAILED;
				}
				file.setLastModified(System.currentTimeMillis());
				return GamesStatusCodes.STATUS_OK;
			} catch (IOException e) {
				return STATUS_SNAPSHOT_COMMIT_FAILED;
			}
		}
	}

	private static byte[] read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	private static File file(GoogleApiClient client, String name) {
		// The library's rule for snapshot names; it also keeps the file in its folder.
		if (!name.matches("[A-Za-z0-9._~-]{1,100}") || name.startsWith(".")) {
			throw new IllegalArgumentException("Invalid snapshot name: " + name);
		}
		return new File(client.getContext().getFilesDir(), "games/snapshots/" + name);
	}
}
