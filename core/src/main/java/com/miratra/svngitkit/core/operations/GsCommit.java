/*
 * Checks that a message was set, then hands the repository and message to the tool kit's commit,
 * turning an IOException into a GsException.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.IOException;

/**
 * Commits the changes of the work tree with the given message, through the tool kit.
 */
public class GsCommit extends GsOperation {
    private final IGsGitToolKit gitToolKit;
    /**
     * Set through setMessage; checkParams fails while it is still null.
     */
    private String message;

    public GsCommit(GsRepository repository, IGsGitToolKit gitToolKit) {
        super(repository);
        this.gitToolKit = gitToolKit;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected void checkParams() throws GsException {
        GsAssert.assertNotNull(gitToolKit);
        GsAssert.assertNotNull(message);
    }

    @Override
    protected void doRun(IGsProgress progress) throws GsException {
        try {
            gitToolKit.commit(repository, message);
        } catch (IOException e) {
            // Wrapping keeps GsException as the only checked failure doRun reports to callers.
            throw GsException.wrap(e);
        }
    }
}
