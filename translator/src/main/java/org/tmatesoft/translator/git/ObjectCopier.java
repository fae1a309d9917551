/*
 * Copies the git objects that a set of ref updates introduces from a source repository into a
 * target repository. The main path peels each update's old and new ids through tags and drops
 * updates that do not end at commits. It then lists the new commits with rev-list, gathers their
 * trees and blobs with diff-tree and their root trees with cat-file, asks the target which of
 * these it lacks, and inserts only those through JGit. A second path streams the same ranges
 * through fast-export into fast-import, and a third confirms that every non-zero new id exists in
 * a repository. Large objects and export output pass through temp files that delete themselves on
 * close.
 */
package org.tmatesoft.translator.git;

import com.miratra.svngitkit.core.errors.GitCommandException;
import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.git.GitCommandRunner;
import com.miratra.svngitkit.core.git.GitRepository;
import com.miratra.svngitkit.core.internal.Assert;
import com.miratra.svngitkit.core.internal.IoUtil;
import com.miratra.svngitkit.core.internal.JGitUtil;
import com.miratra.svngitkit.core.objects.GitObjectId;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.refs.RefUpdate;
import org.tmatesoft.translator.util.TranslatorException;

public class ObjectCopier {

    private static final boolean verbose = false;
    private static final boolean trace = false;

    /**
     * The steps run in a fixed order: filtering needs the commit and commit-tag lists from
     * classification, and every later step works from newCommits. The three throwaway lists
     * receive tags peeling to trees or blobs and those trees and blobs, which are not used
     * further, so only tag objects that peel to commits join the copy set.
     */
    public static void copyNewObjects(@NotNull GitCommandRunner source, @NotNull GitRepository sourceStorage, @NotNull GitCommandRunner target, @NotNull GitRepository targetStorage, @NotNull Collection<RefUpdate> refUpdateRanges, @Nullable File tempDir) throws TranslatorException {
        // tempDir is declared nullable but is required here, because copyObjects spools large
        // objects into it.
        Assert.notNull(tempDir);

        Log.getLogger().debug("Getting new commits list...");

        final Collection<GitObjectId> rootCommits = new ArrayList<GitObjectId>();
        final Collection<GitObjectId> autoTags = new ArrayList<GitObjectId>();

        classifyObjects(sourceStorage, refUpdateRanges, rootCommits, autoTags, new ArrayList<GitObjectId>(), new ArrayList<GitObjectId>(), new ArrayList<GitObjectId>());

        final Collection<RefUpdate> filteredRanges = filterRefUpdates(refUpdateRanges, rootCommits, autoTags);
        // Nothing is copied when there are no updates, or when every update is a deletion or
        // points at a tree or blob; the target is then never queried.
        if (filteredRanges.isEmpty()) {
            return;
        }

        final List<GitObjectId> newCommits = listNewCommits(
                source,
                filteredRanges
        );
        Log.getLogger().debug("...done (" + newCommits.size() + " commits)");

        final List<GitObjectId> newTrees = new ArrayList<GitObjectId>();
        final List<GitObjectId> newBlobs = new ArrayList<GitObjectId>();

        Log.getLogger().debug("Getting new non-root trees and blobs...");

        collectTreesAndBlobs(newCommits, source, newTrees, newBlobs);

        Log.getLogger().debug("...done (" + newTrees.size() + " trees, " + newBlobs.size() + " blobs)");

        Log.getLogger().debug("Getting new root trees...");

        final List<GitObjectId> newRootTrees = collectRootTrees(newCommits, source);

        // diff-tree with -t lists subtrees but not the top-level tree of each commit, so the root
        // trees are gathered separately and merged in.
        newTrees.addAll(newRootTrees);

        Log.getLogger().debug("...done (" + newRootTrees.size() + ")");

        // The set removes duplicates, since the same tree or blob is often reported for several
        // commits. The commit ids are included so that the commits themselves are copied too.
        final Set<GitObjectId> objectsUnion = new HashSet<GitObjectId>();
        objectsUnion.addAll(newCommits);
        objectsUnion.addAll(newTrees);
        objectsUnion.addAll(newBlobs);
        objectsUnion.addAll(autoTags);

        Log.getLogger().debug("Checking which objects are absent in the target repository...");

        // Objects the target already has are skipped; only ids that cat-file reports as missing
        // are copied.
        final Collection<GitObjectId> missingObjects = findMissingObjects(target, objectsUnion);

        Log.getLogger().debug("...done (" + missingObjects.size() + ")");

        Log.getLogger().debug("Copying objects...");

        copyObjects(sourceStorage, targetStorage, missingObjects, tempDir);


        Log.getLogger().debug("...done");
    }


