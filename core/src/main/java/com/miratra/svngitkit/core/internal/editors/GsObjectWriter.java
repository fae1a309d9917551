/*
 * Wraps one JGit ObjectInserter, taken from the repository at construction, to store blobs,
 * canonical tree bytes, commits and tags as git objects and return their ids. Each write method
 * inserts, flushes the inserter and closes it in a finally block, even when the insert throws.
 * hashBlob and hashObject compute the id an object would get without storing it, and also close
 * the inserter.
 */
package com.miratra.svngitkit.core.internal.editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;

import com.miratra.svngitkit.core.exceptions.GsException;

/**
 * Writes objects into a {@link Repository}.
 */
public class GsObjectWriter
{
	/**
	 * Shared by every method below; each call closes it on the way out.
	 */
	private final ObjectInserter inserter;

	/**
	 * Only the message of a creation failure is kept in the GsException; the original cause is
	 * not attached.
	 */
	public GsObjectWriter(Repository repository) throws GsException
	{
		try
		{
			inserter = repository.newObjectInserter();
		}
		catch (Exception e)
		{
			throw new GsException(e.getMessage());
		}
	}

	public ObjectId writeBlob(byte[] data) throws IOException
	{
		try
		{
			final ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, data);
			inserter.flush();
			return objectId;
		}
		finally
		{
			inserter.close();
		}
	}

	public ObjectId writeBlob(File file) throws IOException
	{
		final InputStream inputStream = new FileInputStream(file);
		try
		{
			// The file's current length is given as the blob size, and the inserter reads that
			// many bytes from the stream.
			return writeBlob(file.length(), inputStream);
		}
		finally
		{
			// Closed here because this method opened the stream; the two-argument writeBlob leaves
			// its caller's stream open.
			inputStream.close();
		}
	}

	public ObjectId writeBlob(long length, InputStream inputStream) throws IOException
	{
		try
		{
			final ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, length, inputStream);
			inserter.flush();
			return objectId;
		}
		finally
		{
			inserter.close();
		}
	}

	/**
	 * The bytes must already be a tree in git's canonical binary form; they are stored as given.
	 */
	public ObjectId writeCanonicalTree(byte[] data) throws IOException
	{
		try
		{
			final ObjectId objectId = inserter.insert(Constants.OBJ_TREE, data);
			inserter.flush();
			return objectId;
		}
		finally
		{
			inserter.close();
		}
	}

	public ObjectId writeCommit(CommitBuilder commitBuilder) throws IOException
	{
		try
		{
			final ObjectId objectId = inserter.insert(commitBuilder);
			inserter.flush();
			return objectId;
		}
		finally
		{
			inserter.close();
		}
	}

	public ObjectId writeTag(TagBuilder tagBuilder) throws IOException
	{
		try
		{
			final ObjectId objectId = inserter.insert(tagBuilder);
			inserter.flush();
			return objectId;
		}
		finally
		{
			inserter.close();
		}
	}

	public ObjectId hashBlob(long length, InputStream inputStream) throws IOException
	{
		return hashObject(Constants.OBJ_BLOB, length, inputStream);
	}

	public ObjectId hashObject(int type, long length, InputStream inputStream) throws IOException
	{
		try
		{
			// idFor hashes the object header with the length bytes read from the stream; nothing
			// is written.
			return inserter.idFor(type, length, inputStream);
		}
		finally
		{
			inserter.close();
		}
	}
}
