/*
 * Refreshes a mirror in the external local or external remote stage. It reads every ref of the Git
 * repository on disk and passes the refs to the mirror service as deltas for a forced refresh. The
 * base runSecurely must run first, because it resolves the repository directory and the Stash
 * repository used here.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.hook.TsRefDelta;

public class SgRefreshTask extends SgRepositoryTask {

    public SgRefreshTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.EXTERNAL_LOCAL, SgMirrorStage.EXTERNAL_REMOTE);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        updateAllReferences();
    }

    /**
     * Each delta has the same old and new id, so it describes the current state of a ref rather
     * than a change. A ref whose id converts to null gets the zero id on both sides. The Git
     * repository is closed in the finally block before the refresh call, so the refresh never runs
     * while this handle is open. An exception while reading refs skips the refresh entirely.
     */
    private void updateAllReferences() throws IOException {
        Repository repository = getMirrorService().createGitRepository(getRepositoryDirectory());

        List<TsRefDelta> deltas = new ArrayList<TsRefDelta>();

        try {
            Map<String,Ref> refs = repository.getAllRefs();

            for (String refName : refs.keySet()) {
                Ref ref = refs.get(refName);
                GsObjectId refId = GsObjectId.fromObjectId(ref.getObjectId());

                TsRefDelta delta = new TsRefDelta(GsRef.forName(refName),
                        (refId == null ? GsObjectId.zeroId() : refId),
                        (refId == null ? GsObjectId.zeroId() : refId));
                deltas.add(delta);
            }

        } finally {
            repository.close();
        }

        getMirrorService().forceRepositoryRefresh(getRepository(), deltas);
    }

}
