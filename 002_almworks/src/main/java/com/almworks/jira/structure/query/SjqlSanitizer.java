/*
 * Rewrites an SJQL string piece by piece for one user. Each computeNext call lexes one token
 * through SjqlTokenSource.Application and returns the source text since the previous piece. Inner
 * JQL is replaced by the search service's sanitised form, and issue keys listed as not found
 * become their resolved id or '?'. Iteration ends at the end of the query or at the first lexer
 * error, so text after an error is never returned.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.google.common.collect.AbstractIterator;

import java.util.Map;
import java.util.Set;

public class SjqlSanitizer extends AbstractIterator<String> {
  private final String mySjql;
  private final Map<String, Long> myIssueResolutions;
  private final Set<String> myNotFoundIssues;
  private final ApplicationUser myUser;
  private final SearchService mySearchService;
  private final PositionAwareCharSource mySource;
  private final SjqlLexer myLexer;
  /**
   * Index in mySjql where the next returned piece starts, so whitespace before a token is returned
   * together with that token.
   */
  private int myLastIdx;

  public SjqlSanitizer(String sjql, Map<String, Long> issueResolutions, Set<String> notFoundIssues, StructureQueryImpl.Services services,
    ApplicationUser user)
  {
    mySjql = sjql;
    myIssueResolutions = issueResolutions;
    myNotFoundIssues = notFoundIssues;
    myUser = user;
    mySearchService = services.helper.getSearchService();
    mySource = new PositionAwareCharSource(mySjql);
    myLexer = new SjqlLexer(mySource, services.helper.getJqlQueryParser(), services.constraintRegistry);
    myLastIdx = 0;
  }

  @Override
  protected String computeNext() {
    String ret = SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<String>() {
      // Takes text from myLastIdx up to and including the index the source reports, clipped to the
      // string length.
      private String thisToken() {
        return mySjql.substring(myLastIdx, Math.min(mySjql.length(), mySource.getIdx() + 1));
      }

      @Override
      public String basic(SjqlBasicToken token) {
        return thisToken();
      }

      @Override
      public String jql(Query query) {
        // A query without a WHERE clause becomes ' []'.
        String sanitizedQuery = query.getWhereClause() == null
          ? ""
          : (mySearchService.getJqlString(mySearchService.sanitiseSearchQuery(myUser, query)));
        return " [" + sanitizedQuery + "]";
      }

      @Override
      public String issueKey(String issueKey) {
        if (myNotFoundIssues.contains(issueKey)) {
          // For example, a not-found key 'ABC-1' with a resolution of 10200 becomes ' 10200', and
          // one without a resolution becomes ' ?'.
          String sanitizedKey = myIssueResolutions.containsKey(issueKey) ? String.valueOf(myIssueResolutions.get(issueKey)) : "?";
          return " " + sanitizedKey;
        } else {
          return thisToken();
        }
      }

      @Override
      public String issueId(long issueId) {
        return thisToken();
      }

      @Override
      public String end() {
        return endOfData();
      }

      @Override
      public String errorBasic(SjqlTokenException e) {
        return endOfData();
      }

      @Override
      public String errorJql(SjqlInnerJqlException e) {
        return endOfData();
      }
    });

    myLastIdx = mySource.getIdx() + 1;
    return ret;
  }
}
