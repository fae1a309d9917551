/*
 * Snapshots files or directory trees before they change, then either puts them back or discards
 * the snapshots. backup records original-to-backup pairs in one map that restore and delete
 * consume; a null backup marks an original that did not exist, which restore then deletes. All
 * copying, moving and deleting goes through one tree walker, and entries whose restore or delete
 * fails stay in the map for a later call.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgException;

public class SgBackup {

  private final Map<Path, Path> backupFiles;

  public SgBackup() {
    this.backupFiles = new HashMap<Path, Path>();
  }

  public void backup(File file) throws SgException {
    backup(file, null);
  }

  public void backup(File file, File backupTo) throws SgException {
    if (file != null) {
      backup(file.toPath(), backupTo != null ? backupTo.toPath() : null);
    }
  }

  public void backup(Path original, Path backupTo) throws SgException {
    // A path already recorded keeps its first snapshot, so later calls never overwrite the
    // pre-change state.
    if (original == null || backupFiles.containsKey(original)) {
      return;
    }

    if (Files.exists(original, LinkOption.NOFOLLOW_LINKS)) {
      // check and erase backup target path
      if (backupTo != null) {
        try {
          // Clears an explicit target so stale content does not mix into the copy; a missing
          // target is a no-op.
          copy(backupTo, null, true);
        } catch (IOException e) {
          throw new SgException("Failed to back up, cannot delete file '" + backupTo + "'");
        }
      }

      // perform backup
      Path backup = backupTo != null ? backupTo : getBackupPath(original);
      try {
        copy(original, backup, false);

        backupFiles.put(original, backup);
      } catch (IOException e) {
        throw new SgException("Failed to back up file '" + original + "'");
      }
    } else {
      // Recording the absence lets restore remove whatever is created at this path later.
      backupFiles.put(original, null);
    }

  }

  public void restore() {
    for (Path original : new HashSet<Path>(backupFiles.keySet())) {
      Path backup = backupFiles.get(original);
      try {
        if (backup == null) {
          copy(original, null, true);
        } else {
          // Deleting the current original first keeps files added since the backup from surviving
          // the restore.
          copy(original, null, true);
          copy(backup, original, true);
        }

        backupFiles.remove(original);
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Discards the snapshots and keeps the originals as they are now.
   */
  public void delete() {
    for (Path original : new HashSet<Path>(backupFiles.keySet())) {
      Path backup = backupFiles.get(original);
      if (backup != null) {
        try {
          copy(backup, null, true);
          backupFiles.remove(original);
        } catch (IOException e) {
          // ignore
        }
      } else {
        backupFiles.remove(original);
      }
    }
  }

  /**
   * With deleteSource and no dst it deletes the tree, with both it moves it, and with only dst it
   * copies it. A plain-file src relativizes to an empty path, so dst itself receives it, e.g.
   * config copied to config.bak.
   */
  private static void copy(Path src, final Path dst, final boolean deleteSource) throws IOException {
    Files.walkFileTree(src, new FileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        if (dst != null) {
          Path relativePath = src.relativize(dir);
          Files.createDirectories(dst.resolve(relativePath));
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Path relativePath = src.relativize(file);
        if (dst == null && deleteSource) {
          Files.deleteIfExists(file);
        } else if (deleteSource) {
          Files.move(file, dst.resolve(relativePath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } else if (dst != null) {
          Files.copy(file, dst.resolve(relativePath), StandardCopyOption.REPLACE_EXISTING);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // A missing src also ends here without an exception, so deleting a path that does not
        // exist does nothing. Any other failure is rethrown.
        if (exc instanceof NoSuchFileException && file.equals(src)) {
          return FileVisitResult.TERMINATE;
        }
        throw exc;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (deleteSource) {
          // Post-visit runs after the children are gone, so the directory is empty here.
          Files.deleteIfExists(dir);
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  private static Path getBackupPath(Path original) {
    Path backup = null;
    int index = 0;

    // Tries name.bak, then name.1.bak, name.2.bak and so on; if config.bak exists the result is
    // config.1.bak. The null start forces at least one pass.
    while (backup == null || Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
      String suffix = (index > 0 ? "." + index : "") + ".bak";
      backup = original.resolveSibling(original.getFileName() + suffix);
      index++;
    }

    return backup;
  }

}
