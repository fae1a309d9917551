package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.SyncIOException;

import translation.engine.core.internal.errors.FileReadException;
import translation.engine.core.internal.model.EditorSession;
import translation.engine.core.internal.model.LogEntryFilters;
import translation.engine.core.internal.model.MappedDirectory;
import translation.engine.core.internal.model.NodeFilter;
import translation.engine.core.internal.model.RemoteName;
import translation.engine.core.internal.model.SvnLocation;
import translation.engine.core.internal.svn.ChangedPath;
import translation.engine.core.internal.svn.ChangedPaths;
import translation.engine.core.internal.svn.EditMode;
import translation.engine.core.internal.svn.GitSvnRepository;
import translation.engine.core.internal.svn.PathMapping;
import translation.engine.core.internal.svn.PathUtil;
import translation.engine.core.internal.svn.RemoteSection;
import translation.engine.core.internal.svn.RevisionInfo;
import translation.engine.core.internal.svn.TranslationCanceller;
import translation.engine.core.internal.svn.TranslationLocation;
import translation.engine.core.internal.svn.TranslationOptions;
import translation.engine.core.internal.svn.TypeUtil;
import translation.engine.core.internal.svn.authors.AuthorMapper;
import translation.engine.core.internal.svn.diff.reader.ContentLoader;
import translation.engine.core.internal.svn.diff.reader.DiffReader;
import translation.engine.core.internal.svn.editor.ChangePropagator;
import translation.engine.core.internal.svn.editor.ChangeReader;
import translation.engine.core.internal.svn.editor.ChangeSink;
import translation.engine.core.internal.svn.editor.DirectoryEditor;
import translation.engine.core.internal.svn.editor.EditorFeature;
import translation.engine.core.internal.svn.editor.FileEditor;
import translation.engine.core.internal.svn.editor.PropagatingEditor;
import translation.engine.core.internal.svn.editor.PropertyChangeReader;
import translation.engine.core.internal.svn.editor.RevisionEditor;
import translation.engine.core.internal.svn.filter.EntryFilter;
import translation.engine.core.internal.svn.log.LogIterator;

public class HistoryUtils {

  /**
   * Collects the mapped directories that exist in the location at the specified revision. Only directories that lie
   * on the way to a mapped directory are listed; a missing root is tolerated.
   *
   * @param location location whose inner repository is valid
   * @param revision revision to list
   * @param filter   mapping of directories
   * @return mapped directories found
   */
  public static Set collectDirectories(TranslationLocation location, long revision, PathMapping filter)
      throws SyncIOException {
    // Walks depth first from the root, descending only into directories that are proper ancestors
    // of a mapped directory, so unrelated subtrees are never listed.
    try {
      Set dirs = new HashSet();

      SVNRepository repository = location.getSvnRepository();

      LinkedList queue = new LinkedList();

      queue.add("");

      while (queue.size() > 0) {
        String d = (String) queue.removeFirst();

        Collection dirEntries = null;
        try {
          // If the root is missing at this revision, dirEntries stays null and nothing is listed.
          // FS_NOT_FOUND on any other directory, or any other error, is rethrown.
          dirEntries = repository.getDir(d, revision, null, (Collection) null);
        } catch (SVNException e) {
          if (!"".equals(d) || e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
            throw e;
          }
        }

        // The root is checked separately because the loop below only examines child entries.
        if ("".equals(d) && dirEntries != null) {
          MappedDirectory directory = filter.getDirectory("");

          if (directory != null) {
            dirs.add(directory);
          }
        }

        if (dirEntries != null) {
          Iterator entries = dirEntries.iterator();

          while (entries.hasNext()) {
            SVNDirEntry entry = (SVNDirEntry) entries.next();

            if (entry.getKind() == SVNNodeKind.DIR) {
              String dd = PathUtil.append(d, entry.getName());

              if (isCoveredBy(filter, dd)) {
                // addFirst makes the walk depth first. A directory can be queued here and also be
                // added as mapped below, when it is mapped and is an ancestor of another mapped
                // directory.
                queue.addFirst(dd);
              }

              MappedDirectory directory = filter.getDirectory(dd);

              if (directory != null) {
                dirs.add(directory);
              }
            }
          }
        }
      }

      // The set holds each mapped directory once, even if it is reached more than once.
      return dirs;
    } catch (FileReadException e) {
      throw SyncIOException.wrap(e);
    } catch (SVNException e) {
      throw SyncIOException.wrap(e);
    }
  }

