/*
 * Reads, writes and compares the repository format number kept on the first line of a format file.
 * A missing file reads as format 0, and writing format 0 deletes the file, so the two operations
 * agree on that case. Support is judged by equality with a static supported format, which
 * setSupportedFormat can replace at runtime.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsRepositoryFormat implements Comparable<TsRepositoryFormat> {

    /**
     * Not final: replacing it through setSupportedFormat changes the result of isSupported for
     * every instance, existing ones included.
     */
    public static TsRepositoryFormat SUPPORTED_FORMAT = TsVersion.getInstance().getRepositoryFormatValue();

    private final int formatNumber;

    public static void setSupportedFormat(@NotNull TsRepositoryFormat supportedFormat) {
        SUPPORTED_FORMAT = supportedFormat;
    }

    @NotNull
    public static TsRepositoryFormat readFrom(@NotNull File formatFile) throws TsException {
        try {
            // A path that is not a regular file, whether missing or a directory, reads as format 0
            // rather than failing.
            if (!formatFile.isFile()) {
                return new TsRepositoryFormat(0);
            }

            final byte[] formatFileContents = GsFileUtil.readFully(formatFile);
            // The bytes are decoded with the platform default charset.
            final String formatFileContentsString = new String(formatFileContents);
            final String firstLine = getFirstLine(formatFileContentsString);
            // A file holding only newlines splits to an empty array, so there is no first line and
            // the read fails here. Any text after the first line is ignored.
            if (firstLine == null) {
                throw createUnableToReadRepositoryFormatException(null, formatFile);
            }

            // Trimming lets "7\r\n" or " 7 " parse as 7. A non-numeric first line throws
            // NumberFormatException, which is reported with the same message as other read
            // failures.
            final int format = Integer.parseInt(firstLine.trim());
            return new TsRepositoryFormat(format);
        } catch (GsException e) {
            throw createUnableToReadRepositoryFormatException(e, formatFile);
        } catch (NumberFormatException e) {
            throw createUnableToReadRepositoryFormatException(e, formatFile);
        }
    }

    public TsRepositoryFormat(int formatNumber) {
        this.formatNumber = formatNumber;
    }

    public int getFormatNumber() {
        return formatNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsRepositoryFormat that = (TsRepositoryFormat) o;

        if (formatNumber != that.formatNumber) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return formatNumber;
    }

    @Override
    public String toString() {
        return String.valueOf(formatNumber);
    }

    public void writeTo(@NotNull File formatFile) throws TsException {
        // Format 0 is stored as the absence of the file.
        if (formatNumber == 0) {
            try {
                GsFileUtil.deleteFile(formatFile);
            } catch (GsException e) {
                throw TsException.wrap(e);
            }
            return;
        }

        // The parent directories are created first, so the write succeeds even when the file's
        // directory does not exist yet.
        GsFileUtil.mkdirs(formatFile.getParentFile());

        try {
            // The number is written followed by a newline: for example, 5 becomes "5\n", which
            // readFrom reads back as 5.
            String formatNumberString = String.valueOf(getFormatNumber()) + "\n";
            GsFileUtil.writeFileContents(formatFile, formatNumberString.getBytes());
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    @Override
    public int compareTo(@Nullable TsRepositoryFormat o) {
        // Any instance orders after null.
        if (o == null) {
            return 1;
        }

        // The sign of the difference gives the order; for example, 5 compared with 3 yields 2.
        return formatNumber - o.formatNumber;
    }

    public boolean isSupported() {
        return SUPPORTED_FORMAT.equals(this);
    }

    /**
     * Returns false for every argument, so no format is reported as upgradable.
     */
    public boolean canBeUpgradedTo(@NotNull final TsRepositoryFormat otherRepositoryFormat) {
        return false;
    }

    @Nullable
    private static String getFirstLine(@NotNull String formatFileContentsString) {
        final String[] lines = formatFileContentsString.split("\n");
        if (lines == null || lines.length == 0) {
            return null;
        }

        return lines[0];
    }

    @NotNull
    private static TsException createUnableToReadRepositoryFormatException(@Nullable Throwable cause, @NotNull File formatFile) {
        // A cause is attached when one exists. A missing first line has none, so a plain exception
        // is created for it.
        final String message = String.format("Unable to read repository format file '%s': it's content should be a single number.", formatFile);
        if (cause == null) {
            return TsException.create(message);
        }

        return TsException.wrap(cause, message);
    }

}
