/*
 * Lets a lexer be read one SJQL token at a time as one of four kinds: issue key, issue ID, inner
 * JQL query or basic token. Acceptor is a visitor with one callback per kind, plus end and two
 * error callbacks. Application.apply dispatches exactly one next token to it.
 */
package com.almworks.jira.structure.jql;

import com.atlassian.query.Query;

import org.jetbrains.annotations.Nullable;

public interface SjqlTokenSource {
  @Nullable("source does not contain any more basic tokens")
  SjqlBasicToken nextBasicToken() throws SjqlTokenException;

  Query nextJqlToken() throws SjqlInnerJqlException;

  String nextIssueKey() throws SjqlTokenException;

  Long nextIssueId() throws SjqlTokenException;

  @Nullable
  String getLastMatch();

  boolean matchOrBacktrack(SjqlBasicToken token);

  public static interface Acceptor<R> {
    R basic(SjqlBasicToken token);

    R jql(Query query);

    R issueKey(String issueKey);

    R issueId(long issueId);

    R end();

    R errorBasic(SjqlTokenException e);

    R errorJql(SjqlInnerJqlException e);
  }

  public static class Application {
    /**
     * Tries the kinds in a fixed order, issue key, issue ID, JQL and then basic token, and takes
     * the first non-null result. It calls end() only when all four return null.
     */
    public static <R> R apply(SjqlTokenSource lexer, SjqlTokenSource.Acceptor<R> acceptor) {
      try {
        // A null result means no token of this kind at the current position and falls through. A
        // SjqlTokenException thrown by the issue key, issue ID or basic step always goes to
        // errorBasic, and an inner JQL failure goes to errorJql.
        String issueKey = lexer.nextIssueKey();
        if (issueKey != null)
          return acceptor.issueKey(issueKey);
        Long issueId = lexer.nextIssueId();
        if (issueId != null)
          return acceptor.issueId(issueId);
        Query jql = lexer.nextJqlToken();
        if (jql != null)
          return acceptor.jql(jql);
        // issue key and JQL queries must be checked first, for there may be tokens overlapping with those, lexically
        SjqlBasicToken token = lexer.nextBasicToken();
        if (token != null)
          return acceptor.basic(token);
        return acceptor.end();
      } catch (SjqlTokenException e) {
        return acceptor.errorBasic(e);
      } catch (SjqlInnerJqlException e) {
        return acceptor.errorJql(e);
      }
    }
  }
}
