/*
 * Lets a caller adjust an SVNKit SVNRepository, passing whether write access is pending. DUMMY
 * leaves the repository unchanged.
 */
package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface IGsSvnRepositoryConfigurator {

    IGsSvnRepositoryConfigurator DUMMY = new IGsSvnRepositoryConfigurator() {
        @Override
        public void configure(@NotNull SVNRepository repository, boolean isWriteAccessPending) {

        }
    };

    void configure(@NotNull SVNRepository repository, boolean isWriteAccessPending);

}
