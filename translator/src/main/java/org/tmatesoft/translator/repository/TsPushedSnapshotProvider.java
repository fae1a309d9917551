/*
 * Builds the snapshot of what was pushed by walking every Git ref of the repository and recording,
 * for each ref that maps to a commit-graph reference, the commit it resolves to. A ref is mapped
 * in two steps: first to an SVN branch binding through the SVN layout, then from that branch to a
 * commit-graph reference through the repository layout. Refs that are forbidden, unmapped,
 * unresolvable or not pointing at a commit object are skipped, so the snapshot only ever lists
 * commits.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.IGsPushedSnapshotProvider;

public class TsPushedSnapshotProvider implements IGsPushedSnapshotProvider {

    /**
     * Each special name appears both bare and under the branch prefix, for example HEAD and
     * refs/heads/HEAD, so a branch literally named like one of them is also left out.
     */
    public static final Set<String> FORBIDDEN_REFERENCES = new HashSet<String>() {{
        add(Constants.HEAD);
        add(Constants.R_HEADS + Constants.HEAD);
        add(Constants.FETCH_HEAD);
        add(Constants.R_HEADS + Constants.FETCH_HEAD);
        add(Constants.MERGE_HEAD);
        add(Constants.R_HEADS + Constants.MERGE_HEAD);
    }};

    @NotNull
    private final TsRepositoryLayout layout;

    public TsPushedSnapshotProvider(@NotNull TsRepositoryLayout layout) {
        this.layout = layout;
    }

    @Override
    public GsCommitGraphSnapshot createPushedSnapshot(GsRepository repository) throws GsException {
        final ObjectDatabase objectDatabase = repository.getGitRepository().getObjectDatabase();

        final GsCommitGraphSnapshot.ByReferenceBuilder builder = new GsCommitGraphSnapshot.ByReferenceBuilder();
        final GsRepositoryLayout svnLayout = layout.getSvnLayout();
        for (final GsRef ref : repository.getAllGitRefs()) {
            if (FORBIDDEN_REFERENCES.contains(ref.getName())) {
                continue;
            }

            final GsBranchBinding branchBinding = svnLayout.bindingByGitBranch(ref);
            if (branchBinding == null) {
                // not bindable
                continue;
            }

            final GsCommitGraphReference reference = layout.getCommitGraphReferenceBySvnBranch(branchBinding.getSvnBranch());

            if (reference == null) {
                // not bindable
                continue;
            }

            // An unresolvable ref is skipped silently, without the log entry that an unreadable
            // object gets.
            final GsObjectId commitId = repository.resolveRef(ref);
            if (commitId == null) {
                continue;
            }

            // make sure the ref points to an actual commit object
            int type = -1;
            // The type starts at -1, so when the object cannot be opened, the failure is logged
            // and the check below drops the ref instead of aborting the whole snapshot.
            try {
                final ObjectLoader loader = objectDatabase.open(commitId.toObjectId());
                type = loader.getType();
            } catch (IOException e) {
                TsLogger.getLogger().info(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, reference, commitId);
            }

            // Refs to annotated tag objects, trees or blobs fail this test as well, because the
            // target is not peeled to a commit.
            if (type != Constants.OBJ_COMMIT) {
                continue;
            }

            builder.addReference(reference, commitId);
        }

        // after here, builder contains all mapped references in reference -> commitId format
        return builder.build();
    }

}
