/*
 * Represents one group of unsynced commits, where every head points at a commit and shares a
 * single numeric-string conflict id, and keeps a note per head in TsCommitNotes. createFromDiff
 * turns the unpushed heads of a commit-graph diff into a new conflict numbered one above the
 * highest existing id, skipping heads already held by an existing conflict. generateConflictNotes
 * and updateConflictNotes store each head's note and then write all changes as one notes commit,
 * while loadConflictNotes only reads them. COMPARATOR orders conflicts by numeric id.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.util.TsException;

public class TsConflict {
    /**
     * Non-numeric ids sort after all numeric ones as Integer.MAX_VALUE; equal numbers are then
     * ordered by string length, e.g. "7" comes before "07", which also parses to 7.
     */
    public static final Comparator<TsConflict> COMPARATOR = new Comparator<TsConflict>() {
        @Override
        public int compare(TsConflict c1, TsConflict c2) {
            int id1;
            try {
                id1 = Integer.parseInt(c1.getConflictId());
            } catch (NumberFormatException e) {
                id1 = Integer.MAX_VALUE;
            }
            int id2;
            try {
                id2 = Integer.parseInt(c2.getConflictId());
            } catch (NumberFormatException e) {
                id2 = Integer.MAX_VALUE;
            }
            if (id1 != id2) {
                return id1 - id2;
            }
            return c1.getConflictId().length() - c2.getConflictId().length();
        }
    };

    /**
     * The next id is one above the largest numeric id, with negative ids ignored and non-numeric
     * ones logged and skipped: ids "2", "5" and "x" give "6", and an empty list gives "1".
     */
    @NotNull
    public static String findUniqueConflictId(@NotNull List<TsConflict> conflicts) {
        int maximalId = 0;

        for (TsConflict conflict : conflicts) {
            try {
                int conflictId = Integer.parseInt(conflict.getConflictId());

                if (conflictId > maximalId) {
                    maximalId = conflictId;
                }
            } catch (NumberFormatException e) {
                TsLogger.getLogger().info("Unexpected conflict id: %s", conflict.getConflictId());
            }
        }

        return String.valueOf(maximalId + 1);
    }

    @Nullable
    public static TsConflict createFromDiff(@NotNull GsCommitGraphDiff diff, @NotNull List<TsConflict> existingConflicts) {
        String conflictId = findUniqueConflictId(existingConflicts);

        List<TsConflictHead> conflictHeads = new ArrayList<TsConflictHead>();

        // A diff head yields conflict heads only if it is unpushed and no existing conflict
        // already has a head at that commit.
        for (IGsCommitGraphNode node : diff.getHeads()) {
            if (node.isPushed()) {
                continue;
            }

            boolean alreadyExists = false;

            for (TsConflict existingConflict : existingConflicts) {
                if (existingConflict.hasConflictHead(node.getCommitId())) {
                    alreadyExists = true;
                    break;
                }
            }

            if (!alreadyExists) {
                Set<GsCommitGraphReference> refs = diff.getNewSnapshot().getDirectReferences(node.getCommitId());

                // One conflict head per direct reference to the commit in the new snapshot, all
                // carrying the same id; a commit with no direct reference adds none.
                for (GsCommitGraphReference ref : refs) {
                    conflictHeads.add(TsConflictHead.fromHeadRef(ref.getRef(), conflictId, node.getCommitId()));
                }
            }
        }

        // Null means nothing new to record; the computed id is then simply not used.
        if (conflictHeads.isEmpty()) {
            return null;
        }

        return new TsConflict(conflictId, conflictHeads);
    }

    @NotNull
    final String conflictId;

    @NotNull
    final List<TsConflictHead> heads;

    /**
     * The assertion requires every head to carry this conflict's id; the list is stored as passed,
     * not copied.
     */
    public TsConflict(@NotNull String conflictId, @NotNull List<TsConflictHead> heads) {
        this.conflictId = conflictId;
        this.heads = heads;

        for (TsConflictHead head : heads) {
            GsAssert.assertTrue(conflictId.equals(head.getConflictId()),
                    "Internal error: unsynced ref '" + head.getConflictRef() + "' has non valid ID ('" + head.getConflictId() + "'); expected '" + conflictId + "'");
        }
    }

    @NotNull
    public String getConflictId() {
        return conflictId;
    }

    @NotNull
    public List<TsConflictHead> getHeads() {
        return heads;
    }

    /**
     * Matches by commit id only; a null id never matches.
     */
    private boolean hasConflictHead(@Nullable GsObjectId commitId) {
        if (commitId == null) {
            return false;
        }

        for (TsConflictHead head : heads) {
            if (commitId.equals(head.getCommitId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Notes are read first, and a head gets a fresh note stamped with the author's time and stored
     * only when its loaded note is empty, so existing notes are kept. The single write then
     * commits everything stored, with a message listing each conflict ref on its own line.
     */
    public void generateConflictNotes(TsCommitNotes commitNotes, PersonIdent author) throws TsException {
        for (TsConflictHead head : heads) {
            head.loadConflictNote(commitNotes);

            if (head.getNote().isEmpty()) {
                head.generateInitialNote(author.getWhen());
                head.updateNote(commitNotes);
            }
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append("Detected unsynced commits:");

        for (TsConflictHead head : heads) {
            buffer.append("\n");
            buffer.append(head.getConflictRef());
        }

        commitNotes.write(author, buffer.toString());
    }

    /**
     * Unlike generateConflictNotes this reads nothing first: it stores each head's in-memory note,
     * generating one only where it is empty, so a head whose note was never loaded gets a
     * generated note stored over it.
     */
    public void updateConflictNotes(TsCommitNotes commitNotes, PersonIdent author) throws TsException {
        for (TsConflictHead head : heads) {
            if (head.getNote().isEmpty()) {
                head.generateInitialNote(author.getWhen());
            }

            head.updateNote(commitNotes);
        }

        commitNotes.write(author, "Updated unsynced commits: " + conflictId);
    }

    public void loadConflictNotes(TsCommitNotes commitNotes) throws TsException {
        for (TsConflictHead head : heads) {
            head.loadConflictNote(commitNotes);
        }
    }

    /**
     * Passes the message to every head; no notes are written here.
     */
    public void autoResolveFailed(String errorMessage) {
        for (TsConflictHead head : heads) {
            head.autoResolveFailed(errorMessage);
        }
    }

    /**
     * Equality needs the same id and the same heads in the same order, and hashCode combines
     * exactly these two fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        TsConflict that = (TsConflict) other;

        if (!conflictId.equals(that.conflictId)) {
            return false;
        }
        if (!heads.equals(that.heads)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = conflictId.hashCode();
        result = 31 * result + heads.hashCode();
        return result;
    }

    /**
     * Lists heads separated by "; ", each as its commit id, the ref that first named it and the
     * conflict ref where it is now kept.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("unsynced commits: ");
        Iterator<TsConflictHead> iterator = heads.iterator();
        while (iterator.hasNext()) {
            TsConflictHead head = iterator.next();
            buffer.append(head.getCommitId());
            buffer.append(" initially referred by ");
            buffer.append(head.getHeadRef());
            buffer.append(" and now stored at ");
            buffer.append(head.getConflictRef());
            if (iterator.hasNext()) {
                buffer.append("; ");
            }
        }

        return buffer.toString();
    }
}
