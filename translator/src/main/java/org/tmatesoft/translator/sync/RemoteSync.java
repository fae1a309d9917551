/*
 * Runs one sync session against the single SVN link of a project: it fetches SVN changes into Git,
 * pushes Git refs to SVN, or alternates both. Each public sync method opens the Git repository,
 * reports its phases to an EventCollector and closes the repository in a finally block. The fetch,
 * auto-sync and push helpers each look up the sole link, attach the open repository and get a
 * revision mapper, which is cached per location name in revisionMappers until clearCache. Fetches
 * use a ChangeCollector so the ref changes they collect can go to the post-receive hook, which
 * runs only when the settings enable it.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.RepositoryProvider;
import com.miratra.svngitkit.core.internal.metadata.MetadataResolver;
import com.miratra.svngitkit.core.internal.session.SessionListener;
import com.miratra.svngitkit.core.model.CommitMode;
import com.miratra.svngitkit.core.model.ProtocolMode;
import com.miratra.svngitkit.core.model.RepositoryPath;
import com.miratra.svngitkit.core.model.SvnConnection;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.commit.CommitContext;
import org.tmatesoft.translator.commit.Committer;
import org.tmatesoft.translator.commit.GitCommitter;
import org.tmatesoft.translator.events.SyncObserver;
import org.tmatesoft.translator.license.FetchOptions;
import org.tmatesoft.translator.license.FetchState;
import org.tmatesoft.translator.license.GitService;
import org.tmatesoft.translator.license.GitSvnLink;
import org.tmatesoft.translator.license.HookLocator;
import org.tmatesoft.translator.license.LocationService;
import org.tmatesoft.translator.license.MetadataSource;
import org.tmatesoft.translator.license.ProviderFactory;
import org.tmatesoft.translator.license.PushOptions;
import org.tmatesoft.translator.license.RefChange;
import org.tmatesoft.translator.license.SyncEnvironment;
import org.tmatesoft.translator.license.SyncFailure;
import org.tmatesoft.translator.license.SyncListener;
import org.tmatesoft.translator.license.SyncMode;
import org.tmatesoft.translator.license.SyncSession;
import org.tmatesoft.translator.license.TranslationDirection;
import org.tmatesoft.translator.license.revision.RevisionMapper;
import org.tmatesoft.translator.log.EventLog;
import org.tmatesoft.translator.model.ProjectSettings;
import org.tmatesoft.translator.model.SvnLocation;
import org.tmatesoft.translator.refs.RefMapping;
import org.tmatesoft.translator.util.LicenseException;

public class RemoteSync implements SyncSession {

	/**
	 * Retry count placed into every FetchOptions built by createOptions.
	 */
	private static final int RETRY_COUNT = 3;

	private final SyncContext context;
	private final ProjectSettings config;
	private final Map revisionMappers;		// maps location name to its revision mapper
	/**
	 * Starts as SyncMode.DEFAULT and is passed to every fetch, rebuild and push this session
	 * makes.
	 */
	private SyncMode mode;
	/**
	 * Optional; when set, findSingleLocation attaches it to the link before returning the link.
	 */
	private SessionListener sessionListener;

	public static RemoteSync create(SyncContext context, ProjectSettings config) {
		return new RemoteSync(context, config);
	}

	private RemoteSync(SyncContext context, ProjectSettings config) {
		this.context = context;
		this.config = config;
		revisionMappers = new HashMap();
		mode = SyncMode.DEFAULT;
	}

	public void setListener(SessionListener listener) {
		sessionListener = listener;
	}

	public SyncContext getContext() {
		return context;
	}

	public ProjectSettings getConfig() {
		return config;
	}

	public LocationService getLocationService() {
		return context.getOptions();
	}

	@Override
	public File getDirectory() {
		return context.getDirectory();
	}

	@Override
	public Committer createCommitter(CommitContext commitContext) {
		return new GitCommitter(commitContext, this);
	}

	/**
	 * Returns the revision mapper for a location, creating it once per location name. A mapper
	 * supplied by the context takes precedence and is stored under every name looked up, so all
	 * locations share it. Otherwise a new mapper is built from the directory, settings, location
	 * and protocol.
	 */
	private RevisionMapper lookupDirectory(SvnLocation location) {
		if (!revisionMappers.containsKey(location.getName())) {
			final RevisionMapper directory;
			if (context.getRevisionMapper() != null) {
				directory = context.getRevisionMapper();
			} else {
				directory = RevisionMapper.create(getDirectory(), getConfig(), location, getContext().getProtocol());
			}
			revisionMappers.put(location.getName(), directory);
		}
		return (RevisionMapper) revisionMappers.get(location.getName());
	}

	/**
	 * Drops all cached revision mappers.
	 */
	public void clearCache() {
		// After this, the next lookupDirectory call for a location creates its mapper again or
		// re-reads it from the context.
		revisionMappers.clear();
	}

	/**
	 * Returns null with a log entry when no link is configured, and throws when more than one is.
	 * Remote mirror mode therefore works only on exactly one location.
	 */
	private GitSvnLink findSingleLocation() throws LicenseException {
		List links = context.getLinks(config);
		if (links.isEmpty()) {
			EventLog.getInstance().info("No location found in configuration file; skipping fetch");
			return null;
		}

		if (links.size() > 1) {
			throw LicenseException.create("Too many repository locations specified for remote mirror mode");
		}

		GitSvnLink location = (GitSvnLink) links.iterator().next();
		if (sessionListener != null) {
			location.setSessionListener(sessionListener);
		}
		return location;
	}

	/**
	 * Fetches from SVN first. Then, while the last fetch reported updated refs, it alternates an
	 * auto-sync to SVN with a new fetch, for at most four rounds. For example, if every fetch
	 * keeps returning refs, the loop still stops once i reaches 4. Afterwards, if refs were given,
	 * it marks them on every link and pushes them. SneakyThrows lets the checked LicenseException
	 * escape although the signature declares none.
	 */
	@SneakyThrows
	public void syncBidirectional(SyncObserver listener, List refs) {
		Repository repository = GitSvnLink.openRepository(getDirectory());
		try {
			EventCollector collector = new EventCollector(listener);
			collector.start(TranslationDirection.SVN_TO_GIT);
			List updatedRefs;
			try {
				updatedRefs = fetchChanges(repository, collector);
				collector.finish(TranslationDirection.SVN_TO_GIT);
			} catch (Throwable t) {
				collector.fail(TranslationDirection.SVN_TO_GIT, t);
				throw LicenseException.create(t);
			}

			// keep syncing in both directions while refs are still updated, with a limited number of tries
			int i = 0;
			while(i < 4 && !updatedRefs.isEmpty()) {
				collector.start(TranslationDirection.GIT_TO_SVN, updatedRefs);
				autoSync(repository, collector, updatedRefs);
				collector.finish(TranslationDirection.GIT_TO_SVN, updatedRefs);

				collector.start(TranslationDirection.SVN_TO_GIT, updatedRefs);
				List fetchedRefs = fetchChanges(repository, collector);
				collector.finish(TranslationDirection.SVN_TO_GIT, updatedRefs);

				// Only the refs from the latest fetch drive the next round; an empty list ends the
				// loop.
				updatedRefs = fetchedRefs;
				i++;
			}

			if (refs != null && !refs.isEmpty()) {
				collector.start(TranslationDirection.GIT_TO_SVN);
				// Marks the refs on all configured links before pushChanges, which itself requires
				// exactly one link.
				notifyLocations(repository, refs);
				try {
					pushChanges(repository, collector, refs);
					collector.finish(TranslationDirection.GIT_TO_SVN);
				} catch (Throwable t) {
					collector.fail(TranslationDirection.GIT_TO_SVN, t);
					throw LicenseException.create(t);
				}
			}
			collector.close();		// close is for listener only
		} finally {
			repository.close();
		}
	}

	/**
	 * Fetch-only variant. The collector is closed in a finally block, so the listener is closed on
	 * success and on failure alike.
	 */
	@SneakyThrows
	public void syncSvnToGit(SyncObserver listener) {
		Repository repository = GitSvnLink.openRepository(getDirectory());
		try {
			EventCollector collector = new EventCollector(listener);
			collector.start(TranslationDirection.SVN_TO_GIT);
			try {
				// changes can be ignored in this mode since nothing is pushed back
				fetchChanges(repository, collector);
				collector.finish(TranslationDirection.SVN_TO_GIT);
			} catch (Throwable t) {
				collector.fail(TranslationDirection.SVN_TO_GIT, t);
				throw LicenseException.create(t);
			} finally {
				collector.close();		// close is for listener only
			}
		} finally {
			repository.close();
		}
	}

	/**
	 * Push-only variant for the given references; a null list leaves the link's refs as they are
	 * inside pushChanges. Here the collector is closed only after a successful push.
	 */
	@SneakyThrows
	public void syncGitToSvn(SyncObserver listener, List references) {
		Repository repository = GitSvnLink.openRepository(getDirectory());
		try {
			EventCollector collector = new EventCollector(listener);
			collector.start(TranslationDirection.GIT_TO_SVN);

			try {
				pushChanges(repository, collector, references);
				collector.finish(TranslationDirection.GIT_TO_SVN);
				collector.close();		// close is for listener only
			} catch (Throwable t) {
				collector.fail(TranslationDirection.GIT_TO_SVN, t);
				throw LicenseException.create(t);
			}
		} finally {
			repository.close();
		}
	}

	/**
	 * Fetches SVN changes into the Git repository and returns the refs changed by the fetch.
	 */
	private List fetchChanges(Repository gitRepository, SyncListener listener) throws LicenseException {
		EventLog.getInstance().info("Repository fetch started.");
		long startMillis = System.currentTimeMillis();

		// Returns an empty list without touching the repository when no link is configured.
		GitSvnLink location = findSingleLocation();
		if (location == null) {
			return Collections.emptyList();
		}

		location.setGitRepository(gitRepository);

		long start = System.currentTimeMillis();

		RevisionMapper directory = lookupDirectory(location.getLocation());

		// Wraps the listener so ref changes reported during the fetch are recorded for the hook
		// and still reach the caller.
		ChangeCollector changeCollector = new ChangeCollector(listener);
		FetchState result = null;
		List updatedRefs;
		try {
			result = location.prepareFetch(directory);

			// A modified fetch state triggers a rebuild from the state's revision, then a full
			// fetch from -1 with freshly built fetch options. Otherwise a plain fetch runs with
			// the cached mapper.
			if (result.isModified()) {
				location.rebuildFromRevision(result.getRevision(), false, directory, listener, getMode());

				// Reports the state's commit as the step and its revision as the total.
				listener.onProgress(result.getCommit(), result.getRevision());

				updatedRefs = location.fetchSince(-1L, directory, changeCollector, getMode(), buildFetchOptions(location, null, directory));
			} else {
				updatedRefs = location.fetch(directory, changeCollector);
			}

			long duration = System.currentTimeMillis() - start;
			EventLog.getInstance().log("Location '%s' fetch completed, fetch took %s ms.", location.getGitDirectory(), duration);

		} catch (Throwable t) {
			// Sends a failure report carrying the cause before wrapping it; the finally block
			// below still runs.
			location.getFailureReport().withCause(t).send();
			throw LicenseException.create(t);
		} finally {
			// the hook gets the collected changes even if the fetch failed
			if (!changeCollector.changes.isEmpty() && result != null) {
				// result is null only when prepareFetch itself failed, in which case no revision
				// is available for the hook.
				scheduleHook(location, changeCollector.changes, result.getRevision());
			}
		}

		long duration = System.currentTimeMillis() - startMillis;
		EventLog.getInstance().log("Repository fetch completed, fetch took %s ms.", duration);

		return updatedRefs;
	}

	/**
	 * Delegates with this session's settings, directory and context.
	 */
	private void scheduleHook(GitSvnLink location, List refs, long sinceRevision) {
		triggerPostReceiveHook(location, refs, sinceRevision, getConfig(), getDirectory(), getContext());
	}

	/**
	 * Runs the repository's post-receive hook with the text form of the refs, and only when
	 * post-receive is enabled in the settings. A failure to detect the Git service is logged and
	 * treated as no service, which takes the non-GitLab path. GIT_DIR and
	 * SVN_LAST_FETCHED_REVISION are always set. GL_ID is set only for GitLab, whose hook path is
	 * used as is; other services resolve the path through HookLocator.
	 */
	protected static void triggerPostReceiveHook(GitSvnLink location, List refs, long sinceRevision, ProjectSettings settings, File root, SyncEnvironment context) {
		if (!settings.isPostReceiveEnabled()) {
			return;
		}

		GitService service = null;
		try {
			service = location.getGitLocation().getService();
		} catch (LicenseException e) {
			EventLog.getInstance().log(e, "Couldn't detect Git service, assuming no service is used");
		}

		String changes = RefMapping.toText(refs);
		File hook = new File(root, "hooks/post-receive");
		Map environment = new HashMap();

		// customize hook for service
		if (service == GitService.GITLAB) {
			environment.put("GL_ID", "user-1");
		} else {
			hook = HookLocator.resolve(hook);
		}

		environment.put("GIT_DIR", ".");

		environment.put("SVN_LAST_FETCHED_REVISION", Long.toString(sinceRevision));

		// The hook output is logged only when the runner returns non-null.
		String output = context.getHooks().run(hook, Collections.EMPTY_LIST, changes, "UTF-8", environment, root);

		if (output != null) {
			EventLog.getInstance().log("Triggered post-receive hook with output:\n%s", output);
		}
	}

	/**
	 * Pushes the link's pending Git changes to SVN after a fetch updated refs. Failures are not
	 * rethrown. Instead, for each distinct path among the changes, which must be RefChange
	 * instances, the record returned by findFailure, if any, gets the error message and is saved.
	 * The caller's loop therefore continues.
	 */
	private void autoSync(Repository gitRepository, SyncListener listener, List changes) throws LicenseException {
		if (changes.isEmpty()) {
			return;
		}

		GitSvnLink location = findSingleLocation();
		if (location == null) {
			return;
		}

		location.setGitRepository(gitRepository);

		EventLog.getInstance().log("Trying to automatically sync %s", changes);
		long start = System.currentTimeMillis();

		RevisionMapper directory = lookupDirectory(location.getLocation());

		RepositoryPath path = location.getGitConfig().getRepositoryPath();

		try {
			// Unlike pushChanges, no refs are set on the link here, and the push options carry
			// null changes with notify true.
			location.push(directory, listener, getMode(), scheduleHookFor(path, null, true));

			long duration = System.currentTimeMillis() - start;
			EventLog.getInstance().log("Location '%s' %s, automatic sync took %s ms.", location.getGitDirectory(), changes, duration);
		} catch (Throwable t) {
			// Being a set, a path shared by several changes updates its failure record only once.
			Set paths = new HashSet();

			for (Object change : changes) {
				RefChange refChange = (RefChange) change;
				paths.add(refChange.getPath());
			}

			for (Object item : paths) {
				String ref = (String) item;
				SyncFailure failure = location.findFailure(ref, true);
				if (failure != null) {
					EventLog.getInstance().log(t, "Failed to automatically sync %s", failure);
					failure.setMessage(t.getMessage());
					location.saveFailure(failure);
				}
			}
		}
	}

	/**
	 * Pushes Git refs to SVN through the single link; when updatedRefs is non-null it first
	 * replaces the link's refs. Failures send a failure report and are rethrown wrapped.
	 */
	private void pushChanges(Repository gitRepository, SyncListener listener, List updatedRefs) throws LicenseException {
		GitSvnLink location = findSingleLocation();
		if (location == null) {
			return;
		}

		location.setGitRepository(gitRepository);

		EventLog.getInstance().info("Repository push started.");
		long startMillis = System.currentTimeMillis();

		long start = System.currentTimeMillis();
		try {
			RevisionMapper directory = lookupDirectory(location.getLocation());

			RepositoryPath path = location.getGitConfig().getRepositoryPath();

			if (updatedRefs != null) {
				location.setRefs(updatedRefs);
			}

			location.push(directory, listener, getMode(), scheduleHookFor(path, updatedRefs, false));

			long duration = System.currentTimeMillis() - start;
			EventLog.getInstance().log("Location '%s' push completed, push took %s ms.", location.getGitDirectory(), duration);
		} catch (Throwable t) {
			location.getFailureReport().withCause(t).send();
			throw LicenseException.create(t);
		}

		long duration = System.currentTimeMillis() - startMillis;
		EventLog.getInstance().log("Repository push completed, push took %s ms.", duration);
	}

	/**
	 * Builds push options for the given changes. Only an http or https scheme on the repository
	 * path selects ProtocolMode.HTTP; any other scheme, or a null path, selects STANDARD. For
	 * example, a path with scheme https yields HTTP. The value 3 here is a literal, separate from
	 * RETRY_COUNT.
	 */
	public static PushOptions scheduleHookFor(RepositoryPath path, List changes, boolean notify) {
		boolean plain = true;
		if (path != null) {
			if ("http".equals(path.getScheme()) || "https".equals(path.getScheme())) {
				plain = false;
			}
		}

		return new PushOptions(changes, true, false, true, false, true, true, true, notify, plain ? ProtocolMode.STANDARD : ProtocolMode.HTTP, CommitMode.DEFAULT, MetadataSource.METADATA_OF_PARENTS, 3, false, true);
	}

	/**
	 * Opens an SVN connection at the mapper's revision, or with a null revision when there is no
	 * mapper, and configures it. It then builds fetch options from a provider over the
	 * connection's repository and the location's force flag. The connection is closed before
	 * returning, on success or failure.
	 */
	private static FetchOptions buildFetchOptions(GitSvnLink location, MetadataResolver result, RevisionMapper directory) {
		SvnConnection connection = location.openConnection(SyncListener.NONE, directory != null ? directory.getRevision() : null);
		try {
			location.configureConnection(connection, directory);

			boolean force = location.getLocation().isForce();

			RepositoryProvider provider = ProviderFactory.create(connection.getRepository());

			return createOptions(provider, result, force);
		} finally {
			connection.close();
		}
	}

	public static FetchOptions createOptions(RepositoryProvider provider, MetadataResolver metaResolver, boolean force) {
		return new FetchOptions(provider, metaResolver, force, RETRY_COUNT);
	}

	/**
	 * Unlike the fetch and push paths, this marks the refs on every configured link, not just one;
	 * null or empty refs do nothing.
	 */
	private void notifyLocations(Repository gitRepository, List updatedRefs) {
		if (updatedRefs != null && !updatedRefs.isEmpty()) {
			for (Object o : context.getLinks(config)) {
				GitSvnLink location = (GitSvnLink) o;
				location.setGitRepository(gitRepository);
				location.markRefs(updatedRefs);
			}
		}
	}

	/**
	 * Reads the revision stored in the settings, not one from the revision mappers.
	 */
	public long getLastRevision() {
		return getConfig().getRevision();
	}

	public SyncMode getMode() {
		return mode;
	}

	public void setMode(SyncMode mode) {
		this.mode = mode;
	}

}	// class RemoteSync
