/*
 * Copies the Git objects needed by a set of ref updates from a source repository to a target
 * repository. copyNewObjects resolves each old and new tip through tag chains with JGit, keeps the
 * updates whose new tip reaches a commit, and lists their commits with rev-list. It then gathers
 * non-root trees and blobs with diff-tree, root trees with cat-file --batch, and the missing ones
 * with cat-file --batch-check in the target. The missing objects are written through a JGit
 * inserter, with large ones spooled to files in spoolDir. copyViaFastExport instead pipes
 * fast-export into fast-import through a spool file, and verifyTargetObjects checks afterwards
 * that every new tip exists in the target.
 */
package org.tmatesoft.translator.transfer;

import com.miratra.svngitkit.core.errors.GitCommandException;
import com.miratra.svngitkit.core.errors.GitKitException;
import com.miratra.svngitkit.core.git.GitRepository;
import com.miratra.svngitkit.core.git.GitRunner;
import com.miratra.svngitkit.core.internal.Asserts;
import com.miratra.svngitkit.core.internal.IoUtil;
import com.miratra.svngitkit.core.internal.RevWalkUtil;
import com.miratra.svngitkit.core.model.GitObjectId;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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
import java.util.Set;

import lombok.SneakyThrows;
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
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.refs.RefUpdate;
import org.tmatesoft.translator.util.Errors;

public class ObjectCopier {
    private static final boolean DEBUG = false;
    private static final boolean TRACE_ENABLED = false;

    public static void copyNewObjects(@NotNull final GitRunner sourceRunner,
                                      @NotNull final GitRepository sourceRepo,
                                      @NotNull final GitRunner targetRunner,
                                      @NotNull final GitRepository targetRepo,
                                      @NotNull final Collection<RefUpdate> refs,
                                      @Nullable final File spoolDir) {
        // A spool directory is required here even though the parameter allows null, because large
        // objects are spooled to files in it.
        Asserts.assertNotNull(spoolDir);

        Log.get().info("Getting new commits list...");
        final List<GitObjectId> commitIds = new ArrayList<GitObjectId>();
        final List<GitObjectId> commitTagIds = new ArrayList<GitObjectId>();
        // Both the old and the new id of every update are resolved. Only commits and the tags that
        // lead to commits are kept; the last three lists are filled and then dropped.
        collectReachable(sourceRepo, refs, commitIds, commitTagIds, new ArrayList<GitObjectId>(), new ArrayList<GitObjectId>(), new ArrayList<GitObjectId>());
        // Updates whose new id does not lead to a commit are dropped. An old id that leads to no
        // commit is replaced by zero, so rev-list then lists the new tip's full history.
        final Collection<RefUpdate> refUpdatesFiltered = filterRefs(refs, commitIds, commitTagIds);
        // With no update left, nothing is copied and the target is not queried.
        if (refUpdatesFiltered.isEmpty()) {
            return;
        }
        final List<GitObjectId> revCommits = listRevCommits(sourceRunner, refUpdatesFiltered);
        Log.get().info("...done (" + revCommits.size() + " commits)");

        final List<GitObjectId> treeIds = new ArrayList<GitObjectId>();
        final List<GitObjectId> blobIds = new ArrayList<GitObjectId>();
        Log.get().info("Getting new non-root trees and blobs...");
        collectTreeAndBlobIds(revCommits, sourceRunner, treeIds, blobIds);
        Log.get().info("...done (" + treeIds.size() + " trees, " + blobIds.size() + " blobs)");

        Log.get().info("Getting new root trees...");
        // diff-tree lists only the entries inside trees and never a commit's top-level tree, so
        // root trees are read from the commit headers instead.
        final List<GitObjectId> rootTreeIds = readRootTreeIds(revCommits, sourceRunner);
        treeIds.addAll(rootTreeIds);
        Log.get().info("...done (" + rootTreeIds.size() + ")");

        // The set merges ids that appear more than once, such as a blob that several commits
        // change to the same content.
        final Set<GitObjectId> allIds = new HashSet<GitObjectId>();
        allIds.addAll(revCommits);
        allIds.addAll(treeIds);
        allIds.addAll(blobIds);
        // Annotated tags that lead to commits are copied as well, so the ref updates can point at
        // them in the target.
        allIds.addAll(commitTagIds);

        Log.get().info("Checking which objects are absent in the target repository...");
        // Only ids that the target reports as missing are copied; objects it already has are
        // skipped.
        final Collection<GitObjectId> missingObjects = findMissingObjects(targetRunner, allIds);
        Log.get().info("...done (" + missingObjects.size() + ")");

        Log.get().info("Copying objects...");
        ObjectCopier.copyObjects(sourceRepo, targetRepo, missingObjects, spoolDir);
        Log.get().info("...done");
    }

