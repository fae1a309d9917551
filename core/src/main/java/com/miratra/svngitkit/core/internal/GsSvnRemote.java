/*
 * Ties one SVN remote's configuration to a local repository and a pool of SVN connections, and
 * answers questions about that remote from stored metadata first and from the SVN server only when
 * needed. Every metadata read builds and loads a new metadata object. Repository root and UUID are
 * fetched through a pooled SVNRepository when they are not stored, and written back when caching
 * is allowed. The latest fetched revision is kept in metadata as the branches and tags maxima.
 * When it is -1, it can be rebuilt by scanning refs through revision-commit matchers. Log
 * iteration and matchers are built from these values.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.log.GsSvnLogEntries;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterable;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnPegUrl;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsSvnRemote {
	private final GsSvnRemoteConfig remoteConfig;
	private final GsRepository repository;
	private final GsSvnRepositoryPool repositoryPool;
	/**
	 * Starts true in the constructor. While true, each matcher built here is given the stored
	 * latest fetched revision, read without scanning refs.
	 */
	private boolean checkLatestFetchedRevisionInMatcher;

	public GsSvnRemote(
			GsSvnRemoteConfig remoteConfig,
			GsRepository repository,
			GsSvnRepositoryPool repositoryPool
	) {
		this.repository = repository;
		this.remoteConfig = remoteConfig;
		this.repositoryPool = repositoryPool;
		this.checkLatestFetchedRevisionInMatcher = true;
	}

	@NotNull
	public GsSvnRemoteId getRemoteId() {
		return remoteConfig.getRemoteId();
	}

	@NotNull
	public GsSvnRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	@NotNull
	public GsSvnUrl getUrl() {
		return remoteConfig.getUrl();
	}

	public long getLatestRevision() throws GsException {
		return getLatestRevision(true);
	}

	/**
	 * Refs are scanned to recover a missing value only when the repository is in compatibility
	 * mode.
	 */
	public long getLatestFetchedRevision() throws GsException {
		boolean scanRefs = repository.isCompatibilityMode();
		return getLatestFetchedRevision(scanRefs);
	}

	@Nullable
	public String getRewrittenUuid() throws GsException {
		return getRewrittenUuid(true);
	}

	@Nullable
	public String getRewrittenUuid(boolean connectToSvn) throws GsException {
		// A configured rewrite UUID takes precedence over the server's UUID. Otherwise the stored
		// UUID is used; when none is stored, it is fetched and cached only if connectToSvn is
		// true, and null is returned if it is false.
		String rewriteUuid = remoteConfig.getRewriteUuid();
		if (rewriteUuid != null) {
			return rewriteUuid;
		}
		return getSvnRepositoryUuid(true, connectToSvn);
	}

	/**
	 * Each call builds and loads a new metadata object, so it sees values that earlier calls
	 * saved. Changes made to the returned object persist only after save.
	 */
	@NotNull
	public GsMetadata getMetadata() throws GsException {
		GsMetadata metadata = new GsMetadata(repository, getRemoteId());
		try {
			metadata.load();
			return metadata;
		} catch (IOException ioe) {
			throw GsException.wrap(ioe);
		} catch (ConfigInvalidException cie) {
			throw GsException.wrap(cie);
		}
	}

	/**
	 * Failing to create the connection and failing to reach the server both report false instead
	 * of throwing.
	 */
	public boolean isSvnRepositoryOperational() {
		try {
			SVNRepository svnRepository = createOrReuseSvnRepository();
			svnRepository.testConnection();
			return true;
		} catch (GsException e) {
			return false;
		} catch (SVNException e) {
			return false;
		}
	}

	@NotNull
	public GsSvnUrl getRepositoryRoot() throws GsException {
		GsSvnUrl repositoryRoot = getRepositoryRoot(true, true);
		return GsAssert.assertNotNull(repositoryRoot);
	}

	/**
	 * Returns the smallest non-negative minimal revision over all git-svn refs, or -1 if none has
	 * one. For example, refs reporting 5, -1 and 3 give 3.
	 */
	public long getMinimalRevision() throws GsException {
		Collection<GsRef> refs = repository.getAllGitSvnRefs();
		long minimalRevision = -1;
		for (GsRef ref : refs) {
			IGsRevisionCommitMatcher revisionCommitMatcher = getRevisionCommitMatcher(ref);
			long revision = revisionCommitMatcher.getMinimalRevision();
			if (revision >= 0 && (minimalRevision < 0 || minimalRevision > revision)) {
				minimalRevision = revision;
			}
		}
		return minimalRevision;
	}

	@NotNull
	public String getUrlPrefix() throws GsException {
		return getUrlPrefix(getRepositoryRoot());
	}

	public long getLatestFetchedRevision(boolean scanRefs) throws GsException {
		GsMetadata metadata = getMetadata();
		// The smaller of the two maxima is taken. For example, branches 120 and tags 95 give 95,
		// and if either is -1 the result is -1, which may trigger the scan below.
		long latestFetchedRevision = Math.min(metadata.getBranchesMaxRev(), metadata.getTagsMaxRev());

		if (latestFetchedRevision == -1 && scanRefs) {
			Collection<GsRef> refs = repository.getAllGitSvnRefs();
			for (GsRef ref : refs) {
				// Refs that no binding of this remote's layout maps to are not counted.
				if (remoteConfig.getRepositoryLayout().bindingByGitBranch(ref) == null) {
					continue;
				}
				IGsRevisionCommitMatcher revisionCommitMatcher = getRevisionCommitMatcher(ref);
				long revision = revisionCommitMatcher.getLatestRevision();
				if (latestFetchedRevision < revision) {
					latestFetchedRevision = revision;
				}
			}
			// The scanned maximum is stored so that later calls find it in metadata. It stays -1,
			// and nothing is written, when no bound ref reported a revision.
			if (latestFetchedRevision != -1) {
				updateLatestFetchedRevisionIfLess(latestFetchedRevision);
			}
			return latestFetchedRevision;
		} else {
			return latestFetchedRevision;
		}
	}

	@Nullable
	public GsSvnUrl getRepositoryRoot(boolean cache, boolean connectToSvn) throws GsException {
		// The root is cached only when the caller asks for it and the URL provider allows it.
		cache = cache && shouldCacheRepositoryRoot();

		IGsSvnUrlProvider svnUrlProvider = remoteConfig.getSvnUrlProvider();
		GsSvnUrl fixedRepositoryRoot = svnUrlProvider.getFixedRepositoryRoot();
		GsMetadata metadata = null;
		GsSvnUrl root = fixedRepositoryRoot;
		// Metadata is loaded only when it is needed, either to read the stored root or to save a
		// fetched one. When it is loaded, it is because cache is true, which is also the only case
		// in which it is used further down.
		if (cache || root == null) {
			metadata = getMetadata();
		}

		if (root == null) {
			root = metadata.getReposRoot();
		}
		// A stored or fixed root that does not contain the remote URL is not returned, and the
		// lookup falls through to the server.
		if (root != null && GsPathUtil.isWithinBaseUrl(root, remoteConfig.getUrl())) {
			return root;
		}
		if (!connectToSvn) {
			return null;
		}

		// The root is asked of the server over a connection to the remote URL, which may be
		// reused.
		root = fetchRoot();
		if (cache) {
			metadata.setReposRoot(root);
			metadata.save();
		}
		return root;
	}

	private boolean shouldCacheRepositoryRoot() {
		return remoteConfig.getSvnUrlProvider().shouldBeCached();
	}

	public void invalidateCachedRepositoryRoot() throws GsException {
		GsMetadata metadata = getMetadata();
		metadata.unsetReposRoot();
		metadata.save();
	}

	/**
	 * With mayReuse set to false, the pool is asked for a new connection rather than one it may
	 * already hold.
	 */
	public long getLatestRevision(boolean mayReuse) throws GsException {
		SVNRepository svnRepository = createRepository(mayReuse);
		try {
			return svnRepository.getLatestRevision();
		} catch (SVNException svne) {
			throw GsException.wrap(svne);
		}
	}

	/**
	 * The first check records the server's UUID in metadata. Each later check throws if the server
	 * reports a different one.
	 */
	public void checkSvnRepositoryUuid() throws GsException {
		GsMetadata metadata = getMetadata();
		String uuid = metadata.getUuid();
		String fetchedUuid = fetchUuid();
		if (fetchedUuid == null) {
			// Without a fetched UUID there is nothing to compare against
			return;
		}
		if (uuid == null) {
			metadata.setUuid(fetchedUuid);
			metadata.save();
		} else {
			if (!fetchedUuid.equals(uuid)) {
				throw new GsException("UUID mismatch: an attempt to work with bad repository");
			}
		}
	}

	public String fetchUuid() throws GsException {
		SVNRepository repository = createOrReuseSvnRepository();
		try {
			return repository.getRepositoryUUID(true);
		} catch (SVNException svne) {
			throw GsException.wrap(svne);
		}
	}

	public void invalidateCachedUuid() throws GsException {
		GsMetadata metadata = getMetadata();
		metadata.unsetUuid();
		metadata.save();
	}

	@NotNull
	public SVNRepository createOrReuseSvnRepository() throws GsException {
		return createRepository(true);
	}

	@NotNull
	public SVNRepository createNewSvnRepository() throws GsException {
		return createRepository(false);
	}

	public boolean isUrlExists(@NotNull GsSvnUrl svnUrl, long revision, boolean mayReuse) throws GsException {
		SVNRepository svnRepository = createRepository(svnUrl, mayReuse);
		try {
			// The info is taken at the empty path, which is the URL itself, at the given revision.
			// A null result means the URL does not exist there.
			return svnRepository.info("", revision) != null;
		} catch (SVNException e) {
			throw GsException.wrap(e);
		}
	}

	@NotNull
	public SVNRepository createRepository(@NotNull String path, boolean mayReuse) throws GsException {
		// The path is appended to the remote URL, not to the repository root.
		GsSvnUrl repositoryLocation = getUrl().appendPath(path, false);
		return createRepository(repositoryLocation, mayReuse);
	}

	@NotNull
	public SVNRepository createRepository(@NotNull GsBranchBinding branchBinding, boolean mayReuse) throws GsException {
		GsSvnUrl repositoryLocation = getUrl().appendPath(branchBinding.getSvnBranch(), false);
		return createRepository(repositoryLocation, mayReuse);
	}

	@NotNull
	public SVNRepository createRepository(@NotNull GsSvnUrl svnUrl, boolean mayReuse) throws GsException {
		return repositoryPool.createRepository(svnUrl, mayReuse);
	}

	@NotNull
	public IGsRevisionCommitMatcher getRevisionCommitMatcher(@NotNull GsRef gitBranchRef) throws GsException {
		return getRevisionCommitMatcher(gitBranchRef, true);
	}

	@NotNull
	public IGsRevisionCommitMatcher getRevisionCommitMatcher(
			@NotNull GsRef gitBranchRef,
			boolean connectToSvn
	) throws GsException {
		// A failure to resolve the UUID does not stop matcher creation; the matcher receives a
		// null UUID.
		String rewrittenUuid;
		try {
			rewrittenUuid = getRewrittenUuid(connectToSvn);
		} catch (GsException e) {
			rewrittenUuid = null;
		}
		GsRevisionCommitMatcher revisionCommitMatcher = new GsRevisionCommitMatcher(repository, rewrittenUuid, gitBranchRef.getName());
		if (checkLatestFetchedRevisionInMatcher) {
			// This passes false so that no refs are scanned. Scanning calls this method for each
			// ref, so passing true could recurse while the stored value is still -1.
			revisionCommitMatcher.setLatestFetchedRevision(getLatestFetchedRevision(false));
		}
		return revisionCommitMatcher;
	}

	public void setCheckLatestFetchedRevisionInMatcher(boolean checkLatestFetchedRevisionInMatcher) {
		this.checkLatestFetchedRevisionInMatcher = checkLatestFetchedRevisionInMatcher;
	}

	public boolean isCheckLatestFetchedRevisionInMatcher() {
		return checkLatestFetchedRevisionInMatcher;
	}

	@NotNull
	private String getUrlPrefix(@NotNull GsSvnUrl repositoryRoot) throws GsFormatException {
		// Gives the path of the remote URL relative to the repository root.
		return GsPathUtil.getRelativePath(repositoryRoot, getUrl());
	}

	/**
	 * The stored value is never lowered. For example, with 50 stored, calls with 40 or 50 write
	 * nothing and a call with 60 writes 60.
	 */
	public void updateLatestFetchedRevisionIfLess(long revision) throws GsException {
		long latestFetchedRevision = getLatestFetchedRevision(false);
		if (latestFetchedRevision >= revision) {
			return;
		}
		updateLatestFetchedRevision(revision);
	}

	/**
	 * The same revision is written to both branches and tags so that taking their minimum gives it
	 * back unchanged.
	 */
	public void updateLatestFetchedRevision(long revision) throws GsException {
		GsAssert
				.getLogger()
				.debug("Updating latest fetched revision for svn-remote \"" + remoteConfig.getRemoteId() + "\" to r" + revision);
		GsMetadata metadata = new GsMetadata(repository, remoteConfig.getRemoteId());
		try {
			metadata.load();
			metadata.setBranchesMaxRev(revision);
			metadata.setTagsMaxRev(revision);
			metadata.save();
		} catch (ConfigInvalidException e) {
			throw GsException.wrap(e);
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	@NotNull
	public IGsPostponableIterable<GsLogEntry> createLogEntriesIterable(long lastModifiedRevision, long targetRevision, long minimalRevision, long latestRevision, IGsAuthorMapping authorMapping, boolean firstOrDetached) throws GsException, SVNException {
		GsSvnUrl formalUrl = getRemoteConfig().getFormalUrl();
		GsSvnUrl physicalUrl = getRemoteConfig().getUrl();

		// This may scan refs in compatibility mode and store what it finds.
		long latestFetchedRevision = getLatestFetchedRevision();

		// The URL is pegged at the latest fetched revision when that is positive; at 0 or -1 it is
		// pegged at HEAD.
		GsSvnPegUrl physicalPegUrl = latestFetchedRevision > 0L ? GsSvnPegUrl.createRevision(physicalUrl, latestFetchedRevision) : GsSvnPegUrl.createHead(physicalUrl);
		String uuid = getRewrittenUuid();

		// The formal URL, with rewrite root applied and user info removed, is passed alongside the
		// physical peg URL. The UUID passed is the rewritten one.
		return new GsSvnLogEntries(repositoryPool, lastModifiedRevision, targetRevision, physicalPegUrl, formalUrl, uuid, getUrlPrefix(), minimalRevision, latestRevision, authorMapping, firstOrDetached);
	}

	public void updateCachedUuid(@NotNull String newPhysicalUuid) throws GsException {
		GsMetadata metadata = getMetadata();
		metadata.setUuid(newPhysicalUuid);
		metadata.save();
	}

	@NotNull
	private SVNRepository createRepository(boolean mayReuse) throws GsException {
		return createRepository(getUrl(), mayReuse);
	}

	@Nullable
	private String getSvnRepositoryUuid(boolean cache, boolean connectToSvn) throws GsException {
		GsMetadata metadata = getMetadata();
		String uuid = metadata.getUuid();
		if (uuid != null) {
			return uuid;
		}
		if (!connectToSvn) {
			return null;
		}
		uuid = fetchUuid();
		if (uuid != null && cache) {
			metadata.setUuid(uuid);
			metadata.save();
		}
		return uuid;
	}

	@NotNull
	private GsSvnUrl fetchRoot() throws GsException {
		try {
			SVNRepository svnRepository = createOrReuseSvnRepository();
			// Passing true asks the server for the root instead of using any value already held by
			// the connection.
			SVNURL repositoryRoot = svnRepository.getRepositoryRoot(true);
			return GsSvnUrl.createInstance(repositoryRoot);
		} catch (SVNException e) {
			throw GsException.wrap(e);
		}
	}
}