    @NotNull
    private static Collection<RefUpdate> filterRefUpdates(@NotNull Collection<RefUpdate> refUpdateRanges, @NotNull Collection<GitObjectId> rootCommits, @NotNull Collection<GitObjectId> autoTags) {
        final Collection<RefUpdate> result = new ArrayList<RefUpdate>();

        for (RefUpdate refUpdate : refUpdateRanges) {
            final GitObjectId newId = refUpdate.getNewId();
            final GitObjectId oldId = refUpdate.getOldId();

            if (!isKnownObject(newId, rootCommits, autoTags)) {
                continue;
            }

            if (!isKnownObject(oldId, rootCommits, autoTags)) {
                // The old id is not a known commit, so everything reachable from the new id is taken
                result.add(new RefUpdate(
                        refUpdate.getRefName(),
                        GitObjectId.zeroId(),
                        newId
                ));
                continue;
            }

            result.add(refUpdate);
        }

        return result;
    }

    private static boolean isKnownObject(@NotNull GitObjectId objectId, @NotNull Collection<GitObjectId> rootCommits, @NotNull Collection<GitObjectId> autoTags) {
        return rootCommits.contains(objectId) || autoTags.contains(objectId);
    }

    @NotNull
    private static List<GitObjectId> listNewCommits(@NotNull GitCommandRunner runner, @NotNull Collection<RefUpdate> refUpdateRanges) throws TranslatorException {
        final StringBuilder input = new StringBuilder();

        for (RefUpdate refUpdate : refUpdateRanges) {
            final GitObjectId oldId = refUpdate.getOldId();
            final GitObjectId newId = refUpdate.getNewId();

            if (!oldId.equals(GitObjectId.zeroId())) {
                // We are NOT going to list commits that are reachable from oldId
                // only listing new commits reachable from newId
                // (in other words, commits that are unreachable from oldId)
                input.append(oldId);
                input.append("..");
            }

            input.append(newId);

            input.append('\n');
        }

        try {
            final InputStream stdin = new ByteArrayInputStream(input.toString().getBytes("UTF-8"));

            final byte[] stdout = runner.execute(Arrays.asList("rev-list", "--stdin"), null, stdin);
            final String output = new String(stdout, "UTF-8");

            // Each output line holds one full id. Empty output splits into a single empty piece,
            // which the blank check skips.
            final String[] lines = output.split("\n");
            final List<GitObjectId> result = new ArrayList<GitObjectId>(lines.length);

            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }

                final GitObjectId newObjectId = GitObjectId.parse(line);
                result.add(newObjectId);
            }

