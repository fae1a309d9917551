/*
 * Holds the ordered, parsed lines of one ignore or attributes file together with the directory
 * path that file belongs to, and turns them back into text or bytes. Both output forms write every
 * line followed by '\n', including the last one, so an empty config produces empty output.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Generic for .gitignore and .gitattributes files. .gitignore or .gitattributes file may consist of several lines (rules)
 *
 * @see GsGitIgnore
 */
public abstract class GsConfigAbstract {

    protected final List<GsLineAbstract> lines = new ArrayList<>();

    protected final String path;

    protected GsConfigAbstract(@NotNull final String path) {
        this.path = path;
    }

    /**
     * The no-arg form uses the empty path.
     */
    protected GsConfigAbstract() {
        this("");
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        for (final GsLineAbstract line : lines) {
            stringBuilder.append(line);
            stringBuilder.append('\n');
        }

        return stringBuilder.toString();
    }

    public byte[] toByteArray(final IGsPathEncoder encoder) throws GsException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (final GsLineAbstract line : lines) {
            try {
                // Each line does its own encoding; an IOException is wrapped as GsException and
                // stops output at the first failing line.
                stream.write(line.toByteArray(encoder));
            } catch (IOException e) {
                throw GsException.wrap(e);
            }
            stream.write('\n');
        }

        return stream.toByteArray();
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public List<GsLineAbstract> getLines() {
        // Returns the live list, which executeQueryForConfig iterates directly.
        return lines;
    }

    public void addLine(final GsLineAbstract line) {
        lines.add(line);
    }
}