    @NotNull
    private static Collection<RefUpdate> filterRefs(@NotNull Collection<RefUpdate> refUpdates, @NotNull final Collection<GitObjectId> commitIds, @NotNull final Collection<GitObjectId> tagIds) {
        // Example: an update with old id A and new id B, where B reached commit C but A was zero
        // or led to a tree, becomes (ref, zero, B). An update whose new id is zero or leads to a
        // tree or blob is dropped.
        List<RefUpdate> result = new ArrayList<RefUpdate>();
        for (RefUpdate refUpdate : refUpdates) {
            final GitObjectId newId = refUpdate.getNewId();
            final GitObjectId oldId = refUpdate.getOldId();
            if (!isListed(newId, commitIds, tagIds)) {
                continue;
            }
            if (!isListed(oldId, commitIds, tagIds)) {
                result.add(new RefUpdate(refUpdate.getRef(), GitObjectId.zero(), newId));
            } else {
                result.add(refUpdate);
            }
        }
        return result;
    }

    private static boolean isListed(@NotNull GitObjectId id, @NotNull Collection<GitObjectId> commitIds, @NotNull Collection<GitObjectId> tagIds) {
        // Both lists are searched linearly, so each check is proportional to their sizes.
        return commitIds.contains(id) || tagIds.contains(id);
    }

