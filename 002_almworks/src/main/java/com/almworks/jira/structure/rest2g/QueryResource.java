/*
 * Validates a JQL or structure query string passed as URL parameters. The type parameter picks the
 * validator. Each validator first parses the text and then runs validation on the parsed query,
 * turning parse failures or validation messages into a collection of error strings, where null
 * means no errors.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestQueryValidationResponse;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint for validating JQL and Structure queries.
 */
@Path("/query")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class QueryResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(QueryResource.class);
  private final SearchService mySearchService;
  private final JqlQueryParser myJqlQueryParser;
  private final StructureQueryParser myStructureQueryParser;

  public QueryResource(StructurePluginHelper pluginHelper, SearchService searchService,
    JqlQueryParser jqlQueryParser, StructureQueryParser structureQueryParser)
  {
    super(pluginHelper);
    mySearchService = searchService;
    myJqlQueryParser = jqlQueryParser;
    myStructureQueryParser = structureQueryParser;
  }

  /**
   *
   * @param queryString the query to validate
   * @param queryType jql or sjql
   * @return possible verification errors or null if everything is fine.
   */
  @SuppressWarnings("UnusedDeclaration") // invoked via REST
  @GET
  @Path("/validate")
  public RestQueryValidationResponse validate(
    @QueryParam("q") String queryString,
    @QueryParam("type") String queryType)
  {
    // Only the exact values "sjql" and "jql" are recognised. Any other type, including a missing
    // one, runs no validation and passes null, the same as a query that validated without errors.
    Collection<String> errors =
      "sjql".equals(queryType) ? validateSJql(queryString) :
        "jql".equals(queryType) ? validateJql(queryString) :
          null;
    return RestQueryValidationResponse.error(errors);
  }

  /**
   * @see #myStructureQueryParser
   */
  private Collection<String> validateSJql(String s) {
    // A parse failure arrives as StructureException and becomes a single localized message; a
    // query that parses is validated, and only its error messages are returned.
    try {
      MessageSet validation = myStructureQueryParser.parse(s).validate();
      return validation.hasAnyErrors() ? validation.getErrorMessages() : null;
    } catch (StructureException e) {
      logger.debug("cannot parse sjql query", e);
      return Collections.singletonList(e.getLocalizedMessage());
    }
  }

  /**
   * @see JqlQueryParser
   * @see SearchService
   */
  private Collection<String> validateJql(String s) {
    try {
      Query jqlQuery = myJqlQueryParser.parseQuery(s);
      // Validation is done on behalf of the current user taken from StructureAuth, after the text
      // has parsed.
      MessageSet validation = mySearchService.validateQuery(StructureAuth.getUser(), jqlQuery);
      return validation.hasAnyErrors() ? validation.getErrorMessages() : null;
    } catch (JqlParseException e) {
      // A syntax error becomes one message, localized with the plugin helper's i18n, in the same
      // single-entry form the sjql path uses.
      String errorMessage = e.getParseErrorMessage().getLocalizedErrorMessage(myHelper.getI18n());
      return Collections.singletonList(errorMessage);
    }
  }

}
