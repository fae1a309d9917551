/*
 * Saves the state of an in-progress replace-commit operation to a text file in the repository area
 * and reads it back when constructed. The file has five sections separated by blank lines: old/new
 * commit pairs, visited ids, pending ids, a merge-state line and a head line. The single-argument
 * constructor restores whatever is on disk. The other seeds a fresh state through the superclass
 * and fails if a saved operation already exists. persist calls the superclass and then rewrites
 * the whole file, and abort deletes the directory that load checks first.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class GsReplaceCommitStateRepository extends GsReplaceCommitState
{
    /**
     * Section indexes in the order persist writes them; parse moves to the next value on each
     * blank line, so the values must stay consecutive and in this order.
     */
    private static final byte PARSING_TRANSLATION_TABLE = 0;
    private static final byte PARSING_VISITED = 1;
    private static final byte PARSING_PENDING = 2;
    private static final byte PARSING_MERGE_STATE = 3;
    private static final byte PARSING_HEAD_ID = 4;
    private static final byte PARSING_FINISHED = 5;

    protected final GsRepository repository;
    // Are we restoring an existing replace-commit operation
    // or we are initializing new one
    private final boolean loaded;

    /**
     * Restores a saved operation; when no state file exists, the inherited fields keep whatever
     * the superclass constructor left, and loaded is false.
     */
    public GsReplaceCommitStateRepository(final GsRepository repository) throws GsException
    {
        this.repository = repository;
        try
        {
            loaded = load();
        }
        catch (final IOException e)
        {
            throw GsException.wrap(e);
        }
    }

    /**
     * Starts a new operation: the superclass is seeded first, then load is still run so an
     * existing saved operation can be detected.
     */
    public GsReplaceCommitStateRepository(final GsRepository repository, final GsObjectId oldCommitId, final GsObjectId newCommitId, final Collection<GsObjectId> startPoints) throws GsException
    {
        super(oldCommitId, newCommitId, startPoints);
        this.repository = repository;
        try
        {
            loaded = load();
        }
        catch (IOException e)
        {
            throw GsException.wrap(e);
        }
        // A saved operation on disk blocks a new one; the caller has to continue or abort it
        // first.
        if (loaded)
        {
            throw new GsException("Cannot perform new replace commmit operation: you should continue or abort current replace commit operation");
        }
    }

    @Override
    public void persist() throws GsException
    {
        super.persist();

        // Parent directories are created first because FileWriter cannot create them; FileWriter
        // also truncates, so every persist replaces the whole file.
        final File replaceCommitStateFile = repository.getRepositoryArea().getReplaceCommitStateFile();
        GsFileUtil.mkdirs(replaceCommitStateFile.getParentFile());
        try
        {
            final FileWriter replaceCommitStateWriter = new FileWriter(replaceCommitStateFile);
            try
            {
                persist(replaceCommitStateWriter);
            }
            finally
            {
                // Closing in finally releases the handle even when a write throws, though the file
                // may then be left partly written.
                replaceCommitStateWriter.close();
            }
        }
        catch (final IOException e)
        {
            throw GsException.wrap(e);
        }
    }

    @Override
    public void abort() throws GsException
    {
        super.abort();
        // Removing the whole replace-commit directory makes the next load return false, so a new
        // operation can start.
        GsFileUtil.deleteAll(repository.getRepositoryArea().getReplaceCommitDir());
    }

    /**
     * Each section is followed by one extra newline, which gives the blank line parse uses to
     * advance, even when a section is empty. Example: one pair "a b", no visited ids, pending "p",
     * no merge, detached head "x" gives "a b\n\n\np\n\nstate=ok\n\nid x\n\n". The two consecutive
     * blank lines step parse past the empty visited section.
     */
    private void persist(final Writer writer) throws IOException
    {
        persistTranslationTable(writer);
        writer.write('\n');
        persistVisited(writer);
        writer.write('\n');
        persistPending(writer);
        writer.write('\n');
        persistMergeState(writer);
        writer.write('\n');
        persistHead(writer);
        writer.write('\n');
    }

    private void persistTranslationTable(final Writer writer) throws IOException
    {
        // Lines come out in the map's key iteration order; parse adds them back one by one, so
        // order is not needed to restore the table.
        for (final GsObjectId oldCommitId : translationTable.keySet())
        {
            final GsObjectId newCommitId = translationTable.get(oldCommitId);
            writer.write(oldCommitId.toString());
            writer.write(' ');
            writer.write(newCommitId.toString());
            writer.write('\n');
        }
    }

    private void persistVisited(final Writer writer) throws IOException
    {
        for (final GsObjectId commitId : visited)
        {
            writer.write(commitId.toString());
            writer.write('\n');
        }
    }

    private void persistPending(final Writer writer) throws IOException
    {
        for (final GsObjectId pendingCommit : pendingCommits)
        {
            writer.write(pendingCommit.toString());
            writer.write('\n');
        }
    }

    private void persistMergeState(final Writer writer) throws IOException
    {
        // parseMergeState treats any value other than exactly "merge" as false, so "state=ok"
        // restores false.
        if (mergeState)
        {
            writer.write("state=merge");
        }
        else
        {
            writer.write("state=ok");
        }
        writer.write('\n');
    }

    /**
     * The head line is "symbolic <ref name>", "id <object id>", or the zero id when refData is
     * null; parseHead maps each form back. refData that is neither a ref nor an id throws instead
     * of writing a line.
     */
    private void persistHead(final Writer writer) throws IOException
    {
        if (refData != null)
        {
            if (refData.isRef())
            {
                writer.write("symbolic ");
                writer.write(refData.getRef().getName());
            }
            else if (refData.isObjectId())
            {
                writer.write("id ");
                writer.write(refData.getObjectId().toString());
            }
            else
            {
                throw new UnsupportedOperationException();
            }
        }
        else
        {
            writer.write(GsObjectId.zeroId().toString());
        }
        writer.write('\n');
    }

    /**
     * Returns false when either the directory or the state file is missing, and true once the file
     * has been parsed, even if the file is empty.
     */
    private boolean load() throws IOException, GsFormatException
    {
        final GsRepositoryArea repositoryArea = repository.getRepositoryArea();
        final File replaceCommitDir = repositoryArea.getReplaceCommitDir();
        if (!replaceCommitDir.exists())
        {
            return false;
        }
        final File replaceCommitStateFile = repositoryArea.getReplaceCommitStateFile();
        if (!replaceCommitStateFile.exists())
        {
            return false;
        }
        else
        {
            final FileReader replaceCommitStateReader = new FileReader(replaceCommitStateFile);
            try
            {
                final BufferedReader reader = new BufferedReader(replaceCommitStateReader);
                try
                {
                    parse(reader);
                }
                finally
                {
                    GsFileUtil.close(reader);
                }
            }
            finally
            {
                GsFileUtil.close(replaceCommitStateReader);
            }
        }
        return true;
    }

    /**
     * Line-driven state machine: non-blank lines go to the current section's parser and blank
     * lines advance the section. End of file in any section ends parsing without error, and any
     * non-blank line after the head section stops parsing.
     */
    private void parse(final BufferedReader reader) throws IOException, GsFormatException
    {
        byte parsingState = PARSING_TRANSLATION_TABLE;
        while (true)
        {
            final String line = reader.readLine();
            if (line == null)
            {
                return;
            }
            if (line.length() == 0)
            {
                // Consecutive blank lines skip sections, which is how empty sections written by
                // persist are read back.
                parsingState++;
                continue;
            }
            switch (parsingState)
            {
                case PARSING_TRANSLATION_TABLE:
                    parseTranslationTable(line);
                    break;
                case PARSING_VISITED:
                    parseVisited(line);
                    break;
                case PARSING_PENDING:
                    parsePending(line);
                    break;
                case PARSING_MERGE_STATE:
                    parseMergeState(line);
                    break;
                case PARSING_HEAD_ID:
                    parseHead(line);
                    break;
                case PARSING_FINISHED:
                default:
                    return;
            }
        }
    }

    private void parseHead(final String line) throws GsFormatException
    {
        if (line.startsWith("symbolic "))
        {
            // Everything after the "symbolic " prefix is taken as the ref name.
            final GsRef ref = GsRef.forName(line.substring("symbolic ".length()));
            refData = new GsRefData(ref);
        }
        else if (line.startsWith("id "))
        {
            final GsObjectId objectId = new GsObjectId(line.substring("id ".length()));
            refData = new GsRefData(objectId);
        }
        else if (line.equals(GsObjectId.zeroId().toString()))
        {
            refData = null;
        }
        else
        {
            throw new GsFormatException("Bad line " + line + " in " + repository.getRepositoryArea().getReplaceCommitStateFile());
        }
    }

    private void parseTranslationTable(final String line) throws GsFormatException
    {
        // The split is at the first space only, so everything after it forms the new commit id.
        final int delimiterPos = line.indexOf(' ');
        if (delimiterPos == -1)
        {
            throw new GsFormatException("Bad line " + line + " in " + repository.getRepositoryArea().getReplaceCommitStateFile());
        }
        final String oldCommit = line.substring(0, delimiterPos);
        final String newCommit = line.substring(delimiterPos + 1);
        translationTable.put(GsObjectId.fromString(oldCommit), GsObjectId.fromString(newCommit));
    }

    private void parseVisited(final String line) throws GsFormatException
    {
        visited.add(GsObjectId.fromString(line));
    }

    private void parsePending(final String line) throws GsFormatException
    {
        pendingCommits.add(GsObjectId.fromString(line));
    }

    private void parseMergeState(final String line) throws GsFormatException
    {
        if (!line.startsWith("state="))
        {
            throw new GsFormatException("Bad line " + line + " in " + repository.getRepositoryArea().getReplaceCommitStateFile());
        }
        // Only the exact value "merge" sets the flag; any other value after "state=" reads as
        // false.
        mergeState = line.substring("state=".length()).equals("merge");
    }
}
