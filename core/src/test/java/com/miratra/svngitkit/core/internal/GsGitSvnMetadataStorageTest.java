/*
 * Binds four commits to one UUID and ref out of revision order, with revision 7 bound twice, then
 * lists every binding and checks order and which commit each revision ends up with.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Bindings stay sorted by revision, and binding an older revision keeps the newer ones.
 */
public class GsGitSvnMetadataStorageTest {
    private static final String UUID = "0a1b2c3d-0000-0000-0000-000000000000";
    private static final String REF = "refs/remotes/trunk";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bindingAnOlderRevisionKeepsTheNewerOnes() throws Exception {
        final Git git = Git.init().setDirectory(folder.getRoot()).call();
        try {
            final GsGitSvnMetadataStorage storage = new GsGitSvnMetadataStorage(GsRepository.createInstance(git.getRepository(), null, IGsRepositoryOptionsProvider.DEFAULT));
            storage.bindCommit(UUID, REF, 5, id('5'));
            storage.bindCommit(UUID, REF, 10, id('a'));
            storage.bindCommit(UUID, REF, 7, id('7'));
            // Binding revision 7 a second time replaces its commit: the list has a single 7 entry,
            // pointing at the '8' id.
            storage.bindCommit(UUID, REF, 7, id('8'));

            final List<String> bindings = new ArrayList<>();
            // With this range all three revisions come back, in ascending order 5, 7, 10, even
            // though 10 was bound before 7.
            for (GsCommitBinding binding : storage.getCommitBindings(UUID, REF, new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING, -1, IGsMetadataStorage.BoundKind.EXCLUDING, -1))) {
                // Each entry is the revision, ':' and the first character of the commit id, for
                // example "7:8".
                bindings.add(binding.getRevision() + ":" + binding.getCommitId().toString().charAt(0));
            }
            assertEquals(Arrays.asList("5:5", "7:8", "10:a"), bindings);
        } finally {
            git.close();
        }
    }

    /**
     * Builds an id of OBJECT_ID_STRING_LENGTH (40) copies of one hex character, so the first
     * character alone tells which commit a binding points to.
     */
    private static GsObjectId id(char c) {
        final char[] hex = new char[Constants.OBJECT_ID_STRING_LENGTH];
        Arrays.fill(hex, c);
        return new GsObjectId(new String(hex));
    }
}
