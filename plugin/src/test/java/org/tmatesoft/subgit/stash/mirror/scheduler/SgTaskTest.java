/*
 * Checks that SgTask.setState records a failure whose message contains a percent sign: the task
 * must end FAILED and keep the message text unchanged. Building the task needs a scheduler, and so
 * a logger factory, which gets an ApplicationPropertiesService whose every directory is the
 * temporary folder.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

import static org.junit.Assert.assertEquals;

public class SgTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A task that fails with a percent sign in its message, e.g. an encoded URL, still ends FAILED.
     */
    @Test
    public void failureMessageWithPercentSignIsRecorded() throws Exception {
        final File home = temp.getRoot();
        SgLoggerFactory loggerFactory = new SgLoggerFactory(new ApplicationPropertiesService() {
            public File getHomeDir() { return home; }
            public File getDataDir() { return home; }
            public File getTempDir() { return home; }
            public File getRepositoryDir(Repository repository) { return home; }
            public String getDisplayName() { return "host"; }
            public TimeZone getDefaultTimeZone() { return TimeZone.getDefault(); }
        }, null);
        // run, postRun and rollback do nothing, and formatErrorMessage returns its input as is, so
        // the status message can be compared with the exact text passed in.
        SgTask<Object, SgMirrorScope> task = new SgTask<Object, SgMirrorScope>(new SgTaskScheduler<Object, SgMirrorScope>(loggerFactory, null), "sync", SgMirrorScope.global(), 0, null) {
            public void run(Object data) {}
            public void postRun(Object data) {}
            public void rollback(Object data) {}
            protected String formatErrorMessage(String message) { return message; }
        };

        // Read as a java.util.Formatter pattern, "%20r" would parse as width 20 with conversion r,
        // which Formatter rejects with an exception.
        task.setState(SgTaskState.FAILED, "Unable to connect to svn://127.0.0.1/my%20repo");

        assertEquals(SgTaskState.FAILED, task.getState());
        assertEquals("Unable to connect to svn://127.0.0.1/my%20repo", task.getStatus().getMessage());
    }
}
