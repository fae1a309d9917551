/*
 * Parses and formats the one-line report of a single translated revision or commit. The two
 * directions use mirrored layouts, "translated revision N of 'branch' to commit SHA" and
 * "translated commit SHA to revision N of 'branch'". fromString matches the trimmed text against
 * both patterns and builds a message from the captured groups. Any failure ends in null.
 * fromRepositoryEvent builds the same message from an event. toString prints the matching layout.
 */
package org.tmatesoft.translator.messages;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsException;

public class TsTranslationMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

	// prints the parse results of sample messages
	public static void main(String[] args) {
    	System.out.println(fromString("translated revision 100 of 'trunk' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'branches/foo' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'tags/1.0.3' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'trunk foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'branches/foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'branches/foo bar to commit' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
    	System.out.println(fromString("translated revision 100 of 'branches/foo bar to commit ' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));

		System.out.println(fromString("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'trunk'"));
		System.out.println(fromString("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo'"));
		System.out.println(fromString("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar'"));
		System.out.println(fromString("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar '"));
	}

	/**
	 * matches() must cover the whole string, and the greedy (.+) takes the longest branch name
	 * that still leaves "' to commit " and 40 lowercase hex digits at the end. For "branches/foo
	 * bar to commit' to commit 9e64...", the branch is "branches/foo bar to commit". Uppercase hex
	 * or a short id does not match.
	 */
	private static final Pattern SVN_TO_GIT
    		= Pattern.compile("translated revision (\\d+) of '(.+)' to commit ([0-9a-f]{40})");

    /**
     * Here the quoted branch ends the line, so (.+) runs to the last quote. A trailing space
     * inside the quotes stays part of the branch.
     */
    private static final Pattern GIT_TO_SVN
    		= Pattern.compile("translated commit ([0-9a-f]{40}) to revision (\\d+) of '(.+)'");

	@Nullable
	public static TsTranslationMessage fromString(@Nullable String message) {
		if (message == null) {
			return null;
		}

		message = message.trim();

        TsTranslationDirection direction = null;
        String commit = null;
        String revisionString = null;
        String svnBranch = null;

		// The two patterns start with different words, so at most one of them can match.
		Matcher svnToGit = SVN_TO_GIT.matcher(message);
		if (svnToGit.matches()) {
			direction = TsTranslationDirection.SVN_TO_GIT;
			revisionString = svnToGit.group(1);
			svnBranch = svnToGit.group(2);
			commit = svnToGit.group(3);
		}


		Matcher gitToSvn = GIT_TO_SVN.matcher(message);
		if (gitToSvn.matches()) {
			direction = TsTranslationDirection.GIT_TO_SVN;
			commit = gitToSvn.group(1);
			revisionString = gitToSvn.group(2);
			svnBranch = gitToSvn.group(3);
		}

		// When neither pattern matches, direction stays null and the result is null.
		if (direction == null || commit == null) {
			return null;
		}

		// Long.parseLong throws for a digit string beyond the long range, such as twenty digits.
		// That failure, like a null id, is caught, logged at info level and turned into null.
		try {
            GsObjectId commitId = GsObjectId.fromString(commit);
            if (commitId == null) {
				throw TsException.create("Failed to extract commit ID from message %s", message);
			}
            if (revisionString == null) {
				throw TsException.create("Failed to extract revision from message %s", message);
			}
            long revision = Long.parseLong(revisionString);
			return new TsTranslationMessage(direction, commitId, svnBranch, revision);
		} catch (Throwable th) {
			TsLogger.getLogger().info(th);
			return null;
		}
	}

    @NotNull
    public static TsTranslationMessage fromRepositoryEvent(@NotNull TsRepositoryEvent event) {
        return new TsTranslationMessage(
                event.getTranslationDirection(),
                event.getCommitId(),
                event.getBinding().getRemoteRefName(),
                event.getRevision()
        );
    }

    @NotNull
	private final TsTranslationDirection direction;

	@NotNull
    private final GsObjectId commitId;

    /**
     * May be null. toString then prints it as 'null' inside the quotes.
     */
    @Nullable
    private final String svnBranch;

    private final long revision;

    public TsTranslationMessage(
    		@NotNull TsTranslationDirection direction,
    		@NotNull GsObjectId commitId,
    		@Nullable String svnBranch,
    		long revision) {
    	this.direction = direction;
    	this.commitId = commitId;
    	this.svnBranch = svnBranch;
    	this.revision = revision;
    }

    @NotNull
    public TsTranslationDirection getDirection() {
    	return this.direction;
    }

    @NotNull
    public GsObjectId getCommitId() {
		return this.commitId;
	}

    @Nullable
    public String getSvnBranch() {
		return this.svnBranch;
	}

	public long getRevision() {
		return this.revision;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o != null && getClass() == o.getClass())) return false;

		TsTranslationMessage that = (TsTranslationMessage) o;

		if (revision != that.revision) return false;
		if (!commitId.equals(that.commitId)) return false;
		if (direction != that.direction) return false;
		if (svnBranch != null ? !svnBranch.equals(that.svnBranch) : that.svnBranch != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = direction.hashCode();
		result = 31 * result + commitId.hashCode();
		result = 31 * result + (svnBranch != null ? svnBranch.hashCode() : 0);
		// Folds the 64-bit revision into an int by XOR-ing its high and low halves.
		result = 31 * result + (int) (revision ^ (revision >>> 32));
		return result;
	}

	@Override
	public String toString() {
        return direction == TsTranslationDirection.GIT_TO_SVN
                ? "translated commit " + commitId + " to revision " + revision + " of '" + svnBranch + "'"
                : "translated revision " + revision + " of '" + svnBranch + "' to commit " + commitId;
    }

}
