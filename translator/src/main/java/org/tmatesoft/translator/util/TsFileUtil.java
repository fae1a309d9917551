package org.tmatesoft.translator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsBackupInfo;

/**
 * File and system helpers of the translator.
 */
public class TsFileUtil {

    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    private static final String BACKUP_SUFFIX = ".bak";

    private TsFileUtil() {
    }

    @NotNull
    public static String getSystemEOL() {
        return System.getProperty("line.separator", "\n");
    }

    /**
     * Forward slashes only, no repeated or trailing slash (except a lone "/") and no "." segment.
     */
    @NotNull
    public static String normalizePath(@NotNull String path) {
        String normalized = path.replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        while (normalized.contains("/./")) {
            normalized = normalized.replace("/./", "/");
        }
        if (normalized.endsWith("/.")) {
            normalized = normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isEmpty() && path.startsWith("/") ? "/" : normalized;
    }

    /**
     * The path of {@code path} as seen from the directory {@code base}, with ".." segments where
     * base is not an ancestor: "/a/lib/x.jar" from "/a/bin" gives "../lib/x.jar", and a path equal
     * to base gives "".
     */
    @NotNull
    public static String getRelativePath(@NotNull String path, @NotNull String base) {
        final String[] pathSegments = splitPath(normalizePath(path));
        final String[] baseSegments = splitPath(normalizePath(base));
        int common = 0;
        while (common < pathSegments.length && common < baseSegments.length && pathSegments[common].equals(baseSegments[common])) {
            common++;
        }
        final StringBuilder buffer = new StringBuilder();
        for (int i = common; i < baseSegments.length; i++) {
            buffer.append(buffer.length() == 0 ? "" : "/").append("..");
        }
        for (int i = common; i < pathSegments.length; i++) {
            buffer.append(buffer.length() == 0 ? "" : "/").append(pathSegments[i]);
        }
        return buffer.toString();
    }

    /**
     * The '/'-separated path of {@code file} below {@code directory}; null when the file is not
     * inside the directory (or is the directory itself).
     */
    @Nullable
    public static String getRelativePath(@NotNull File directory, @NotNull File file) {
        final String directoryPath = normalizePath(directory.getAbsolutePath());
        final String filePath = normalizePath(file.getAbsolutePath());
        final String prefix = directoryPath.endsWith("/") ? directoryPath : directoryPath + "/";
        if (!filePath.startsWith(prefix) || filePath.length() == prefix.length()) {
            return null;
        }
        return filePath.substring(prefix.length());
    }

    private static String[] splitPath(String path) {
        final String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    /**
     * A missing or unlistable directory counts as empty; a plain file does not.
     */
    public static boolean isEmptyDirectory(@NotNull File directory) {
        if (directory.isFile()) {
            return false;
        }
        final String[] children = directory.list();
        return children == null || children.length == 0;
    }

    public static boolean isReadableFile(@Nullable File file) {
        return file != null && file.isFile() && file.canRead();
    }

    public static boolean isExecutableFile(@Nullable File file) {
        return file != null && file.isFile() && file.canExecute();
    }

    public static boolean isWritableDirectory(@Nullable File directory) {
        return directory != null && directory.isDirectory() && directory.canWrite();
    }

    /**
     * Adds to {@code result} the files under {@code file} that cannot be written, looking
     * {@code depth} levels down (0: the file itself, -1: no limit). Hidden files (".name") are
     * skipped when asked, and so is everything below them.
     */
    public static void collectNonWritableFiles(@NotNull File file, int depth, boolean excludeHiddenFiles, @NotNull List<File> result) {
        if (!file.exists() || (excludeHiddenFiles && file.getName().startsWith("."))) {
            return;
        }
        if (!file.canWrite()) {
            result.add(file);
        }
        if (depth == 0 || !file.isDirectory()) {
            return;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collectNonWritableFiles(child, depth < 0 ? depth : depth - 1, excludeHiddenFiles, result);
            }
        }
    }

    /**
     * Hex SHA-1 of the file contents; null when the file cannot be read.
     */
    @Nullable
    public static String computeSha1(@NotNull File file) {
        InputStream in = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            TsLogger.getLogger().info(e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    @NotNull
    public static String toBase64(@NotNull byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @NotNull
    public static byte[] readInputStreamFullyAndClose(@NotNull InputStream in) throws TsException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A new, uniquely named directory inside {@code parent}, which is created when missing.
     */
    @NotNull
    public static File createTempDirectoryIn(@NotNull File parent) throws TsException {
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw TsException.create("Failed to create directory '%s'", parent);
        }
        try {
            return Files.createTempDirectory(parent.toPath(), "tmp").toFile();
        } catch (IOException e) {
            throw TsException.wrap(e, "Failed to create temporary directory in '%s'", parent);
        }
    }

    public static void assertTemporaryDirectoryIsWritable() throws TsWarningException {
        final File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        try {
            final File probe = File.createTempFile("probe", ".tmp", tempDirectory);
            if (!probe.delete()) {
                probe.deleteOnExit();
            }
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            throw new TsWarningException("Temporary directory '%s' is not writable", tempDirectory.getAbsolutePath());
        }
    }

    /**
     * The first writable directory among the preferred one, the temporary directory, the user's
     * home and the current directory; null when none is writable.
     */
    @Nullable
    public static File findWritableDirectory(@Nullable File preferredDirectory) {
        final File[] candidates = {
                preferredDirectory,
                new File(System.getProperty("java.io.tmpdir", ".")),
                new File(System.getProperty("user.home", ".")),
                new File(System.getProperty("user.dir", "."))
        };
        for (File candidate : candidates) {
            if (isWritableDirectory(candidate)) {
                return candidate.getAbsoluteFile();
            }
        }
        return null;
    }

    /**
     * Moves the path aside to a free "NAME.bak" (or "NAME.bak.N") sibling; the original path no
     * longer exists afterwards.
     */
    @NotNull
    public static TsBackupInfo backupPath(@NotNull File path) throws TsException {
        final File source = path.getAbsoluteFile();
        File backup = new File(source.getParentFile(), source.getName() + BACKUP_SUFFIX);
        for (int i = 1; backup.exists(); i++) {
            backup = new File(source.getParentFile(), source.getName() + BACKUP_SUFFIX + "." + i);
        }
        if (!source.renameTo(backup)) {
            throw TsException.create("Failed to back up '%s' to '%s'", source, backup);
        }
        return new TsBackupInfo(source, backup);
    }

    public static boolean renameDirectory(@NotNull File source, @NotNull File target) {
        final File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        return source.isDirectory() && !target.exists() && source.renameTo(target);
    }

    @NotNull
    public static UserGroup getCurrentUserGroup() throws TsException {
        File probe = null;
        try {
            // A new file belongs to the current user and primary group.
            probe = File.createTempFile("owner", ".tmp");
            return getOwnerUserGroup(probe);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            if (probe != null && !probe.delete()) {
                probe.deleteOnExit();
            }
        }
    }

    /**
     * The group is null where the file system has no POSIX attributes.
     */
    @NotNull
    public static UserGroup getOwnerUserGroup(@NotNull File file) throws TsException {
        try {
            final FileOwnerAttributeView ownerView = Files.getFileAttributeView(file.toPath(), FileOwnerAttributeView.class);
            try {
                final PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
                return new UserGroup(attributes.owner().getName(), attributes.group().getName());
            } catch (UnsupportedOperationException e) {
                return new UserGroup(ownerView == null ? null : ownerView.getOwner().getName(), null);
            }
        } catch (IOException e) {
            throw TsException.wrap(e, "Failed to read owner of '%s'", file);
        }
    }

    /**
     * The main attributes of the manifest of the jar this class was loaded from; an empty
     * manifest when it runs from classes or the manifest cannot be read.
     */
    @NotNull
    public static Manifest loadTsManifest() {
        final Manifest manifest = new Manifest();
        final URL classUrl = TsFileUtil.class.getResource(TsFileUtil.class.getSimpleName() + ".class");
        if (classUrl == null || !"jar".equals(classUrl.getProtocol())) {
            return manifest;
        }
        final String classLocation = classUrl.toString();
        InputStream in = null;
        try {
            in = new URL(classLocation.substring(0, classLocation.indexOf("!/") + 2) + MANIFEST_PATH).openStream();
            manifest.read(in);
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
        } finally {
            closeQuietly(in);
        }
        return manifest;
    }

    /**
     * Garbage collection stays off in translated repositories (see
     * setDefaultGitRepositoryOptions), so the translator packs them itself. Failures are logged.
     */
    public static void packGitRepository(@NotNull File gitDirectory) {
        Repository repository = null;
        try {
            repository = new FileRepositoryBuilder().setGitDir(gitDirectory).setMustExist(true).build();
            Git.wrap(repository).gc().call();
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to pack Git repository at '%s'", gitDirectory);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Turns automatic garbage collection off, and keeps any run in the foreground.
     */
    public static void setDefaultGitRepositoryOptions(@NotNull StoredConfig config) {
        config.setBoolean("gc", null, "autodetach", false);
        config.setLong("gc", null, "auto", 0);
    }

    private static void closeQuietly(@Nullable InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            }
        }
    }

    /**
     * Owner user and group names of a file.
     */
    public static class UserGroup {

        @Nullable
        private final String user;
        @Nullable
        private final String group;

        public UserGroup(@Nullable String user, @Nullable String group) {
            this.user = user;
            this.group = group;
        }

        @Nullable
        public String getUser() {
            return user;
        }

        @Nullable
        public String getGroup() {
            return group;
        }
    }
}
