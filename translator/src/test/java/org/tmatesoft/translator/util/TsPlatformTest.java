/*
 * Checks that an executable shell hook started through TsPlatform.runAsyncHook runs to its end,
 * even though it reads its input, sleeps and writes to both stdout and stderr before creating a
 * marker file.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class TsPlatformTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void asyncHookThatWritesOutputRunsToItsEnd() throws Exception {
        final File hook = new File(folder.getRoot(), "hook");
        final File done = new File(folder.getRoot(), "done");
        Files.write(hook.toPath(), "#!/bin/sh\ncat >/dev/null\nsleep 1\necho out && echo err >&2 && touch \"$1\"\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(hook.setExecutable(true));

        TsPlatform.runAsyncHook(hook, Collections.singletonList(done.getAbsolutePath()), "refs/heads/master");

        // Polls up to 100 times at 100 ms, about ten seconds, because the hook sleeps one second
        // before touching the file named by its first argument.
        for (int i = 0; i < 100 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.exists());
    }
}
