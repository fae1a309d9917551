/*
 * Holds an immutable branch description: a path plus an optional copy source path and revision.
 * Equality and hashing cover all three fields, while ordering uses only the path, through SVNKit's
 * path comparator. As a result, two branches with the same path but different copy sources compare
 * as 0 yet are not equal, so a sorted set keeps only one of them.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class TsSubversionBranch implements Comparable<TsSubversionBranch> {

	private final String path;
	private final String copyFromPath;
	private final long copyFromRevision;
	
	public TsSubversionBranch(String path, String copyFromPath, long copyFromRevision) {
		this.path = path;
		this.copyFromPath = copyFromPath;
		this.copyFromRevision = copyFromRevision;
	}

	public String getPath() {
		return path;
	}

	public String getCopyFromPath() {
		return copyFromPath;
	}

	public long getCopyFromRevision() {
		return copyFromRevision;
	}

	@Override
	public int compareTo(TsSubversionBranch o) {
		// A non-null branch always sorts after null.
		if (o == null) {
			return 1;
		}
		return SVNPathUtil.PATH_COMPARATOR.compare(getPath(), o.getPath());
	}

	@Override
	public String toString() {
		// Renders the path alone, or the path, a space, then the copy source and revision, as in
		// "branches/a trunk:10"; the revision is left out whenever copyFromPath is null.
		StringBuilder builder = new StringBuilder();
		builder.append(path);
		if (copyFromPath != null) {
			builder.append(' ');
			builder.append(copyFromPath);
			builder.append(':');
			builder.append(copyFromRevision);
		}
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((copyFromPath == null) ? 0 : copyFromPath.hashCode());
		// Folds the high and low 32 bits of the long revision together, as Long.hashCode does, so
		// revisions above the int range still spread.
		result = prime * result + (int) (copyFromRevision ^ (copyFromRevision >>> 32));
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TsSubversionBranch other = (TsSubversionBranch) obj;
		if (copyFromPath == null) {
			if (other.copyFromPath != null) {
				return false;
			}
		} else if (!copyFromPath.equals(other.copyFromPath)) {
			return false;
		}
		if (copyFromRevision != other.copyFromRevision) {
			return false;
		}
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!path.equals(other.path)) {
			return false;
		}
		return true;
	}
}
