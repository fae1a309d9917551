/*
 * Supplies repository options: whether the git version is Unicode, boolean config lookup, the JGit
 * file-system abstraction, and whether executable bits and symlinks are supported. DEFAULT answers
 * from the repository config and the host OS.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.File;

import org.eclipse.jgit.util.FS;

public interface IGsRepositoryOptionsProvider {

    IGsRepositoryOptionsProvider DEFAULT = new IGsRepositoryOptionsProvider() {
        @Override
        public boolean isUnicodeGitVersion() {
            return true;
        }

        @Override
        public boolean getBooleanValue(GsRepository gitRepository, String section, String name, boolean returnIfNotSet) {
            // Reads section.name with a null subsection from the repository config, and returns
            // returnIfNotSet when the key is absent.
            return gitRepository.getRepositoryConfig().getBoolean(section, null, name, returnIfNotSet);
        }

        @Override
        public FS getFS() {
            // JGit's FS.detect with Boolean.FALSE detects the file system without Cygwin.
            return FS.detect(Boolean.FALSE);
        }

        @Override
        public boolean detectExecutableBitSupported(File gitRoot) {
            // Both detect methods ignore their File argument and decide by platform alone: false
            // on Windows, true elsewhere.
            return !GsRepository.isWindows();
        }

        @Override
        public boolean detectSymlinksSupported(File gitRoot) {
            return !GsRepository.isWindows();
        }
    };

    boolean isUnicodeGitVersion();

    boolean getBooleanValue(GsRepository gitRepository, String section, String name, boolean returnIfNotSet)
        throws GsException;

    FS getFS();

    boolean detectExecutableBitSupported(File gitExe);

    boolean detectSymlinksSupported(File gitExe);
}
