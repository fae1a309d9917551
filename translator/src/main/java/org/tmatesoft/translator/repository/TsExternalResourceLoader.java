/*
 * Reads named entries out of jar files, either as an open stream positioned at one entry or as
 * strings for several entries at once. Resource names are written with a leading "/" and match an
 * entry when they equal "/" plus the entry name. The static helper searches a list of jars and
 * merges the results by name index.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TsException;

public class TsExternalResourceLoader {

    @NotNull
    public static String[] loadResourcesAsStrings(@NotNull List<File> jarFiles, String... resourceNames) throws TsException {
        // Result index i matches resourceNames[i], and a name found in no jar stays null.
        if (resourceNames == null || resourceNames.length == 0) {
            return new String[0];
        }

        int foundResourcesCount = 0;
        final String[] resources = new String[resourceNames.length];

        for (File jarFile : jarFiles) {
            // The check runs before each jar, so the search stops once every name has been found
            // at least once. Until then, a later jar that also holds a name overwrites the earlier
            // value.
            if (foundResourcesCount == resourceNames.length) {
                break;
            }

            TsExternalResourceLoader externalResourceLoader = new TsExternalResourceLoader(jarFile);
            final String[] foundResources = externalResourceLoader.loadResourcesAsStrings(resourceNames);

            for (int i = 0; i < foundResources.length; i++) {
                String foundResource = foundResources[i];

                if (foundResource != null) {
                    // Counts a name only the first time it is filled, so an overwrite by a later
                    // jar does not count it twice.
                    if (resources[i] == null) {
                        foundResourcesCount++;
                    }
                    resources[i] = foundResource;
                }
            }
        }

        return resources;
    }

    private final File jarFile;

    public TsExternalResourceLoader(File jarFile) {
        this.jarFile = jarFile;
    }

    @Nullable
    public InputStream loadResourceAsStream(@NotNull String resourceName) throws TsException {
        InputStream inputStream = null;
        try {
            inputStream = SVNFileUtil.openFileForReading(getJarFile());
            JarInputStream jarInputStream = new JarInputStream(inputStream);

            ZipEntry zipEntry = seekForResources(jarInputStream, resourceName);

            if (zipEntry != null) {
                return jarInputStream;
            }

            SVNFileUtil.closeFile(jarInputStream);
            return null;
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            SVNFileUtil.closeFile(inputStream);
            throw TsException.wrap(e);
        }
    }

    @NotNull
    public String[] loadResourcesAsStrings(String... resourceNames) throws TsException {
        if (resourceNames == null || resourceNames.length == 0) {
            return new String[0];
        }

        final String[] resourcesAsStrings = new String[resourceNames.length];

        InputStream inputStream = null;
        JarInputStream jarInputStream = null;
        try {
            inputStream = SVNFileUtil.openFileForReading(getJarFile());
            jarInputStream = new JarInputStream(inputStream);

            ZipEntry zipEntry;
            // Each seek continues from the current position, so each entry in the jar is visited
            // once, in jar order. A name that appears twice in resourceNames fills only its first
            // index.
            while ((zipEntry = seekForResources(jarInputStream, resourceNames)) != null) {
                final int index = findIndex(resourceNames, getResourceName(zipEntry));
                // Holds because the seek method only returns entries whose "/" plus name equals
                // one of the requested names.
                GsAssert.assertTrue(index != -1);

                // Reading the JarInputStream stops at the end of the current entry, so this reads
                // exactly one entry's contents.
                resourcesAsStrings[index] = SVNFileUtil.readFile(jarInputStream);
            }

            return resourcesAsStrings;
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            // Both streams are closed whether reading succeeds or throws.
            SVNFileUtil.closeFile(jarInputStream);
            SVNFileUtil.closeFile(inputStream);
        }
    }

    private int findIndex(@NotNull String[] strings, @NotNull String string) {
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(string)) {
                return i;
            }
        }

        return -1;
    }

    @NotNull
    private String getResourceName(@NotNull ZipEntry zipEntry) {
        return "/" + zipEntry.getName();
    }

    @Nullable
    private ZipEntry seekForResources(@NotNull JarInputStream jarInputStream, String... resourceNames) throws IOException {
        ZipEntry zipEntry;

        while ((zipEntry = jarInputStream.getNextEntry()) != null) {
            final String name = zipEntry.getName();

            for (String resourceName : resourceNames) {
                if (resourceName.equals("/" + name)) {
                    return zipEntry;
                }
            }
        }

        return null;
    }

    @NotNull
    private File getJarFile() {
        return jarFile;
    }

}
