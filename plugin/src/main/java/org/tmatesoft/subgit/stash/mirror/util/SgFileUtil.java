/*
 * Reports whether a file exists and can be read, returning false for null. By default it opens the
 * file and treats any IOException as false. Setting the system property to true switches to the
 * exists and canRead checks instead.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SgFileUtil {
    public static boolean isFileExistsAndReadable(File file) {
        if (file == null) {
            return false;
        }

        if (Boolean.getBoolean("org.tmatesoft.subgit.unsafeExists")) {
            return file.exists() && file.canRead();
        }

        // Opening the file checks both existence and readability in one step.
        try (InputStream ignored = new FileInputStream(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
