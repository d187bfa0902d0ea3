package com.almworks.jira.structure.query;

import com.atlassian.query.Query;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface SjqlTokenSource {
  /**
   * @return
   * <code>null</code> if the source contains "whitespace only and the end"
   * <br> a {@link SjqlBasicToken} if this token matches the longest prefix
   * <br> throws otherwise (never returns <code>null</code> if there are any non-whitespace characters)
   */
  @Nullable("source contains only whitespace")
  SjqlBasicToken nextBasicToken() throws SjqlTokenException;
  @Nullable Query nextJqlToken() throws SjqlInnerJqlException;
  @Nullable String nextIssueKey() throws SjqlTokenException;
  @Nullable Long nextIssueId() throws SjqlTokenException;

  @Nullable String getLastMatch();
  boolean matchOrBacktrack(SjqlBasicToken expectedToken);
  boolean matchOrBacktrack(Collection<SjqlBasicToken> expectedTokens);

  /**
   * Tries the token kinds in a fixed order, most specific first: issue key, issue ID, bracketed
   * JQL, then basic tokens.
   */
  class Application {
    public static <R> R apply(SjqlTokenSource lexer, Acceptor<R> acceptor) {
      // we make the following assumption:
      // if Lexer can match an issue key/id, it means that there is no other token that can be interpreted as this

      try {
        // An issue key must be tried before the basic tokens, since it could otherwise be read as
        // a word followed by a number.
        String issueKey = lexer.nextIssueKey();
        if (issueKey != null)
          return acceptor.issueKey(issueKey);
        // IDs come after keys; a key such as "A-1" starts with a letter, so it cannot reach this
        // step as digits.
        Long issueId = lexer.nextIssueId();
        if (issueId != null)
          return acceptor.issueId(issueId);
        Query jql = lexer.nextJqlToken();
        if (jql != null)
          return acceptor.jql(jql);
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

  interface Acceptor<R> {
    R basic(SjqlBasicToken token);

    R jql(Query query);

    R issueKey(String issueKey);

    R issueId(long issueId);

    R end();

    R errorBasic(SjqlTokenException e);

    R errorJql(SjqlInnerJqlException e);
  }

}
