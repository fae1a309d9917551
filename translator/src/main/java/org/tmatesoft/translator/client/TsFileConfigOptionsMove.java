/*
 * Relocates the files and directories named by path-valued options of the user-visible mirror
 * config from a source directory to a target directory and repoints those options. Callers set
 * both directories and then call run, which loads the config, moves what it can, deletes the
 * source directory if it is left empty, and saves the config. Options are grouped by the file they
 * name; if an option names the source directory itself the whole directory is renamed at once,
 * otherwise each file is moved on its own, and an option is rewritten only when its file reached
 * the target or did not exist.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryConfig;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;

public class TsFileConfigOptionsMove {

    /**
     * Options whose values are paths and may therefore point into the source directory.
     */
    public static final Collection<TsConfigOption> FILE_OPTIONS = Arrays.asList(
            TsConfigOption.CORE_ERROR_REPORT,
            TsConfigOption.CORE_AUTHORS_FILE,
            TsConfigOption.CORE_LOGS,
            TsConfigOption.DAEMON_CONFIG,
            TsConfigOption.DAEMON_PID_FILE,
            TsConfigOption.DAEMON_CLASSPATH,
            TsConfigOption.DAEMON_LOGS
    );

    private final TsMirrorRepository repository;

    private File sourceDirectory;
    private File targetDirectory;

    public TsFileConfigOptionsMove(@NotNull TsMirrorRepository repository) {
        this.repository = repository;
    }

    public File getSourceDirectory() {
        return sourceDirectory;
    }

    public void setSourceDirectory(File sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    public File getTargetDirectory() {
        return targetDirectory;
    }

    public void setTargetDirectory(File targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public void run() throws TsException {
        if (getSourceDirectory() == null) {
            throw TsException.create("Failed to update config file: source directory is not specified");
        }

        if (getTargetDirectory() == null) {
            throw TsException.create("Failed to update config file: target directory is not specified");
        }

        final ITsRepositoryArea repositoryArea = repository.getRepositoryArea();

        final TsMirrorRepositoryConfig repositoryConfig = TsMirrorRepositoryConfig.createUserVisibleConfigFile(repositoryArea);
        repositoryConfig.load();

        try {
            moveConfigFileOptions(repositoryConfig.getConfigFile(), FILE_OPTIONS);

            removeSourceDirectoryIfEmpty();
        } finally {
            // Saving in finally keeps the options already rewritten for moved files even if a
            // later step throws.
            repositoryConfig.save();
        }
    }

    private void moveConfigFileOptions(TsConfigFile configFile, Collection<TsConfigOption> options) {
        final Map<File, List<TsConfigOption>> fileToOptionsMap = collectExistingFileOptions(configFile, options);

        if (fileToOptionsMap.isEmpty()) {
            return;
        }

        // A non-empty list here means some option's value is the source directory itself; then the
        // directory is renamed in one step, otherwise the Map overload of moveConfigFileOptions
        // moves file by file.
        final List<TsConfigOption> sourceDirectoryOptions = fileToOptionsMap.get(getSourceDirectory());

        // when the source directory itself is configured, try to move it as a whole

        if (sourceDirectoryOptions == null || sourceDirectoryOptions.isEmpty()) {
            moveConfigFileOptions(configFile, fileToOptionsMap);
        } else {
            moveAllFilesUnderSourceDirectory(configFile, fileToOptionsMap);
        }
    }

    @NotNull
    private Map<File, List<TsConfigOption>> collectExistingFileOptions(TsConfigFile configFile, Collection<TsConfigOption> options) {
        final Map<File, List<TsConfigOption>> fileToOptionsMap = new HashMap<File, List<TsConfigOption>>();

        for (TsConfigOption option : options) {
            if (option == TsConfigOption.DAEMON_CLASSPATH) {
                // only a single classpath entry is moved; lists of entries are left as they are
                final String value = configFile.getString(option);
                if (value == null || value.contains(File.pathSeparator)) {
                    continue;
                }
            }

            final File sourceFile = configFile.getFile(option);
            if (sourceFile == null) {
                continue;
            }

            // A null relative path means the file is not under the source directory: with source
            // /a, value /a/logs/x gives logs/x, while /b/x is skipped.
            final String relativePath = TsFileUtil.getRelativePath(getSourceDirectory(), sourceFile);
            if (relativePath == null) {
                continue;
            }

            List<TsConfigOption> fileOptions = fileToOptionsMap.get(sourceFile);
            if (fileOptions == null) {
                fileOptions = new ArrayList<TsConfigOption>();
                fileToOptionsMap.put(sourceFile, fileOptions);
            }

            fileOptions.add(option);
        }

        return fileToOptionsMap;
    }

    /**
     * If the rename succeeds, every collected file has travelled with the directory and only the
     * options change; if it fails, the source-directory entry is dropped, so those options keep
     * their old value, and the remaining files are moved one by one.
     */
    private void moveAllFilesUnderSourceDirectory(TsConfigFile configFile, Map<File, List<TsConfigOption>> fileToOptionsMap) {
        final boolean renamed = TsFileUtil.renameDirectory(getSourceDirectory(), getTargetDirectory());
        TsLogger.getLogger().info("Moved %s to %s", getSourceDirectory(), getTargetDirectory());

        if (renamed) {
            updateAllConfigOptions(configFile, fileToOptionsMap);
        } else {
            fileToOptionsMap.remove(getSourceDirectory());
            moveConfigFileOptions(configFile, fileToOptionsMap);
        }
    }

    private void updateAllConfigOptions(TsConfigFile configFile, Map<File, List<TsConfigOption>> fileToOptionsMap) {
        for (Map.Entry<File, List<TsConfigOption>> fileOptionsEntry : fileToOptionsMap.entrySet()) {
            final File source = fileOptionsEntry.getKey();
            final List<TsConfigOption> options = fileOptionsEntry.getValue();

            final String relativePath = TsFileUtil.getRelativePath(getSourceDirectory(), source);
            if (relativePath == null) {
                // never null here, because files must be located under source directory
                continue;
            }

            // Example: source /a, target /c and file /a/logs/x give /c/logs/x.
            final File target = new File(getTargetDirectory(), relativePath);

            for (TsConfigOption option : options) {
                configFile.setFileTryRelative(option, target);
            }
        }
    }

    private void moveConfigFileOptions(TsConfigFile configFile, Map<File, List<TsConfigOption>> fileToOptionsMap) {
        for (Map.Entry<File, List<TsConfigOption>> fileOptionsEntry : fileToOptionsMap.entrySet()) {
            final File sourceFile = fileOptionsEntry.getKey();
            final List<TsConfigOption> options = fileOptionsEntry.getValue();

            final String relativePath = TsFileUtil.getRelativePath(getSourceDirectory(), sourceFile);
            if (relativePath == null) {
                continue;
            }
            // perform file move if file exists (i.e. has not been moved already)

            final File targetFile = new File(getTargetDirectory(), relativePath);

            if (targetFile.exists()) {
                // target already exists, leave the option unchanged
                continue;
            }

            // Starts true so that an option whose file does not exist yet is still repointed to
            // the target; a failed move leaves the option unchanged.
            boolean updateOptions = true;

            if (sourceFile.exists()) {
                updateOptions = moveFileOrDirectory(sourceFile, targetFile);
            }

            if (updateOptions) {
                for (TsConfigOption option : options) {
                    configFile.setFileTryRelative(option, targetFile);

                    TsLogger.getLogger().info("%s moved from %s to %s", option, sourceFile, targetFile);
                }
            }
        }
    }

    /**
     * Creates the target's parent directories, renames a file or a directory, and reports false
     * instead of throwing on any failure, which keeps the option at its old path.
     */
    private boolean moveFileOrDirectory(File src, File dst) {
        dst.getParentFile().mkdirs();
        try {
            if (src.isFile()) {
                SVNFileUtil.rename(src, dst);
                return true;
            }
            return TsFileUtil.renameDirectory(src, dst);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
            return false;
        }
    }

    /**
     * Deletes the source directory only when TsFileUtil reports it empty, so files that could not
     * be moved stay in place.
     */
    private void removeSourceDirectoryIfEmpty() {
        if (TsFileUtil.isEmptyDirectory(getSourceDirectory())) {
            SVNFileUtil.deleteAll(getSourceDirectory(), true);
        }
    }
}
