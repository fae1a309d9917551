package org.tmatesoft.translator.daemon.http;

import java.io.File;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.message.internal.NullOutputStream;
import org.tmatesoft.translator.daemon.DaemonListener;
import org.tmatesoft.translator.daemon.TsDaemon;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.logging.TsLogger;

/**
 * Daemon listener that runs an embedded Jetty server hosting TsRestResource from daemon start
 * until shutdown.
 */
public class TsRestServlet implements DaemonListener {

  /**
   * TsRestResource.getDaemon() reads this same key, so the two must stay identical.
   */
  static final String DAEMON_ATTRIBUTE_NAME = "org.tmatesoft.translator.daemon.TsDaemon";

  private final DaemonOptions options;

  private Server httpServer;
  private String hostSpec;

  public TsRestServlet(DaemonOptions options) {
    this.options = options;
  }

  @Override
  public void onDaemonStart(TsDaemon daemon) {
    // Normalises the context path to start with '/'. null becomes "/", "api" becomes "/api", and
    // "/api" is kept.
    final String contextPath;
    if (options.getContextPath() == null) {
      contextPath = "/";
    } else if (options.getContextPath().startsWith("/")) {
      contextPath = options.getContextPath();
    } else {
      contextPath = "/" + options.getContextPath();
    }

    hostSpec = (options.getHost() != null
        ? options.getHost()
        : "0.0.0.0")
        + ":"
        + options.getPort();

    TsLogger.getInstance().trace("starting HTTP server at " + hostSpec);

    final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath(contextPath);
    
    // Use Jackson to provide Jersey JSON support

    final org.glassfish.jersey.server.ResourceConfig resourceConfig = new org.glassfish.jersey.server.ResourceConfig()
        .register(JacksonJsonProvider.class)
        .property("jersey.config.disableAutoDiscovery", true)
        .property("jersey.config.disableMetainfServicesLookup", true);

    // Set up log handler forwarding java.util.logging messages to translator logger
    // Only enables logging of warnings

    final Logger logger = Logger.getAnonymousLogger();
    // Only getMessage() is forwarded; the record's level, parameters and thrown exception are
    // dropped.
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        TsLogger.getInstance().trace(record.getMessage());
      }

      @Override
      public void flush() {
        // Do nothing
      }

