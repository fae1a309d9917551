/*
 * Moves every ref under the conflict namespace into a new sibling backup namespace, keeping each
 * ref's path below the namespace. restoreBackup moves refs from a given namespace back under the
 * conflict namespace, so a backup and a restore are meant to be paired through the returned name.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.log.TsLogger;

public class TsConflictUtil {

    /**
     * Group 2 is the path after the namespace. Example: refs/subgit/unsynced/heads/x/abc gives
     * heads/x/abc.
     */
    private static final Pattern UNSYNCED_REF_PATTERN = Pattern.compile("^(" + Pattern.quote(TsConflictHead.CONFLICTS_NAMESPACE) + ")(.+)$");

    /**
     * Moves conflict refs into a timestamped backup namespace next to the conflicts
     * namespace (e.g. `refs/subgit/unsynced-20140801162600`) and returns that namespace.
     */
    public static String backupConflicts(Repository repository) {
        final Map<String, Ref> allRefs = repository.getAllRefs();

        // The free name is chosen against the same ref snapshot that is then renamed.
        final String unsyncedBackupParent = findBackupParent(allRefs, TsConflictHead.CONFLICTS_NAMESPACE);

        for (String ref : allRefs.keySet()) {
            Matcher matcher = UNSYNCED_REF_PATTERN.matcher(ref);
            if (matcher.matches()) {
                final String backupName = unsyncedBackupParent + "/" + matcher.group(2);
                try {
                    // A failed rename is logged and the loop goes on, so a backup can be partial.
                    // The namespace name is returned even when no ref was moved.
                    RefRename rename = repository.renameRef(ref, backupName);
                    rename.rename();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }

        return unsyncedBackupParent;
    }

    public static void restoreBackup(Repository repository, String fromNamespace) {
        // A null namespace makes this a no-op, so a caller can pass the result of a skipped backup
        // straight through.
        if (fromNamespace == null) {
            return;
        }

        final Map<String, Ref> allRefs = repository.getAllRefs();

        for (String ref : allRefs.keySet()) {
            if (ref.startsWith(fromNamespace + "/")) {
                // Example: <backup>/heads/x/abc becomes refs/subgit/unsynced/heads/x/abc. Every
                // ref under the namespace is moved, not only the ones that backupConflicts moved
                // there.
                final String restoredName = TsConflictHead.CONFLICTS_NAMESPACE + ref.substring((fromNamespace + "/").length());
                try {
                    RefRename rename = repository.renameRef(ref, restoredName);
                    rename.rename();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    /**
     * Builds "refs/subgit/unsynced-" plus a yyyyMMddHHmmss timestamp. If a ref equals that name or
     * lies below it, it tries "<base>-1", "<base>-2" and so on until a name is free.
     */
    private static String findBackupParent(Map<String, Ref> allRefs, String namespace) {
        String suggestionBase = namespace;
        if (suggestionBase.endsWith("/")) {
            suggestionBase = suggestionBase.substring(0, suggestionBase.length() - 1);
        }

        suggestionBase = suggestionBase + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        boolean matchFound;
        int attempt = 0;
        String suggestion = suggestionBase;
        do {
            matchFound = false;
            for (String ref : allRefs.keySet()) {
                // The check "/"-prefix keeps a ref such as "<base>-1/..." from counting as a use
                // of "<base>".
                if (ref.equals(suggestion) || ref.startsWith(suggestion + "/")) {
                    matchFound = true;
                    break;
                }
            }

            attempt++;

            if (matchFound) {
                suggestion = String.format("%s-%d", suggestionBase, attempt);
            }
        } while (matchFound);

        return suggestion;
    }

}
