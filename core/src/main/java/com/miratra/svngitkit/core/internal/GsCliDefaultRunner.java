/*
 * Carries out repository operations by building git command objects from GsGit, setting their
 * options and running them in a given directory. Repository options such as the file system,
 * executable-bit support and symlink support come from the options provider when one is set, and
 * from IGsRepositoryOptionsProvider.DEFAULT otherwise. A failing git run surfaces as
 * GsExitCodeException, which rebase, mergeTree and the pre-rebase checks turn into
 * GsMergeException or GsUnstashedChangesException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsExitCodeException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.exceptions.GsUnstashedChangesException;
import com.miratra.svngitkit.core.internal.git.GsDefaultGit;
import com.miratra.svngitkit.core.internal.git.GsGit;
import com.miratra.svngitkit.core.internal.git.GsGitConfig;
import com.miratra.svngitkit.core.internal.git.GsGitDiffFiles;
import com.miratra.svngitkit.core.internal.git.GsGitDiffIndex;
import com.miratra.svngitkit.core.internal.git.GsGitMerge;
import com.miratra.svngitkit.core.internal.git.GsGitRebase;
import com.miratra.svngitkit.core.internal.git.GsGitUpdateIndex;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsUpdateRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsCliRunner;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public class GsCliDefaultRunner implements IGsCliRunner {
	/**
	 * Null until setOptionsProvider is called. While null, getBooleanValue reads git config itself
	 * and the file system queries use the default provider.
	 */
	private IGsRepositoryOptionsProvider optionsProvider;
	/**
	 * Source of every command object; set once by a constructor.
	 */
	private GsGit git;

	public GsCliDefaultRunner( String gitCommand ) {
		this(new GsDefaultGit(gitCommand));
	}

	public GsCliDefaultRunner( GsGit git ) {
		this.git = git;
	}

	@Override
	public boolean isUnicodeGitVersion() {
		return true;
	}

	/**
	 * With an options provider set, the answer is delegated entirely. Otherwise a missing
	 * repository or an unset key gives defaultValue. Only a config value equal to "true" in any
	 * case gives true; empty or other output gives false.
	 */
	@Override
	public boolean getBooleanValue( GsRepository repository, String section, String name, boolean defaultValue ) throws GsException {
		if (getOptionsProvider() != null) {
			return getOptionsProvider().getBooleanValue(repository, section, name, defaultValue);
		}

		if (!repository.exists()) {
			return defaultValue;
		}

		File dir = repository.getRepositoryArea().getWorkTree();
		GsGitConfig config = getGit().createConfig(dir)
			.setSection(section).setName(name);
		try {
			config.run();
		} catch (GsExitCodeException e) {
			// git config exits with 1 when the key is not set; other failures are passed on.
			if (config.getExitCode() != 1) {
				throw e;
			}
			return defaultValue;
		}
		String value = config.getOut();

		return "true".equalsIgnoreCase(value);
	}

	@Override
	public FS getFS() {
		IGsRepositoryOptionsProvider optionsProvider = getOptionsProvider();
		return optionsProvider != null ? optionsProvider.getFS() : IGsRepositoryOptionsProvider.DEFAULT.getFS();
	}

	@Override
	public boolean detectExecutableBitSupported( File gitRoot ) {
		IGsRepositoryOptionsProvider optionsProvider = getOptionsProvider();
		return optionsProvider != null ? optionsProvider.detectExecutableBitSupported(gitRoot) :
				IGsRepositoryOptionsProvider.DEFAULT.detectExecutableBitSupported(gitRoot);
	}

	@Override
	public boolean detectSymlinksSupported( File gitRoot ) {
		IGsRepositoryOptionsProvider optionsProvider = getOptionsProvider();
		return optionsProvider != null ? optionsProvider.detectSymlinksSupported(gitRoot) :
				IGsRepositoryOptionsProvider.DEFAULT.detectSymlinksSupported(gitRoot);
	}

	@Override
	public void abortRebase( File dir ) throws IOException, GsException {
		getGit().createRebase(dir).setAbort(true).run();
	}

	@Override
	public void rebase( File dir, GsRefData branch, GsObjectId upstream, GsObjectId targetId ) throws IOException, GsException {
		// A separate repository instance, with the dummy authentication manager and this runner,
		// is used only to resolve HEAD and update refs, and is closed in the finally block.
		GsRepository repository = GsRepository.createInstance(dir, IGsAuthenticationManager.DUMMY, this);

		try {
			GsObjectId headId = repository.resolveRefNotNull(GsRef.HEAD);
			GsRefData refData = repository.resolveRefDataNotNull(GsRef.HEAD);

			// When HEAD is already at upstream there is nothing to replay, so the work tree is
			// force-checked-out at targetId. If HEAD named a branch, that branch is moved to
			// targetId and HEAD is pointed back at it, since checking out a bare commit id
			// detaches HEAD.
			if (headId.equals(upstream)) {
				checkout( dir, new GsRefData(targetId), true );
				if (refData.isRef()) {
					GsUpdateRef.setRefToCommit(repository, refData.getRef(), targetId, true);
					GsUpdateRef.setRef(repository, GsRef.HEAD, refData);
				}
			} else {
				try {
					// A branch that is HEAD itself is dropped, so the rebase works on whatever is
					// checked out.
					if( branch != null && branch.isRef() && branch.getRef() == GsRef.HEAD ) {
						branch = null;
					}
					final GsGitRebase rebase = getGit().createRebase(dir)
						.setPreserveMerges( false )
						.setOnto( new GsRefData( targetId ) )
						.setBranch( branch );

					// Without an upstream, every commit is replayed from the root onto targetId.
					if( upstream == null ) {
						rebase.setRoot( true );
					} else {
						rebase.setUpstream( new GsRefData( upstream ) );
					}

					rebase.run();
				} catch( GsExitCodeException e ) {
					// A nonzero rebase exit, as on a conflict, is reported as a merge error.
					throw new GsMergeException(e);
				}
			}
		} finally {
			repository.close();
		}
	}

	@Override
	public void checkout( File dir, @NotNull GsRefData head, boolean hard ) throws GsException, IOException {
		// The assertion requires a .git directory inside dir, so a bare repository or a .git file
		// does not pass.
		assertIsWorkingTree( dir );
		getGit().createCheckout(dir, head).setForce(hard).run();
	}

	@Override
	public void checkForRebasePossibility( File dir ) throws GsException {
		// Order matters: the refresh first updates cached file stats, so files that were only
		// touched do not count as changes. Then unstaged changes in the work tree and staged
		// changes against HEAD each raise GsUnstashedChangesException.
		updateIndex( dir );
		checkForWorkingTreeChanges( dir );
		checkForIndexChanges( dir );
	}

	@Override
	public void commit( File dir, String message ) throws IOException, GsException {
		getGit().createCommit(dir).setCommitMessage(message).run();
	}

	/**
	 * Checks out the first commit, squash-merges all the listed commits into it (the first
	 * included), and commits the result with a fixed message. Empty commits are allowed because
	 * the merge may add nothing to the checkout. The list must hold at least one id, since
	 * commits.get(0) throws on an empty list.
	 */
	@Override
	public void mergeTree( File dir, List<GsObjectId> commits ) throws GsException, IOException {
		assertIsWorkingTree( dir );
		try {
			getGit().createCheckout(dir, new GsRefData(commits.get(0))).run();
		} catch (GsExitCodeException e) {
			throw new GsMergeException("An error occurred while merge: " + e.getMessage());
		}

		GsGitMerge merge = getGit().createMerge(dir);
		merge.setSquash(true);
		for( GsObjectId commitId : commits ) {
			merge.addMergeRef( new GsRefData( commitId ) );
		}

		try {
			merge.run();
			getGit().createCommit(dir).setCommitMessage("Message").setAllowEmpty(true).run();
		} catch (GsExitCodeException e) {
			throw new GsMergeException("An error occurred while merge: " + e.getMessage());
		}
	}

	@Override
	public void reset( File dir, GsRefData target, boolean hard ) throws GsException {
		assertIsWorkingTree(dir);
		getGit().createReset(dir, target).setHard(hard).run();
	}

	/**
	 * Each ref is folded into a wildcard refspec, and every refspec is fetched in its own git
	 * fetch run from the source directory's absolute path.
	 */
	@Override
	public void fetch( @NotNull File sourceDirectory, @NotNull File targetDirectory, @NotNull Collection<GsRef> gitRefs ) throws GsException {
		Collection<String> refSpecs = new ArrayList<String>();
		refSpecs.addAll( getShortenedRefSpecs( gitRefs ) );

		for( String refSpec : refSpecs ) {
			getGit().createFetch(targetDirectory)
				.setUrl( sourceDirectory.getAbsolutePath() )
				.setRefsSpecsToFetch(Collections.singleton(refSpec))
				.setAppend( true ).run();
		}
	}

	@NotNull
	private String refSpecForPattern( @NotNull String rawRefPattern ) {
		return "+" + rawRefPattern + ":" + rawRefPattern;
	}

	@NotNull
	private Collection<String> getShortenedRefSpecs( @NotNull Collection<GsRef> gitRefs ) {
		Set<String> patterns = new HashSet<String>();
		for( GsRef ref : gitRefs ) {
			String rawName = ref.toRawRef().getRawName();

			if( anyPatternMatches( patterns, rawName ) ) {
				continue;
			}

			int depth = GsPathUtil.getDepth( rawName );
			Iterable<String> pathElements = GsPathUtil.walkPathElements( rawName );
			Iterator<String> pathElementsIterator = pathElements.iterator();

			StringBuilder stringBuilder = new StringBuilder();
			// With a depth of 1 the loop adds nothing and the pattern is just '*'.
			for( int i = 0; i < depth - 1; i++ ) {
				stringBuilder.append( pathElementsIterator.next() ).append( '/' );
			}
			stringBuilder.append( '*' );

			patterns.add( refSpecForPattern( stringBuilder.toString() ) );
		}

		return patterns;
	}

	private boolean anyPatternMatches( @NotNull Set<String> patterns, @NotNull String rawName ) {
		for( String pattern : patterns ) {
			if( GsPathUtil.patternsMatch( pattern, rawName ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void repack( File dir, boolean removeRedundantPacks, boolean createSinglePack ) throws GsException {
		getGit().createRepack(dir)
			.setRemoveRedundantObjects( removeRedundantPacks )
			.setCreateSinglePack( createSinglePack ).run();
	}

	public void setOptionsProvider( IGsRepositoryOptionsProvider optionsProvider ) {
		this.optionsProvider = optionsProvider;
	}

	public IGsRepositoryOptionsProvider getOptionsProvider() {
		return optionsProvider;
	}

	public void status( File workingDirectory ) throws IOException, GsException {
		getGit().createStatus(workingDirectory).run();
	}

	private void updateIndex( File dir ) throws GsException {
		GsGitUpdateIndex updateIndex = getGit().createUpdateIndex(dir).setRefresh(true);
		updateIndex.run(false);
	}

	private void checkForWorkingTreeChanges( File dir ) throws GsException {
		// Quiet mode makes a difference show as a nonzero exit rather than as output, which the
		// catch below turns into an error.
		GsGitDiffFiles diffFiles = getGit().createDiffFiles(dir)
			.setQuiet(true).setIgnoreSubmodules(true);
		try {
			diffFiles.run();
		} catch ( GsExitCodeException e ) {
			throw new GsUnstashedChangesException( "The working tree has unstaged changes", e );
		}
	}

	private void checkForIndexChanges( File dir ) throws GsException {
		GsGitDiffIndex diffIndex = getGit().createDiffIndex(dir, new GsRefData(GsRef.HEAD))
			.setCached(true).setQuiet(true).setIgnoreSubmodules(true);
		try {
			diffIndex.run();
		} catch ( GsExitCodeException e ) {
			throw new GsUnstashedChangesException( "The repository index has unstashed changes", e );
		}
	}

	private void assertIsWorkingTree( File dir ) {
		File adminRoot = new File( dir, ".git" );
		GsAssert.assertTrue( adminRoot.isDirectory() );
	}

	private GsGit getGit() {
		return git;
	}

}
