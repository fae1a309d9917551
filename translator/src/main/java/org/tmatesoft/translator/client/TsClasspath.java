/*
 * Builds a list of classpath files, either by splitting a separator-delimited classpath string or,
 * for a single entry, by collecting a jar file or a directory's jars resolved against a root
 * directory. The list is fixed at construction. asJvmArgument joins it back into one classpath
 * string, and getRelativeClasspath rewrites entries under a root directory as paths relative to
 * another directory.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.TsFileUtil;

public class TsClasspath {

    @NotNull
    private final List<File> classpathFiles;

    public @NotNull static TsClasspath fromNormalClasspath(@NotNull String classpath) {
        List<File> classpathFiles = computeFromNormalClasspath(classpath);
        return new TsClasspath(classpathFiles);
    }

    /**
     * A string containing the platform path separator is parsed as an ordinary classpath.
     * Otherwise the single entry is resolved against root and only .jar files are kept; for
     * example, "lib" with root /opt/app yields the .jar files directly inside /opt/app/lib.
     */
    public static @NotNull TsClasspath computeEffectiveClasspath(@NotNull File root, @NotNull String classpath) {
        List<File> classpathFiles = getEffectiveClasspath(root, classpath);
        return new TsClasspath(classpathFiles);
    }

    private TsClasspath(@NotNull List<File> classpathFiles) {
        this.classpathFiles = classpathFiles;
    }

    public @NotNull List<File> getClasspathFiles() {
        return classpathFiles;
    }

    /**
     * An empty list gives "" and a single entry gives its path. More entries are joined with
     * File.pathSeparatorChar; for example, [/a/x.jar, /a/y.jar] on Unix gives "/a/x.jar:/a/y.jar".
     */
    public @NotNull String asJvmArgument() {
        List<File> classpathFiles = getClasspathFiles();
        if (classpathFiles.size() == 0) {
            return "";
        } else if (classpathFiles.size() == 1) {
            return classpathFiles.get(0).getPath();
        } else {
            StringBuilder stringBuilder = new StringBuilder(classpathFiles.get(0).getPath());
            for (int i = 1; i < classpathFiles.size(); i++) {
                stringBuilder.append(File.pathSeparatorChar).append(classpathFiles.get(i).getAbsolutePath());
            }
            return stringBuilder.toString();
        }
    }

    @Override
    public String toString() {
        return asJvmArgument();
    }

    /**
     * Root and directory are turned into normalized forward-slash paths. An entry is passed to
     * TsFileUtil.getRelativePath only when both the entry and directory lie under rootDirectory.
     * Any other entry keeps its absolute path with forward slashes, and list order is preserved.
     */
    public @NotNull List<String> getRelativeClasspath(@NotNull File rootDirectory, @NotNull File directory) {
        List<String> classpath = new ArrayList<String>();

        String rootPath = TsFileUtil.normalizePath(rootDirectory.getAbsolutePath().replace(File.separatorChar, '/'));
        String dirPath = TsFileUtil.normalizePath(directory.getAbsolutePath().replace(File.separatorChar, '/'));

        for (File file : getClasspathFiles()) {
            String jarPath = file.getAbsolutePath().replace(File.separatorChar, '/');
            if (SVNPathUtil.isAncestor(rootPath, jarPath) && SVNPathUtil.isAncestor(rootPath, dirPath)) {
                jarPath = TsFileUtil.getRelativePath(jarPath, dirPath);
            }
            classpath.add(jarPath);
        }

        return classpath;
    }

    private static @NotNull List<File> getEffectiveClasspath(@NotNull File root, @NotNull String classpath) {

        // A lone entry without a separator always takes the jar-or-directory route, even when it
        // names a single jar.
        boolean classpathHasMoreThanOneEntry = containsSeveralPaths(classpath);
        if (classpathHasMoreThanOneEntry) {
            return computeFromNormalClasspath(classpath);
        } else {
            return computeEffectiveFromRelativeClasspath(root, classpath);
        }
    }

    private static boolean containsSeveralPaths(String classpath) {
        return classpath.contains(File.pathSeparator);
    }

    private static @NotNull List<File> computeFromNormalClasspath(@NotNull String classpath) {
        List<File> paths = new ArrayList<File>();

        StringTokenizer jarPaths = new StringTokenizer(classpath, File.pathSeparator);
        while (jarPaths.hasMoreTokens()) {
            String token = jarPaths.nextToken();
            // "." becomes the current working directory as an absolute File; every other token is
            // made absolute against that directory.
            if ("".equals(token) || ".".equals(token)) {
                paths.add(new File("").getAbsoluteFile());
                continue;
            }
            File file = new File(token).getAbsoluteFile();
            paths.add(file);
        }
        return paths;
    }

    private static @NotNull List<File> computeEffectiveFromRelativeClasspath(@NotNull File root, @NotNull String classpath) {
        List<File> paths = new ArrayList<File>();

        File path = resolveEffectiveClasspathPath(root, classpath);

        // A path that is neither a file nor a directory, such as a missing one, leaves this null,
        // and the loop below then returns an empty list. listFiles may also return null, which the
        // loop condition guards against.
        File[] effectiveClasspathFiles;
        if (path.isFile()) {
            effectiveClasspathFiles = new File[] {path};
        } else if (path.isDirectory()) {
            effectiveClasspathFiles = path.listFiles();
        } else {
            effectiveClasspathFiles = null;
        }

        for (int i = 0; effectiveClasspathFiles != null && i < effectiveClasspathFiles.length; i++) {
            // Only regular files ending in ".jar" are kept. A single file named directly but
            // lacking that suffix is dropped too, and subdirectories are not searched.
            if (effectiveClasspathFiles[i].isFile() && effectiveClasspathFiles[i].getName().endsWith(".jar")) {
                paths.add(effectiveClasspathFiles[i]);
            }
        }

        return paths;
    }

    /**
     * An absolute classpath is returned as given; a relative one is resolved under root.
     */
    public static @NotNull File resolveEffectiveClasspathPath(File root, String classpath) {
        File slackPath = new File(classpath);
        return slackPath.isAbsolute() ? slackPath : new File(root, slackPath.getPath());
    }

    /**
     * Returns false for any multi-entry string, even if its entries are directories.
     */
    public static boolean isClasspathDirectory(@NotNull File root, @NotNull String classpath) {

        if (containsSeveralPaths(classpath)) {
            return false;
        }

        File path = resolveEffectiveClasspathPath(root, classpath);
        return path.isDirectory();

    }

}
