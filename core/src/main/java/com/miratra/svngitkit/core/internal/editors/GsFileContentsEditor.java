/*
 * Builds one file's new contents from a Subversion editor drive and stores them in the tree state.
 * addFile or openFile picks the base stream: empty for a plain add, a copy source loaded at a
 * given revision, or the tree's current entry. The text delta calls route windows through
 * SVNDeltaProcessor into a GsFileContentsBuffer. closeFile then checks MD5 checksums and writes
 * either the buffered bytes or, for unchanged contents with a known blob, only the blob id.
 * Per-file fields are reset on each add or open, so calls must run in the order add or open,
 * optional delta calls, close.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsChecksumException;
import com.miratra.svngitkit.core.exceptions.GsConsistencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsDebugLogStream;
import com.miratra.svngitkit.core.internal.GsFileContentsBuffer;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.GsReceivedCounter;
import com.miratra.svngitkit.core.operations.IGsProgress;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsFileContentsEditor extends GsAbstractEditor {

    /**
     * System property naming a single path, with or without a leading slash, whose add, open,
     * close, property changes and delta output are logged.
     */
    private static final String SVNGITKIT_DEBUG_DUMP_FILE = "svngitkit.debug.dump.file";

    private final IGsTreeState tree;
    private final GsRepository repository;
    private final GsSvnRemote remote;
    private final SVNDeltaProcessor svnDeltaProcessor;

    private final boolean processExternals;
    private final boolean processEols;
    private final boolean processOtherProperties;
    private final boolean processIgnores;

    private final IGsProgress progress;
    private final GsReceivedCounter receivedCounter;

    private GsInputStreamInfo inputStreamInfo;
    private GsFileContentsBuffer outputStream;
    /**
     * Set true by every add and by applyTextDelta, false by open; read only through
     * isContentsModified together with fileContentsCopiedOnly.
     */
    private boolean fileContentsModified;
    private boolean fileContentsCopiedOnly;
    private boolean skipFile;
    /**
     * Filled by textDeltaEnd, or by closeFile when the base was copied unchanged into the buffer;
     * compared against the server's final checksum.
     */
    private String checksumAfterChange;
    /**
     * Base checksum passed to applyTextDelta; reset to null on each add or open, so files without
     * a delta skip the base check.
     */
    private String expectedChecksumBeforeChange;
    private long targetRevision;
    private String checksumBeforeChange;

    public GsFileContentsEditor(IGsTreeState tree, GsRepository repository, GsSvnRemote remote, IGsProgress progress, GsReceivedCounter receivedCounter, boolean processIgnores, boolean processExternals, boolean processEols, boolean processOtherProperties) {
        this.tree = tree;
        this.repository = repository;
        this.remote = remote;
        this.progress = progress;
        this.receivedCounter = receivedCounter;
        this.processIgnores = processIgnores;
        this.processExternals = processExternals;
        this.processEols = processEols;
        this.processOtherProperties = processOtherProperties;
        svnDeltaProcessor = new SVNDeltaProcessor();

        checksumAfterChange = null;
        expectedChecksumBeforeChange = null;
    }

    @Override
    public void targetRevision(long revision) throws SVNException, GsException, IOException {
        targetRevision = revision;
    }

    @Override
    public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
        expectedChecksumBeforeChange = null;
        checksumBeforeChange = null;
        // A non-null copy source makes that source's contents the base; otherwise the base is the
        // empty DUMMY_IN stream.
        if (!isCopied(copyFromPath)) {
            inputStreamInfo = createEmptyStreamBeforeChange();
            fileContentsCopiedOnly = false;
        } else {
            copyFromPath = GsAssert.assertNotNull(copyFromPath);
            inputStreamInfo = createInputStreamBeforeChange(
                    GsPathUtil.getName(path),
                    copyFromPath,
                    copyFromRevision
            );
            // Marks a copy that no delta has touched yet, so closeFile can reuse the source's blob
            // or copy its bytes unchanged.
            fileContentsCopiedOnly = true;
        }
        outputStream = new GsFileContentsBuffer();
        fileContentsModified = true;
        logFileAdded(path, copyFromPath, copyFromRevision);
        receivedCounter.increaseOverallFileCount();
        skipFile = false;
    }

    @Override
    public void openFile(@NotNull String path, long revision) throws SVNException, GsException, IOException {
        expectedChecksumBeforeChange = null;
        checksumBeforeChange = null;
        GsObjectId initialObjectId = tree.getId();
        // A null id means there is no current object for this path, so the whole file is skipped;
        // closeFile then returns at once and property or delta calls fail their assertions.
        skipFile = initialObjectId == null;
        if (skipFile) {
            return;
        }
        inputStreamInfo = createInputStreamBeforeChange();
        outputStream = new GsFileContentsBuffer();
        // An opened file stays unmodified unless applyTextDelta runs.
        fileContentsModified = false;
        fileContentsCopiedOnly = false;
        logFileOpened(path);
        receivedCounter.increaseOverallFileCount();
    }

    @Override
    public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException, GsException, IOException {
        if (skipFile) {
            return;
        }
        logFileClosed(path, textChecksum);
        try {
            // Three outcomes: modified contents use the delta output, unchanged contents with a
            // blob reuse its id without reading, and unchanged contents without a blob copy the
            // base into the buffer; for example, a copy add with no delta whose source has a blob
            // writes only that id.
            boolean performBlobIdCopyOptimization = !isContentsModified() && inputStreamInfo.hasCorrespondingBlob();
            boolean performInputToOutputCopy = !isContentsModified() && !performBlobIdCopyOptimization;
            if (performInputToOutputCopy) {
                // Reading through the checksum stream computes the base MD5, which then serves as
                // both the before and after checksum.
                GsFileUtil.copy(inputStreamInfo.getOrCreateChecksumInputStream(), outputStream);
            }

            // Both are closed before the digest and size are read, so the MD5 is final and the
            // buffer holds all bytes.
            GsFileUtil.close(inputStreamInfo);
            GsFileUtil.close(outputStream);

            checksumBeforeChange = inputStreamInfo.getMd5Digest();
            if (performInputToOutputCopy) {
                checksumAfterChange = checksumBeforeChange;
            }

            if (performBlobIdCopyOptimization) {
                GsAssert.getLogger().debug("successfully received '" + path + "'");
                GsObjectId blobId = GsAssert.assertNotNull(inputStreamInfo.getBlobId());
                writeBlobId(blobId);
            } else {
                // Checksums are verified only when bytes were produced or copied, not when an
                // existing blob id is reused.
                checkChecksums(path, textChecksum);
                GsAssert.getLogger().debug("successfully received '" + path + "' with size=" + outputStream.getSize());
                writeFileContents(outputStream);
            }
            updateProgressAndBytesCounter(path);

        } finally {
            // The buffer is disposed on every path, including checksum failures, so a temporary
            // buffer is not left behind. The input is closed here too for the same reason.
            GsFileUtil.close(inputStreamInfo);
            // Cleared so a later dispose does not close the input again.
            inputStreamInfo = null;
            outputStream.dispose();
        }
    }

    @Override
    public void changeFileProperty(@NotNull String path, @NotNull String propertyName, SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
        logPropertyChange(path, propertyName, propertyValue);
        // Property values are only logged here; nothing is written to the tree.
        GsAssert.assertTrue(!skipFile);
    }

    @Override
    public void applyTextDelta(@NotNull String path, String baseChecksum) throws SVNException, GsException, IOException {
        GsAssert.assertTrue(!skipFile);
        // Kept so checkChecksums can compare it with the MD5 of the base as it is consumed by the
        // delta.
        expectedChecksumBeforeChange = baseChecksum;
        // The base is read through the checksum stream so its MD5 builds up while the processor
        // applies windows; the true flag makes the processor compute the MD5 of the output
        // returned by textDeltaEnd.
        svnDeltaProcessor.applyTextDelta(inputStreamInfo.getOrCreateChecksumInputStream(), createOutputStream(outputStream, path, targetRevision), true);
        fileContentsModified = true;
        // A delta over a copy means the contents differ from the source, so blob reuse is ruled
        // out.
        fileContentsCopiedOnly = false;
    }

    @Override
    public void textDeltaEnd(@NotNull String path) throws SVNException, GsException, IOException {
        GsAssert.assertTrue(!skipFile);
        checksumAfterChange = svnDeltaProcessor.textDeltaEnd();
    }

    @Override
    public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
        GsAssert.assertTrue(!skipFile);
        // The returned stream receives the window's new data; progress counts the bytes buffered
        // so far.
        OutputStream ret = svnDeltaProcessor.textDeltaChunk(diffWindow);
        updateProgress(path);
        return ret;
    }

    @Override
    public void dispose() throws GsException {
        // Null checks let dispose run before any file was opened and after closeFile has released
        // the input.
        if (inputStreamInfo != null) {
            GsFileUtil.close(inputStreamInfo);
            inputStreamInfo = null;
        }
        if (outputStream != null) {
            outputStream.dispose();
            outputStream = null;
        }
    }

    private void logFileAdded(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
        if (!shouldLog(path)) {
            return;
        }
        GsAssert.getLogger().info("Added " + path +
                (
                        copyFromPath != null ? ", copy-from-path=" + copyFromPath + ", copy-from-revision=" + copyFromRevision : ""
                )
        );
    }

    private void logFileOpened(@NotNull String path) {
        if (!shouldLog(path)) {
            return;
        }
        GsAssert.getLogger().info("Opened " + path);
    }

    private void logFileClosed(@NotNull String path, @Nullable String textChecksum) {
        if (!shouldLog(path)) {
            return;
        }
        GsAssert.getLogger().info("Closed " + path + ", expectedChecksum=" + textChecksum);
    }

    private void logPropertyChange(@NotNull String path, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) {
        if (!shouldLog(path)) {
            return;
        }
        if (!GsPropertiesManager.isLogged(propertyName)) {
            return;
        }
        if (propertyValue == null) {
            GsAssert.getLogger().info("Property " + propertyName + " is removed from " + path + " near r" + targetRevision);
        } else if (propertyValue.isString()) {
            GsAssert.getLogger().info("Property " + propertyName + " is set to \"" + propertyValue.getString() + "\" on " + path + " near r" + targetRevision);
        } else if (propertyValue.isBinary()) {
            GsAssert.getLogger().info("Property " + propertyName + " is set to some binary value on " + path + " near r" + targetRevision);
        }
    }

    /**
     * Only the debug path gets the logging wrapper; every other path writes straight into the
     * buffer.
     */
    @NotNull
    private OutputStream createOutputStream(@NotNull OutputStream outputStream, @NotNull String path, long targetRevision) {
        if (!shouldLog(path)) {
            return outputStream;
        }
        return new GsDebugLogStream(outputStream, path, targetRevision, GsAssert.getLogger());
    }

    private boolean shouldLog(@NotNull String path) {
        String debugPath = getDebugPath();
        return debugPath != null && debugPath.equals(path);
    }

    @Nullable
    private String getDebugPath() {
        String debugPath = System.getProperty(SVNGITKIT_DEBUG_DUMP_FILE);
        if (debugPath == null) {
            return null;
        }
        // Stripping the slash lets "/trunk/a.txt" match the editor path "trunk/a.txt".
        if (debugPath.startsWith("/")) {
            return GsPathUtil.removeLeadingSlash(debugPath);
        }
        return debugPath;
    }

    private boolean isCopied(String copyFromPath) {
        return copyFromPath != null;
    }

    /**
     * For modified contents the server's final checksum must match the output MD5 and the base
     * checksum must match the base MD5; for unchanged contents the final checksum must equal the
     * base MD5, since the bytes were copied as is.
     */
    private void checkChecksums(String path, String textChecksum) throws GsException {
        if (isContentsModified()) {
            checkChecksum(path, textChecksum, checksumAfterChange);
            checkChecksum(path, expectedChecksumBeforeChange, checksumBeforeChange);
        } else {
            checkChecksum(path, textChecksum, checksumBeforeChange);
        }
    }

    private void writeFileContents(@NotNull GsFileContentsBuffer outputStream) throws IOException, GsException {
        long size = outputStream.getSize();
        // In-memory contents are written from the byte array, sized by the buffer length; spilled
        // contents are streamed back and the stream is always closed.
        if (outputStream.isInMemory()) {
            final byte[] contents = outputStream.getBytes();
            writeFileContents(contents, (int)size);
        } else {
            InputStream blobStream = outputStream.getInputStream(false);
            try {
                writeFileContents(blobStream, size);
            } finally {
                GsFileUtil.close(blobStream);
            }
        }
    }

    /**
     * Points the tree entry at an existing blob instead of rewriting identical bytes.
     */
    private void writeBlobId(@NotNull GsObjectId blobId) throws IOException, GsException {
        tree.setId(blobId);
        tree.fireContentsChanged();
    }


    private void writeFileContents(byte[] contents, int size) throws IOException, GsException {
        tree.writeFile(contents, 0, size);
        tree.fireContentsChanged();
    }

    private void writeFileContents(InputStream blobStream, long size) throws IOException, GsException {
        tree.writeFile(blobStream, size);
        tree.fireContentsChanged();
    }

    private void updateProgressAndBytesCounter(@NotNull String path) {
        updateProgress(path);
        // The file's size joins the overall total only once the file is complete; before that,
        // updateProgress adds it only for display.
        receivedCounter.increaseOverallSizeBy(outputStream.getSize());
    }

    private void updateProgress(String path) {
        // For example, 1000 bytes from earlier files plus 200 buffered now reports 1200.
        long overallSize = receivedCounter.getOverallSizePlus(outputStream.getSize());
        progress.setProgressText(targetRevision, path, true, GsProgressMessage.FETCH_APPLY_DELTA, overallSize);
    }

    private boolean isContentsModified() {
        // Copy-only adds count as unmodified even though fileContentsModified is true for them.
        return !fileContentsCopiedOnly && fileContentsModified;
    }

    @NotNull
    private GsInputStreamInfo createInputStreamBeforeChange(String name, @NotNull String copyFromPath, long copyFromRevision) throws GsException {
        // A new svn layer with the same processing flags reads the copy source independently of
        // the tree being built.
        final GsSvnLayer svnLayer = new GsSvnLayer(
            repository,
            remote,
            processIgnores,
            processExternals,
            processEols,
            processOtherProperties
        );
        final String copyFromParent = GsPathUtil.getParent(copyFromPath);
        // The source's parent directory is loaded at copyFromRevision, and the entry is selected
        // by name; for "branches/x/a.txt" that loads "branches/x" and selects "a.txt".
        final IGsTreeWalkIterator iterator = svnLayer.loadDir(null, -1, copyFromParent, copyFromRevision);
        iterator.select(GsPathUtil.getName(copyFromPath));
        final IGsTreeWalkElement element = iterator.get();
        final GsInputStreamInfo inputStreamInfo = iterator.openInputStream();
        // The source element is renamed to the target's name and installed in the tree, so its
        // metadata carries over to the added file.
        element.setName(name);
        tree.setElement(element);
        // Selection is cleared only after the input stream has been opened.
        iterator.select(null);
        return inputStreamInfo;
    }

    private GsInputStreamInfo createInputStreamBeforeChange() throws GsException, IOException {
        return tree.openInputStream();
    }

    private GsInputStreamInfo createEmptyStreamBeforeChange() throws GsException {
        return GsInputStreamInfo.DUMMY_IN;
    }

    private void checkChecksum(@NotNull String path, @Nullable String expectedChecksum, @NotNull String checksum) throws GsException {
        // A null or empty expected checksum skips the check; a mismatch is raised as a checksum
        // error wrapped in a consistency exception of kind MAYBE_ISSUE4129.
        if (expectedChecksum != null && expectedChecksum.length() > 0 && !expectedChecksum.equals(checksum)) {
            throw GsConsistencyException.wrap(
                GsConsistencyException.InconsistencyKind.MAYBE_ISSUE4129,
                new GsChecksumException("Checksum mismatch in " + path + ": expected " + expectedChecksum + " but found " + checksum)
            );
        }
    }
}