  /**
   * Finds the first revision of the location in which any of the specified paths is present or changed.
   *
   * @param location location whose inner repository is valid
   * @param paths    paths to look for
   * @return the revision found or <code>-1</code> if no such revision was found
   */
  public static long findMatchingRevision(TranslationLocation location, Collection paths) throws SyncIOException {
    // The mapping is built from the given paths only, with no other settings.
    PathMapping filter = new PathMapping(null, null, null, new ArrayList(paths));

    boolean first = true;

    AuthorMapper callback = AuthorMapper.DEFAULT;

    // Walks the location's log from revision 1 up to its last revision and returns the first entry
    // that matches.
    LogIterator logEntries = location.log(1L, location.getLastRevision(), location.getLogPaths(),
                                          location.getLogOptions(), callback).entries();

    while (logEntries.hasNextEntry()) {
      RevisionInfo siblingEntry = (RevisionInfo) logEntries.nextEntry();

      // The first entry is always checked by a full listing, whether or not it passes the log
      // filter, so paths that already exist at the start are found.
      if (first) {
        Collection first_dirs = collectDirectories(location, siblingEntry.getRevision(), filter);
        if (first_dirs.size() > 0) {
          return siblingEntry.getRevision();
        }
        first = false;
      }

      // Later entries that pass the filter are checked by their changed paths first. A full
      // listing is done only when that fails.
      if (LogEntryFilters.accepts(siblingEntry, filter)) {
        if (hasMatchingPath(siblingEntry, filter)) {
          return siblingEntry.getRevision();
        } else {
          Collection dirs = collectDirectories(location, siblingEntry.getRevision(), filter);
          if (dirs.size() > 0) {
            return siblingEntry.getRevision();
          }
        }
      }
    }

    // Also returned when the log has no entries.
    return -1;
  }

