/*
 * Wraps a TranslationListener so that, when translation reports a commit, pending Git refs
 * registered for that commit are deleted and a resolution record is written. register must run
 * first: it stores the repository handle and indexes each pending ref by its commit, and until
 * then markResolved does nothing. Translation and merge events reach the delegate before any
 * matching happens, while ChangeListener events go to a separate notifier. The tracker learns of
 * pending refs on register and of each ref as it is removed.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.api.MappingRefUpdater;
import com.miratra.svngitkit.core.api.RepositoryHandle;
import com.miratra.svngitkit.core.api.TreeId;
import com.miratra.svngitkit.core.errors.TranslationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.translator.event.Event;
import org.tmatesoft.translator.logging.EventLog;
import org.tmatesoft.translator.util.LicenseException;

/**
 * Delegating listener that watches for changes to unsynced Git refs and resolves matching entries.
 */
public class UnsyncedResolver implements ChangeListener, TranslationListener {

    private final TranslationListener delegate;
    private final ChangeListener delegateNotifier;
    final Tracker tracker;
    /**
     * Identity for ref deletions and resolution commits; its time and zone are read once in the
     * constructor, so every commit this resolver makes carries the same timestamp.
     */
    private final PersonIdent committer;
    /**
     * Maps a commit to the list of PendingRefs that point at it; several refs can share one
     * commit.
     */
    private final Map pendingByKey;
    private RepositoryHandle repository;

    /** Wraps the given listener, upgrading it to ChangeListener and Tracker if needed. */
    public static UnsyncedResolver wrap(TranslationListener delegate) {
        // A null delegate becomes NONE, and the notifier and tracker are the delegate itself when
        // it implements those interfaces, otherwise their NONE forms, so a resolver built here
        // holds no null listener.
        if (delegate == null) {
            delegate = TranslationListener.NONE;
        }
        ChangeListener notifier = delegate instanceof ChangeListener
                ? (ChangeListener) delegate
                : ChangeListener.NONE;
        Tracker tracker = delegate instanceof Tracker
                ? (Tracker) delegate
                : Tracker.NONE;
        return new UnsyncedResolver(delegate, notifier, tracker);
    }

    public UnsyncedResolver(TranslationListener delegate, ChangeListener delegateNotifier, Tracker tracker) {
        this.delegate = delegate;
        this.delegateNotifier = delegateNotifier;
        this.tracker = tracker;
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int timeZone = SystemReader.getInstance().getTimezone(currentTime);
        this.committer = new PersonIdent(GitSvnLink.PRODUCT_NAME, "support@mail.example", currentTime, timeZone);
        this.pendingByKey = new HashMap();
    }

    /** Registers the pending refs of the given groups, keyed by their commit. */
    public void register(RepositoryHandle repository, List pendingRefs) {
        // A later call replaces the repository but keeps refs registered earlier, adding new ones
        // to existing lists.
        this.repository = repository;
        tracker.onPending(pendingRefs);
        Iterator groupIter = pendingRefs.iterator();
        while (groupIter.hasNext()) {
            for (PendingRef ref : (List<PendingRef>) ((PendingGroup) groupIter.next()).getRefs()) {
                if (!pendingByKey.containsKey(ref.getCommit())) {
                    pendingByKey.put(ref.getCommit(), new ArrayList());
                }
                ((List) pendingByKey.get(ref.getCommit())).add(ref);
            }
        }
    }

    @Override
    public void onRevisionRange(long from, long to) {
        delegate.onRevisionRange(from, to);
    }

    @Override
    public void onChangesTranslated(TranslationEvent event) {
        // Matching uses the translated commit, while merges match on the unsynced commit; commits
        // with no pending refs are ignored.
        delegate.onChangesTranslated(event);
        List<PendingRef> group = (List<PendingRef>) pendingByKey.get(event.getCommit());
        if (group != null) {
            for (PendingRef ref : group) {
                markResolved(ref, describeTranslation(event));
            }
        }
    }

    @Override
    public void onChangesMerged(MergeEvent event) {
        delegate.onChangesMerged(event);
        List<PendingRef> group = (List<PendingRef>) pendingByKey.get(event.getUnsyncedCommit());
        if (group != null) {
            for (PendingRef ref : group) {
                markResolved(ref, describeMerge(event));
            }
        }
    }

    /**
     * The ref is deleted first and the record written afterwards, so a failed deletion writes
     * nothing. A LicenseException from either step is logged rather than thrown, letting
     * translation go on, and an opened writer is closed either way.
     */
    private void markResolved(PendingRef ref, String message) {
        if (repository == null) {
            return;
        }
        ResolutionWriter writer = null;
        try {
            String briefMessage = "'" + ref.getRefName() + "' synchronized successfully";
            removeRef(ref, briefMessage);
            writer = ResolutionWriter.open(repository, GitSvnLink.UNSYNCED_REF);
            ref.beginWrite(writer);
            ref.setMessage(message);
            ref.write(writer);
            writer.commit(committer, briefMessage);

            EventLog.getInstance().log("Resolved %s: %s", ref, message);
        } catch (LicenseException e) {
            EventLog.getInstance().logError(e, "Failed to mark %s as resolved; remove ref %s manually", ref, ref.getRefName());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * deleteRef returns the commit the ref actually pointed to; a value other than the registered
     * commit is only logged. The tracker hears of the removal only after deleteRef returns without
     * error.
     */
    private void removeRef(PendingRef ref, String message) throws LicenseException {
        if (repository == null) {
            return;
        }
        try {
            TreeId affected = MappingRefUpdater.deleteRef(repository.getContext(), ref.getRefName(), (TreeId) null, true, committer, message);
            tracker.onRemoved(ref);
            if (affected != null && !affected.equals(ref.getCommit())) {
                EventLog.getInstance().log("Possible race condition: ref %s unexpectedly refers to %s", ref.getRefName(), affected);
            }
        } catch (TranslationException e) {
            throw LicenseException.wrapWithMessage(e, "Failed to remove %s", ref.getRefName());
        }
    }

    private String describeTranslation(TranslationEvent event) {
        return "Unsynced changes (commit '" + event.getCommit() + "') have been translated to revision " + event.getRevision();
    }

    private String describeMerge(MergeEvent event) {
        return "Unsynced changes have been merged to commit '" + event.getTranslation().getCommit()
                + "' and translated to revision " + event.getTranslation().getRevision();
    }

    // ChangeListener delegation
    @Override
    public void forwardEvent(Event event) {
        // Events go only to the notifier, which is the delegate itself when wrap found it to be a
        // ChangeListener.
        delegateNotifier.forwardEvent(event);
    }

}
