/*
 * REST resource for troubleshooting structure JQL queries. check validates a structure and query
 * and returns any errors and warnings as a BAD_REQUEST. logs streams a zip holding one log file:
 * for the duration of the run it sends the "com.almworks.jira.structure.jql" log4j logger to that
 * file at TRACE level, runs the query, then restores the logger's level, additivity and appenders
 * and the binaryRelLog system property. When parsing fails, the errors are written to the log
 * instead of running the query.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongCollectorAdapter;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.jql.StructureJqlFunctionArgs;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.MessageSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.Nullable;

@Path ("/sjqlTroubleshooting")
public class SjqlTroubleshootingResource extends AbstractResource {
  public static final String DEFAULT_MESSAGE_PATTERN = "%d %m%n";

  public SjqlTroubleshootingResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    StructureLicenseManager licenseManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
  }


  @GET
  @Path("check")
  @Produces({MediaType.APPLICATION_JSON})
  public Response check(
      @QueryParam("structure") String structure,
      @QueryParam("query") String query)
      throws ErrorResponseException
  {
    // The structure and the query are validated together as a two-element argument list.
    StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forValidation(myStructureManager, myHelper, myHelper.getUser());
    MessageSet errors = args.parseAndValidate(Lists.newArrayList(structure, query));
    if(errors.hasAnyErrors()) {
      List<String> messages = sortErrors(errors);
      throw new ErrorResponseException(errorObject(messages, Response.Status.BAD_REQUEST));
    }
    return noContent();
  }

  // Errors are placed before warnings, and each group is passed through Util.treeSet before
  // concatenation.
  private static ArrayList<String> sortErrors(MessageSet errors) {
    return Lists.newArrayList(Iterables.concat(Util.treeSet(errors.getErrorMessages()), Util.treeSet(errors.getWarningMessages())));
  }

  @GET
  @Path("logs")
  @Produces("application/zip")
  public Response getLogs(
    @QueryParam("structure") String structure,
    @QueryParam("query") String query,
    @QueryParam("includeRelOutput") boolean includeRelOutput,
    @QueryParam("messagePattern") String messagePattern)
    throws ErrorResponseException
  {
    // Parse errors are not rejected here but handed to the stream, so a bad query still produces a
    // zip that describes the errors.
    final StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forExecution(myStructureManager, myHelper, myHelper.getUser(), false);
    MessageSet errors = args.parseAndValidate(Lists.newArrayList(structure, query));
    logger.warn("S-JQL Troubleshooting requested");
    // Nothing runs until the container calls write on this stream while it sends the response
    // body.
    StreamingOutput stream = new SjqlLogsStream(args, messagePattern, includeRelOutput, errors);
    // Content-Disposition makes the body download as S-JQL_Troubleshooting.zip, and NO_CACHE keeps
    // it out of caches.
    return Response.ok(stream).header("Content-Disposition", "attachment; filename=\"S-JQL_Troubleshooting.zip\"").cacheControl(NO_CACHE).build();
  }

  private static class SjqlLogsStream implements StreamingOutput {
    private final StructureJqlFunctionArgs myArgs;
    private final String myMessagePattern;
    private final boolean myIncludeRelOutput;
    private final MessageSet myErrors;

    /**
     * The fields below are filled by write and storeState; restoreState reads them to put the
     * shared logger back as it was found.
     */
    private Logger myLogger;
    private Appender myAppender;
    private ZipOutputStream myZipStream;
    private Level myOldLevel;
    private boolean myOldAdditivity;
    private Enumeration<Appender> myOldAppenders;
    private String myOldLogBinaryRelationSteps;

    public SjqlLogsStream(StructureJqlFunctionArgs args, String messagePattern, boolean includeRelOutput, MessageSet errors) {
      myArgs = args;
      myMessagePattern = messagePattern;
      myIncludeRelOutput = includeRelOutput;
      myErrors = errors;
    }

    @Override
    public void write(OutputStream output) throws IOException {
      AbstractResource.logger.warn("S-JQL Troubleshooting started");

      myLogger = LogManager.getLogger("com.almworks.jira.structure.jql");
      // State is saved before the try block, so the finally block always has values to restore; a
      // failure before the try has not changed the logger yet.
      storeState();

      myZipStream = new ZipOutputStream(output);
      myZipStream.putNextEntry(new ZipEntry("S-JQL_Troubleshooting.log"));

      try {
        // The appender writes straight into the open zip entry.
        myAppender = createAppender(myMessagePattern, myZipStream);

        if (myErrors.hasAnyErrors())
          writeErrors();
        else {
          setupLogging();
          evalSjql();
        }
      } catch (Throwable e) {
        if (e instanceof ThreadDeath)
          throw (ThreadDeath) e;
        myLogger.error("", e);
      } finally {
        // The logger is restored before the zip is closed, so the removed appender no longer
        // writes into the stream.
        restoreState();

        // Close failures are ignored so that the finish message is still logged.
        try {
          myZipStream.closeEntry();
        } catch (IOException e) {
          // ignore
        }
        try {
          myZipStream.close();
        } catch (IOException e) {
          // ignore
        }

        AbstractResource.logger.warn("S-JQL Troubleshooting finished");
      }
    }

    private static WriterAppender createAppender(@Nullable String pattern, OutputStream output) {
      // A null pattern falls back to DEFAULT_MESSAGE_PATTERN, "%d %m%n", meaning date, message and
      // newline.
      String nnPattern = Util.nnv(pattern, DEFAULT_MESSAGE_PATTERN);
      WriterAppender appender = new WriterAppender(new PatternLayout(nnPattern), output);
      // The filter only passes events logged on the thread that runs write, so S-JQL logging from
      // other threads on the same logger stays out of the download.
      final Thread thisThread = Thread.currentThread();
      appender.addFilter(new Filter() {
        @Override
        public int decide(LoggingEvent event) {
          return Thread.currentThread() == thisThread ? Filter.NEUTRAL : Filter.DENY;
        }
      });
      return appender;
    }

    private void storeState() {
      myOldLevel = myLogger.getLevel();
      myOldAdditivity = myLogger.getAdditivity();
      // The enumeration is read lazily in restoreState, after the appenders have been removed, so it
      // must not depend on the live appender list.
      myOldAppenders = Collections.enumeration(Collections.list(myLogger.getAllAppenders()));
      myOldLogBinaryRelationSteps = System.getProperty("structure.sjql.binaryRelLog");
    }

    private void setupLogging() {
      myLogger.setLevel(Level.TRACE);
      myLogger.setAdditivity(false);
      // The appenders are copied into a list first so that removing them does not disturb the
      // iteration; with additivity off, the zip appender becomes the only output.
      for (Object appender : Collections.list(myLogger.getAllAppenders()))
        myLogger.removeAppender((Appender) appender);
      myLogger.addAppender(myAppender);
      // The property is JVM-wide and is set from the includeRelOutput flag; restoreState puts the
      // earlier value back.
      System.setProperty("structure.sjql.binaryRelLog", myIncludeRelOutput ? "true" : "false");
    }

    private void restoreState() {
      myLogger.setLevel(myOldLevel);
      myLogger.setAdditivity(myOldAdditivity);
      myLogger.removeAppender(myAppender);
      // Reading the saved enumeration consumes it, so the old appenders can be re-added only once
      // per stream.
      while (myOldAppenders.hasMoreElements())
        myLogger.addAppender(myOldAppenders.nextElement());
      // An unset earlier value is passed through Util.nn instead of clearing the property.
      System.setProperty("structure.sjql.binaryRelLog", Util.nn(myOldLogBinaryRelationSteps));
    }

    private void writeErrors() {
      for (String errorMsg : sortErrors(myErrors))
        myLogger.error(errorMsg);
    }

    private void evalSjql() {
      // The query is evaluated only for the logging it produces; the matching issue ids are
      // discarded.
      myArgs.eval(new LongCollectorAdapter() {
        @Override
        public void add(long value) {
          // ignore
        }
      });
    }
  }
}
