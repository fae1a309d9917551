/*
 * Chooses between a mirror and a proxy repository area for a filesystem location. A missing or
 * empty location is treated as a new mirror. Otherwise the mirror layout is tried first and the
 * proxy layout second, and each is accepted only if its configuration files can be read.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * The <code>TsRepositoryAreaFactory</code> class is responsible for detecting repository area
 * objects over the given filesystem locations.
 *
 */
public class TsRepositoryAreaFactory {

    @NotNull
    public static ITsRepositoryArea detect(@NotNull File location) throws TsException {
        // Only an existing, non-empty location goes through probing; for anything else the mirror
        // area is returned without checking any files.
        if ( location.exists() && !TsFileUtil.isEmptyDirectory(location) ) {
            if ( !location.isDirectory() ) {
                throw TsException.create("'%s' is not a directory.", location);
            }

            TsException err = null;
            ITsRepositoryArea area = null;
            try {
                area = TsMirrorRepositoryArea.detect(location);

                final File configurationFile = area.getUserVisibleConfigFile();
                final File svnUuidFile = area.getSvnUUIDFile();
                final File svnFormatFile = new File(svnUuidFile.getParentFile(), "format");

                // A mirror is recognised by its readable configuration file, or by a readable SVN
                // UUID file together with a readable format file in the same directory.
                if (TsFileUtil.isReadableFile(configurationFile) || (TsFileUtil.isReadableFile(svnUuidFile) && TsFileUtil.isReadableFile(svnFormatFile))) {
                    return area;
                }
            } catch (TsException e) {
                err = e;
            }

            // Errors from proxy detection are not caught and propagate at once, ahead of any saved
            // mirror error.
            area = TsProxyRepositoryArea.detect(location);
            final File configurationFile = area.getUserVisibleConfigFile();
            if (TsFileUtil.isReadableFile(configurationFile)) {
                return area;
            }

            // Reached only when neither layout matched; the saved mirror error, if any, says more
            // than the generic message below.
            if (err != null) {
                throw err;
            }

            // we can't detect the layout

            throw TsUserException.create("'%s' is not a valid configured location; %s configuration file is missing.",
                    location,
                    TsVersion.getInstance().getReadableProgramName()
            );
        } else {
            return TsMirrorRepositoryArea.detect(location);
        }
    }

}