            return result;
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.wrap(e);
        } catch (GitCommandException e) {
            throw TranslatorException.wrap(e);
        } catch (GitException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Every non-zero old and new id is parsed and peeled. The commit, tree or blob at the end goes
     * to its own list, and the tags crossed on the way go to commitTags if the chain ends at a
     * commit, otherwise to otherTags. Example: tag T1 pointing at tag T2 pointing at commit C adds
     * C to commits and T1, T2 to commitTags. The lists are not de-duplicated, and an id absent
     * from the repository fails the walk and is rethrown as a TranslatorException.
     */
    private static void classifyObjects(@NotNull GitRepository repository, @NotNull Collection<RefUpdate> refUpdateRanges, @NotNull Collection<GitObjectId> commits, @NotNull Collection<GitObjectId> commitTags, @NotNull Collection<GitObjectId> otherTags, @NotNull Collection<GitObjectId> trees, @NotNull Collection<GitObjectId> blobs) throws TranslatorException {
        final List<GitObjectId> processing = new ArrayList<GitObjectId>();

        final RevWalk walk = new RevWalk(repository);
        try {
            for (RefUpdate refUpdate : refUpdateRanges) {
                final GitObjectId oldId = refUpdate.getOldId();
                final GitObjectId newId = refUpdate.getNewId();

                final GitObjectId[] boundaryIds = new GitObjectId[]{
                        oldId,
                        newId
                };

                for (GitObjectId boundaryId : boundaryIds) {
                    if (GitObjectId.zeroId().equals(boundaryId)) {
                        continue;
                    }

                    ObjectId objectId = boundaryId.toObjectId();
                    // processing holds only the tags of the current chain, so it is emptied for
                    // each boundary id.
                    processing.clear();

                    // Tags are peeled until a non-tag object is reached; the tags passed on the way
                    // are collected according to the type of that object
                    while (true) {
                        final RevObject object = walk.parseAny(objectId);

                        final int type = object.getType();

                        switch (type) {
                            case Constants.OBJ_COMMIT:
                                commits.add(GitObjectId.of(objectId.copy()));
                                commitTags.addAll(processing);
                                break;

                            case Constants.OBJ_TREE:
                                trees.add(GitObjectId.of(objectId.copy()));
                                otherTags.addAll(processing);
                                break;

                            case Constants.OBJ_BLOB:
                                blobs.add(GitObjectId.of(objectId.copy()));
                                otherTags.addAll(processing);
                                break;

                            case Constants.OBJ_TAG:
                                processing.add(GitObjectId.of(objectId.copy()));
                                break;
                        }

                        // Any type other than a tag ends the chain; a type outside the four cases
                        // adds nothing to any list.
                        if (type != Constants.OBJ_TAG) {
                            break;
                        }

                        final RevTag tag = (RevTag) object;

                        objectId = tag.getObject();
                    }
                }
            }
        } catch (MissingObjectException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // The walk is released even when parsing fails.
            JGitUtil.release(walk);
        }
    }

    /**
     * The commits are piped to diff-tree. -t includes tree entries themselves, --root diffs a
     * parentless commit against the empty tree so that its whole content is listed, -c makes
     * merges report combined lines with a mode and id per parent, and --no-commit-id limits the
     * output to entry lines. Each line contributes the id on its resulting side, sorted into trees
     * or blobs by mode, and ids may repeat across commits.
     */
    private static void collectTreesAndBlobs(@NotNull List<GitObjectId> commitIds, @NotNull GitCommandRunner runner, @NotNull List<GitObjectId> trees, @NotNull List<GitObjectId> blobs) throws TranslatorException {
        final String input = joinObjectIds(commitIds);

        try {
            final InputStream stdin = new ByteArrayInputStream(input.getBytes("UTF-8"));

            final byte[] stdout = runner.execute(Arrays.asList("diff-tree", "--stdin", "-c", "-t", "--root", "--no-commit-id"), null, stdin);

            final String output = new String(stdout, "UTF-8");

            final String[] lines = output.split("\n");

            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }

                // For a raw line ":<old mode> <new mode> <old id> <new id> <status>\t<path>",
                // column 1 is the new mode and column 3 the new id. A combined line starts with one
                // colon per parent and lists a mode and an id per parent before the result ones.
                int parentCount = 0;
                while (parentCount < line.length() && line.charAt(parentCount) == ':') {
                    parentCount++;
                }
                // Example: ":100644 100644 a1 b2 M" followed by a tab and path has one colon, so
                // the mode is read from column 1 and the id from column 3, b2. With two parents,
                // "::100644 100644 100644 a1 a2 b3 MM" reads the mode from column 2 and the id
                // from column 5, b3.
                final String[] columns = line.split(" ");

                final FileMode mode = parseFileMode(columns[parentCount]);
                // Mode 000000, which diff-tree reports for a deleted path, maps to an entry whose
                // object type is OBJ_BAD. Such lines name no new object and are skipped.
                if (mode.getObjectType() == Constants.OBJ_BAD) {
                    continue;
                }

                // A gitlink entry names a submodule commit, which is not stored in this
                // repository's objects, so it is not collected.
                if (mode == FileMode.GITLINK) {
                    continue;
                }

                final GitObjectId objectId = GitObjectId.parse(columns[2 * parentCount + 1]);

                if (mode == FileMode.TREE) {
                    trees.add(objectId);
                } else {
                    blobs.add(objectId);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.wrap(e);
        } catch (GitCommandException e) {
            throw TranslatorException.wrap(e);
        } catch (GitException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private static List<GitObjectId> collectRootTrees(@NotNull List<GitObjectId> commitIds, @NotNull GitCommandRunner runner) throws TranslatorException {
        final List<GitObjectId> result = new ArrayList<GitObjectId>();

        final String input = joinObjectIds(commitIds);

        Log.getLogger().debug("Running 'cat-file --batch'");

        Log.getLogger().debug("Feeding " + input + " as input");

        BufferedInputStream stdout = null;

        try {
            final InputStream stdin = new ByteArrayInputStream(input.getBytes());

            stdout = new BufferedInputStream(runner.executeStreaming(Arrays.asList("cat-file", "--batch"), null, stdin));

            for (int commitIndex = 0; commitIndex < commitIds.size(); commitIndex++) {
                final String firstLine = readLine(stdout);
                final String[] firstLineColumns = firstLine.split(" ");

                final String objectType = firstLineColumns[1];
                // A missing id makes cat-file answer "<id> missing", which fails this check before
                // the size column is read.
                if (!"commit".equals(objectType)) {
                    throw new GitException("The object was expected to be a commit but is " + objectType + " instead");
                }

                final long objectSize = Long.parseLong(firstLineColumns[2]);

                Log.getLogger().debug("objectSize = " + objectSize);

                long objectSizeRemaining = objectSize;

                while (true) {
                    final String line = readLine(stdout);

                    Log.getLogger().debug("Line = '" + line + "'");
                    Log.getLogger().debug("Line length = " + line.length());

                    // Only the text length is subtracted, not the newline that readLine consumed;
                    // that one uncounted byte matches the newline cat-file writes after the
                    // object. Example: a 230-byte commit whose tree line is 45 characters leaves
                    // 185 to skip, which is 184 bytes of body plus that trailing newline.
                    objectSizeRemaining -= line.length();

                    Log.getLogger().debug("objectSizeRemaining = " + objectSizeRemaining);

                    if (line.startsWith("tree ")) {
                        final String[] columns = line.split(" ");
                        final String treeIdString = columns[1];
                        result.add(GitObjectId.parse(treeIdString));
                        break;
                    }
                }

                // copyBytes reads and discards the bytes; fewer than requested means the stream
                // ended in the middle of an object.
                final long bytesCopied = copyBytes(stdout, objectSizeRemaining);
                if (bytesCopied < objectSizeRemaining) {
                    throw new GitException("Premature end of input: " + bytesCopied + " < " + objectSizeRemaining);
                }
            }

            return result;
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (GitCommandException e) {
            throw TranslatorException.wrap(e);
        } catch (GitException e) {
            throw TranslatorException.wrap(e);
        } finally {
            IoUtil.closeQuietly((Closeable) stdout);
        }
    }

    /**
     * Reads up to countDesired bytes into a 64 KiB buffer and throws them away, returning how many
     * were read. It stops early only at end of stream, so a result below countDesired signals
     * truncation. A count of 0 returns 0 without reading.
     */
    private static long copyBytes(InputStream source, long countDesired) throws IOException {
        Assert.isTrue(countDesired >= 0);

        final byte[] buffer = new byte[65536];

        long countCopiedTotal = 0;
        long countRemaining = countDesired;

        while (countRemaining != 0) {
            // Capping at the buffer length keeps the value within int range before the cast.
            final int countToRead = (int) Math.min(countRemaining, buffer.length);

            final long countCopied = source.read(buffer, 0, countToRead);
            if (countCopied < 0) {
                break;
            }

            countCopiedTotal += countCopied;
            countRemaining -= countCopied;

            if (countCopiedTotal >= countDesired) {
                break;
            }
        }

        return countCopiedTotal;
    }

    @NotNull
    private static Collection<GitObjectId> findMissingObjects(@NotNull GitCommandRunner runner, @NotNull Collection<GitObjectId> objectIds) throws TranslatorException {
        final List<GitObjectId> result = new ArrayList<GitObjectId>();

        final String input = joinObjectIds(objectIds);

        Log.getLogger().debug("Feeding " + input + " as input");

        try {
            final InputStream stdin = new ByteArrayInputStream(input.getBytes("UTF-8"));

            final byte[] stdout = runner.execute(Arrays.asList("cat-file", "--batch-check"), null, stdin);

            final String output = new String(stdout, "UTF-8");

            final String[] lines = output.split("\n");

            Log.getLogger().debug("output lines count = " + lines.length);
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }

                Log.getLogger().debug("output line " + line);

                final String[] columns = line.split(" ");

                final String status = columns[1];
                if (!"missing".equals(status)) {
                    continue;
                }

                final String objectId = columns[0];
                result.add(GitObjectId.parse(objectId));
            }

            return result;
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.wrap(e);
        } catch (GitCommandException e) {
            throw TranslatorException.wrap(e);
        } catch (GitException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Each id is read from the source object database and written into the target through one
     * inserter, which is closed in finally. Git ids are hashes of type and content, so the id the
     * inserter returns must equal the requested one, and the assertions check this. Objects that
     * JGit flags as large are streamed instead of being loaded into memory.
     */
    private static void copyObjects(@NotNull Repository source, @NotNull Repository target, @NotNull Collection<GitObjectId> objectIds, @Nullable File tempDir) throws TranslatorException {
        final ObjectDatabase sourceDatabase = source.getObjectDatabase();
        final ObjectDatabase targetDatabase = target.getObjectDatabase();

        ObjectInserter inserter = null;

        try {
            inserter = targetDatabase.newInserter();

            for (GitObjectId objectId : objectIds) {
                Log.getLogger().debug("Processing object " + objectId);

                final ObjectLoader loader = sourceDatabase.open(objectId.toObjectId());

                if (loader.isLarge()) {
                    Log.getLogger().debug("The object is large");

                    // The source stream is spooled to a temp file, and the wrapper replaces stream
                    // so that the finally block closes it, which deletes that file. If spooling
                    // throws, the original stream is the one closed.
                    ObjectStream stream = loader.openStream();
                    try {
                        assert (tempDir != null);
                        stream = wrapLargeStream(stream, tempDir);

                        ObjectId insertedObjectId = inserter.insert(loader.getType(), loader.getSize(), stream);

                        Assert.areEqual(objectId.toObjectId(), insertedObjectId);
                    } catch (GitException e) {
                        throw TranslatorException.wrap(e);
                    } finally {
                        stream.close();
                    }
                } else {
                    ObjectId insertedObjectId = inserter.insert(loader.getType(), loader.getBytes());
                    Assert.areEqual(objectId.toObjectId(), insertedObjectId);
                }

                Log.getLogger().debug("Done");
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (inserter != null) {
                inserter.close();
            }
        }
    }

    @NotNull
    private static String joinObjectIds(@NotNull Collection<GitObjectId> objectIds) {
        final StringBuilder result = new StringBuilder();
        for (GitObjectId objectId : objectIds) {
            result.append(objectId);
            result.append('\n');
        }
        return result.toString();
    }

    @NotNull
    private static FileMode parseFileMode(@NotNull String modeString) {
        final int modeInt = Integer.parseInt(modeString, 8);
        return FileMode.fromBits(modeInt);
    }

    @NotNull
    private static String readLine(@NotNull InputStream source) throws IOException, TranslatorException {
        final StringBuilder result = new StringBuilder();

        while (true) {
            final int chInt = source.read();
            if (chInt < 0) {
                throw TranslatorException.create("Premature end of input while parsing command output");
            }

            final char ch = (char) chInt;
            if (ch == '\n') {
                break;
            }

            result.append(ch);
        }

        return result.toString();
    }

    private static boolean isDeletionOnly(@NotNull Collection<RefUpdate> refUpdates) {
        for (RefUpdate refUpdate : refUpdates) {
            if (!refUpdate.getOldId().equals(GitObjectId.zeroId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exports the update ranges from the source as a fast-export stream and feeds it to
     * fast-import in the target. Example: updates from zero to B and from A to C give the
     * arguments fast-export --reference-excluded-parents B A..C, while an update to the zero id
     * adds nothing.
     */
    public static void copyViaFastExport(@NotNull GitCommandRunner source, @NotNull GitRepository sourceStorage, @NotNull GitCommandRunner target, @NotNull GitRepository targetStorage, @NotNull Collection<RefUpdate> refUpdateRanges, @Nullable File tempDir) throws TranslatorException {
        try {
            Log.getLogger().debug("Collecting object from quarantine using fast-export/fast-import commands.");

            final List<String> fastExportArguments = new ArrayList<String>();
            fastExportArguments.add("fast-export");
            // Commits outside the ranges stay parents by id, so imported commits keep their ids.
            fastExportArguments.add("--reference-excluded-parents");
            final int optionCount = fastExportArguments.size();

            for (RefUpdate refUpdate : refUpdateRanges) {
                final GitObjectId objectIdA = refUpdate.getOldId();
                final GitObjectId objectIdB = refUpdate.getNewId();

                // A deletion (zero new id) needs no objects.
                if (GitObjectId.zeroId().equals(objectIdB)) {
                    continue;
                }
                if (GitObjectId.zeroId().equals(objectIdA)) {
                    fastExportArguments.add(objectIdB.toString());
                } else {
                    fastExportArguments.add(objectIdA.toString() + ".." + objectIdB.toString());
                }
            }
            // Only deletions: there is nothing to export.
            if (fastExportArguments.size() == optionCount) {
                return;
            }

            final Map<String, String> environmentDeltas = Collections.emptyMap();
            final InputStream stdin = null;
            InputStream fastExportStdout = source.executeStreaming(fastExportArguments, environmentDeltas, stdin);

            try {
                assert (tempDir != null);
                // The export is read to its end into a temp file before fast-import starts, and
                // closing that stream in finally deletes the file.
                fastExportStdout = spoolToTempFile(fastExportStdout, tempDir);

                final List<String> fastImportArguments = new ArrayList<String>();
                fastImportArguments.add("fast-import");

                target.execute(fastImportArguments, environmentDeltas, fastExportStdout);
            } finally {
                IoUtil.closeQuietly((Closeable) fastExportStdout);
            }
        } catch (GitException e) {
            throw TranslatorException.wrap(e);
        }
    }



    @NotNull
    private static ObjectStream wrapLargeStream(@NotNull ObjectStream source, @NotNull File tempDir) throws GitException {
        // Type and size are read before spooling, which consumes and closes the source. The filter
        // reports them unchanged, so the inserter receives the same type and size.
        final long objectSize = source.getSize();
        final int objectType = source.getType();

        final InputStream pipeInput = spoolToTempFile(source, tempDir);

        return new ObjectStream.Filter(objectType, objectSize, pipeInput);
    }

    @NotNull
    private static InputStream spoolToTempFile(@NotNull InputStream rawInput, @NotNull File tempDir) throws GitException {
        File tempFile = null;
        OutputStream tempFileSink = null;
        boolean copied = false;
        try {
            tempFile = SVNFileUtil.createUniqueFile(tempDir, "collect-from-quarantine", "pipe", false);

            tempFileSink = IoUtil.openOutputStream(tempFile, false);

            IoUtil.copy(rawInput, tempFileSink);
            IoUtil.closeQuietly((Closeable) rawInput);
            copied = true;
        } catch (SVNException e) {
            throw GitException.wrap(e);
        } finally {
            IoUtil.closeQuietly(tempFileSink);
            // If the copy did not finish, the partial file is removed before the exception leaves.
            if (!copied && tempFile != null) {
                tempFile.delete();
            }
        }

        try {
            return Files.newInputStream(Paths.get(tempFile.getAbsolutePath()), StandardOpenOption.DELETE_ON_CLOSE);
        } catch (IOException e) {
            throw GitException.wrap(e);
        }
    }

    /**
     * Only the new ids themselves are checked, not the objects reachable from them; zero ids are
     * skipped and duplicates collapse in the set. With no ids left, the repository is never
     * opened. Otherwise it is opened with mustExist set and closed by try-with-resources, and the
     * first absent id found raises MissingObjectException.
     */
    public static void checkObjectsPresent(@NotNull RepositoryProvider repositoryProvider, @NotNull RepositoryConfig config, @NotNull List<RefUpdate> refUpdates) throws MissingObjectException, TranslatorException {
        final Set<GitObjectId> objectIds = new HashSet<GitObjectId>();
        for (RefUpdate refUpdate : refUpdates) {
            final GitObjectId objectId = refUpdate.getNewId();
            if (GitObjectId.zeroId().equals(objectId)) {
                continue;
            }
            objectIds.add(objectId);
        }

        if (objectIds.isEmpty()) {
            return;
        }

        try (final Repository repository = repositoryProvider.openRepository(config, true)) {
            for (GitObjectId objectId : objectIds) {
                if (!repository.hasObject(objectId.toObjectId())) {
                    throw new MissingObjectException(objectId.toObjectId(), JGitText.get().unknownObjectType2);
                }
            }
        }
    }
}
