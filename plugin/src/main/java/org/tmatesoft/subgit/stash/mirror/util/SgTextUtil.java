/*
 * Text helpers: formatting exceptions for display, reading a text file in normalised form, and
 * parsing a string as Git config. Subversion-style and SgException messages are reduced to their
 * meaningful text, while other errors get a full stack trace.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Config;
import org.tmatesoft.subgit.stash.mirror.SgException;

public class SgTextUtil {

    /**
     * Both patterns must match the whole message. DOTALL lets the trailing .* take in later lines,
     * so the generic group 2 is the rest of the first line after the "svn: E<digits>:" code.
     */
    private static final Pattern SVN_GENERIC_ERROR_REGEXP = Pattern.compile("^(svn: E[0-9]+:)\\s*([^\n]*).*$", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern SVN_PRE_COMMIT_ERROR_REGEXP = Pattern.compile("^(svn: E[0-9]+:)\\s+(Commit\\sblocked.*)$", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Example: "svn: E123: Path not found\nmore" returns "Path not found". A plain IOException
     * returns its message, then " : ", a newline and the printed stack trace. With a null message,
     * only the stack trace is returned.
     */
    public static String formatErrorMessage(Throwable e) {
        boolean isSubversion = isSubversionErrorMessage(e.getMessage());
        String message = formatErrorMessage(e.getMessage());

        if (isSubversion || e instanceof SgException) {
            return message;
        }
        StringWriter stackTrace = new StringWriter();
        PrintWriter pw = new PrintWriter(stackTrace);
        if (e.getMessage() != null) {
            pw.printf("%s : \n", e.getMessage());
        }
        e.printStackTrace(pw);
        pw.flush();

        return stackTrace.toString();
    }

    public static String formatErrorMessage(String message) {
        // A null message returns the fixed text "NullPointerException" rather than null.
        if (message == null) {
            return "NullPointerException";
        }

        // The pre-commit pattern is tried first because its group 2 keeps the whole blocked-commit
        // text across lines, where the generic one keeps only the first line.
        Matcher preCommit = SVN_PRE_COMMIT_ERROR_REGEXP.matcher(message);
        if (preCommit.matches()) {
            return preCommit.group(2);
        } else {
            Matcher generic = SVN_GENERIC_ERROR_REGEXP.matcher(message);
            if (generic.matches()) {
                return generic.group(2);
            }
        }
        return message;
    }

    private static boolean isSubversionErrorMessage(String message) {
        return message != null && SVN_GENERIC_ERROR_REGEXP.matcher(message).matches();
    }

    public static String loadTextFileContents(File file) throws SgException {
        try {
            // Decodes as UTF-8, turns tabs into four spaces, and converts CRLF before lone CR so
            // that each line break becomes one LF, then trims. A read or decoding failure yields
            // an empty string.
            return new String(GsFileUtil.readFully(file), "UTF-8").replace("\t", "    ").replace("\r\n", "\n").replace("\r", "\n").trim();
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (GsException e) {
            return "";
        }
    }

    /**
     * Parses the text as Git config with no backing repository. Invalid syntax yields null, which
     * callers check.
     */
    public static Config loadGitConfig(String source) {
        try {
            return new BlobBasedConfig(null, source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (ConfigInvalidException e) {
            return null;
        }
    }

}
