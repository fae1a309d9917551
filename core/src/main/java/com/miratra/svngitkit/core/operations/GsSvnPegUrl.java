/*
 * Pairs an SVN URL with a peg revision, where -1 stands for head as created by createHead.
 * Equality and hashing cover both fields, so the same URL at head and at a numbered revision are
 * different values.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnPegUrl
{
    public static GsSvnPegUrl createHead(@NotNull final GsSvnUrl url)
    {
        return new GsSvnPegUrl(url, -1);
    }

    public static GsSvnPegUrl createRevision(@NotNull final GsSvnUrl url, final long revision)
    {
        return new GsSvnPegUrl(url, revision);
    }

    private final GsSvnUrl url;
    private final long revision;

    private GsSvnPegUrl(@NotNull final GsSvnUrl url, final long revision)
    {
        this.url = url;
        this.revision = revision;
    }

    @Nullable
    public GsSvnPegUrl getParent() throws GsFormatException
    {
        final GsSvnUrl parent = url.getParent();
        return parent != null ? new GsSvnPegUrl(parent, revision) : null;
    }

    @NotNull
    public GsSvnUrl url()
    {
        return url;
    }

    public long rev()
    {
        return revision;
    }

    @Override
    public String toString()
    {
        // Head prints as the bare URL, and any other revision is appended after "@", for example
        // ".../trunk@42".
        if (revision == -1)
        {
            return url.toString();
        }
        return url + "@" + revision;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final GsSvnPegUrl that = (GsSvnPegUrl) o;

        if (revision != that.revision)
        {
            return false;
        }
        if (!url.equals(that.url))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = url.hashCode();
        // Folds the 64-bit revision into 32 bits by XOR-ing its high and low halves before
        // combining it with the URL hash.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }
}
