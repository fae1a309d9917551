/*
 * Runs a license check over a set of repository directories and writes each result into that
 * repository's license check report. A first pass reads each repository's info and saves signature
 * failures straight into its report. It skips repositories whose report is recent and counts
 * global committers once per active license that has a finite limit. The two maps carry this state
 * into a second pass, which runs the per-repository check with one shared report date and logs
 * failures per repository. run() only logs a TsException, so a failure in the first pass ends the
 * whole run.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.license.TsLicenseInfo;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsCommitterCounter;
import org.tmatesoft.translator.repository.TsLicenseCheck;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsInvalidConfigSignatureException;
import org.tmatesoft.translator.util.TsLicenseCheckReport;
import org.tmatesoft.translator.util.TsPlatform;

public class TsDaemonLicenseCheck implements Runnable {

  @NotNull
  private final Set<File> repositories;
  @NotNull
  private final TsPlatform platform;
  private final boolean force;

  /**
   * Keyed by absolute repository path. Entries come from the first pass and also from
   * countGlobalCommitters for other repositories on the same license, so every key here is checked
   * in the second pass and its info is not read again.
   */
  private final Map<String, TsRepositoryInfo> repositoryMap;
  /**
   * Maps a license id to the committers counted over the past year across that license's
   * repositories. Only licenses with a non-negative limit other than Integer.MAX_VALUE get an
   * entry; checkRepository passes -1 when there is none.
   */
  private final Map<String, Integer> committersMap;

  public TsDaemonLicenseCheck(@NotNull Set<File> repositories, @NotNull TsPlatform platform, boolean force) {
    this.repositories = repositories;
    this.platform = platform;
    this.force = force;
    this.repositoryMap = new HashMap<String, TsRepositoryInfo>();
    this.committersMap = new HashMap<String, Integer>();
  }

  private TsLicenseRegistry getLicenseRegistry() throws TsException {
    return platform.getLicenseRegistry(platform.getSystemRegistryUrl());
  }

  public void run() {
    try {
      checkLicense();
    } catch (TsException e) {
      TsLogger.getLogger().info(e);
    }
  }

  private void checkLicense() throws TsException {
    for (File repositoryDirectory : repositories) {
      final TsRepository repository = newRepositoryInstance(repositoryDirectory);
      // The report is read before the info so that a signature failure can still be written into
      // it.
      final TsLicenseCheckReport report = repository.readLicenseCheckReport();

      final TsRepositoryInfo repositoryInfo;
      try {
        repositoryInfo = repository.readRepositoryInfo();
      } catch (TsInvalidConfigSignatureException e) {
        // Report error but continue processing other repositories.
        TsLogger.getLogger().info(e);
        // A repository with an invalid config signature gets a single violation saved into its
        // report. It is left out of both maps, so the second pass does not check it, unless
        // committer counting for its license reads it without error.
        final TsLicenseViolation violation = TsLicenseCheck.createInvalidSignatureViolation(repositoryDirectory);
        report.updateLicenseViolations(Collections.singletonList(violation));
        report.save();
        continue;
      }

      // Only repositories whose report has no date or is older than the minimal interval go on.
      // Fresh ones are skipped here, though counting for another repository on the same license
      // may still add them to the map.
      if (!reportOutDated(report)) {
        continue;
      }

      repositoryMap.put(repository.getRepositoryDirectory().getAbsolutePath(), repositoryInfo);
      final String activeLicenseId = repositoryInfo.getActiveLicenseId();
      // The map entry is already stored, so a repository with no active license is still checked,
      // but with a committers count of -1.
      if (activeLicenseId == null) {
        continue;
      }
      final int globalCommittersLimit = repositoryInfo.getLicenseGlobalCommittersLimit(activeLicenseId);
      // A negative limit or Integer.MAX_VALUE means no count is made. The containsKey test means
      // that three repositories on one license cost a single walk over that license's
      // repositories.
      if (globalCommittersLimit>=0 && globalCommittersLimit!=Integer.MAX_VALUE && !committersMap.containsKey(activeLicenseId)) {
        final int committersCount = countGlobalCommitters(activeLicenseId);
        committersMap.put(activeLicenseId, committersCount);
      }
    }

    // One timestamp for every report written in this run.
    final Date reportDate = new Date();
    for (String repositoryPath : repositoryMap.keySet()) {
      try {
        checkRepository(repositoryPath, reportDate);
      } catch (Throwable th) {
        TsLogger.getLogger().info(th, "Failed to check license at '%s'", repositoryPath);
      }
    }
  }

  private boolean reportOutDated(TsLicenseCheckReport report) throws TsException {
    final Date reportDate = report.getLicenseCheckReportDate();
    if (reportDate == null) {
      return true;
    }
    // The absolute difference also treats a report dated ahead of now as outdated. With a one-hour
    // interval, a report 90 minutes old or 90 minutes ahead is rerun, and one 30 minutes old is
    // not.
    if (Math.abs(reportDate.getTime() - System.currentTimeMillis()) > TsDaemon.getLicenseCheckMinimalInterval()) {
      return true;
    }
    return false;
  }

  private TsRepository newRepositoryInstance(File repositoryDirectory) throws TsException {
    final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(repositoryDirectory);
    return repositoryArea.createRepository(platform);
  }

  /**
   * Walks the license's active repositories from the system registry and feeds each matching
   * repository's commits since one year back into one shared counter. The result is the counter's
   * author count after all of them.
   */
  private int countGlobalCommitters(@NotNull String activeLicenseId) throws TsException {
    final TsCommitterCounter counter = new TsCommitterCounter();
    final Date committersCheckEnd = TsLicenseCheck.getOneYearBackDate();
    final TsLicenseInfo licenseInfo = getLicenseRegistry().getLicenseInfo(activeLicenseId);
    licenseInfo.load();
    for (TsRepositoryId repositoryId : licenseInfo.getActiveRepositories()) {
      final File repositoryPath = licenseInfo.getRepositoryPath(repositoryId);
      try {
        final TsRepository repository = newRepositoryInstance(repositoryPath);
        // Info already read in the first pass is reused; otherwise it is read here and then cached
        // by the put below.
        TsRepositoryInfo repositoryInfo = repositoryMap.get(repositoryPath.getAbsolutePath());
        if (repositoryInfo == null) {
          repositoryInfo = repository.readRepositoryInfo();
        }
        // A repository whose own config now names another license, or none (equalsIgnoreCase(null)
        // is false), is not counted.
        if (!activeLicenseId.equalsIgnoreCase(repositoryInfo.getActiveLicenseId())) {
          continue;
        }
        repositoryMap.put(repositoryPath.getAbsolutePath(), repositoryInfo);
        repository.countGitCommitters(committersCheckEnd, counter);
        TsLogger.getLogger().info("Detected committers after processing '%s': %s", repositoryPath, counter.getAuthorsCount());
      } catch (Throwable th) {
        TsLogger.getLogger().info(th, "Failed to count committers at '%s'", repositoryPath);
      }
    }
    return counter.getAuthorsCount();
  }

  /**
   * Re-detects the repository from its stored path, reuses the cached info when present, and runs
   * the license check with the global count (or -1) and the force flag. It then saves the
   * violations into the report file under the shared run date.
   */
  private void checkRepository(String repositoryPath, @NotNull Date reportDate) throws TsException {
    final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(
        new File(repositoryPath).getAbsoluteFile());
    final TsRepository repository = repositoryArea.createRepository(platform);
    TsRepositoryInfo repositoryInfo = repositoryMap.get(repositoryPath);
    if (repositoryInfo == null) {
      repositoryInfo = repository.readRepositoryInfo();
    }

    final String licenseId = repositoryInfo.getActiveLicenseId();
    final int globalCommittersCount;
    if (licenseId == null || !committersMap.containsKey(licenseId)) {
      globalCommittersCount = -1;
    } else {
      globalCommittersCount = committersMap.get(licenseId);
    }

    final TsLicenseCheck licenseCheck = repository.createLicenseCheck();
    licenseCheck.setRepositoryInfo(repositoryInfo);
    licenseCheck.setGlobalCommittersCount(globalCommittersCount);
    licenseCheck.setForceCheck(force);

    final java.util.List<TsLicenseViolation> violations = licenseCheck.run();

    final TsLicenseCheckReport report = new TsLicenseCheckReport(repositoryArea.getLicenseCheckReportFile());
    report.updateLicenseViolations(violations, reportDate);
    report.save();
  }
}
