/*
 * Sets up the plugin's logback loggers and hands them out by name or by task. Construction reuses
 * the application's logback context and rebuilds two independent logger trees: "sg" writes to a
 * rolling svnmirror.log in the home log directory, and "sgr" sifts events by mirror scope into
 * per-repository rolling files. getLogger(task) picks between them and, for the repository logger,
 * stores scope, task name and log directory in the MDC, which the discriminator, the appender
 * factory and the log pattern then read. shutdown stops the appenders of both trees.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.sift.MDCBasedDiscriminator;
import ch.qos.logback.classic.sift.SiftingAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.sift.AppenderFactory;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.nio.charset.Charset;

import org.jboss.logging.MDC;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

public class SgLoggerFactory {

  private static final String ROOT = "sg";
  private static final String ROOT_LOG_PATTERN = "%d [%thread] %-5level %logger{36} - %msg %ex\n";
  private static final String ROOT_MAX_SIZE = "10MB";
  private static final String ROOT_LOG_FILE = "svnmirror.log";
  private static final String ROOT_LOG_FILE_PATTERN = "svnmirror-%d.%i.log";

  /**
   * Named so that it is not a child of "sg": it keeps its own DEBUG level and appenders regardless
   * of setLevel.
   */
  private static final String REPOSITORY = "sgr";

  private static final String MDC_SCOPE_KEY = "sg.scope";
  private static final String MDC_TASK_KEY = "sg.task";
  private static final String MDC_LOG_DIR_KEY = "sg.logDir";

  /**
   * Prints the task name from the MDC, or "none" when it is unset.
   */
  private static final String REPOSITORY_LOG_PATTERN = "%d %mdc{" + MDC_TASK_KEY + ":-none} - %msg %ex\n";
  private static final String REPOSITORY_MAX_SIZE = "10MB";
  private static final String REPOSITORY_LOG_FILE = "svnmirror.log";
  private static final String REPOSITORY_LOG_FILE_PATTERN = "svnmirror-%d.%i.log";

  private final ApplicationPropertiesService applicationPropertiesService;
  private final RepositoryService repositoryService;

  private final LoggerContext loggerContext;

  public SgLoggerFactory(ApplicationPropertiesService applicationPropertiesService,
                         RepositoryService repositoryService) {
    this.applicationPropertiesService = applicationPropertiesService;
    this.repositoryService = repositoryService;

    this.loggerContext = createLoggerContext();
  }

  public Logger getLogger(String name) {
    // Null or empty yields "sg"; "sync" yields "sg.sync", a child that inherits the level and file
    // appender of "sg".
    name = name != null && !name.isEmpty() ? ROOT + "." + name : ROOT;
    return loggerContext.getLogger(name);
  }

  public Logger getLogger(SgTask<?, SgMirrorScope> task) {
    String loggerName;

    if(task != null && task.getScope().isRepository()) {
      File logDirectory = getLogDirectoryForRepository(task.getScope());

      // Repository tasks use the per-repository log, except bootstrap and push, which do so only
      // once the repository's subgit/logs directory exists; before that they log to "sg".
      if((!"bootstrap".equals(task.getName()) && !"push".equals(task.getName()))
        || (logDirectory != null && logDirectory.isDirectory())) {
        // Must happen before events are logged: the sifting appender chooses and builds its
        // per-scope file from these MDC values.
        updateMDCContext(task, logDirectory);
        loggerName = REPOSITORY;
      } else {
        loggerName = ROOT;
      }
    } else {
      // Non-repository tasks get a child of "sg" named after the task, e.g. "sg.gc"; a null task
      // gets "sg".
      loggerName = task == null ? ROOT : (ROOT + "." + task.getName());
    }

    return loggerContext.getLogger(loggerName);
  }

  private File getLogDirectoryForRepository(SgMirrorScope scope) {
    Repository repository = repositoryService.getById(scope.getRepositoryId());

    if(repository != null) {
      File repositoryDirectory = applicationPropertiesService.getRepositoryDir(repository);
      // Relative to the repository directory; the directory is not created here.
      return new File(repositoryDirectory, "subgit/logs");
    } else {
      return null;
    }
  }

  public void setLevel(Level level) {
    // Affects "sg" and its children without their own level, not the "sgr" logger.
    loggerContext.getLogger(ROOT).setLevel(level);
  }

  private LoggerContext createLoggerContext() {
    // Assumes the SLF4J binding is logback; any other binding fails this cast.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

    File logDirectory = new File (applicationPropertiesService.getHomeDir(), "log");
    // Converted to forward slashes, the form that createRollingFileAppender joins with "/".
    String logDirectoryPath = logDirectory.getAbsolutePath().replace(File.separatorChar, '/');

    // root logger configuration
    context.getLogger(ROOT).detachAndStopAllAppenders();
    // Detaching first keeps a second factory from stacking duplicate appenders; turning off
    // additivity keeps these events out of the application's own root appenders.
    context.getLogger(ROOT).setAdditive(false);
    context.getLogger(ROOT).addAppender(createRollingFileAppender(context, logDirectoryPath, ROOT_LOG_FILE, ROOT_LOG_FILE_PATTERN, ROOT_MAX_SIZE, ROOT_LOG_PATTERN));
    context.getLogger(ROOT).setLevel(Level.INFO);

    // repository logger configuration
    context.getLogger(REPOSITORY).detachAndStopAllAppenders();
    context.getLogger(REPOSITORY).setAdditive(false);
    context.getLogger(REPOSITORY).addAppender(createRepositoryAppender(context));
    context.getLogger(REPOSITORY).setLevel(Level.DEBUG);

    return context;
  }

  private Appender<ILoggingEvent> createRepositoryAppender(LoggerContext context) {
    MDCBasedDiscriminator discriminator = new MDCBasedDiscriminator();
    discriminator.setKey(MDC_SCOPE_KEY);
    // Events logged without a scope in the MDC are sifted under the global scope's name.
    discriminator.setDefaultValue(SgMirrorScope.global().toString());
    discriminator.setContext(context);
    discriminator.start();

    ClosingSiftingAppender appender = new ClosingSiftingAppender();
    appender.setAppenderFactory(new RepositoryAppenderFactory());
    appender.setDiscriminator(discriminator);
    // No cap on the number of per-scope appenders kept open at once.
    appender.setMaxAppenderCount(Integer.MAX_VALUE);
    appender.setContext(context);
    appender.start();

    return appender;
  }

  private static void updateMDCContext(SgTask task, File logDirectory) {
    if(task != null) {
      MDC.put(MDC_SCOPE_KEY, task.getScope().toString());
      MDC.put(MDC_TASK_KEY, task.getName());
    } else {
      MDC.remove(MDC_SCOPE_KEY);
      MDC.remove(MDC_TASK_KEY);
    }

    if(logDirectory != null) {
      MDC.put(MDC_LOG_DIR_KEY, logDirectory.getAbsolutePath().replace(File.separatorChar, '/'));
    } else {
      MDC.remove(MDC_LOG_DIR_KEY);
    }
  }

  public void shutdown() {
    loggerContext.getLogger(ROOT).detachAndStopAllAppenders();
    loggerContext.getLogger(REPOSITORY).detachAndStopAllAppenders();
  }

  private class RepositoryAppenderFactory implements AppenderFactory<ILoggingEvent> {

    @Override
    public Appender<ILoggingEvent> buildAppender(Context context, String discriminatingValue) throws JoranException {
      // Read at build time, so the directory in effect when a scope's first event arrives decides
      // where that scope logs until its appender is dropped; without one, that scope's events are
      // discarded.
      String logDirectory = (String) MDC.get(MDC_LOG_DIR_KEY);
      if(logDirectory != null) {
        return createRollingFileAppender(context, logDirectory, REPOSITORY_LOG_FILE, REPOSITORY_LOG_FILE_PATTERN, REPOSITORY_MAX_SIZE, REPOSITORY_LOG_PATTERN);
      } else {
        NOPAppender<ILoggingEvent> nopAppender = new NOPAppender<ILoggingEvent>();
        nopAppender.setContext(context);
        nopAppender.start();
        return nopAppender;
      }
    }

  }

  private static class ClosingSiftingAppender extends SiftingAppender {

    @Override
    protected void append(ILoggingEvent event) {
      super.append(event);

      // On an end-of-life event, a timestamp no other can exceed makes the tracker treat every
      // per-scope appender as stale and drop it, not only the one for this scope; later events
      // rebuild theirs through the factory.
      if (eventMarksEndOfLife(event)) {
        getAppenderTracker().removeStaleComponents(Long.MAX_VALUE);
      }
    }

  }

  private static Encoder<ILoggingEvent> createPatternEncoder(Context context, String logPattern) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setCharset(Charset.forName("UTF-8"));
    encoder.setPattern(logPattern);
    encoder.setContext(context);
    encoder.start();

    return encoder;
  }

  @NotNull
  private static Appender<ILoggingEvent> createRollingFileAppender(Context context, String logDirectory, String filePath, String filePattern, String maxFileSize, String logPattern) {
    String logPath = logDirectory + "/" + filePath;
    // Each day's files become svnmirror-<date>.<i>.log, with i growing each time the current file
    // passes maxFileSize; seven periods of history are kept.
    String logPathPattern = logDirectory + "/" + filePattern;

    SizeAndTimeBasedFNATP<ILoggingEvent> triggerPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
    triggerPolicy.setMaxFileSize(FileSize.valueOf(maxFileSize));
    triggerPolicy.setContext(context);

    TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
    rollingPolicy.setMaxHistory(7);
    rollingPolicy.setFileNamePattern(logPathPattern);
    rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggerPolicy);
    rollingPolicy.setContext(context);

    // The trigger and rolling policies reference each other, and the rolling policy needs its
    // parent appender before it starts; the appender is started last.
    triggerPolicy.setTimeBasedRollingPolicy(rollingPolicy);

    Encoder<ILoggingEvent> encoder = createPatternEncoder(context, logPattern);

    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
    appender.setEncoder(encoder);
    appender.setFile(logPath);
    appender.setRollingPolicy(rollingPolicy);
    appender.setContext(context);

    rollingPolicy.setParent(appender);
    rollingPolicy.start();
    triggerPolicy.start();
    appender.start();

    return appender;
  }

}
