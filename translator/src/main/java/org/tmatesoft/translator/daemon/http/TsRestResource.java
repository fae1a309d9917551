/*
 * Exposes the shared daemon over JAX-RS under the rest path. version reports the product version,
 * build number and enabled features. poll triggers repository polling and returns what each poll
 * collected. map runs a mapping command and returns its path or author mappings. Each handler
 * finds the daemon through the servlet context attribute that TsRestServlet sets when the daemon
 * starts. poll and map answer 500 when there is no poller and 503 when their feature is disabled.
 * Otherwise they block the request thread on a Future until the work is done and reply with
 * indented JSON.
 */
package org.tmatesoft.translator.daemon.http;

import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.annotation.JacksonFeatures;
import org.tmatesoft.translator.core.PathParser;
import org.tmatesoft.translator.daemon.RepositoryPoller;
import org.tmatesoft.translator.daemon.TsDaemon;
import org.tmatesoft.translator.logging.TsLogger;
import org.tmatesoft.translator.commands.MapCommand;
import org.tmatesoft.translator.util.ProductInfo;

@Path("rest")
public class TsRestResource {

  private static final String ERROR = "error";
  private static final String VERSION = "version";
  private static final String FEATURES = "features";
  private static final String BUILD_NUMBER = "buildNumber";
  private static final String GIT_REPOSITORIES = "gitRepositories";
  private static final String MAPPINGS = "mappings";

  /**
   * Injected by JAX-RS. getDaemon treats a missing context as no daemon.
   */
  @Context
  private ServletContext context;
  