      @Override
      public void close() throws SecurityException {
        // Do nothing
      }
    });
    // Keeps records from also reaching the parent handlers.
    logger.setUseParentHandlers(false);
    // LoggingFeature below logs at Level.ALL, which is under WARNING, so its request and response
    // records are filtered out unless this level is lowered.
    logger.setLevel(Level.WARNING);
    // The only handler on this anonymous logger is the forwarding one added above.
    for (Handler handler: logger.getHandlers()) {
      handler.setLevel(Level.WARNING);
    }

    // Setup application resources with enabled logging

    final org.glassfish.jersey.server.ResourceConfig initializedResourcesConfig = registerResources(resourceConfig
        .register(new LoggingFeature(
          logger, Level.ALL,
          LoggingFeature.Verbosity.PAYLOAD_ANY,
          LoggingFeature.DEFAULT_MAX_ENTITY_SIZE)));
    final ServletHolder jersey = new ServletHolder();
    // Init order 0 starts Jersey with the context instead of on the first request.
    jersey.setInitOrder(0);
    jersey.setServlet(new org.glassfish.jersey.servlet.ServletContainer(initializedResourcesConfig));
    context.addServlet(jersey, "/*");

    // Setup Jetty HTTP server and logging for HTTP requests

    final StdErrLog jettyErrorLog = new StdErrLog();
    // Only print and println are overridden in the stream below. Output from any other PrintStream
    // method reaches the NullOutputStream and is discarded.
    jettyErrorLog.setDebugEnabled(true);
    jettyErrorLog.setHideStacks(false);
    jettyErrorLog.setLevel(3);

    jettyErrorLog.setStdErrStream(new PrintStream(new NullOutputStream()) {
      @Override
      public void print(boolean b) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Boolean.toString(b));
      }

      @Override
      public void print(char c) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Character.toString(c));
      }

      @Override
      public void print(int i) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Integer.toString(i));
      }

      @Override
      public void print(long l) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Long.toString(l));
      }

      @Override
      public void print(float f) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Float.toString(f));
      }

      @Override
      public void print(double d) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Double.toString(d));
      }

      @Override
      public void print(char[] s) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(new String(s));
      }

      @Override
      public void print(String s) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(s);
      }

      @Override
      public void print(Object obj) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(obj != null ? obj.toString() : "null");
      }

      @Override
      public void println(boolean b) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Boolean.toString(b));
      }

      @Override
      public void println(char c) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Character.toString(c));
      }

      @Override
      public void println(int i) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Integer.toString(i));
      }

      @Override
      public void println(long l) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Long.toString(l));
      }

      @Override
      public void println(float f) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Float.toString(f));
      }

      @Override
      public void println(double d) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(Double.toString(d));
      }

      @Override
      public void println(char[] s) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(new String(s));
      }

      @Override
      public void println(String s) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(s);
      }

      @Override
      public void println(Object obj) {
        // forward all Jetty log messages to Translator logger
        TsLogger.getInstance().trace(obj != null ? obj.toString() : "null");
      }
    });

    // Log.setLog is static, so this replaces Jetty's logging for the whole process.
    Log.setLog(jettyErrorLog);

    final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
    context.setErrorHandler(errorHandler);
    // Error pages include stack traces.
    context.getErrorHandler().setShowStacks(true);

    // Set before the server starts, so the resource sees the daemon from the first request.
    context.getServletContext().setAttribute(DAEMON_ATTRIBUTE_NAME, daemon);

    httpServer = new Server();

    final ServerConnector connector = new ServerConnector(httpServer, new HttpConnectionFactory());
    connector.setPort(options.getPort());
    // A null host makes Jetty bind on all interfaces.
    connector.setHost(options.getHost());
    httpServer.setConnectors(new Connector[] {connector});
    // Jetty also stops the server from a JVM shutdown hook, independent of onDaemonShutdown().
    httpServer.setStopAtShutdown(true);

    // The yyyy_MM_dd part of the name is replaced by the date in the format set below, giving one
    // file per day.
    final File requestLogFile = new File(TsLogger.getInstance().getLogDirectory(), "daemon-requests.yyyy_MM_dd.log");

    final NCSARequestLog requestLog = new NCSARequestLog(requestLogFile.getAbsolutePath());
    requestLog.setFilenameDateFormat("yyyy_MM_dd");
    requestLog.setExtended(true);
    requestLog.setAppend(true);
    // Daily request log files older than 10 days are deleted.
    requestLog.setRetainDays(10);
    requestLog.setLogCookies(false);
    requestLog.setLogTimeZone("GMT");
    requestLog.setLogLatency(true);
    requestLog.setLogServer(true);

    httpServer.setRequestLog(requestLog);

    httpServer.setHandler(context);
    // A stop timeout of 0 means stop() does not wait for in-flight requests to finish gracefully.
    httpServer.setStopTimeout(0L);

    try {
      // A startup failure is logged and not propagated, so the daemon gets no exception from this
      // listener.
      httpServer.start();
    } catch (Throwable e) {
      TsLogger.getInstance().error(e, "Failed to start HTTP server at " + hostSpec);
    }
  }

  @Override
  public void onDaemonShutdown() {
    // httpServer is null if onDaemonStart() never ran.
    if (httpServer != null) {
      TsLogger.getInstance().trace("stopping HTTP server");
      try {
        httpServer.stop();
      } catch (Exception e) {
        TsLogger.getInstance().error(e, "Failed to stop HTTP server at " + hostSpec);
      }
    }
  }

  private org.glassfish.jersey.server.ResourceConfig registerResources(org.glassfish.jersey.server.ResourceConfig config) {
    return config
        .register(TsRestResource.class);
  }

}
