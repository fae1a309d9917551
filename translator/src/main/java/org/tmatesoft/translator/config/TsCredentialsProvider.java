/*
 * Builds the ordered list of SVN authentications to try: the explicit high-priority credentials
 * first, then entries read from an optional passwords file, then the low-priority credentials. The
 * combined list is kept in a Snapshot stamped with the file's last-modified time. getCredentials
 * rebuilds the list whenever that time changes and keeps the previous snapshot if loading fails.
 * Without a passwords file, the list built in the constructor is returned for the provider's whole
 * life.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.util.TsException;

public class TsCredentialsProvider {

    @NotNull
    private final List<SVNAuthentication> highPriorityCredentials;
    @Nullable
    private final File passwordsFile;
    @NotNull
    private final List<SVNAuthentication> lowPriorityCredentials;
    @NotNull
    private final GsSvnUrl svnUrl;

    /**
     * Replaced as a whole in getActualSnapshot rather than changed in place, so a list already
     * returned to a caller is not altered by a later reload.
     */
    @NotNull
    private Snapshot snapshot;

    public TsCredentialsProvider(@NotNull List<SVNAuthentication> highPriorityCredentials,
                                 @Nullable File passwordsFile,
                                 @NotNull List<SVNAuthentication> lowPriorityCredentials,
                                 @NotNull GsSvnUrl svnUrl) {
        this.highPriorityCredentials = highPriorityCredentials;
        this.passwordsFile = passwordsFile;
        this.lowPriorityCredentials = lowPriorityCredentials;
        this.svnUrl = svnUrl;

        // This fallback leaves out file entries and carries timestamp 0. If the first load fails,
        // the snapshot therefore stays outdated and the load is retried on the next getCredentials
        // call.
        final List<SVNAuthentication> fallbackCredentials = new ArrayList<SVNAuthentication>(highPriorityCredentials.size() + lowPriorityCredentials.size());
        fallbackCredentials.addAll(highPriorityCredentials);
        fallbackCredentials.addAll(lowPriorityCredentials);

        this.snapshot = reloadPasswordsFile(new Snapshot(fallbackCredentials, 0), highPriorityCredentials, lowPriorityCredentials);
    }

    @NotNull
    public List<SVNAuthentication> getCredentials() {
        Snapshot actualSnapshot = getActualSnapshot();
        return actualSnapshot.credentials;
    }

    public boolean isOutdated() {
        return snapshot.isOutdated();
    }

    private Snapshot getActualSnapshot() {
        // The field is read once into a local, so the outdated check and the returned value refer
        // to the same snapshot.
        final Snapshot currentSnapshot = snapshot;
        if (currentSnapshot.isOutdated()) {
            final Snapshot updatedSnapshot = reloadPasswordsFile(currentSnapshot, highPriorityCredentials, lowPriorityCredentials);
            snapshot = updatedSnapshot;
            return updatedSnapshot;
        }
        return currentSnapshot;
    }

    @NotNull
    private Snapshot reloadPasswordsFile(@NotNull Snapshot currentSnapshot, @NotNull List<SVNAuthentication> highPriorityCredentials, @NotNull List<SVNAuthentication> lowPriorityCredentials) {
        if (passwordsFile == null) {
            return currentSnapshot;
        }

        // The time is taken before the file is read. If the file changes during the read, the
        // stored time no longer matches, and the next call loads it again. A missing file reports
        // 0, so its snapshot stays outdated and is rebuilt on every call.
        final long timestamp = passwordsFile.lastModified();
        try {
            final List<SVNAuthentication> credentials = new ArrayList<SVNAuthentication>();
            credentials.addAll(highPriorityCredentials);
            addCredentialsFromPasswordsFile(credentials);
            credentials.addAll(lowPriorityCredentials);

            return new Snapshot(credentials, timestamp);
        } catch (TsException e) {
            // A missing file (for example, one removed between the isFile check and the load) is
            // not logged. In every failure case the earlier snapshot is kept, and its old
            // timestamp makes it retry later.
            if (!(e.getCause() instanceof FileNotFoundException)) {
                TsLogger.getLogger().info(e, "Failed to load passwords file at '%s'", passwordsFile);
            }
            return currentSnapshot;
        }
    }

    private void addCredentialsFromPasswordsFile(@NotNull List<SVNAuthentication> credentials) throws TsException {
        if (passwordsFile == null || !passwordsFile.isFile()) {
            return;
        }

        Map<String, char[]> passwords = TsAuthenticationManagerProvider.loadPasswordsFromFile(passwordsFile);
        // Each user with a non-null password adds two entries for svnUrl: a password
        // authentication and an SSH authentication with -1 as the port. They appear in the map's
        // iteration order.
        for (String passwordUser : passwords.keySet()) {
            char[] password = passwords.get(passwordUser);
            if (password != null) {
                credentials.add(new SVNPasswordAuthentication(passwordUser, new String(password), false, svnUrl.url(), false));
                credentials.add(new SVNSSHAuthentication(passwordUser, new String(password), -1, false, svnUrl.url(), false));
            }
        }
    }

    /**
     * An inner class, so isOutdated can read the provider's passwordsFile.
     */
    private class Snapshot {
        @NotNull
        private final List<SVNAuthentication> credentials;
        private final long timestamp;

        private Snapshot(@NotNull List<SVNAuthentication> credentials, long timestamp) {
            this.credentials = credentials;
            this.timestamp = timestamp;
        }

        private boolean isOutdated() {
            if (passwordsFile == null) {
                return false;
            }
            // A timestamp of 0 marks a snapshot that was never loaded from the file or that was
            // built while the file was missing.
            return timestamp == 0 || passwordsFile.lastModified() != timestamp;
        }
    }
}
