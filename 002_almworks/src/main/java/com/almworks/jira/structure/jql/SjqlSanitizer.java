/*
 * Turns an SJQL string back into text one token at a time, as an iterator of string fragments
 * whose concatenation is the sanitised query. Each computeNext call has
 * SjqlTokenSource.Application.apply pull one token from the lexer and hand it to an acceptor that
 * chooses the fragment. Basic tokens, issue IDs and found issue keys are copied verbatim from the
 * source text. Inner JQL becomes " [" plus the search service's sanitised JQL plus "]", and
 * not-found issue keys become their resolved ID or "?". The end of input or any lexer error ends
 * the iteration.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.query.Query;
import com.google.common.collect.AbstractIterator;

import java.util.Map;
import java.util.Set;

/**
 * Sanitizes SJQL query token by token:
 * - issue keys that were not found are replaced with their resolved IDs (or "?"), other tokens are kept as is;
 * - JQL inner queries are replaced with their sanitised versions.
 */
public class SjqlSanitizer extends AbstractIterator<String> {
  private final String mySjql;
  private final Map<String, Long> myIssueResolutions;
  private final Set<String> myNotFoundIssues;
  private final User myUser;
  private final SearchService mySearchService;
  private final PositionAwareCharSource mySource;
  private final SjqlLexer myLexer;
  /**
   * Start offset in mySjql of the next verbatim fragment; after every token it moves to one past
   * the source index, so consecutive verbatim fragments cover the text with no gap or overlap.
   */
  private int myLastIdx;

  public SjqlSanitizer(String sjql, Map<String, Long> issueResolutions, Set<String> notFoundIssues,
      StructurePluginHelper helper, User user)
  {
    mySjql = sjql;
    myIssueResolutions = issueResolutions;
    myNotFoundIssues = notFoundIssues;
    myUser = user;
    mySearchService = helper.getSearchService();

    mySource = new PositionAwareCharSource(mySjql);
    myLexer = new SjqlLexer(mySource, helper.getJqlQueryParser());
    myLastIdx = 0;
  }

  protected String computeNext() {
    String ret = SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<String>() {
      private String thisToken() {
        // The +1 makes the fragment include the character at the current source index, and
        // Math.min keeps the end within the string when the index reaches the last character.
        return mySjql.substring(myLastIdx, Math.min(mySjql.length(), mySource.getIdx() + 1));
      }

      public String basic(SjqlBasicToken token) {
        return thisToken();
      }

      public String jql(Query query) {
        // A query without a where clause yields an empty string here, so the fragment is " []".
        String sanitizedQuery = query.getWhereClause() == null ? "" :
          mySearchService.getJqlString(mySearchService.sanitiseSearchQuery(myUser, query));
        return " [" + sanitizedQuery + "]";
      }

      public String issueKey(String issueKey) {
        // Only keys listed as not found are rewritten: a key mapped to 10001 becomes " 10001", an
        // unmapped one becomes " ?". The leading space is there because the key's own source text,
        // including any whitespace before it, is dropped.
        if (myNotFoundIssues.contains(issueKey)) {
          String sanitizedKey = myIssueResolutions.containsKey(issueKey) ?
            String.valueOf(myIssueResolutions.get(issueKey)) : "?";
          return " " + sanitizedKey;
        }
        return thisToken();
      }

      public String issueId(long issueId) {
        return thisToken();
      }

      public String end() {
        // endOfData marks the iterator finished, so no fragment is produced for the end.
        return endOfData();
      }

      public String errorBasic(SjqlTokenException e) {
        // A lexer error also ends iteration silently, so any text after an unlexable token never
        // appears in the output.
        return endOfData();
      }

      public String errorJql(SjqlInnerJqlException e) {
        return endOfData();
      }
    });
    // Advanced after every token, including the final one, so the next fragment starts right after
    // the text this token consumed.
    myLastIdx = mySource.getIdx() + 1;
    return ret;
  }
}
