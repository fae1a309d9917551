/*
 * Serves Subversion credentials from user name and password pairs read from a text file, each
 * paired with an optional client certificate from a certificate provider. loadFromFile parses the
 * file once. Each later request scans the list in file order and, if a password is found, builds a
 * fixed-credential manager. A null user name, a user with no line, or a line with no password
 * yields no manager.
 */
package org.tmatesoft.translator.repository.auth;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.translator.util.TsException;

/**
 * Reads authentication credentials from plain text file. TXT file has line structure:
 * [username] SPACE [password]
 * If multiple credentials for single username are given, all but first of them are ignored.
 *
 * Certificate and certificate password are taken from the provider, allowing different
 * certificates for users.
 */
public class TsPlainTextAuthenticationMethod implements ITsAuthenticationMethod {

    @NotNull
    public static TsPlainTextAuthenticationMethod loadFromFile(@NotNull File passwordsFile, @Nullable String defaultUsername, @Nullable ITsCertificateProvider certificateProvider) throws TsException {
        // A missing file gives an empty list, so creation succeeds and every later lookup returns
        // null.
        return new TsPlainTextAuthenticationMethod(loadEntriesFromFile(passwordsFile), defaultUsername, certificateProvider);
    }

    @NotNull private final List<Entry> entries;
    @Nullable private final String defaultUsername;
    @Nullable private final ITsCertificateProvider certificateProvider;

    public TsPlainTextAuthenticationMethod(@NotNull List<Entry> entries, @Nullable String defaultUsername, @Nullable ITsCertificateProvider certificateProvider) {
        this.entries = entries;
        this.defaultUsername = defaultUsername;
        this.certificateProvider = certificateProvider;
    }

    @Nullable
    @Override
    public ISVNAuthenticationManager getAuthenticationManager(@Nullable String username) {
        if (username == null) {
            return null;
        }

        String password = lookupPassword(username);
        // The first entry with a matching name decides, so a line holding only the name hides any
        // later line for that name and no manager is built.
        if (password == null) {
            return null;
        }

        // The certificate file and its password are looked up separately, so either may be null
        // without the other. Both are null when there is no provider.
        File certificateFile = lookupCertificateFile(username);
        String certificatePassword = lookupCertificatePassword(username);
        return createAuthenticationManager(username, password, certificateFile, certificatePassword);
    }

    @Nullable
    @Override
    public String getDefaultUsername(@NotNull GsSvnUrl svnUrl) {
        return defaultUsername;
    }

    @Nullable
    private String lookupPassword(@NotNull String username) {
        for (Entry entry : entries) {
            // For loaded entries the user name is the first token of a non-empty line, so it is
            // never null here.
            if (entry.username.equals(username)) {
                return entry.password;
            }
        }
        return null;
    }

    @Nullable
    private File lookupCertificateFile(@NotNull String username) {
        if (certificateProvider == null) {
            return null;
        }
        return certificateProvider.getCertificateFile(username);
    }

    @Nullable
    private String lookupCertificatePassword(@NotNull String username) {
        if (certificateProvider == null) {
            return null;
        }
        return certificateProvider.getCertificatePassword(username);
    }

    @NotNull
    private static List<Entry> loadEntriesFromFile(@NotNull File passwordsFile) throws TsException {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(passwordsFile);
            bufferedReader = new BufferedReader(fileReader);
            List<Entry> entries = new ArrayList<Entry>();

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    return entries;
                }

                // Trimming skips blank lines and means a password can never start or end with a
                // space.
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }

                // Splits at the first space only: 'alice my secret' gives user 'alice' and
                // password 'my secret', and 'alice  pw' gives the password ' pw'. A line with no
                // space, such as 'alice' or 'alice<TAB>pw', becomes a user name with a null
                // password.
                String[] usernamePassword = line.split(" ", 2);
                String username = usernamePassword.length < 1 ? null : usernamePassword[0];
                String password = usernamePassword.length < 2 ? null : usernamePassword[1];
                entries.add(new Entry(username, password));
            }
        } catch (FileNotFoundException ignore) {
            // A missing file is treated as having no entries rather than as an error; other read
            // errors are wrapped below.
            return new ArrayList<Entry>();
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            // Runs on every exit, including the return from inside the loop, so the file is closed
            // whether reading ends normally or with an error.
            GsFileUtil.close(bufferedReader);
            GsFileUtil.close(fileReader);
        }
    }

    @NotNull
    private BasicAuthenticationManager createAuthenticationManager(@NotNull String username, @NotNull String password, @Nullable File certificateFile, @Nullable String certificatePassword) {
        // The same password is offered for both password and SSH logins, and the SSH entry has no
        // key and port -1. The SSL entry is always included, even when both certificate values are
        // null.
        return new BasicAuthenticationManager(new SVNAuthentication[] {
                new SVNPasswordAuthentication(username, password, false, null, false),
                new SVNSSHAuthentication(username, password, -1, false, null, false),
                new SVNUserNameAuthentication(username, false, null, false),
                new SVNSSLAuthentication(certificateFile, certificatePassword, false, null, false)
        });
    }

    /**
     * One parsed line: a user name and a password, which is null when the line had no space.
     */
    private static class Entry {
        private final String username;
        private final String password;

        public Entry(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