  public TsRestResource() {
  }

  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @GET
  @Path("version")
  public Response version() {
    // The version and build number are always filled in. Only the features list depends on a
    // running poller.
    final Map<String, Object> entity = new HashMap<String, Object>();
    entity.put(VERSION, ProductInfo.getInstance().getVersion());
    entity.put(BUILD_NUMBER, ProductInfo.getInstance().getBuildNumber());

    final RepositoryPoller poller = getDaemon() != null
        ? getDaemon().getPoller()
        : null;

    if (poller != null) {
      // Each feature enum constant is reported by its lowercase name, e.g. POLL becomes "poll" and
      // MAP becomes "map". The order follows the iteration order of the settings' collection.
      final List<String> features = poller.getSettings().getFeatures()
          .stream()
          .map(Enum::name)
          .map(String::toLowerCase)
          .collect(Collectors.toList());
      entity.put(FEATURES, features.toArray(new String[features.size()]));
    } else {
      // Without a poller the features key is still present, holding an empty array.
      entity.put(FEATURES, new String[0]);
    }

    return Response
        .status(200)
        .entity(entity)
        .build();
  }

  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @POST
  @Path("poll")
  public Response poll(@QueryParam("svnUuid") String svnUuid) {

    final RepositoryPoller poller = getDaemon() != null
        ? getDaemon().getPoller()
        : null;

    final Map<String, Object> entity = new HashMap<String, Object>();

    if (poller == null) {

      entity.put(ERROR, "scheduler queue is not available");

      return Response
          .status(500)
          .entity(entity)
          .build();
      
    } else if (!poller.getSettings().isEnabled(org.tmatesoft.translator.commands.DaemonFeature.POLL)) {

      entity.put(ERROR, "poll feature is disabled in this instance of the shared daemon");

      return Response
          .status(503)
          .entity(entity)
          .build();

    } else {

      try {

        // svnUuid comes straight from the query string and is null when the parameter is absent.
        // future.get waits until the whole collection of collectors is ready.
        final java.util.concurrent.Future<java.util.Collection<TsDaemon.ParallelCollector>> future = poller.collectPolls(svnUuid);
        final java.util.Collection<TsDaemon.ParallelCollector> collectors = future.get();

        // Flattens the per-collector lists into one list of maps. For example, two collectors with
        // 2 and 3 entries give 5 entries under gitRepositories.
        final List<Map<String, String>> results = collectors
            .stream()
            .flatMap(collector -> collector.getResults().stream())
            .collect(Collectors.toList());

        entity.put(GIT_REPOSITORIES, results);

        return Response
            .status(200)
            .entity(entity)
            .build();

      } catch (InterruptedException | ExecutionException e) {

        entity.put(ERROR, e.getMessage());

        return Response
            .status(500)
            .entity(e.getMessage())
            .build();
      }
    }
  }

  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @POST
  @Path("map")
  public Response map(MapArguments arguments) {

    final RepositoryPoller poller = getDaemon() != null
        ? getDaemon().getPoller()
        : null;

    final Map<String, Object> entity = new HashMap<String, Object>();

    if (poller == null) {

      entity.put(ERROR, "scheduler queue is not available");

      return Response
          .status(500)
          .entity(entity)
          .build();
      
    } else if (!poller.getSettings().isEnabled(org.tmatesoft.translator.commands.DaemonFeature.MAP)) {

      entity.put(ERROR, "map feature is disabled in this instance of the shared daemon");

      return Response
          .status(503)
          .entity(entity)
          .build();

    } else {

      // An empty paths list counts as no paths, so an author with [] runs as an author-only
      // mapping.
      final String author = arguments.getAuthor();
      final List<String> paths = arguments.getPaths();

      // A request with both an author and non-empty paths is rejected before anything is
      // scheduled.
      if (author != null && paths != null && !paths.isEmpty()) {
        entity.put(ERROR, "either author or paths should be specified, not both");

        return Response
            .status(500)
            .entity(entity)
            .build();

      } else if (author != null || (paths != null && !paths.isEmpty())) {

        // Stays empty for an author-only request. Paths are parsed in input order, and the first
        // unparsable one ends the request with 500 and the parser's message.
        final List pathsList = new ArrayList();
        
        if (paths != null) {
          for (final String path : paths) {
            try {
              pathsList.add(PathParser.parse(path));
            } catch (org.tmatesoft.translator.util.TsException ex) {
              entity.put(ERROR, ex.getMessage());
              return Response
                  .status(500)
                  .entity(ex.getMessage())
                  .build();
            }
          }
        }

        // A new collector per request keeps the results of separate calls apart. It is attached as
        // the listener before the command is submitted, so it is in place for every callback.
        final TsRestMapCollector collector = new TsRestMapCollector();

        final MapCommand command = new MapCommand(author, pathsList);
        command.setListener(collector);

        TsLogger.getInstance().trace("[map] about to schedule map command");
        final java.util.concurrent.Future<?> future = poller.submitCommand(command);
        TsLogger.getInstance().trace("[map] map command scheduled");

        try {

          // Blocks until the command finishes, and only after that is the collector's list read
          // into the response.
          future.get();
          TsLogger.getInstance().trace("[map] map command completed without error");
          entity.put(MAPPINGS, collector.getResults());

          return Response
              .status(200)
              .entity(entity)
              .build();

        } catch (InterruptedException | ExecutionException e) {
          // Both an interruption and an ExecutionException wrapping a command failure end in a 500
          // reply. Each is traced and logged as a full error.
          TsLogger.getInstance().traceFormat("[map] map command completed with an error: %s", e.getMessage());
          TsLogger.getInstance().error(e);

          entity.put(ERROR, e.getMessage());

          return Response
              .status(500)
              .entity(e.getMessage())
              .build();
        }

      } else {

        // When neither an author nor paths are given, nothing is scheduled and the reply is 200
        // with an empty object.
        return Response
            .status(200)
            .entity(entity)
            .build();
      }
    }
  }

  /**
   * Returns the daemon stored under DAEMON_ATTRIBUTE_NAME. It returns null when no context was
   * injected or the attribute is unset. The cast assumes that whatever is stored under that name
   * is a TsDaemon.
   */
  private TsDaemon getDaemon() {
    return context != null
        ? (TsDaemon) context.getAttribute(TsRestServlet.DAEMON_ATTRIBUTE_NAME)
        : null;
  }

}
