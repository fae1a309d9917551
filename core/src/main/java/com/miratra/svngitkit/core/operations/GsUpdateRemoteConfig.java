/*
 * Operation that replaces a remote's stored configuration. Url and layout (and rewriteRoot)
 * override the stored values when set, and stay unchanged when null; rewrite UUID and the hidden
 * flag are always copied. doRun loads the existing entry for remoteId, which must exist, and
 * rejects a URL change unless the remote uses the default URL provider. It drops the cached
 * repository root and UUID when the old and new URLs may not share a repository, then stores the
 * new entry and saves the configuration.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider;
import com.miratra.svngitkit.core.internal.GsMetadata;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;

import org.jetbrains.annotations.NotNull;

public class GsUpdateRemoteConfig extends GsOperation {
	private final GsSvnRemoteId remoteId;

	private GsSvnUrl url;
	private GsSvnUrl rewriteRoot;
	private GsRepositoryLayout layout;

	public GsUpdateRemoteConfig(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId) {
		super(repository);
		this.remoteId = remoteId;
	}

	public void setUrl(@NotNull GsSvnUrl url) {
		this.url = url;
	}

	public void setLayout(@NotNull GsRepositoryLayout layout) {
		this.layout = layout;
	}

	@Override
	protected void checkParams() throws GsException {
		GsAssert.assertNotNull(remoteId);
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException {
		GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
		GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(remoteId);

		GsRepositoryLayout originalLayout = remoteConfig.getRepositoryLayout();

		GsSvnUrl originalUrl = remoteConfig.getUrl();
		GsSvnUrl originalRewriteRoot = remoteConfig.getRewriteRoot();

		GsRepositoryLayout newLayout = layout == null ? originalLayout : layout;
		GsSvnUrl newUrl = url == null ? originalUrl : url;
		GsSvnUrl newRewriteRoot = rewriteRoot == null ? originalRewriteRoot : rewriteRoot;

		if (!newUrl.equals(originalUrl)) {
			// Only a remote whose URL comes from the default provider can take a new URL; any
			// other provider makes the change fail before anything is saved.
			if (!(remoteConfig.getSvnUrlProvider() instanceof GsDefaultSvnUrlProvider)) {
				throw new GsException("Unable to update repository URL to " + newUrl + " : " +
						"repository URL specification way is too complex to handle");
			}
		}

		GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
		// The cached root and UUID are invalidated through a remote built from the old config,
		// before the new config is saved.
		if (!areMaybeInSameRepository(remote, originalUrl, newUrl)) {
			remote.invalidateCachedRepositoryRoot();
			remote.invalidateCachedUuid();
		}

		GsSvnRemoteConfig newRemoteConfig = new GsSvnRemoteConfig(
				remoteId,
				newUrl,
				newLayout,
				newRewriteRoot,
				remoteConfig.getRewriteUuid(),
				remoteConfig.isHidden());

		repositoryConfiguration.putRemoteConfig(newRemoteConfig);
		repositoryConfiguration.save(repository,
				repository.getRepositoryConfig(),
				repository.getAdditionalConfig());
	}

	/**
	 * Reports true when the URLs are equal, when one lies within the other, or when both lie
	 * within the cached repository root from the remote's metadata.
	 */
	private boolean areMaybeInSameRepository(GsSvnRemote remote, GsSvnUrl originalUrl, GsSvnUrl newUrl) throws GsException {
		if (newUrl.equals(originalUrl)) {
			return true;
		}

		if (GsPathUtil.isWithinBaseUrl(newUrl, originalUrl) ||
				GsPathUtil.isWithinBaseUrl(originalUrl, newUrl)) {
			return true;
		}

		GsMetadata metadata = remote.getMetadata();
		GsSvnUrl cachedRepositoryRoot = metadata.getReposRoot();

		// Without a cached root nothing more can be shown, so false is returned and the caches get
		// invalidated.
		if (cachedRepositoryRoot != null) {
			if (GsPathUtil.isWithinBaseUrl(cachedRepositoryRoot, originalUrl) &&
					GsPathUtil.isWithinBaseUrl(cachedRepositoryRoot, newUrl)) {
				return true;
			}
		}

		return false;
	}

}
