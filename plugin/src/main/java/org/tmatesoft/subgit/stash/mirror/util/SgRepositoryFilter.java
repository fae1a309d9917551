/*
 * Decides whether a Subversion sync notification should trigger a fetch into a mirrored Git
 * repository, and tests which mirror config files are present. shouldSync reads the UUID file, the
 * metadata config and the kit config in turn. It returns false on a clear mismatch, and true
 * whenever something cannot be read or parsed, so uncertainty leads to a sync. When everything
 * loads, it strips the project path prefix from the notified paths, wraps them in a log entry and
 * asks GsFetchUtil whether any of them fall within the layout built from the config.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsFetchUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.rest.SgSvnSyncInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;

public class SgRepositoryFilter {

    /**
     * The cheap rejections come first: no UUID, missing config, UUID mismatch and a revision
     * already fetched. Only then are paths matched against the layout. An empty affected-path list
     * returns true, because there is nothing to filter by.
     */
    public static boolean shouldSync(File repositoryPath, SgSvnSyncInfo syncInfo, Logger log) {
        if (syncInfo == null || syncInfo.getUuid() == null) {
            return false;
        }

        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);

        File sgkConfigFile = new File(area.getRepositoryDirectory(), "svn/.svngit/svngitkit.config");
        if (!SgFileUtil.isFileExistsAndReadable(sgkConfigFile)) {
            log.debug("svngitkit.config is missing");
            return false;
        }

        File uuidFile = area.getSvnUUIDFile();
        if (!SgFileUtil.isFileExistsAndReadable(uuidFile)) {
            log.debug("uuid file is missing");
            return false;
        }

        try {
            String repositoryUuid = SgTextUtil.loadTextFileContents(uuidFile);
            // loadTextFileContents trims the file, so a trailing newline in the UUID file does not
            // cause a mismatch.
            if (!syncInfo.getUuid().equals(repositoryUuid)) {
                log.debug("uuid differs (" + repositoryUuid + ")");
                return false;
            }
        } catch (SgException e) {
            log.debug(e.getMessage(), e);
            return true;
        }

        if (syncInfo.getAffectedPaths().isEmpty()) {
            log.debug("no paths to check");
            return true;
        }

        File metadataFile = new File(area.getRepositoryDirectory(), "svn/.metadata");
        if (!SgFileUtil.isFileExistsAndReadable(metadataFile)) {
            return true;
        }

        Config metadataConfig;
        try {
            metadataConfig = SgTextUtil.loadGitConfig(SgTextUtil.loadTextFileContents(metadataFile));
            if (metadataConfig == null) {
                return true;
            }
        } catch (SgException e) {
            return true;
        }

        // A negative notified revision skips this check. Example: with branches-maxRev 120,
        // revision 118 or 120 returns false and 121 goes on. With the key absent, the value is -1
        // and the check is skipped.
        if (syncInfo.getRevision() >= 0) {
            long latestFetchedRevision = getLatestFetchedRevision(metadataConfig);
            if (latestFetchedRevision >= 0 && syncInfo.getRevision() <= latestFetchedRevision) {
                log.debug("revision " + syncInfo.getRevision() + " has been already synced");
                return false;
            }
        }

        SVNURL repositoryRoot = getSvnRepositoryRoot(metadataConfig);
        if (repositoryRoot == null) {
            log.debug("no repository root found");
            return true;
        }

        Config sgkConfig;
        try {
            sgkConfig = SgTextUtil.loadGitConfig(SgTextUtil.loadTextFileContents(sgkConfigFile));
            if (sgkConfig == null) {
                log.debug("failed to load sgk config");
                return true;
            }
        } catch (SgException e) {
            log.debug(e.getMessage(), e);
            return true;
        }

        SVNURL projectRoot = getProjectRoot(sgkConfig);
        if (projectRoot == null) {
            log.debug("failed to get project root");
            return true;
        }

        // Example: root path /repo and project path /repo/proj/sub give prefix proj/sub. Equal
        // paths give an empty prefix. A project outside the root gives null.
        String prefix = getPathPrefix(repositoryRoot, projectRoot);
        if (prefix == null) {
            log.debug("failed to compute path prefix");
            return true;
        }
        log.debug("path prefix: " + prefix);

        GsLogEntry logEntry = buildLogEntry(prefix, syncInfo);
        if (logEntry != null) {
            // Every affected path lay outside the project prefix, so the sync is skipped.
            if (logEntry.getChanges().isEmpty()) {
                log.debug("log entry is empty");
                return false;
            }
            log.debug("log entry: " + logEntry);
            log.debug("log entry changes: " + logEntry.getChanges());

            GsRepositoryLayout layout = buildLayout(sgkConfig);
            if (layout == null) {
                log.debug("failed to build layout");
            }
            log.debug("layout: " + layout);
            // A layout that cannot be built yields false here, unlike the earlier load failures,
            // which yield true.
            return layout != null && GsFetchUtil.hasChangesWithinLayout(logEntry, layout);
        } else {
            log.debug("failed to build log entry: " + prefix);
            return true;
        }
    }

    /**
     * The fetch value becomes the trunk binding, and every branches, tags and additional-branches
     * value is appended as an extra binding. A single malformed binding string makes the whole
     * layout null.
     */
    private static GsRepositoryLayout buildLayout(Config sgkConfig) {
        try {
            GsBranchBinding trunkBinding = GsBranchBinding.fromString(sgkConfig.getString("svn-git-remote", "svn", "fetch"));

            List<GsBranchBinding> additionalBindings = new ArrayList<GsBranchBinding>();

            String[] branchValues = sgkConfig.getStringList("svn-git-remote", "svn", "branches");
            for (int i = 0; branchValues != null && i < branchValues.length; i++) {
                additionalBindings.add(GsBranchBinding.fromString(branchValues[i]));
            }

            String[] tagValues = sgkConfig.getStringList("svn-git-remote", "svn", "tags");
            for (int i = 0; tagValues != null && i < tagValues.length; i++) {
                additionalBindings.add(GsBranchBinding.fromString(tagValues[i]));
            }

            String[] shelvesValues = sgkConfig.getStringList("svn-git-remote", "svn", "additional-branches");
            for (int i = 0; shelvesValues != null && i < shelvesValues.length; i++) {
                additionalBindings.add(GsBranchBinding.fromString(shelvesValues[i]));
            }

            return new GsRepositoryLayout(trunkBinding, null, null, additionalBindings);
        } catch (GsFormatException e) {
            return null;
        }
    }

    /**
     * Builds a change set at the notified revision, one 'M' change per kept path. Example with
     * prefix proj: proj/trunk/a.txt becomes trunk/a.txt and proj/trunk/ becomes trunk, while
     * other/x and a bare proj are dropped. With an empty prefix, every path is kept and only a
     * trailing slash is removed. Returns null if the log entry or its URL cannot be created.
     */
    private static GsLogEntry buildLogEntry(String prefix, SgSvnSyncInfo syncInfo) {
        GsChangeSet changeSet = new GsChangeSet();
        for (String path : syncInfo.getAffectedPaths()) {
            // paths outside the project prefix are dropped, the rest are made project-relative
            if (!"".equals(prefix) && path.startsWith(prefix + "/")) {
                path = path.substring((prefix + "/").length());
            } else if (!"".equals(prefix)) {
                path = null;
            }
            if (path != null) {
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - "/".length());
                }
                changeSet.addChange(new GsChange(path, syncInfo.getRevision(), 'M', false));
            }
        }
        try {
            return new GsLogEntry(syncInfo.getRevision(), changeSet, new PersonIdent("name", "email"), "", GsSvnUrl.createInstance(SVNURL.parseURIEncoded("http://host/path")), syncInfo.getUuid());
        } catch (GsFormatException e) {
            return null;
        } catch (SVNException e) {
            return null;
        }
    }

    /**
     * A null path gives false before any area is built. Otherwise the result is true if either the
     * user-visible config file or the kit's additional config file is readable.
     */
    public static boolean isRelatedToSubGit(File repositoryPath) {
        if (repositoryPath == null) {
            return false;
        }
        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);
        if (SgFileUtil.isFileExistsAndReadable(area.getUserVisibleConfigFile())) {
            return true;
        }

        GsRepositoryArea gsArea = GsRepositoryArea.createFromBareRepository(repositoryPath);
        return SgFileUtil.isFileExistsAndReadable(gsArea.getAdditionalConfigFile());
    }

    /**
     * Only the active config file is checked, and a null path gives false.
     */
    public static boolean isActiveMirror(File repositoryPath) {
        if (repositoryPath == null) {
            return false;
        }
        ITsRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryPath);
        return SgFileUtil.isFileExistsAndReadable(area.getActiveConfigFile());
    }


    /**
     * Reads reposRoot from the metadata config. A missing or unparsable value gives null, which
     * shouldSync treats as a reason to sync.
     */
    private static SVNURL getSvnRepositoryRoot(Config metadataConfig) {
        String rootStr = metadataConfig.getString("svn-git-remote", "svn", "reposRoot");
        if (rootStr != null) {
            try {
                return SVNURL.parseURIEncoded(rootStr);
            } catch (SVNException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A missing key gives the default -1, and a non-numeric value is also mapped to -1. shouldSync
     * reads -1 as "no fetched revision known".
     */
    private static long getLatestFetchedRevision(Config metadataConfig) {
        try {
            return metadataConfig.getLong("svn-git-remote", "svn", "branches-maxRev", -1L);
        } catch (ConfigIllegalValueException e) {
            return -1L;
        }
    }

    /**
     * Reads the project URL from the url key of the kit config. Returns null when the key is
     * absent or cannot be parsed.
     */
    private static SVNURL getProjectRoot(Config sgkConfig) {
        String projectUrlStr = sgkConfig.getString("svn-git-remote", "svn", "url");
        if (projectUrlStr != null) {
            try {
                return SVNURL.parseURIEncoded(projectUrlStr);
            } catch (SVNException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only URL paths are compared, so scheme and host are ignored. Testing against rootPath plus
     * "/" keeps /repo from matching /repository, and it also leaves the prefix without a leading
     * slash.
     */
    private static String getPathPrefix(SVNURL repositoryRoot, SVNURL projectRoot) {
        String rootPath = repositoryRoot.getPath();
        String projectPath = projectRoot.getPath();
        if (rootPath.equals(projectPath)) {
            return "";
        } else if (projectPath.startsWith(rootPath + "/")) {
            return projectPath.substring((rootPath + "/").length());
        }
        return null;
    }

}
