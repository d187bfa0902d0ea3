package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a query of one of the kinds a formula can name: "jql" (the host's query language) or "sjql" (structured
 * queries).
 */
public class VariousQueryParser {
  public static final String JQL = "jql";
  public static final String SJQL = "sjql";

  private final JqlQueryParser myJqlQueryParser;
  private final SearchService mySearchService;
  /**
   * Null when built by the two-argument constructor; every "sjql" query is then reported as
   * unavailable.
   */
  @Nullable
  private final StructureQueryParser myStructureQueryParser;

  public VariousQueryParser(JqlQueryParser jqlQueryParser, SearchService searchService,
    StructureQueryParser structureQueryParser)
  {
    myJqlQueryParser = jqlQueryParser;
    mySearchService = searchService;
    myStructureQueryParser = structureQueryParser;
  }

  /**
   * Without a structured query parser, "sjql" queries are reported as not understood.
   */
  public VariousQueryParser(JqlQueryParser jqlQueryParser, SearchService searchService) {
    this(jqlQueryParser, searchService, null);
  }

  @NotNull
  public Query parse(@NotNull String query, @NotNull String queryType) {
    // Only "jql" gets this lambda; every other type, "sjql" included, falls through to the second
    // one, which tells them apart only when validated.
    if (JQL.equals(queryType)) {
      // Nothing is parsed here: each validate() call parses the text again and checks it for the
      // user StructureAuth gives at that moment.
      return () -> {
        MessageSet messages = new MessageSetImpl();
        try {
          com.atlassian.query.Query parsed = myJqlQueryParser.parseQuery(query);
          messages.addMessageSet(mySearchService.validateQuery(StructureAuth.getUser(), parsed));
        } catch (JqlParseException e) {
          // The exception may carry no message; the line number is then the only detail given.
          messages.addErrorMessage(e.getMessage() != null ? e.getMessage() : "JQL: error at line " + e.getLineNumber());
        }
        return messages;
      };
    }
    return () -> {
      MessageSet messages = new MessageSetImpl();
      // An unknown type is not an error at parse time, only a message from validate().
      if (!SJQL.equals(queryType)) {
        messages.addErrorMessage("unknown query type " + queryType);
      } else if (myStructureQueryParser == null) {
        messages.addErrorMessage("S-JQL queries are not available");
      } else {
        try {
          // The parsed query is dropped; only whether parsing throws matters here.
          myStructureQueryParser.parse(query);
        } catch (StructureException e) {
          messages.addErrorMessage(e.getProblemDetails());
        }
      }
      return messages;
    };
  }

  /**
   * A query read from its text.
   */
  public interface Query {
    /**
     * The problems of the query; none when it can run.
     */
    @NotNull
    MessageSet validate();
  }
}