  /**
   * Checks if the log entry changes a path that is covered by the specified mapping
   *
   * @param siblingEntry log entry
   * @param filters      mapping of directories
   * @return <code>true</code> if any changed path is covered
   */
  private static boolean hasMatchingPath(RevisionInfo siblingEntry, PathMapping filters) {
    Set pathInfos = siblingEntry.getChangedPaths().getPaths();

    for (Iterator paths = pathInfos.iterator(); paths.hasNext();) {
      String path = (String) paths.next();

      if (filters.findDirectory(path) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Determines if the specified path leads to any of the mapped directories
   *
   * @param filter mapping of directories
   * @param path   directory path
   * @return <code>true</code> if the path is a proper ancestor of a mapped directory
   */
  private static boolean isCoveredBy(PathMapping filter, String path) {
    List includeRules = filter.getDirectories();

    for (Iterator rules = includeRules.iterator(); rules.hasNext();) {
      MappedDirectory rule = (MappedDirectory) rules.next();

      if (isParentPath(rule, path)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if the second directory is a proper (grand-)parent of the path of the first one. Equal paths are not
   * considered parents of each other.
   *
   * @param dir1 mapped directory
   * @param dir2 directory path
   * @return <code>true</code> if dir2 is a proper ancestor of the path of dir1
   */
  private static boolean isParentPath(MappedDirectory dir1, String dir2) {
    String path1 = dir1.getPath();
    int nameCount1 = PathUtil.getSegmentCount(path1);
    int nameCount2 = PathUtil.getSegmentCount(dir2);

    // Equal or deeper paths are never ancestors. Example: "trunk/a" (2 segments) against mapped
    // "trunk/a/b" (3) goes on to compare segments, while "trunk/a/b" against itself returns false
    // here.
    if (nameCount1 <= nameCount2) {
      return false;
    }

    // iter1 walks dir2 and iter2 walks path1. Because path1 has more segments, iter2 never runs
    // out in the loop below.
    Iterable names1 = PathUtil.getSegments(dir2);
    Iterable names2 = PathUtil.getSegments(path1);

    Iterator iter1 = names1.iterator();
    Iterator iter2 = names2.iterator();

    // Only the first nameCount2 segments of the mapped path are compared with all segments of
    // dir2.
    for (int i = 0; i < nameCount2; i++) {
      String n1 = (String) iter1.next();
      String n2 = (String) iter2.next();

      if (!PathUtil.segmentsEqual(n2, n1)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Creates an editor that translates changes of the default remote section of the repository.
   *
   * @param repository repository to translate into
   * @param firstEntry log entry of the revision being translated, may be <code>null</code>
   * @param sink       receiver of translated changes
   * @param callback   maps svn authors to git identities
   * @return the editor
   * @throws FileReadException if the remote section cannot be found
   */
  public static ISVNEditor createEditor(GitSvnRepository repository, SVNLogEntry firstEntry, ChangeSink sink,
                                        AuthorMapper callback) {
    // Always uses the default remote section. No other section is consulted here.
    RemoteName remoteSectionName = RemoteName.DEFAULT;
    RemoteSection remote = repository.getConfig().getRemote(remoteSectionName);
    if (remote == null) {
      throw new FileReadException("Cannot find remote section \"" + remoteSectionName + "\"");
    }
    return createEditorForRoot(repository, repository.getLocation(remote), firstEntry, sink, callback);
  }

  /**
   * Creates an editor for the root of the specified location.
   *
   * @param repository    repository to translate into
   * @param location      under which structure changes are to be read
   * @param firstLogEntry log entry of the revision being translated
   * @param sink          receiver of translated changes
   * @param authorMap     maps svn authors to git identities
   * @return the editor
   */
  private static ISVNEditor createEditorForRoot(GitSvnRepository repository, TranslationLocation location,
                                                SVNLogEntry firstLogEntry, ChangeSink sink, AuthorMapper authorMap) {
    return createEditorForUrl(repository, location, firstLogEntry, location.getRepositoryRoot(true, true).getUrl(),
                              location.getRootPath(true), sink, authorMap);
  }

  private static ISVNEditor createEditorForUrl(GitSvnRepository repository, TranslationLocation location,
                                               SVNLogEntry firstLogEntry, SVNURL url,
                                               String parentPath, ChangeSink sink, AuthorMapper authorMap) {
    // The editor starts in initial mode when the location's last revision is below 1.
    return createEditorForPath(repository, location, firstLogEntry,
                               location.getRelativePath(SvnLocation.create(url)),
                               parentPath, location.getLastRevision() < 1, sink, authorMap);
  }

  private static ISVNEditor createEditorForPath(GitSvnRepository repository, TranslationLocation location,
                                                SVNLogEntry firstLogEntry, String siblingPath, String parentPath, boolean init,
                                                ChangeSink sink, AuthorMapper authorMap) {
    TranslationOptions revisionCache = repository.getOptions();
    // Options are reloaded before any flag is read, so every flag below comes from the reloaded
    // options.
    revisionCache.reload();

    boolean importWikiMarkup = revisionCache.isImportWikiMarkup();
    boolean ignoreRegexp = revisionCache.isIgnoreRegexp();
    boolean ignoreFileNames = revisionCache.isIgnoreFileNames();
    boolean smallSvnDirs = revisionCache.isSmallSvnDirs();
    boolean ignoreMetadata = revisionCache.isIgnoreMetadata();

    EntryFilter fileFilter = EntryFilter.DEFAULT;

    NodeFilter filter = NodeFilter.DEFAULT;

    RemoteSection remote = location.getRemote();

    PathMapping pathFilters = remote.getPathMapping();

    DiffReader diffReader = new DiffReader(
        new ContentLoader(repository));

    // The propagator, the revision editor and the file editor each get their own new
    // EditorSession. No session is shared between them.
    ChangePropagator propagator = new ChangePropagator(remote.getPathMapping(),
                                                              filter, new EditorSession());

    ChangeReader propertyReader = new PropertyChangeReader(repository, location,
                                                                      importWikiMarkup, ignoreRegexp,
                                                                      ignoreFileNames, ignoreMetadata,
                                                                      diffReader);

    RevisionEditor revisionEditor = new RevisionEditor(propertyReader, repository,
                                                              location, false, siblingPath,
                                                              smallSvnDirs, new EditorSession());

    propertyReader.setEntryFilter(fileFilter);

    if (importWikiMarkup) {
      propagator.enable(EditorFeature.WIKI_MARKUP);
    }

    if (ignoreRegexp) {
      propagator.enable(EditorFeature.REGEXP);
    }

    // DEFAULT is always enabled, after the optional WIKI_MARKUP and REGEXP features.
    propagator.enable(EditorFeature.DEFAULT);

    DirectoryEditor dirEditor = new DirectoryEditor(propertyReader, repository, location,
                                                              importWikiMarkup, ignoreRegexp,
                                                              ignoreFileNames, ignoreMetadata);

    FileEditor fileEditor = new FileEditor(propertyReader, repository, location,
                                                              diffReader,
                                                              NodeFilter.DEFAULT, new EditorSession(),
                                                              importWikiMarkup,
                                                              ignoreRegexp,
                                                              ignoreFileNames,
                                                              ignoreMetadata);

    propagator.setDirectoryEditor(dirEditor);
    propagator.setFileEditor(fileEditor);
    propagator.setRevisionEditor(revisionEditor);

    List pathFilterList = pathFilters.getDirectories();

    for (Iterator pfs = pathFilterList.iterator(); pfs.hasNext();) {
      MappedDirectory pathFilter = (MappedDirectory) pfs.next();

      // Only a mapping of the root path "" can mark the root as mapped, and only when its ref for
      // "" resolves in the repository.
      if ("".equals(pathFilter.getPath())) {
        String rootPath = pathFilter.getRefMapping("").getRefName();

        if (repository.resolveRef(rootPath) != null) {
          propagator.setRootMapped(true);
        }
      }
    }

    // The remote's own parent path takes precedence. The parentPath argument is only the fallback.
    RevisionInfo logEntry = buildLogEntry(firstLogEntry, siblingPath, remote.getLocation(),
                                          remote.getParentPath() == null ? parentPath : remote.getParentPath(),
                                          authorMap);

    // The revision editor is fully configured here, before the wrapped editor is handed out.
    revisionEditor.setInitial(init);
    revisionEditor.setLogEntry(logEntry);
    revisionEditor.setMode(EditMode.DEFAULT);
    revisionEditor.setSink(sink);

    // Every edit call goes through a canceller built from the same node filter. Debug output goes
    // to the default SVNKit log.
    ISVNEditor result = SVNCancellableEditor.newInstance(new PropagatingEditor(propagator),
                                                         new TranslationCanceller(filter), SVNDebugLog.getDefaultLog());

    return result;
  }

  /**
   * Builds the log entry of the translation from the specified svn log entry, keeping only the changed paths that
   * lie under the specified path.
   *
   * @param logEntry   svn log entry, may be <code>null</code>
   * @param path       path under which changes are kept
   * @param location   location of the remote
   * @param parentPath parent path of the remote
   * @param authorMap  maps svn authors to git identities
   * @return the log entry or <code>null</code> if logEntry is <code>null</code>
   */
  private static RevisionInfo buildLogEntry(SVNLogEntry logEntry, String path, SvnLocation location,
                                                         String parentPath, AuthorMapper authorMap) {
    // A null svn log entry yields null rather than an empty entry.
    if (logEntry == null) {
      return null;
    }

    long revision = logEntry.getRevision();
    Map changesPaths = logEntry.getChangedPaths();
    String author = logEntry.getAuthor();
    Date date = logEntry.getDate();
    String message = logEntry.getMessage();
    ChangedPaths renames = new ChangedPaths();
    boolean hasExternalCopies = false;

    for (Iterator changePathsIter = changesPaths.keySet().iterator(); changePathsIter.hasNext();) {
      String origPath = (String) changePathsIter.next();

      SVNLogEntryPath svnEntry = (SVNLogEntryPath) changesPaths.get(origPath);

      // The entry is fetched with the raw key first. The canonical form is used for the
      // containment check and for relative paths. Changes outside path are dropped.
      origPath = PathUtil.canonicalize(origPath);
      if (!PathUtil.isWithin(origPath, path, false)) {
        continue;
      }

      String entryPath = PathUtil.getRelativePath(path, origPath);
      String copyPath = svnEntry.getCopyPath();
      long copyRevision = svnEntry.getCopyRevision();

      boolean isCopyExternal = false;

      // Copy sources inside path become relative like entry paths. Sources outside path keep their
      // full canonical form and are flagged as external copies.
      if (copyPath != null) {
        copyPath = PathUtil.canonicalize(copyPath);
        if (!PathUtil.isWithin(copyPath, path, false)) {
          hasExternalCopies = true;
          isCopyExternal = true;
        } else {
          copyPath = PathUtil.getRelativePath(path, copyPath);
        }
      }

      ChangedPath r = new ChangedPath(entryPath, revision, copyPath, copyRevision,
                                               svnEntry.getType(), false);

      r.setExternalCopy(isCopyExternal);

      renames.add(r);
    }

    // A missing author becomes "(no author)" before it reaches the mapper, so the mapper never
    // receives null from here.
    if (author == null) {
      author = "(no author)";
    }

    // A missing date becomes the epoch.
    if (date == null) {
      date = new Date(0);
    }

    // The parent path is passed as the mapper's rootUrl argument.
    PersonIdent ident = (PersonIdent) TypeUtil
        .cast(authorMap.toPersonIdent(author, parentPath, date));

    RevisionInfo result = new RevisionInfo(revision, renames, ident, message,
                                               location, parentPath);

    // True when at least one kept change was copied from outside path.
    result.setHasExternalCopies(hasExternalCopies);

    return result;
  }

}
