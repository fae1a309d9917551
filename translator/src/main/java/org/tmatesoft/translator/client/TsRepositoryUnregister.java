/*
 * Removes a license's registration from a repository. run sets up (installing a no-op listener if
 * none was set), unregisters the license, then deletes the repository's default key file.
 * unregisterLicense gathers the system registry, the user registry if one exists and every
 * registry URL recorded in the repository info. It confirms that every matching entry is writable
 * before changing any of them. Only then does it drop the license from the registries' repository
 * entries, the repository from their license entries and the license from the local repository
 * info. Finally it reports the limits that applied to the listener.
 */
package org.tmatesoft.translator.client;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.license.TsLicenseInfo;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseRegistryUrl;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsRepositoryUnregister extends TsAbstractRepositoryRegister<TsRepositoryUnregister> {

  /**
   * Stays null until setup replaces it with ITsUnregisterListener.DUMMY, so the getListener() call
   * at the end of unregisterLicense depends on run (or setup) having been called first.
   */
  private ITsUnregisterListener listener;

  public TsRepositoryUnregister(@NotNull TsRepository repository) {
    super(repository);
  }

  @Override
  protected TsRepositoryUnregister self() {
    return this;
  }

  public ITsUnregisterListener getListener() {
    return listener;
  }

  public TsRepositoryUnregister setListener(ITsUnregisterListener listener) {
    this.listener = listener;
    return self();
  }

  @Override
  protected TsRepositoryUnregister setup() throws TsException {
    if (getListener() == null) {
      setListener(ITsUnregisterListener.DUMMY);
    }
    return super.setup();
  }

  public void run() throws TsException {
    setup();

    unregisterLicense();
    deleteDefaultLicenseFile();
  }

  public void unregisterLicense() throws TsException {
    if (!getRepository().hasRepositoryInfoFile()) {
      throw TsCommandLineException.create("%s is not yet installed at '%s'",
          TsVersion.getInstance().getProgramName(), getRepositoryDirectory());
    }

    // A key with no license ID cannot be matched in any registry, so it is rejected before any
    // files are read.
    final String licenseId = getLicense().getLicenseId();
    if (licenseId == null) {
      throw TsUserException.create("Invalid registration key.");
    }

    final TsRepositoryInfo repositoryInfo = getRepository().restoreRepositoryInfo();

    // Falls back to computing the ID from the repository when the stored info does not record one.
    TsRepositoryId repositoryId = repositoryInfo.getRepositoryId();
    if (repositoryId == null) {
      repositoryId = getRepository().calculateRepositoryId();
    }

    // Read before the license is removed below, so the listener reports the limits that were in
    // effect.
    final int committersLimit = repositoryInfo.getRepositoryCommittersLimit(licenseId);
    final int repositoriesLimit = repositoryInfo.getSimilarRepositoriesLimit(licenseId);

    final List<TsLicenseRegistry> registries = new ArrayList<TsLicenseRegistry>();
    final TsLicenseRegistry systemRegistry = getPlatform().getLicenseRegistry(getPlatform().getSystemRegistryUrl());
    registries.add(systemRegistry);

    final TsLicenseRegistryUrl userRegistryUrl = getPlatform().getUserRegistryUrl();
    if (userRegistryUrl != null) {
      registries.add(getPlatform().getLicenseRegistry(userRegistryUrl));
    }

    for (TsLicenseRegistryUrl registryUrl : repositoryInfo.getRegistryUrls()) {
      registries.add(getPlatform().getLicenseRegistry(registryUrl));
    }

    final List<TsRepositoryInfo> repositoryDescriptors = new ArrayList<TsRepositoryInfo>();
    final List<TsLicenseInfo> licenseDescriptors = new ArrayList<TsLicenseInfo>();

    // First pass only collects entries. Any non-writable entry throws before anything is saved, so
    // a permission problem in one registry leaves every registry and the local info unchanged.
    for (final TsLicenseRegistry registry : registries) {
      final TsRepositoryInfo registryRepositoryInfo = registry.getRepositoryInfo(repositoryId);
      registryRepositoryInfo.load();
      // Registries that hold no entry for this repository are skipped rather than treated as
      // errors.
      if (registryRepositoryInfo.exists()) {
        if (registryRepositoryInfo.isWritable()) {
          repositoryDescriptors.add(registryRepositoryInfo);
        } else {
          throw createNotEnoughPermissionsException();
        }
      }

      final TsLicenseInfo registryLicenseInfo = registry.getLicenseInfo(licenseId);
      registryLicenseInfo.load();
      // A license entry is changed only if it actually lists this repository.
      if (registryLicenseInfo.hasRepository(repositoryId)) {
        if (registryLicenseInfo.isWritable()) {
          licenseDescriptors.add(registryLicenseInfo);
        } else {
          throw createNotEnoughPermissionsException();
        }
      }
    }

    // Second pass: each collected entry is modified and saved.
    for (TsRepositoryInfo registryRepositoryInfo : repositoryDescriptors) {
        registryRepositoryInfo.unregisterLicense(licenseId);
        registryRepositoryInfo.save();
    }

    for (TsLicenseInfo registryLicenseInfo : licenseDescriptors) {
      registryLicenseInfo.unregisterRepository(repositoryId);
      registryLicenseInfo.save();
    }

    // The local repository info is updated last, after all shared registries.
    repositoryInfo.unregisterLicense(licenseId);
    repositoryInfo.save();


    getRepository().restoreRepositoryInfo();

    getListener().unregisterLicense(getLicense(), committersLimit, repositoriesLimit);
  }

  /**
   * A failed delete is only logged, so the unregistration still completes and nothing is thrown.
   */
  private void deleteDefaultLicenseFile() {
    try {
      SVNFileUtil.deleteFile(getRepositoryArea().getDefaultLicenseFile());
    } catch (SVNException e) {
      TsLogger.getLogger().info(e);
    }
  }


}
