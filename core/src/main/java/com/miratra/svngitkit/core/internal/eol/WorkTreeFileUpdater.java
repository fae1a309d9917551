/*
 * Refreshes a file in a Git work tree when its bytes still equal the raw stored blob but differ
 * from what line-ending conversion would produce for it. update resolves the file and compares it
 * against the unconverted blob. Only on a match does it compare the file again against a stream
 * converted by the rules in openEolStream, and a mismatch on that second comparison hands the file
 * to the refresher built in the constructor. The conversion combines the attribute EOL mode, the
 * configured EOL mode and the autocrlf setting, which is read from the given RepositoryConfig when
 * one is supplied and from the working-tree options otherwise.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.exceptions.KitException;
import com.miratra.svngitkit.core.model.ConfigFileType;
import com.miratra.svngitkit.core.model.FileRevision;
import com.miratra.svngitkit.core.model.RepositoryConfig;
import com.miratra.svngitkit.core.internal.ConfigFile;
import com.miratra.svngitkit.core.internal.ContentUtil;
import com.miratra.svngitkit.core.internal.IoUtil;
import com.miratra.svngitkit.core.internal.lineending.LineEnding;
import com.miratra.svngitkit.core.internal.properties.eol.EolMode;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.Nullable;

class WorkTreeFileUpdater implements FileUpdater {
  private final FileRefresher refresher;

  public WorkTreeFileUpdater(Collection<File> refreshedFile) {
    // The collection is given to a CollectionFileWriter, which is the only refresher this updater
    // uses.
    this.refresher = new CollectionFileWriter(refreshedFile);
  }

  @Override
  public void update(String filePath, FileMode fileMode, FileRevision baseline, Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, EolSettings eolSettings) throws KitException, IOException {
    updateFile(filePath, fileMode, baseline, repository, workingTreeOptions, repositoryConfig, refresher, eolSettings);
  }

  private static void updateFile(String path, FileMode fileMode, FileRevision oid, Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, FileRefresher refresher, EolSettings eolSettings) throws KitException, IOException {
    File entryFile = new File(repository.getWorkTree(), path);
    // A missing path or a directory is skipped silently rather than reported.
    if (!entryFile.exists() || !entryFile.isFile()) {
      return;
    }

    // Symlinks, gitlinks and other modes are left alone; only regular and executable files are
    // compared.
    if ((fileMode.equals(FileMode.EXECUTABLE_FILE) || fileMode.equals(FileMode.REGULAR_FILE))) {
      final InputStream blobStream = ContentUtil.openStream(repository, oid, null);
      try {
        // Only files still holding the unconverted blob are considered, so a file with local edits
        // is never touched here.
        if (ContentComparer.matches(entryFile, blobStream)) {
          refreshFile(repository, workingTreeOptions, repositoryConfig, entryFile, refresher, eolSettings, oid);
        }
      } finally {
        blobStream.close();
      }
    }
  }

  private static void refreshFile(Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, File entryFile, FileRefresher refresher, EolSettings eolSettings, FileRevision oid) throws KitException, IOException {
    // Rechecked because the file may have vanished since updateFile; in that case equals stays
    // false and the refresher is still called.
    boolean equals = entryFile.exists() && entryFile.isFile();
    if (equals) {
      BufferedInputStream stream1 = null;
      InputStream stream2 = null;
      try {
        stream1 = new BufferedInputStream(new FileInputStream(entryFile));
        stream2 = openStreamForEntry(repository, workingTreeOptions, repositoryConfig, eolSettings, oid);
        // Both streams are closed quietly in the finally block, even when opening the second one
        // throws.
        equals = ContentComparer.sameContent(stream1, stream2);
      } finally {
        IoUtil.closeQuietly((Closeable) stream1);
        IoUtil.closeQuietly((Closeable) stream2);
      }
    }

    if (!equals) {
      refresher.refresh(repository, workingTreeOptions, repositoryConfig, entryFile, eolSettings, oid);
    }
  }

  private static InputStream openStreamForEntry(Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, EolSettings eolSettings, FileRevision oid) throws KitException {
    return openStreamWithSettings(repository, oid, workingTreeOptions, repositoryConfig, eolSettings);
  }

  private static InputStream openStreamWithSettings(Repository repository, FileRevision oid, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, EolSettings eolSettings) throws KitException {
    return openEolStream(repository, oid, eolSettings.getAttributesEol(), eolSettings.getConfigEol(), workingTreeOptions, repositoryConfig);
  }

  private static InputStream openEolStream(Repository repository, FileRevision oid, EolMode attributesEol, EolMode configEol, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig) throws KitException {
    // Any attribute EOL other than NONE overrides the configured mode and forces the NATIVE branch
    // below.
    if (attributesEol != null && attributesEol != EolMode.NONE) {
      configEol = EolMode.NATIVE;
    }

    if (configEol == EolMode.NATIVE) {
      // Example: attributesEol NATIVE forces this branch, eolFromAttribute returns LF and the blob
      // is wrapped for LF; with attributesEol null, the working-tree eol name decides, then LF.
      return openStreamWithEol(repository, oid, attributesEol, workingTreeOptions);
    }

    if (configEol == EolMode.NONE) {
      return openRawStream(repository, oid);
    }

    // In auto mode, content detected as binary is served raw; text goes through the same
    // conversion as NATIVE.
    if (EolMode.fromValue("auto").equals(configEol)) {
      final InputStream inputStream = ContentUtil.openStream(repository, oid, null);
      if (ContentUtil.isBinary(inputStream, true)) {
        return openRawStream(repository, oid);
      }

      return openStreamWithEol(repository, oid, attributesEol, workingTreeOptions);
    }

    // Reached when configEol is null or another mode; autocrlf TRUE or null then yields CRLF,
    // while FALSE and INPUT yield raw content.
    final CoreConfig.AutoCRLF autoCrlf = readAutoCrlf(repository, workingTreeOptions, repositoryConfig);

    if (autoCrlf == CoreConfig.AutoCRLF.FALSE || autoCrlf == CoreConfig.AutoCRLF.INPUT) {
      return openRawStream(repository, oid);
    }

    return wrapWithEol(openRawStream(repository, oid), LineEnding.CRLF);
  }

  private static CoreConfig.AutoCRLF readAutoCrlf(Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig) {
    // With a RepositoryConfig, core.autocrlf is read as a boolean defaulting to false, so this
    // branch only returns TRUE or FALSE and never INPUT.
    if (repositoryConfig != null) {
      final ConfigFile configFile = ConfigFile.open(repository.getWorkTree(), ConfigFileType.REPOSITORY, repositoryConfig);
      try {
        if (repositoryConfig.getBoolean(configFile, "core", "autocrlf", false)) {
          return CoreConfig.AutoCRLF.TRUE;
        } else {
          return CoreConfig.AutoCRLF.FALSE;
        }
      } finally {
        // The config file is disposed in every case, including when the lookup throws.
        configFile.dispose();
      }
    } else {
      return workingTreeOptions.getAutoCRLF();
    }
  }

  private static InputStream openRawStream(Repository repository, FileRevision oid) throws KitException {
    return ContentUtil.openStream(repository, oid, null);
  }

  private static InputStream openStreamWithEol(Repository repository, FileRevision oid, EolMode eol, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions) throws KitException {
    // Lookup order is the attribute, then the name from workingTreeOptions.getEol(), then LF as the final
    // fallback.
    LineEnding lineEnding = eolFromAttribute(eol);
    if (lineEnding == null) {
      lineEnding = eolFromName(workingTreeOptions.getEol());
    }
    if (lineEnding == null) {
      lineEnding = LineEnding.LF;
    }

    return wrapWithEol(ContentUtil.openStream(repository, oid, null), lineEnding);
  }

  private static InputStream wrapWithEol(InputStream inputStream, LineEnding lineEnding) {
    return new EolTranslatingInputStream(inputStream, lineEnding);
  }

  @Nullable
  private static LineEnding eolFromName(String n) {
    // A null name is passed on as a null mode, leaving LineEnding.fromEolMode to decide the
    // result.
    return LineEnding.fromEolMode(n == null ? null : EolMode.fromValue(n));
  }

  @Nullable
  private static LineEnding eolFromAttribute(@Nullable EolMode e) {
    if (e == null || e == EolMode.NONE) {
      return null;
    }
    // NATIVE maps to LF here, so a native attribute yields LF on any platform.
    if (e == EolMode.NATIVE) {
      return LineEnding.LF;
    }
    return LineEnding.fromEolMode(e);
  }
}
