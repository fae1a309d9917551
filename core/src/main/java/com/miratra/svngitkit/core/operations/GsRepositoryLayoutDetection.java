/*
 * Detects a trunk/branches/tags layout for an SVN URL at a peg revision by listing directories on
 * the server. It probes the URL itself, then its parent if the URL is named trunk, then its
 * grandparent if the parent is named branches or tags. The first probe that finds any matching
 * folder produces a layout rooted at that probed URL, and the suggestion flag is set. Every result
 * also carries the unchanged URL with the initial layout. Each detection uses a repository pool
 * built from the authentication manager and disposed afterwards, and the static helpers classify
 * errors and folder names case-insensitively.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRepositoryPool;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * <p>
 * Analyzes Subversion URL to detect repository URLs with trunk/tags/branches.
 */
public class GsRepositoryLayoutDetection
{
    /**
     * Thrown by listChildren when the listed path is not a directory; the message holds the
     * decoded URL.
     */
    public static final class ServerSideFileException extends GsException
    {
        public ServerSideFileException(final String url)
        {
            super("'" + url + "' points to a server-side file.");
        }
    }

    /**
     * Walks the whole cause chain and returns true if any link is an SVNAuthenticationException.
     */
    public static boolean isAuthenticationError(final GsException ex)
    {
        for (Throwable cause = ex; cause != null; cause = cause.getCause())
        {
            if (cause instanceof SVNAuthenticationException)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first SVNException that has no cause of its own is examined, which is the last link
     * of the chain. If that last link is not an SVNException, the loop ends and the method returns
     * false.
     */
    public static boolean isSvnLocationError(final GsException ex)
    {
        for (Throwable cause = ex; cause != null; cause = cause.getCause())
        {
            if (cause instanceof SVNException && cause.getCause() == null)
            {
                final SVNErrorMessage errorMessage = ((SVNException) cause).getErrorMessage();
                if (errorMessage == null)
                {
                    return false;
                }
                final SVNErrorCode code = errorMessage.getErrorCode();
                // Any error code except these three counts as a location error; a missing error
                // message counts as none.
                return code != SVNErrorCode.XML_MALFORMED && code != SVNErrorCode.FS_NOT_FOUND && code != SVNErrorCode.RA_DAV_REQUEST_FAILED;
            }
        }
        return false;
    }

    /**
     * Case-insensitive, so "Trunk" and "TRUNK" match too; the same holds for the branches and tags
     * checks below.
     */
    public static boolean isTrunkName(final String name)
    {
        return "trunk".equalsIgnoreCase(name);
    }

    public static boolean isBranchesName(final String name)
    {
        return "branches".equalsIgnoreCase(name);
    }

    public static boolean isTagsName(final String name)
    {
        return "tags".equalsIgnoreCase(name);
    }

    /**
     * A revision of -1 from the peg URL means head; listChildren resolves it to the latest
     * revision.
     */
    @NotNull
    public static GsRepositoryLayoutDetection detect(@NotNull final GsSvnPegUrl anchorUrl, @NotNull final IGsAuthenticationManager authenticationManager) throws GsException
    {
        final GsSvnUrl svnUrl = anchorUrl.url();
        final long revision = anchorUrl.rev();
        return detect(svnUrl, revision, authenticationManager);
    }

    @NotNull
    private static GsRepositoryLayoutDetection detect(@NotNull final GsSvnUrl anchorUrl, final long revision, @NotNull final IGsAuthenticationManager authenticationManager) throws GsException
    {
        // The pool exists only for this detection and is disposed in finally, even when detection
        // throws.
        final GsSvnRepositoryPool repositoryPool = GsSvnRepositoryPool.createSvnRepositoryPool(authenticationManager);
        try
        {
            return detect(anchorUrl, revision, repositoryPool);
        }
        finally
        {
            repositoryPool.dispose();
        }
    }

    @NotNull
    private static GsRepositoryLayoutDetection detect(@NotNull final GsSvnUrl anchorUrl, final long revision, @NotNull final GsSvnRepositoryPool repositoryPool) throws GsException
    {
        // The URL as given with the initial layout; it is returned in every outcome as the simple
        // base.
        final GsSvnUrlLayout initialUrlLayout = new GsSvnUrlLayout(anchorUrl, GsRepositoryLayout.INITIAL, anchorUrl);

        // An empty path lists the URL itself; every probe passes the original URL as the anchor.
        GsSvnUrlLayout urlLayout = detectLayout(anchorUrl, "", revision, anchorUrl, repositoryPool);

        if (urlLayout != null)
        {
            return new GsRepositoryLayoutDetection(initialUrlLayout, urlLayout, true);
        }

        final GsSvnUrl parentUrl = anchorUrl.getParent();
        if (parentUrl == null)
        {
            return createInitialUrlLayoutDetection(initialUrlLayout);
        }

        // Try one level up to capture the case when we are exactly in the trunk.
        urlLayout = isTrunk(anchorUrl) ? detectLayout(parentUrl, "", revision, anchorUrl, repositoryPool) : null;

        if (urlLayout != null)
        {
            return new GsRepositoryLayoutDetection(initialUrlLayout, urlLayout, true);
        }

        // Example: for ".../proj/branches/b1" the first probe fails and isTrunk is false, so no
        // parent probe runs. The parent ".../proj/branches" then passes isTagOrBranch, so
        // ".../proj" is listed.
        final GsSvnUrl grandParentUrl = parentUrl.getParent();
        if (grandParentUrl == null)
        {
            return createInitialUrlLayoutDetection(initialUrlLayout);
        }

        // Try one more time in case we are in branches/... or /tags/...
        urlLayout = isTagOrBranch(parentUrl) ? detectLayout(grandParentUrl, "", revision, anchorUrl, repositoryPool) : null;

        if (urlLayout != null)
        {
            return new GsRepositoryLayoutDetection(initialUrlLayout, urlLayout, true);
        }

        return createInitialUrlLayoutDetection(initialUrlLayout);
    }

    @NotNull
    private static GsRepositoryLayoutDetection createInitialUrlLayoutDetection(@NotNull final GsSvnUrlLayout initialUrlLayout)
    {
        return new GsRepositoryLayoutDetection(initialUrlLayout, null, false);
    }

    @Nullable
    private static GsSvnUrlLayout detectLayout(@NotNull final GsSvnUrl svnUrl, @NotNull final String path, final long revision, @NotNull final GsSvnUrl anchor, @NotNull final GsSvnRepositoryPool repositoryPool) throws GsException
    {
        final List<SVNDirEntry> children;
        try
        {
            children = listChildren(svnUrl, path, revision, repositoryPool);
        }
        catch (final SVNException ex)
        {
            final SVNErrorMessage message = ex.getErrorMessage();
            // Only RA_NOT_AUTHORIZED is absorbed; every other SVN error is wrapped and rethrown,
            // and ServerSideFileException passes through unwrapped.
            if (message != null && message.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED)
            {
                // Not authorized to list this location: log it and treat it as having no layout.
                GsAssert.getLogger().error(ex.getMessage(), ex);
                return null;
            }
            throw GsException.wrap(ex);
        }

        String trunk = null;
        String tags = null;
        String branches = null;

        // If several children match the same name in different case, the last one listed wins.
        for (final SVNDirEntry child : children)
        {
            if (isTrunk(child))
            {
                trunk = child.getName();
            }
            else if (isTags(child))
            {
                tags = child.getName();
            }
            else if (isBranches(child))
            {
                branches = child.getName();
            }
        }

        // Finding any one of the three folders is enough to build a layout.
        if ((trunk == null) && (branches == null) && (tags == null))
        {
            return null;
        }

        if (trunk == null)
        {
            trunk = "trunk";
        }

        if (tags == null)
        {
            tags = "tags";
        }

        if (branches == null)
        {
            branches = "branches";
        }

        final GsBranchBinding trunkBinding = new GsBranchBinding(trunk + ":" + "refs/remotes/svn/" + trunk);
        final GsBranchBinding branchesBinding = new GsBranchBinding(branches + "/*:" + "refs/remotes/svn/" + "branches/*");
        final GsBranchBinding tagsBinding = new GsBranchBinding(tags + "/*:" + "refs/remote-tags/svn/" + "tags/*");

        final GsRepositoryLayout trunkTagBranchesLayout = new GsRepositoryLayout(trunkBinding, branchesBinding, tagsBinding);

        return new GsSvnUrlLayout(svnUrl, trunkTagBranchesLayout, anchor);
    }

    /**
     * getDir fills children with the entries of path and returns the entry for path itself, whose
     * kind decides whether it is a directory.
     */
    @NotNull
    private static List<SVNDirEntry> listChildren(final GsSvnUrl svnUrl, @NotNull final String path, long revision, @NotNull final GsSvnRepositoryPool repositoryPool) throws GsException, SVNException
    {
        final List<SVNDirEntry> children = new ArrayList<SVNDirEntry>();
        final SVNRepository svnRepository = repositoryPool.createRepository(svnUrl, true);

        // -1 stands for head, so it is replaced by the latest revision before listing.
        if (revision == -1)
        {
            revision = svnRepository.getLatestRevision();
        }

        final SVNDirEntry dirEntry = svnRepository.getDir(path, revision, false, children);
        if (dirEntry.getKind() != SVNNodeKind.DIR)
        {
            // URL points to a server-side file.
            throw new ServerSideFileException(svnUrl.toDecodedString());
        }
        return children;
    }

    /**
     * Looks only at the last segment of the URL path.
     */
    private static boolean isTrunk(@NotNull final GsSvnUrl url)
    {
        return isTrunkName(SVNPathUtil.tail(url.url().getPath()));
    }

    private static boolean isTagOrBranch(@NotNull final GsSvnUrl url)
    {
        final String path = url.url().getPath();
        // Returns false when removeTail yields null, without checking the name.
        final String parentPath = SVNPathUtil.removeTail(path);
        if (parentPath == null)
        {
            return false;
        }
        // Check if the URL's name is "branches" or "tags".
        final String tail = SVNPathUtil.tail(path);
        return isBranchesName(tail) || isTagsName(tail);
    }

    /**
     * Only directories count, so a file named trunk is ignored; the same holds for branches and
     * tags.
     */
    private static boolean isTrunk(@NotNull final SVNDirEntry entry)
    {
        final String name = entry.getName();
        return isDirectory(entry) && isTrunkName(name);
    }

    private static boolean isBranches(@NotNull final SVNDirEntry entry)
    {
        final String name = entry.getName();
        return isDirectory(entry) && isBranchesName(name);
    }

    private static boolean isTags(@NotNull final SVNDirEntry entry)
    {
        final String name = entry.getName();
        return isDirectory(entry) && isTagsName(name);
    }

    private static boolean isDirectory(@NotNull final SVNDirEntry entry)
    {
        return entry.getKind() == SVNNodeKind.DIR;
    }

    /**
     * Always set; holds the anchor URL with the initial layout.
     */
    private final GsSvnUrlLayout simpleUrlLayout;

    /**
     * Null exactly when detection found no layout; the factory calls pair null with a false
     * suggestion flag.
     */
    private final GsSvnUrlLayout trunkTagBranchUrlLayout;

    private final boolean suggestTrunkTagBranchLayout;

    private GsRepositoryLayoutDetection(@NotNull final GsSvnUrlLayout simpleUrlLayout, @Nullable final GsSvnUrlLayout trunkTagBranchUrlLayout, final boolean suggestTrunkTagBranchLayout)
    {
        this.simpleUrlLayout = simpleUrlLayout;
        this.trunkTagBranchUrlLayout = trunkTagBranchUrlLayout;
        this.suggestTrunkTagBranchLayout = suggestTrunkTagBranchLayout;
    }

    @NotNull
    public GsSvnPegUrl getSimpleBase()
    {
        return simpleUrlLayout.getUrl();
    }

    @NotNull
    public GsRepositoryLayout getSimpleLayout()
    {
        return simpleUrlLayout.getLayout();
    }

    @NotNull
    public GsSvnUrlLayout getSimpleUrlLayout()
    {
        return simpleUrlLayout;
    }

    /**
     * Null when no trunk/branches/tags layout was detected.
     */
    @Nullable
    public GsSvnPegUrl getTrunkTagBranchBase()
    {
        if (trunkTagBranchUrlLayout == null)
        {
            return null;
        }
        return trunkTagBranchUrlLayout.getUrl();
    }

    @Nullable
    public GsRepositoryLayout getTrunkTagBranchLayout()
    {
        if (trunkTagBranchUrlLayout == null)
        {
            return null;
        }
        return trunkTagBranchUrlLayout.getLayout();
    }

    @Nullable
    public GsSvnUrlLayout getTrunkTagBranchUrlLayout()
    {
        return trunkTagBranchUrlLayout;
    }

    /**
     * @return True if trunk/tags/branches layout is suggested. False, if
     *         detection is impossible or trunk/tags/branches layout is not
     *         recommended.
     */
    public boolean isSuggestTrunkTagBranchLayout()
    {
        return suggestTrunkTagBranchLayout;
    }
}
