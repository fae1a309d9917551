/*
 * Works out the SVN URL and SVN repository root for a git repository at a given ref, which is HEAD
 * by default. When the configuration holds no SVN remote configs, the URL is guessed from the url
 * of the single git "remote" section and the root is asked of a default remote built from it, with
 * a lookup failure giving a null root. Otherwise both values come from the commit the ref resolves
 * to, after the walk skips uncommitted commits. Both public getters call maybeLoad before reading
 * the fields.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsRepositoryStateResolver {

  /**
   * Config section whose subsections are git remotes; the "url" key of a subsection is read.
   */
  public static final String GIT_REMOTE_SECTION_NAME = "remote";

  private final GsRepository repository;
  private final GsRef ref;

  private GsSvnUrl url;
  private GsSvnUrl repositoryRoot;
  private boolean loaded;

  /**
   * Passed as the second argument to every getRepositoryRoot call made here.
   */
  private boolean connectToSvn;

  public GsRepositoryStateResolver(GsRepository repository, boolean connectToSvn) {
    this(repository, GsRef.HEAD, connectToSvn);
  }

  public GsRepositoryStateResolver(GsRepository repository, GsRef ref, boolean connectToSvn) {
    this.repository = repository;
    this.connectToSvn = connectToSvn;
    this.connectToSvn = connectToSvn;

    loaded = false;
    this.ref = ref;
  }

  @Nullable
  public GsSvnUrl getUrl() throws GsException {
    maybeLoad();
    return url;
  }

  @Nullable
  public GsSvnUrl getRepositoryRoot() throws GsException {
    maybeLoad();
    return repositoryRoot;
  }

  private void maybeLoad() throws GsException {
    if (loaded) {
      return;
    }
    load();
  }

  private void load() throws GsException {
    final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    final Collection<GsSvnRemoteConfig> svnRemoteConfigs = repositoryConfiguration.getAllRemoteConfigs();

    // The git remote URL is consulted only when no SVN remote config exists at all.
    if (svnRemoteConfigs.size() == 0) {
      loadStateFromGitRemotes();
    } else {
      loadStateFromSvnRemotes();
    }
  }

  private void loadStateFromGitRemotes() throws GsException {
    url = suggestSvnUrlByGitUrl();
    try {
      repositoryRoot = getSvnRepositoryRoot(url);
    } catch (final GsException e) {
      repositoryRoot = null;
    }
  }

  @Nullable
  private GsSvnUrl suggestSvnUrlByGitUrl() throws GsFormatException {
    final Set<String> gitRemoteSubsections = repository.getRepositoryConfig().getSubsections(GIT_REMOTE_SECTION_NAME);
    // Zero or several git remotes give no guess; for example, remotes "origin" and "upstream"
    // together yield null.
    if (hasSingleElement(gitRemoteSubsections)) {
      final String uniqueSubsection = getSingleElement(gitRemoteSubsections);
      final String gitUrlString = repository.getRepositoryConfig().getString(GIT_REMOTE_SECTION_NAME, uniqueSubsection, "url");
      if (gitUrlString == null) {
        return null;
      }
      return convertGitUrlToSvnUrl(gitUrlString);
    }
    return null;
  }

  @NotNull
  private String getSingleElement(@NotNull Collection<String> collection) {
    final Iterator<String> iterator = collection.iterator();
    // The caller has already checked that the size is one, so this holds.
    GsAssert.assertTrue(iterator.hasNext());
    return iterator.next();
  }

  private boolean hasSingleElement(Collection<String> collection) {
    return collection.size() == 1;
  }

  // Only ssh://, http:// and https:// git URLs are mapped to an SVN URL.
  @Nullable
  private GsSvnUrl convertGitUrlToSvnUrl(@NotNull String gitUrlString) throws GsFormatException {
    if (isSshProtocol(gitUrlString)) {
      return GsSvnUrl.parseURIEncoded("svn+" + gitUrlString);
    } else if (isHttpProtocol(gitUrlString)) {
      return GsSvnUrl.parseURIEncoded(gitUrlString);
    } else {
      return null;
    }
  }

  private boolean isHttpProtocol(@NotNull String gitUrlString) {
    return gitUrlString.startsWith("http://") || gitUrlString.startsWith("https://");
  }

  private boolean isSshProtocol(@NotNull String gitUrlString) {
    return gitUrlString.startsWith("ssh://");
  }

  private void loadStateFromSvnRemotes() throws GsException {
    final GsObjectId objectId = repository.resolveRefNotNull(ref);
    final GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(objectId);
    // The walk has to move past uncommitted commits before the remote config and URL are read from
    // it.
    uncommittedWalk.skipUncommitted();
    final GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfigNotNull();
    url = uncommittedWalk.getSvnUrl();
    repositoryRoot = getSvnRepositoryRoot(remoteConfig);
  }

  @Nullable
  private GsSvnUrl getSvnRepositoryRoot(
      @NotNull final GsSvnRemoteConfig remoteConfig) throws GsException {
    final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
    // Unlike the URL-based lookup below, the first argument here is true.
    return remote.getRepositoryRoot(
        true,
        connectToSvn);
  }

  @Nullable
  private GsSvnUrl getSvnRepositoryRoot(
      @Nullable final GsSvnUrl svnUrl) throws GsException {
    // A null URL comes from a missing, ambiguous or unsupported git remote, and the root is then
    // null as well.
    if (svnUrl == null) {
      return null;
    }
    // Uses the default remote id and the initial layout, with the remaining options null or false,
    // only to ask for the root of this URL.
    final GsSvnRemoteConfig remoteConfig = new GsSvnRemoteConfig(
        GsSvnRemoteId.DEFAULT, svnUrl,
        GsRepositoryLayout.INITIAL,
        null,
        null, false);
    final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
    return remote.getRepositoryRoot(
        false,
        connectToSvn);
  }

}
