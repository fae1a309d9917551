/*
 * Finds index entries whose text/eol attributes changed and collects their working tree files for
 * end-of-line fixing. A full checkout has no earlier snapshot, so isNoop returns false and every
 * non-directory index entry reaches the visitor. A quick checkout reads every .gitattributes in
 * the index at creation, keeping a per-directory attributes query and a digest of their contents.
 * Later, isNoop re-digests and compares, and listFilesToFixEolsByCommitId skips paths whose text
 * and eol are unchanged. A quick checkout therefore has to be created before the attributes change
 * and queried after.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeOptions2;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.CompareUtils;
import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks over the index entries and executes a certain visitor on those whose text/eol attributes apply.
 */
public class GsEolCheckout  {

	private final Repository repository;
	@Nullable
	private final GsEolCheckoutAttributesQuery queryBefore;
	@Nullable
	private final byte[] attributesHashBefore;
	private final IGsPathEncoder pathEncoder;
	private final IGsRepositoryOptionsProvider optionsProvider;

	public static GsEolCheckout createFullCheckout(final Repository repository, final IGsPathEncoder pathEncoder, @NotNull final IGsRepositoryOptionsProvider optionsProvider) throws GsException {
		return new GsEolCheckout(repository, null, null, pathEncoder, optionsProvider);
	}

	public static GsEolCheckout createQuickCheckout(final Repository repository, final IGsPathEncoder pathEncoder, @NotNull final IGsRepositoryOptionsProvider optionsProvider) throws GsException {
		final GsEolCheckoutAttributesQueryBuildingVisitor queryBuildingVisitor = new GsEolCheckoutAttributesQueryBuildingVisitor(repository);
		final GsEolCheckoutAttributesHashingVisitor hashingVisitor = new GsEolCheckoutAttributesHashingVisitor();
		// One pass over the attributes files feeds both visitors through the tee, so the query and
		// the hash describe the same contents.
		visitGitAttributes(repository, pathEncoder, new GsEolCheckoutAttributesTeeVisitor(queryBuildingVisitor, hashingVisitor));
		return new GsEolCheckout(repository, queryBuildingVisitor.getQuery(), hashingVisitor.getHash(), pathEncoder, optionsProvider);
	}

	/**
	 * Compares a working tree file with repository content after converting both to LF, so content
	 * that differs only in line endings counts as equal; the repository stream is closed on every
	 * path, including when the file cannot be opened.
	 */
	static boolean areCanonicalEqual(final File wtFile, final InputStream /*closed here*/repositoryContentIs) throws IOException, GsException {
		final BufferedInputStream fileIs;
		try {
			fileIs = new BufferedInputStream(new FileInputStream(wtFile));
		} catch (final IOException ex) {
			repositoryContentIs.close();
			throw ex;
		}
		try {
			try {
				return areStreamContentsEqual(
						new GsEolConverterInputStream(new BufferedInputStream(fileIs), GsEolAttributeValue.LF),
						new GsEolConverterInputStream(new BufferedInputStream(repositoryContentIs), GsEolAttributeValue.LF)
				);
			} finally {
				repositoryContentIs.close();
			}
		} finally {
			fileIs.close();
		}
	}

	static boolean areStreamContentsEqual(final InputStream fileInputStream, final InputStream blobInputStream) throws IOException {
		while (true) {
			final int b1 = fileInputStream.read();
			final int b2 = blobInputStream.read();
			// Both streams must end on the same read to count as equal; when only one ends, its -1
			// differs from the other's byte. Example: "ab" against "abc" reads -1 and 'c' on the
			// third step and returns false. The streams are not closed here.
			if (b1 < 0 && b2 < 0) {
				return true;
			}
			if (b1 != b2) {
				return false;
			}
		}
	}

	private GsEolCheckout(@NotNull final Repository repository, @Nullable final GsEolCheckoutAttributesQuery queryBefore, @Nullable final byte[] attributesHashBefore, @NotNull final IGsPathEncoder pathEncoder, @NotNull final IGsRepositoryOptionsProvider optionsProvider) {
		this.repository = repository;
		this.queryBefore = queryBefore;
		this.attributesHashBefore = attributesHashBefore;
		this.pathEncoder = pathEncoder;
		this.optionsProvider = optionsProvider;
	}

	public boolean isNoop() throws GsException {
		if (attributesHashBefore == null) {
			return false;
		}
		final GsEolCheckoutAttributesHashingVisitor hashingVisitor = new GsEolCheckoutAttributesHashingVisitor();
		visitGitAttributes(repository, pathEncoder, hashingVisitor);
		// Equal digests mean the attributes files read now have the same contents in the same
		// order as at creation; info/attributes is not part of the digest.
		return Arrays.equals(attributesHashBefore, hashingVisitor.getHash());
	}

