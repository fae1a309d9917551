/*
 * Describes one job state as a kind, an optional message, a revision position, a total revision
 * count and a commit, and converts it to and from JSON. Changes are made by copy: setKind and
 * setMessage return new instances and leave the original unchanged. The Kind enum marks the seven
 * PROGRESS_ kinds as in progress, which is what the servlet uses to keep a poll channel open.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgStatus {

	public enum Kind {
		NULL(),
		NONE(),
		ERROR(),

		COMPLETED_OK(),
		COMPLETED_AUTHORS(),
		COMPLETED_RECOVERABLE_ERROR(),
		COMPLETED_ERROR(),
		COMPLETED_AUTH_ERROR(),
		COMPLETED_CANCELLED(),
		COMPLETED_UNINSTALL(),

		PROGRESS_START(true),
		PROGRESS_AUTHORS(true),
		PROGRESS_REVISION(true),
		PROGRESS_FINISH(true),
		PROGRESS_SYNC(true),
		PROGRESS_UPGRADE(true),
		PROGRESS_UNINSTALL(true),

		LICENSE(),
		NOT_EMPTY();

		private final boolean isProgress;

		/**
		 * Kinds declared without an argument default to not in progress.
		 */
		Kind() {
			this(false);
		}

		Kind(boolean progress) {
			this.isProgress = progress;
		}

		public boolean isProgress() {
			return isProgress;
		}
	}

	/**
	 * Shared instance returned by fromJson for a null input, with -1 for revision and total.
	 */
	public static final SgStatus NULL = new SgStatus(Kind.NULL, null, -1, -1, null);

	private final String message;
	private final Kind kind;
	private long revision;
	private long total;
	private String commit;

	public SgStatus(Kind kind, String message, long revision, long total, String commit) {
		this.kind = kind;
		this.message = message;
		this.revision = revision;
		this.total = total;
		this.commit = commit;
	}

	public String getMessage() {
		return message;
	}

	public Kind getKind() {
		return kind;
	}

	public long getRevision() { return revision; }

	public long getTotalRevisionCount() { return total; }

	public String getCommit() { return commit; }
	
	public SgStatus setKind(Kind kind) {
		return new SgStatus(kind, getMessage(), getRevision(), getTotalRevisionCount(), getCommit());
	}

	public SgStatus setMessage(String message) {
		return new SgStatus(getKind(), message, getRevision(), getTotalRevisionCount(), getCommit());
	}

	public JSONObject asJson() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("kind", getKind());
		map.put("message", getMessage());
		map.put("revision", getRevision());
		map.put("total", getTotalRevisionCount());
		map.put("commit", getCommit());
		return new JSONObject(map);
	}

	public static SgStatus fromJson(JSONObject json) {
		if (json == null) {
			return NULL;
		}

		// The kind name is uppercased before lookup, so "completed_ok" matches COMPLETED_OK; a
		// missing kind becomes NULL, and a name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		Kind kind = Kind.valueOf(json.optString("kind", Kind.NULL.toString()).toUpperCase());
		String message = json.optString("message", null);
		// Missing or non-numeric revision and total fields become -1.
		long revision = json.optLong("revision", -1);
		long total = json.optLong("total", -1);
		String commit = json.optString("commit", null);

		return new SgStatus(kind, message, revision, total, commit);
	}
}