    @SneakyThrows
    @NotNull
    private static List<GitObjectId> listRevCommits(@NotNull GitRunner sourceRunner, @NotNull Collection<RefUpdate> updates) {
        // One rev-list argument per line: "old..new" for commits reachable from new but not from
        // old, or just "new" when old is zero. Example: updates (a1, b2) and (zero, c3) give
        // "a1..b2\nc3\n". Git peels tag ids to their commits.
        final StringBuilder spec = new StringBuilder();
        for (RefUpdate update : updates) {
            final GitObjectId oldId = update.getOldId();
            final GitObjectId newId = update.getNewId();
            if (!oldId.equals(GitObjectId.zero())) {
                spec.append(oldId);
                spec.append("..");
            }
            spec.append(newId);
            spec.append('\n');
        }

        try {
            final String specString = spec.toString();

            final byte[] inputBytes = specString.getBytes("UTF-8");

            final InputStream input = new ByteArrayInputStream(inputBytes);

            final byte[] objectBytes = sourceRunner.execute(Arrays.asList("rev-list", "--stdin"),
                                                      null,
                                                      input);

            final String objectString = new String(objectBytes, "UTF-8");

            // rev-list prints one commit id per line; blank lines, including the one after the
            // final newline, are skipped.
            final String[] lines = objectString.split("\n");
            final List<GitObjectId> commitIds = new ArrayList<GitObjectId>(lines.length);

            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                commitIds.add(GitObjectId.parse(line));
            }

            return commitIds;

        } catch (UnsupportedEncodingException ex) {
            throw Errors.wrap(ex);
        } catch (GitCommandException ex) {
            throw Errors.wrap(ex);
        } catch (GitKitException ex) {
            throw Errors.wrap(ex);
        }
    }

    @SneakyThrows
    private static void collectReachable(@NotNull GitRepository repo,
                                         @NotNull Collection<RefUpdate> updates,
                                         @NotNull final Collection<GitObjectId> commitIds,
                                         @NotNull final Collection<GitObjectId> commitTagIds,
                                         @NotNull final Collection<GitObjectId> otherTagIds,
                                         @NotNull Collection<GitObjectId> treeIds,
                                         @NotNull Collection<GitObjectId> blobIds) {
        // Tags met on the way to one tip are held here until the type at the end of the chain
        // decides which list receives them.
        final List<GitObjectId> pendingCommitTagIds = new ArrayList<GitObjectId>();
        final RevWalk rw = new RevWalk(repo);
        try {
            for (RefUpdate update : updates) {
                final GitObjectId oldId = update.getOldId();
                final GitObjectId newId = update.getNewId();
                // Old and new tips are resolved alike; zero ids, which stand for a missing side of
                // an update, are skipped.
                for (GitObjectId tip : new GitObjectId[] {oldId, newId}) {
                    if (GitObjectId.zero().equals(tip)) {
                        continue;
                    }
                    ObjectId nextId = tip.toObjectId();
                    // Cleared per tip, so tags from one chain are never credited to another.
                    pendingCommitTagIds.clear();
                    // Follow tag chains down to the tagged object
                    while (true) {
                        // Example: tag T1 points to tag T2, which points to commit C. The loop
                        // adds T1 and T2 to the pending list, then adds C to commitIds and T1 and
                        // T2 to commitTagIds.
                        final RevObject object = rw.parseAny(nextId);
                        final int objectType = object.getType();
                        switch (objectType) {
                            case Constants.OBJ_COMMIT:
                                // copy() stores a plain ObjectId that does not depend on the
                                // RevWalk's objects.
                                commitIds.add(GitObjectId.of(nextId.copy()));
                                commitTagIds.addAll(pendingCommitTagIds);
                                break;
                            case Constants.OBJ_TREE:
                                treeIds.add(GitObjectId.of(nextId.copy()));
                                otherTagIds.addAll(pendingCommitTagIds);
                                break;
                            case Constants.OBJ_BLOB:
                                blobIds.add(GitObjectId.of(nextId.copy()));
                                otherTagIds.addAll(pendingCommitTagIds);
                                break;
                            case Constants.OBJ_TAG:
                                pendingCommitTagIds.add(GitObjectId.of(nextId.copy()));
                                break;
                        }
                        if (objectType == Constants.OBJ_TAG) {
                            nextId = ((RevTag) object).getObject();
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (MissingObjectException ex) {
            throw Errors.wrap(ex);
        } catch (IOException ex) {
            throw Errors.wrap(ex);
        } finally {
            // The walk is released on every path, including when a parse throws.
            RevWalkUtil.release(rw);
        }
    }

    @SneakyThrows
    private static void collectTreeAndBlobIds(@NotNull List<GitObjectId> commitIds, @NotNull GitRunner sourceRunner, @NotNull List<GitObjectId> treeIds, @NotNull List<GitObjectId> blobIds) {
        // Commit ids go to diff-tree one per line. -t adds tree entries, --root diffs root commits
        // against an empty tree, -c gives combined output for merges, and --no-commit-id drops the
        // commit header lines.
        final String inputString = joinIds(commitIds);
        final byte[] inputBytes;
        try {
            inputBytes = inputString.getBytes("UTF-8");
            final InputStream input = new ByteArrayInputStream(inputBytes);
            final byte[] resultBytes = sourceRunner.execute(
                    Arrays.asList("diff-tree", "--stdin", "-c", "-t", "--root", "--no-commit-id"),
                    null,
                    input);
            final String resultString = new String(resultBytes, "UTF-8");
            final String[] lines = resultString.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // For a non-merge line ":oldMode newMode oldId newId status<TAB>path", tokens[1]
                // is the new mode and tokens[3] is the new id. A combined line starts with one
                // colon per parent and lists a mode and an id per parent before the result ones.
                int parentCount = 0;
                // A plain diff line has one leading colon; a combined line for a merge of two
                // parents has two.
                while (parentCount < line.length() && line.charAt(parentCount) == ':') {
                    parentCount++;
                }
                // Modes fill tokens 0 to parentCount and ids fill the next parentCount + 1 tokens,
                // with the result last in each group. Example: for "::100644 100644 100644 aaa bbb
                // ccc MM\tf" parentCount is 2, so the mode is tokens[2] and the id is tokens[5],
                // "ccc".
                final String[] tokens = line.split(" ");
                final FileMode fileMode = parseFileMode(tokens[parentCount]);
                // A deleted entry has mode 000000, which maps to FileMode.MISSING with type
                // OBJ_BAD, so deletions are skipped here as well.
                if (fileMode.getObjectType() == Constants.OBJ_BAD || fileMode.equals(FileMode.GITLINK)) {
                    // Submodule entries and unknown modes are skipped
                    continue;
                }
                final GitObjectId id = GitObjectId.parse(tokens[2 * parentCount + 1]);
                // Every kept mode other than a tree, including regular, executable and symlink
                // entries, names a blob.
                if (fileMode.equals(FileMode.TREE)) {
                    treeIds.add(id);
                } else {
                    blobIds.add(id);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw Errors.wrap(ex);
        } catch (GitCommandException ex) {
            throw Errors.wrap(ex);
        } catch (GitKitException ex) {
            throw Errors.wrap(ex);
        }
    }

    /**
     * Parses the "tree <id>" header line of each commit in cat-file --batch output.
     */
    @SneakyThrows
    @NotNull
    private static List<GitObjectId> readRootTreeIds(@NotNull List<GitObjectId> commitIds,
                                           @NotNull GitRunner sourceRunner) {
        final List<GitObjectId> rootTreeIds = new ArrayList<GitObjectId>();
        // The commit ids are hexadecimal ASCII, so the default charset used by getBytes below
        // gives the same bytes as UTF-8.
        final String inputString = joinIds(commitIds);
        Log.get().info("Running 'cat-file --batch'");
        Log.get().info("Feeding " + inputString + " as input");
        InputStream output = null;

        try {
            final InputStream input = new ByteArrayInputStream(inputString.getBytes());
            output = sourceRunner.executeStreaming(Arrays.asList("cat-file", "--batch"), null, input);
            final BufferedInputStream bufferedOutput = new BufferedInputStream(output);
            // cat-file --batch answers each input id in order with a header "<id> <type> <size>",
            // the content and a newline, so one header is read per commit id.
            for (int commitIndex = 0; commitIndex < commitIds.size(); commitIndex++) {
                final String[] tokens = readLine(bufferedOutput).split(" ");
                // A missing id is answered with "<id> missing", which also fails this check.
                if (!"commit".equals(tokens[1])) {
                    throw new GitKitException("The object was expected to be a commit but is " + tokens[1] + " instead");
                }
                final long objectSize = Long.parseLong(tokens[2]);
                Log.get().info("objectSize = " + objectSize);

                long objectSizeRemaining = objectSize;
                // The "tree" header is the first line of a commit's content, so this loop ends
                // after one line for a well-formed commit.
                while (true) {
                    final String line = readLine(bufferedOutput);
                    Log.get().info("Line = '" + line + "'");
                    Log.get().info("Line length = " + line.length());
                    // readLine drops the newline, so one byte of the line stays counted in the
                    // remainder, and that byte covers the newline cat-file writes after the
                    // content. Example: size 230 and a 45-character tree line leave 185, which is
                    // the 184 bytes after the line plus the trailing newline.
                    objectSizeRemaining -= line.length();
                    Log.get().info("objectSizeRemaining = " + objectSizeRemaining);
                    if (line.startsWith("tree ")) {
                        rootTreeIds.add(GitObjectId.parse(line.split(" ")[1]));
                        break;
                    }
                }

                final long bytesRead = drainStream(bufferedOutput, objectSizeRemaining);
                // A shorter read means the stream ended inside an object.
                if (bytesRead < objectSizeRemaining) {
                    throw new GitKitException("Premature end of input: " + bytesRead + " < " + objectSizeRemaining);
                }
            }

        } catch (IOException ex) {
            throw Errors.wrap(ex);
        } catch (GitCommandException ex) {
            throw Errors.wrap(ex);
        } catch (GitKitException ex) {
            throw Errors.wrap(ex);
        } finally {
            // The process output is closed on every path.
            IoUtil.closeQuietly(output);
        }
        return rootTreeIds;
    }

    @SneakyThrows
    private static long drainStream(InputStream stream, long maxBytes) {
        Asserts.assertTrue(maxBytes >= 0);

        long remaining = maxBytes;
        long totalRead = 0;
        final byte[] buf = new byte[64 * 1024]; // The buffer is reused between iterations
        while (remaining != 0 && totalRead < maxBytes) {
            // Each read is capped at the smaller of what remains and the buffer size, so the int
            // cast never overflows.
            final long bytesRead = stream.read(buf, 0, (int) Math.min(remaining, (long) buf.length));
            if (bytesRead < 0) {
                break;
            }
            totalRead += bytesRead;
            remaining -= bytesRead;
        }
        return totalRead;
    }

    @SneakyThrows
    @NotNull
    private static Collection<GitObjectId> findMissingObjects(@NotNull GitRunner targetRunner, @NotNull Collection<GitObjectId> coll) {
        final List<GitObjectId> missingList = new ArrayList<GitObjectId>();
        final String inputString = joinIds(coll);
        Log.get().info("Feeding " + inputString + " as input");
        try {
            // cat-file --batch-check prints "<id> <type> <size>" for each present object and "<id>
            // missing" for each absent one, without content.
            final byte[] resultBytes = targetRunner.execute(
                    Arrays.asList("cat-file", "--batch-check"),
                    null,
                    new ByteArrayInputStream(inputString.getBytes("UTF-8")));
            final String outputString = new String(resultBytes, "UTF-8");
            final String[] outputLines = outputString.split("\n");

            Log.get().info("output lines count = " + outputLines.length);

            for (String outputLine : outputLines) {
                outputLine = outputLine.trim();
                if (outputLine.length() == 0) {
                    continue;
                }
                Log.get().info("output line " + outputLine);
                final String[] tokens = outputLine.split(" ");
                // Only the "missing" lines matter; present objects are ignored.
                if ("missing".equals(tokens[1])) {
                    missingList.add(GitObjectId.parse(tokens[0]));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw Errors.wrap(ex);
        } catch (GitCommandException ex) {
            throw Errors.wrap(ex);
        } catch (GitKitException ex) {
            throw Errors.wrap(ex);
        }
        return missingList;
    }

    @SneakyThrows
    private static void copyObjects(@NotNull Repository sourceRepo,
                                    @NotNull Repository targetRepo,
                                    @NotNull Collection<GitObjectId> objectNames,
                                    @Nullable File spoolDir) {
        final ObjectDatabase sourceDb = sourceRepo.getObjectDatabase();
        final ObjectDatabase targetDb = targetRepo.getObjectDatabase();

        ObjectInserter targetInserter = null;
        try {
            targetInserter = targetDb.newInserter();
            // Git ids hash the type and content, so inserting the same type and bytes must give
            // back the source id, and each insertion checks this.
            for (final GitObjectId objectName : objectNames) {
                Log.get().info("Processing object " + objectName);
                final ObjectLoader objectLoader = sourceDb.open(objectName.toObjectId());
                // Large objects are streamed instead of loaded into a byte array.
                if (objectLoader.isLarge()) {
                    Log.get().info("The object is large");
                    ObjectStream objectStream = objectLoader.openStream();

                    try {
                        assert (spoolDir != null);
                        // The source stream is replaced by one that reads a spooled file, with the
                        // same type and size.
                        objectStream = wrapObjectStream(objectStream, spoolDir);
                        final ObjectId newObjectId = targetInserter.insert(objectLoader.getType(), objectLoader.getSize(), objectStream);
                        Asserts.assertEquals(objectName.toObjectId(), newObjectId);
                    } catch (GitKitException ex) {
                        throw Errors.wrap(ex);
                    } finally {
                        // Closing the wrapped stream also deletes its spool file.
                        objectStream.close();
                    }

                } else {
                    final ObjectId newObjectId = targetInserter.insert(objectLoader.getType(), objectLoader.getBytes());
                    Asserts.assertEquals(objectName.toObjectId(), newObjectId);
                }
                Log.get().info("Done");
            }
        } catch (IOException ex) {
            throw Errors.wrap(ex);
        } finally {
            if (targetInserter != null) {
                // The inserter is closed on every path, including after a failed insertion.
                targetInserter.close();
            }
        }
    }

    @NotNull
    private static String joinIds(@NotNull Collection<GitObjectId> ids) {
        final StringBuilder sb = new StringBuilder();
        for (GitObjectId id : ids) {
            sb.append(id);
            sb.append('\n');
        }
        return sb.toString();
    }

    @NotNull
    private static FileMode parseFileMode(@NotNull String text) {
        // Modes are octal text: "100644" gives REGULAR_FILE, "040000" gives TREE and "160000"
        // gives GITLINK.
        return FileMode.fromBits(Integer.parseInt(text, 8));
    }

    @NotNull
    private static String readLine(@NotNull InputStream stream) throws IOException, Errors {
        final StringBuilder sb = new StringBuilder();
        while (true) {
            final int b;
            b = stream.read();
            if (b < 0) {
                throw Errors.create("Premature end of input while parsing command output");
            }
            final char c = (char) b;
            if (c == '\n') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns true when every update has a zero old id, and also for an empty collection.
     */
    private static boolean hasOnlyRootSources(@NotNull Collection<RefUpdate> refUpdates) {
        for (RefUpdate refUpdate : refUpdates) {
            if (!refUpdate.getOldId().equals(GitObjectId.zero())) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    public static void copyViaFastExport(@NotNull GitRunner sourceRunner,
                                         @NotNull GitRepository sourceRepo,
                                         @NotNull GitRunner targetRunner,
                                         @NotNull GitRepository targetRepo,
                                         @NotNull Collection<RefUpdate> refs,
                                         @Nullable File spoolDir){
        Log.get().info("Collecting object from quarantine using fast-export/fast-import commands.");
        final List<String> commandArgs = new ArrayList<String>();
        commandArgs.add("fast-export");
        // Commits outside the ranges stay parents by id, so imported commits keep their ids.
        commandArgs.add("--reference-excluded-parents");
        // Arguments after the options are revision ranges; if none are added, the method returns
        // without running anything.
        final int optionCount = commandArgs.size();
        for (RefUpdate refUpdate: refs){
            GitObjectId oldId = refUpdate.getOldId();
            GitObjectId newId = refUpdate.getNewId();

            // A zero new id is a ref deletion and needs no objects.
            if (GitObjectId.zero().equals(newId)) {
                continue;
            }

            // A zero old id exports the full history of the new tip. Example: updates (zero, b2)
            // and (a1, c3) give "fast-export --reference-excluded-parents b2 a1..c3".
            if (GitObjectId.zero().equals(oldId)) {
                commandArgs.add(newId.toString());
                continue;
            }

            commandArgs.add(oldId.toString() + ".." + newId.toString());
        }
        // Only deletions: there is nothing to export.
        if (commandArgs.size() == optionCount) {
            return;
        }

        InputStream output = null;
        try {
            // An empty environment map is passed and no standard input is given.
            output = sourceRunner.executeStreaming(commandArgs, Collections.<String,String>emptyMap(), null);
            try{
                assert(spoolDir != null);
                // The whole export is written to a spool file before fast-import starts, so
                // fast-export has finished before the import reads anything.
                output = spoolToPipe(output, spoolDir);

                final List<String> importCommand = new ArrayList<String>();
                importCommand.add("fast-import");
                // fast-import reads the export stream from its standard input.
                targetRunner.execute(importCommand, Collections.<String,String>emptyMap(), output);
            }finally {
                // Closing the spooled stream also deletes its file.
                IoUtil.closeQuietly(output);
            }

        } catch (GitKitException ne) {
            throw Errors.wrap(ne);
        }
    }

    @NotNull
    private static ObjectStream wrapObjectStream(@NotNull ObjectStream objectStream, @NotNull File spoolDir) {
        // Size and type are read before spooling, because spoolToPipe closes the source stream.
        final long objectSize = objectStream.getSize();
        final int objectType = objectStream.getType();
        final InputStream spoolPipe = spoolToPipe(objectStream, spoolDir);
        return new ObjectStream.Filter(objectType, objectSize, spoolPipe);
    }

    @NotNull
    private static InputStream spoolToPipe(@NotNull final InputStream source, @NotNull final File spoolDir) {
        OutputStream spool = null;
        File spoolFile = null;
        boolean copied = false;

        try {
            // Each call gets its own unique file, so separate spools in the same directory do not
            // overwrite each other.
            spoolFile = SVNFileUtil.createUniqueFile(spoolDir, "collect-from-quarantine", "pipe", false);
            spool = IoUtil.openOutputStream(spoolFile, false);
            IoUtil.copy(source, spool);
            // The source is closed only after a full copy. If the copy fails, the spool file is
            // deleted.
            IoUtil.closeQuietly(source);
            copied = true;
        } catch (SVNException e) {
            throw GitKitException.wrap(e);
        } finally {
            IoUtil.closeQuietly(spool);
            if (!copied && spoolFile != null) {
                spoolFile.delete();
            }
        }

        // The spoolFile is deleted automatically when the stream is closed
        try {
            // The file is reopened only after the write stream has been closed in the finally
            // block, so every copied byte is on disk.
            return Files.newInputStream(Paths.get(spoolFile.getAbsolutePath()), StandardOpenOption.DELETE_ON_CLOSE);
        } catch (IOException e) {
            throw GitKitException.wrap(e);
        }
    }

    @SneakyThrows
    public static void verifyTargetObjects(@NotNull final RepositoryProvider repositoryProvider,
                                           @NotNull final RepositoryLocation targetLocation,
                                           @NotNull final List<RefUpdate> refUpdates) {
        // Collect all IDs of objects we expect to exist in the target repository
        final Set<GitObjectId> requiredIds = new HashSet<GitObjectId>();
        for (final RefUpdate refUpdate : refUpdates) {
            final GitObjectId newId = refUpdate.getNewId();
            // A zero new id is a ref deletion, so nothing must exist for it.
            if (!GitObjectId.zero().equals(newId)) {
                requiredIds.add(newId);
            }
        }
        if (requiredIds.isEmpty()) {
            // Nothing to verify, in fact
            return;
        }

        // The repository must already exist. Only the tip objects are checked, not their history,
        // and the first absent one throws a MissingObjectException. try-with-resources closes the
        // repository on every path.
        try (Repository targetRepo = repositoryProvider.openRepository(targetLocation, true)) {
            for (GitObjectId requiredId : requiredIds) {
                if (!targetRepo.hasObject(requiredId.toObjectId())) {
                    throw new MissingObjectException(requiredId.toObjectId(), JGitText.get().unknownObjectType2);
                }
            }
        }
    }
}
