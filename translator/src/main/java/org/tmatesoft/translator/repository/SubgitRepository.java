/*
 * Binds a ConversionContext to a RepositoryLayout and carries out repository-level steps: applying
 * revisions, deriving an identity, caching the Subversion repository UUID in the db/uuid file, and
 * uninstalling. getIdentity and ensureUuid open a Subversion session through connect, write the
 * UUID file when it is missing, and close the session in a finally block. uninstall takes two
 * locks before removing artifacts, the metadata directory and the db directory.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.IoUtil;

import java.io.File;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.convert.ApplyOptions;
import org.tmatesoft.translator.convert.Artifact;
import org.tmatesoft.translator.convert.AuthorMapper;
import org.tmatesoft.translator.convert.BuilderContext;
import org.tmatesoft.translator.convert.ConversionContext;
import org.tmatesoft.translator.convert.ConversionSession;
import org.tmatesoft.translator.convert.Exporter;
import org.tmatesoft.translator.convert.LockHandle;
import org.tmatesoft.translator.convert.RepositoryId;
import org.tmatesoft.translator.convert.Revision;
import org.tmatesoft.translator.lock.RepositoryLock;
import org.tmatesoft.translator.options.Filter;
import org.tmatesoft.translator.options.Settings;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.Errors;
import org.tmatesoft.translator.util.ExceptionFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class SubgitRepository extends ConversionContext {
  /**
   * Canonicalizes the root through RepositoryLayout.forDirectory and uses the default environment.
   */
  public static SubgitRepository open(File rootDir) throws TranslatorException {
    RepositoryLayout layout = RepositoryLayout.forDirectory(rootDir);
    return create(layout, Environment.getDefault());
  }

  public static SubgitRepository create(RepositoryLayout layout, Environment env) {
    return new SubgitRepository(layout, env);
  }

  public SubgitRepository(RepositoryLayout layout, Environment env) {
    super(env,  layout);
  }

  public TranslatorDirectories createDirectories() {
    return new TranslatorDirectories(this);
  }

  @Override
  public ConversionSession createContext() throws ContextException {
    return ContextFactory.create(this, getConfig());
  }

  @Override
  protected void applyRevisions(ApplyOptions options) throws TranslatorException {
    // The configuration is read afresh through ConfigResolver from the layout rather than taken
    // from getConfig.
    RepositoryConfig config = ConfigLoader.load(ConfigResolver.resolve(getLayout()));

    List revs = loadRevisions(config);

    for (Iterator it = revs.iterator(); it.hasNext(); ) {
      Revision revision = (Revision) it.next();

      // Every revision is marked, even when the options are disabled; only the import below
      // depends on isEnabled.
      revision.markApplied(-1L, true);

      if (options.isEnabled()) {
        importRevision(config, getLayout(), revision.getPath(), null);
      }
    }
  }

  @Override
  public RepositoryId getIdentity() throws TranslatorException {
    RepositoryConfig config = openConfig();
    SVNRepository repository = null;

    try {
      repository = connect(config);

      // Writes the UUID file as a side effect if it does not exist yet.
      writeUuid(repository);

      // Identity is the prefix, the path below the repository root and the settings root
      String prefix = getPrefix();
      String root = repository.getRepositoryRoot(true).getPath();
      // The configured URL path minus the repository root path: root /svn/repo and URL
      // /svn/repo/project give /project. The URL path must be at least as long as the root path,
      // or substring throws StringIndexOutOfBoundsException.
      String uuid = config.getUrl().getPath().substring(root.length());
      String zone = config.getSettings().getRoot().toString();

      // The parts are joined with semicolons, for example p;/project;/zone.
      return RepositoryId.fromUuid(prefix + ";" + uuid + ";" + zone);
    }
    catch (SVNException e) {
      throw ExceptionFactory.wrap(e);
    }
    catch (CoreException e) {
      throw ExceptionFactory.wrap(e);
    }
    finally {
      // connect may throw before assignment, so the session is closed only if one was opened, on
      // success and on failure alike.
      if (repository != null) {
        repository.closeSession();
      }
    }
  }

  @Override
  public BuilderContext newInitializer() {
    return new Initializer(this);
  }

  @Override
  public BuilderContext newMigrator() {
    return new Migrator(this);
  }

  public void ensureUuid(RepositoryConfig config) throws TranslatorException {
    File uuidFile = getLayout().getUuidFile();

    // Checked before connecting, so no Subversion session is opened when the file already exists;
    // writeUuid repeats the same check.
    if (!uuidFile.isFile()) {
      IoUtil.mkdirs(uuidFile.getParentFile());

      SVNRepository repository = null;

      try {
        repository = connect(config);
        writeUuid(repository);
      }
      catch (SVNException e) {
        throw ExceptionFactory.wrap(e);
      }
      catch (CoreException e) {
        throw ExceptionFactory.wrap(e);
      }
      finally {
        if (repository != null) {
          repository.closeSession();
        }
      }
    }
  }

  private void writeUuid(SVNRepository repository) throws SVNException {
    File uuidFile = getLayout().getUuidFile();

    if (!uuidFile.isFile()) {
      IoUtil.mkdirs(uuidFile.getParentFile());

      String uuid = repository.getRepositoryUUID(true);
      // getBytes encodes with the platform default charset.
      IoUtil.writeBytes(getLayout().getUuidFile(), uuid.getBytes());
    }
  }

  @Override
  public void uninstall(boolean clearArtifacts, Settings settings,
                        Filter filter, AuthorMapper authorMapper)
      throws TranslatorException {

    if (settings == null) {
      settings = Settings.DEFAULT;
    }

    if (filter == null) {
      filter = Filter.DEFAULT;
    }

    // One of the two configurations must exist; the main one is preferred below when both do.
    if (!isConfigured() && !isLocalConfigured()) {
      throw Errors.create("'%s' is not a SubGit configured repository.", getDisplayName());
    }

    LockHandle lock = null;
    RepositoryConfig config = null;

    try {
      if (isConfigured()) {
        config = getConfig();
      }
      else if (isLocalConfigured()) {
        config = ConfigLoader.load(getLocalSource());
      }

      if (config != null) {
        lock = lock(config.getRepository(), filter, authorMapper);

        if (lock == null) {
          throw ExceptionFactory.create("Failed to obtain exclusive lock on '%s'.", getDisplayName());
        }

        RepositoryLock lock2 = new RepositoryLock(config.getRepository(),
            getLayout().getRootDir(), getSource(), authorMapper, "uninstall command");

        // If the second lock is not acquired, the method returns without removing anything and
        // without unregistering, while the finally block still releases the first lock.
        if (!lock2.acquire(true, 30000L, filter)) {
          return;
        }
      }

      EnumSet artifacts;

      // Chooses every artifact kind or none; even the empty set is still passed to
      // removeArtifacts.
      if (clearArtifacts) {
        artifacts = EnumSet.allOf(Artifact.class);
      }
      else {
        artifacts = EnumSet.noneOf(Artifact.class);
      }

      removeArtifacts(config, artifacts, settings);

      // The db directory sits under the root, outside the metadata directory, so it has to be
      // deleted on its own.
      deleteMetadata();
      deleteRecursively(getLayout().getDbDir());
    }
    finally {
      if (lock != null) {
        lock.release();
      }
    }

    // Runs only after the lock has been released, and only when artifacts were cleared.
    if (clearArtifacts) {
      unregisterRepository(config);
    }
  }

  @Override
  public Exporter getExporter() {
    // Each call returns a new TranslatorDirectories for this repository.
    return createDirectories();
  }
}
