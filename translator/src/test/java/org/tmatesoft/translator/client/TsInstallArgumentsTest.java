/*
 * Checks that the install command reads its rebuild-from-revision option as a number and refuses
 * text that is not one.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.util.TsCommandLineException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TsInstallArgumentsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void rebuildFromRevisionTakesANumberAndRefusesOtherText() throws Exception {
        assertEquals(3L, install("3").getRebuildRevision());
        // The empty catch is the passing path: reaching fail means "abc" was accepted.
        try {
            install("abc");
            fail("a non-numeric revision was accepted");
        } catch (TsCommandLineException expected) {
        }
    }

    /**
     * Builds an "install" command line with the option and a fresh temporary folder as its one
     * positional value, then parses it through TsInstallArguments.
     */
    private TsInstallArguments install(String revision) throws Exception {
        final File repository = temp.newFolder();
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName("install");
        builder.addOption(TsInstallArguments.REBUILD_FROM_REVISION, revision);
        builder.addValue(repository.getPath());
        return new TsInstallArguments(builder.build());
    }
}