	public Collection<File> listFilesToFixEolsByCommitId() throws GsException {
		// The current query is rebuilt from the index and working tree on each call, while
		// queryBefore stays the snapshot taken at creation.
		final GsEolCheckoutAttributesQueryBuildingVisitor visitor = new GsEolCheckoutAttributesQueryBuildingVisitor(repository);
		visitGitAttributes(repository, pathEncoder, visitor);
		final GsEolCheckoutAttributesQuery query = visitor.getQuery();
		final Collection<File> filesToFixEols = new ArrayList<>();
		walkTreeByTreeId(repository, query, queryBefore, pathEncoder, optionsProvider, new GsEolCheckoutEnumerateEntriesToFixEolsVisitor(filesToFixEols));
		return filesToFixEols;
	}

	private static void visitGitAttributes(@NotNull final Repository repository, @NotNull final IGsPathEncoder pathEncoder, @NotNull final IGsEolCheckoutAttributesVisitor visitor) throws GsException {
		try (final TreeWalk treeWalk = new TreeWalk(repository)) {
			// The index is read fresh from disk, so entries staged after creation are seen; the
			// suffix filter with recursion reaches .gitattributes files in nested directories.
			final DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
			dirCache.read();
			treeWalk.addTree(new DirCacheIterator(dirCache));
			treeWalk.setFilter(PathSuffixFilter.create(".gitattributes"));
			treeWalk.setRecursive(true);

			final MessageDigest digest = Constants.newMessageDigest();
			digest.reset();
			final File workTree = repository.getWorkTree();
			while (treeWalk.next()) {
				// Paths are converted to the Subversion encoding so the same string serves as the
				// working tree file path and as the query key.
				final String path = pathEncoder.toSvnEncoding(treeWalk.getRawPath());
				final File file = new File(workTree, path);
				final byte[] input;

				if (file.exists()) {
					// prefer the working tree content over the index
					input = IO.readFully(file);
				} else {
					// A .gitattributes file missing from the working tree falls back to the blob
					// recorded in its index entry.
					input = GsRepositoryUtils.loadBlob(repository, GsObjectId.fromObjectId(treeWalk.getObjectId(0)));
				}
				// The visitor receives the directory holding the attributes file, which is the key
				// the query is stored under.
				visitor.visit(GsPathUtil.getParent(path), input);
			}
		} catch (final IOException ex) {
			throw GsException.wrap(ex);
		}
	}

	private static GsObjectId walkTreeByTreeId(@NotNull final Repository repository, @NotNull final GsEolCheckoutAttributesQuery queryNow, @Nullable final GsEolCheckoutAttributesQuery queryBefore, @NotNull final IGsPathEncoder pathEncoder, @NotNull final IGsRepositoryOptionsProvider optionsProvider, @NotNull final IGsEolCheckoutEntryVisitor visitor) throws GsException {
		try (final TreeWalk treeWalk = new TreeWalk(repository)) {
			// HEAD is resolved before walking, so a repository without HEAD fails with GsException
			// even though the walk itself reads only the index.
			final GsObjectId treeId = resolveHeadTree(repository);
			final DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
			dirCache.read();
			treeWalk.addTree(new DirCacheIterator(dirCache));
			treeWalk.setRecursive(true);
			// Working tree options are read from the repository config once and shared by every
			// visit.
			final WorkingTreeOptions2 workingTreeOptions2 = repository.getConfig().get(WorkingTreeOptions2.KEY);
			while (treeWalk.next()) {
				final String path = pathEncoder.toSvnEncoding(treeWalk.getRawPath());
				if (treeWalk.getFileMode(0).equals(FileMode.TREE)) {
					continue;
				}
				final ObjectId repositoryId = treeWalk.getObjectId(0);

				final GsEolCheckoutTextEolCollector textEol = queryNow.getTextEol(path);
				if (queryBefore != null) {
					final GsEolCheckoutTextEolCollector textEolBefore = queryBefore.getTextEol(path);
					// The entry is skipped only when both text and eol match the earlier snapshot,
					// so a change in either one sends the path to the visitor.
					if (CompareUtils.areEqual(textEolBefore.getText(), textEol.getText()) &&
							CompareUtils.areEqual(textEolBefore.getEol(), textEol.getEol())) {
						// attributes are same - don't touch
						continue;
					}
				}
				final FileMode fileMode = treeWalk.getFileMode(0);
				final GsObjectId blobId = GsObjectId.fromObjectId(repositoryId);
				visitor.visit(path, fileMode, blobId, repository, workingTreeOptions2, optionsProvider, textEol);
			}
			return treeId;
		} catch (IOException ex) {
			throw GsException.wrap(ex);
		}
	}

	@NotNull
	private static GsObjectId resolveHeadTree(final Repository repository) throws GsException {
		try {
			// JGit's resolve returns null when HEAD does not name a commit, as in a repository
			// with no commits yet.
			final ObjectId head = repository.resolve(Constants.HEAD);
			if (head == null) {
				throw new GsException("Repository has no HEAD.");
			}
			final RevWalk revWalk = new RevWalk(repository);
			try {
				final RevCommit commit = GsRepositoryUtils.parseCommitSafe(revWalk, head);
				return GsObjectId.fromObjectId(commit.getTree().getId());
			} finally {
				// Disposing in finally releases the walk's resources even when parsing the commit
				// fails.
				revWalk.dispose();
			}
		} catch (final IOException ex) {
			throw GsException.wrap(ex);
		}
	}
}
