package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsGitFetch {

    private String source;
    private File target;
    private List<RefSpec> refSpecs;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
        // Each setSource call replaces the ref specs, so whichever overload was called last
        // decides what is fetched.
        this.refSpecs = Collections.singletonList(new RefSpec("refs/heads/*:refs/heads/*"));
    }

    public void setSource(File source) throws TsException {
        this.source = createGitUrl(source);
        // Refs are read when the source is set, so refs created in the source afterwards are not
        // part of the fetch.
        this.refSpecs = getRefSpecs(source);
    }

    public File getTarget() {
        return target;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    public void run() throws TsException {
        // Fields are checked first because the target check below opens the target directory and
        // needs it to be non-null.
        assertInitialized();
        assertTargetIsEmptyGitRepository();

        doRun();
    }

    private void assertInitialized() throws TsException {
        if (source == null) {
            throw TsException.create("Source is not specified");
        }

        if (target == null) {
            throw TsException.create("Target is not specified");
        }

        if (refSpecs == null) {
            throw TsException.create("Ref specs are not specified");
        }
    }

    private void assertTargetIsEmptyGitRepository() throws TsException {
        final Repository repository = createGitRepository(target);
        try {
            if (repository == null || !repository.getObjectDatabase().exists()) {
                throw TsException.create("'%s' is not a Git repository.", target);
            }

            // Any existing ref makes the target count as non-empty, so the fetch never runs over
            // refs that are already there.
            if (repository.getAllRefs().size() > 0) {
                throw TsException.create("'%s' is not empty Git repository.", target);
            }
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    private void doRun() throws TsException {
        // A directory source with no matching refs yields an empty list, and run then finishes
        // without fetching anything.
        if (refSpecs.size() == 0) {
            return;
        }

        final Git git = new Git(createGitRepository(target));
        final FetchCommand fetchCommand = git.fetch();
        // FETCH_TAGS fetches every tag from the source, not just the tags reachable from the
        // fetched branches.
        fetchCommand.setTagOpt(TagOpt.FETCH_TAGS);
        fetchCommand.setRemote(source);
        fetchCommand.setRefSpecs(refSpecs);
        try {
            fetchCommand.call();
        } catch (InvalidRemoteException e) {
            throw TsException.wrap(e);
        } catch (TransportException e) {
            throw TsException.wrap(e);
        } catch (GitAPIException e) {
            throw TsException.wrap(e);
        } finally {
            git.getRepository().close();
        }
    }

    private static String createGitUrl(@NotNull File gitRepository) throws TsException {
        try {
            return GsSvnUrl.fromFile(gitRepository).toString();
        } catch (GsFormatException e) {
            throw TsCommandLineException.wrap(e, "Cannot create Git URL for path '%s'.", gitRepository.getAbsolutePath());
        }
    }

    private List<RefSpec> getRefSpecs(@NotNull File gitDirectory) throws TsException {

        final Map<String, Ref> allRefs;

        Repository repository = null;
        try {
            repository = createGitRepository(gitDirectory);
            if (repository == null) {
                return Collections.emptyList();
            }

            allRefs = repository.getAllRefs();
        } finally {
            if (repository != null) {
                repository.close();
            }
        }

        List<RefSpec> refSpecs = new ArrayList<RefSpec>();

        // A bare source gives its own branches, while a clone gives its origin remote-tracking
        // refs; for example refs/remotes/origin/feature becomes the spec
        // refs/remotes/origin/feature:refs/heads/feature.
        final String sourceReferencesPrefix = repository.isBare() ? "refs/heads/" : "refs/remotes/origin/";
        for (Ref ref : allRefs.values()) {
            // The HEAD entry under the prefix is excluded so that no branch named HEAD is created
            // in the target.
            if (ref.getName().startsWith(sourceReferencesPrefix) && !ref.getName().equals(sourceReferencesPrefix + "HEAD")) {
                String shortName = ref.getName().substring(sourceReferencesPrefix.length());
                refSpecs.add(new RefSpec(ref.getName() + ":refs/heads/" + shortName));
            }
        }

        return refSpecs;
    }

    @Nullable
    private Repository createGitRepository(@NotNull File directory) throws TsException {
        final File gitDirectory = TsGitRepositoryArea.detectGitDirectory(directory);
        if(gitDirectory == null) {
            throw TsException.create("'%s' is not a Git repository.", directory);
        }

        final RepositoryBuilder builder = new RepositoryBuilder();
        try {
            builder.setGitDir(gitDirectory);
            // With mustExist set, build fails with an IOException if the directory holds no
            // repository, and that exception is wrapped in a TsException below.
            builder.setMustExist(true);
            builder.setup();

            return builder.build();
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }
}
