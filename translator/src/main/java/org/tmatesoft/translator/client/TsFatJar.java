/*
 * Merges the file entries of several jars into one uncompressed jar and can then check that the
 * result loads key classes on its own. Callers invoke addJar once per input jar, then close, which
 * finishes the output and returns its SHA-1, and then optionally test. The output stream and the
 * set of written names are created lazily and shared across addJar calls, so a name copied from an
 * earlier jar wins over the same name in a later one; close clears both.
 */
package org.tmatesoft.translator.client;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsVersion;

public class TsFatJar {

    /**
     * Classes that test must load and initialize from the finished jar alone; one missing class or
     * one failing static initializer fails the test.
     */
    private static final List<Class<?>> CLASSES_TO_TEST = Arrays.<Class<?>>asList(
            SubGit.class,
            SubGitDaemon.class,
            SubGitHook.class,
            Structure.class,
            Native.class,
            SVNRepository.class,
            GsRepository.class,
            Repository.class);

    private static final String META_INF_PATH_PREFIX = "META-INF/";
    /**
     * Entries under this prefix, META-INF/<program name>_licenses/, are kept even though every
     * other META-INF/ entry is dropped.
     */
    private static final String LICENSES_PATH_PREFIX = META_INF_PATH_PREFIX +
            TsVersion.getInstance().getProgramName() + "_licenses/";

    private File fatJar;

    private JarOutputStream out;
    private Set<String> entries;

    public TsFatJar(File fatJar) {
        this.fatJar = fatJar;
    }

    /**
     * Copies each file entry of anotherJar whose name is not yet in the output, stored without
     * compression; a missing file is only logged, while a read or write error is rethrown as
     * TsException.
     */
    public void addJar(@NotNull File anotherJar) throws TsException {
        TsLogger.getLogger().info("Adding '%s' into fat jar", anotherJar);

        if (!anotherJar.isFile()) {
            TsLogger.getLogger().info("Jar file '%s' does not exist", anotherJar);
            return;
        }

        JarFile jarFile = null;
        final byte[] buffer = new byte[16 * 1024];
        try {
            jarFile = new JarFile(anotherJar);
            final Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && !hasEntry(entry)) {

                    // A STORED entry must carry its size and CRC before putNextEntry, so both come
                    // from the source entry and the compressed size equals the plain size.
                    final JarEntry newEntry = new JarEntry(entry.getName());
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(entry.getSize());
                    newEntry.setCrc(entry.getCrc());
                    newEntry.setCompressedSize(entry.getSize());

                    getJarOutputStream().putNextEntry(newEntry);
                    final InputStream is = jarFile.getInputStream(entry);
                    while (true) {
                        final int read = is.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            getJarOutputStream().closeEntry();
                            break;
                        }
                        getJarOutputStream().write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    /**
     * Finishes the output, forgets the written names so a later addJar starts a fresh set, and
     * returns the SHA-1 of the jar file as TsFileUtil computes it.
     */
    public String close() {
        if (out != null) {
            SVNFileUtil.closeFile(out);
            out = null;
        }

        entries = null;

        return TsFileUtil.computeSha1(getFatJar());
    }

    /**
     * Loads each class of CLASSES_TO_TEST with static initialization through a loader that sees
     * only this jar; every outcome is only logged, and on failure the final pass message is not
     * written.
     */
    public void test(boolean testClasses) {
        if (fatJar == null) {
            TsLogger.getLogger().info("Fat jar file is not initialized yet.");
            return;
        }

        if (!fatJar.isFile()) {
            TsLogger.getLogger().info("Fat jar file does not exist.");
            return;
        }

        if (testClasses) {
            try {
                final URL url = fatJar.toURI().toURL();
                // This loader has no application parent, so a class resolves from the fat jar and
                // not from the running classpath.
                final URLClassLoader fatJarClassLoader = new URLClassLoader(new URL[]{url}, null);
                try {
                    for (Class<?> cls : CLASSES_TO_TEST) {
                        Class.forName(cls.getName(), true, fatJarClassLoader);
                        TsLogger.getLogger().info("Fat jar test passed for class %s", cls.getName());
                    }
                } finally {
                    fatJarClassLoader.close();
                }
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "Fat jar test failed.");
                return;
            }
        }

        TsLogger.getLogger().info("Fat jar test passed.");
    }

    /**
     * Opens the output on first use with the manifest from TsFileUtil.loadTsManifest;
     * JarOutputStream writes that manifest itself, which is why hasEntry drops the input jars'
     * META-INF entries.
     */
    private JarOutputStream getJarOutputStream() throws TsException {
        if (out == null) {
            final Manifest manifest = TsFileUtil.loadTsManifest();
            try {
                out = new JarOutputStream(SVNFileUtil.openFileForWriting(getFatJar()), manifest);
            } catch (IOException e) {
                throw TsException.wrap(e);
            } catch (SVNException e) {
                throw TsException.wrap(e);
            }
        }
        return out;
    }

    private File getFatJar() {
        return fatJar;
    }

    /**
     * Returns true when the entry must be skipped: a META-INF/ entry outside the licenses prefix,
     * or a name already written. Adding the name here marks it as written, so the caller copies
     * every entry for which this returns false.
     */
    private boolean hasEntry(JarEntry entry) {
        final String entryName = entry.getName();

        // skip all META-INF/ entries except those under the licenses prefix
        if (entryName.startsWith(META_INF_PATH_PREFIX) && !entryName.startsWith(LICENSES_PATH_PREFIX)) {
            return true;
        }

        if (entries == null) {
            entries = new HashSet<String>();
        }

        return !entries.add(entry.getName());
    }
}
