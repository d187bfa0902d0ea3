/*
 * Serves two S-JQL diagnostic endpoints that take a structure argument and a query. check parses
 * and validates them, then answers 204 when they are valid or 400 with the messages. getLogs
 * parses them for execution and streams back a zip whose single log entry is filled while the
 * query runs with trace logging. Both build StructureJqlFunctionArgs from the same injected
 * managers and the Services object created in the constructor. Both paths use sortErrors to shape
 * the message list.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.integration.log4j.Log4jAdapter;
import com.almworks.jira.structure.integration.log4j.Log4jAdapterFactory;
import com.almworks.jira.structure.query.StructureJqlFunctionArgs;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.jira.util.MessageSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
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

@Path("/sjqlTroubleshooting")
public class SjqlTroubleshootingResource extends AbstractStructurePluginResource {
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final GenerationManager myGenerationManager;
  private final StructureQueryImpl.Services myServices;

  public SjqlTroubleshootingResource(StructurePluginHelper helper, StructureManager structureManager,
    ForestService forestService, GenerationManager generationManager,
    RowManager rowManager, StructureQueryConstraintRegistry constraintRegistry)
  {
    super(helper);
    myStructureManager = structureManager;
    myForestService = forestService;
    myGenerationManager = generationManager;
    myServices = StructureQueryImpl.Services.withoutStatistics(helper, rowManager, constraintRegistry);
  }

  @GET
  @Path("check")
  @Produces(MediaType.APPLICATION_JSON)
  public Response check(@QueryParam("structure") String structure, @QueryParam("query") String query) throws ErrorResponseException {
    StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forValidation(myStructureManager, myForestService, myGenerationManager, myServices);
    // The two values are passed as a function argument list in the order structure, then query.
    MessageSet errors = args.parseAndValidate(Lists.newArrayList(structure, query));

    if (errors.hasAnyErrors()) {
      // Warnings reach the response only alongside at least one error, because input with only
      // warnings passes the hasAnyErrors check and gets 204.
      List<String> messages = sortErrors(errors);
      throw new ErrorResponseException(errorObject(messages, Response.Status.BAD_REQUEST));
    }

    return noContent();
  }

  /**
   * Returns error messages first, then warnings, with each group passed through Util.treeSet
   * before the two are joined into a new mutable list.
   */
  private static ArrayList<String> sortErrors(MessageSet errors) {
    return Lists.newArrayList(Iterables.concat(Util.treeSet(errors.getErrorMessages()), Util.treeSet(errors.getWarningMessages())));
  }

  @GET
  @Path("logs")
  @Produces("application/zip")
  public Response getLogs(@QueryParam("structure") String structure, @QueryParam("query") String query,
    @QueryParam("includeRelOutput") boolean includeRelOutput, @QueryParam("messagePattern") String messagePattern) throws ErrorResponseException
  {
    StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forExecution(myStructureManager, myForestService, myGenerationManager, myServices);
    // Unlike check, parse errors are not thrown here. They are handed to the stream, so the
    // download happens even for an invalid query and the errors are logged while it is written.
    MessageSet errors = args.parseAndValidate(Lists.newArrayList(structure, query));
    logger.warn("S-JQL Troubleshooting requested");

    // Nothing is evaluated yet, because JAX-RS calls write only after this method returns, while
    // the response body is sent.
    StreamingOutput stream = new SjqlLogsStream(args, messagePattern, includeRelOutput, errors);
    return Response.ok(stream)
      .header("Content-Disposition", "attachment; filename=\"S-JQL_Troubleshooting.zip\"")
      .cacheControl(NO_CACHE).build();
  }

  /**
   * Carries the parsed arguments and options into the deferred write. Each field is set once at
   * construction.
   */
  private static class SjqlLogsStream implements StreamingOutput {
    private final StructureJqlFunctionArgs myArgs;
    private final String myMessagePattern;
    private final boolean myIncludeRelOutput;
    private final MessageSet myErrors;

    public SjqlLogsStream(StructureJqlFunctionArgs args, String messagePattern,
      boolean includeRelOutput, MessageSet errors)
    {
      myArgs = args;
      myMessagePattern = messagePattern;
      myIncludeRelOutput = includeRelOutput;
      myErrors = errors;
    }

    @Override
    public void write(final OutputStream output) throws IOException {
      logger.warn("S-JQL Troubleshooting started");

      // One adapter covers the query package as a whole, and the other covers the binary relation
      // step logger, which includeRelOutput switches between trace and no logs.
      final Log4jAdapter log4jAdapter = Log4jAdapterFactory.createLog4jAdapter("com.almworks.jira.structure.query");
      final Log4jAdapter stepsAdapter = Log4jAdapterFactory.createLog4jAdapter("com.almworks.jira.structure.query.sjql.binaryRelLog");

      // The zip wraps the response stream, and one entry holds the whole log.
      ZipOutputStream zipStream = new ZipOutputStream(output);
      zipStream.putNextEntry(new ZipEntry("S-JQL_Troubleshooting.log"));
      try {
        if (myErrors.hasAnyErrors()) {
          for (String errorMsg : sortErrors(myErrors)) {
            log4jAdapter.error(errorMsg);
          }
        } else {
          // The appender that writes to the zip with the caller's message pattern is attached only
          // while evalSjql runs with trace enabled on the query logger.
          log4jAdapter.withTrace(() ->
            log4jAdapter.withAppender(myMessagePattern, zipStream,
              myIncludeRelOutput
                ? () -> stepsAdapter.withTrace(this::evalSjql)
                : () -> stepsAdapter.withNoLogs(this::evalSjql)
            )
          );
        }
      } catch (Exception|LinkageError e) {
        // LinkageError is caught along with exceptions, so class-loading failures, such as a
        // missing class, are logged instead of escaping write.
        log4jAdapter.error(e);
      } finally {
        // Close failures are swallowed, so the second close and the finishing log line still run.
        try { zipStream.closeEntry(); } catch (IOException e) { }
        try { zipStream.close(); } catch (IOException e) { }
        logger.warn("S-JQL Troubleshooting finished");
      }
    }

    // Runs the query to the end so that all evaluation steps get logged
    private void evalSjql() {
      LongIterator result = myArgs.eval();
      while (result.hasNext()) {
        result.next();
      }
    }
  }
}
