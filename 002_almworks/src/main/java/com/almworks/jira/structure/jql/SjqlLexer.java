package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.util.JiraFunc;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.CaseFolding;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits SJQL source into basic tokens, inner JQL, issue keys and issue ids; every next* method
 * resets the last match first.
 */
public class SjqlLexer implements SjqlTokenSource {
  private static final Logger log = LoggerFactory.getLogger(SjqlLexer.class);

  private static final Predicate<Character> skipWs = new Predicate<Character>() {
    @Override
    public boolean apply(@Nullable Character c) {
      return c != null && Character.isWhitespace(c);
    }
  };

  /**
   * Never skips anything. We use this when expecting the next character to be a part of a token.
   */
  private static final Predicate<Character> skipNothing = Predicates.<Character>alwaysFalse();

  private static final Predicate<Character> skipDigits = new Predicate<Character>() {
    @Override
    public boolean apply(@Nullable Character c) {
      return c != null && c >= '0' && c <= '9';
    }
  };

  private final PositionAwareCharSource mySource;
  private final JqlQueryParser myJqlQueryParser;

  private String myLastMatch;

  public SjqlLexer(PositionAwareCharSource source, JqlQueryParser jqlQueryParser) {
    mySource = source;
    myJqlQueryParser = jqlQueryParser;
  }

  /**
   * @return next basic token, or {@code null} if the source does not contain any more basic tokens
   * @throws SjqlTokenException inside the source there's a garbage that doesn't lead to any basic token 
   */
  @Nullable("source does not contain any more basic tokens")
  @Override
  public SjqlBasicToken nextBasicToken() throws SjqlTokenException {
    myLastMatch = null;
    Trie.MatchingIterator<SjqlBasicToken> mi = SjqlBasicToken.trie.startMatch();
    Map<SjqlBasicToken, String> prefixMatches = null;
    SjqlPosition firstCharPos = null;
    while (mi.hasNext()) {
      // Whitespace is skipped only before the first character, so a token can never contain a
      // space.
      Character c = mySource.nextChar(firstCharPos == null ? skipWs : skipNothing);
      if (c == null) {
        if (firstCharPos == null) {
          return null;
        } else {
          // Input ended in the middle of a token, so the candidates still possible are reported.
          throw SjqlTokenException.prematureEnd(mySource, firstCharPos, mi.candidateEntries(), prefixMatches);
        }
      }
      if (firstCharPos == null) firstCharPos = mySource.getPosition();
      mi.next(c);
      if (mi.matchFailed())
        break;
      if (mi.matches()) {
        // A trie match is accepted only if the next character cannot extend it into a longer token
        // or word.
        int endCase = tokenEndCase(mi, c);
        if (endCase == VALID_TOKEN_END) {
          myLastMatch = mySource.getRegion(firstCharPos, 0, 1);
          return mi.getValue();
        }
        // endCase == VALID_TOKEN_PREFIX or INVALID_TOKEN_PREFIX
        if (prefixMatches == null) prefixMatches = new HashMap<SjqlBasicToken, String>(2);
        // Prefix matches are kept so an error can mention the shorter tokens that did match.
        prefixMatches.put(mi.getValue(), mi.getKey());
        // special case: such a word can be a substring of an SJQL basic token
        // e.g. is it "order" or it's part of the "order by"? we move the current position in the source, one char
        // ahead to discover it
        if (endCase == INVALID_TOKEN_PREFIX && !mi.hasNext())
          mySource.nextChar(skipNothing);
      }
    }

    String unmatchedToken = mySource.getRegion(firstCharPos, 0, 1);
    Iterator<Trie.Entry<SjqlBasicToken>> candidates = mi.candidateEntries();
    // The first candidate is the token already matched, so it is dropped to keep only longer
    // alternatives.
    if (mi.matches()) // we also use the matched token value as a "prefix" in this case
      Iterators.skip(candidates, 1);  // remove the first element which is the matched token value
    throw SjqlTokenException.unmatchedToken(mySource, unmatchedToken, candidates, prefixMatches);
  }

  private static final int VALID_TOKEN_END = 1;
  private static final int VALID_TOKEN_PREFIX = 2;
  private static final int INVALID_TOKEN_PREFIX = 3;

  /**
   * Looks at the next character to see if the current token is "complete".
   *
   * @param current the current character
   * @return {@code VALID_TOKEN_END} if current is OK to be the last character of the current matching sequence;
   *         {@code INVALID_TOKEN_PREFIX} if matched sequence is actually a substring of another basic token, but the other matches
   *         cannot continue;
   *         {@code VALID_TOKEN_PREFIX} if the matched sequence is a substring of another basic token and can continue
   */
  private int tokenEndCase(Trie.MatchingIterator<SjqlBasicToken> mi, char current) {
    // Lookahead does not consume, so a result of VALID_TOKEN_END leaves the source just after the
    // token.
    Character lookahead = mySource.lookAhead();
    // lookahead can be null, or ' ', or whitespace, or ')', or ...
    if (lookahead == null || Character.isWhitespace(lookahead))
      return VALID_TOKEN_END;
    // "AND" match may catch part of "NOT IN", or "AND(". But cannot catch part of another DATE(foo)
    if (mi.hasNext(lookahead))
      return VALID_TOKEN_PREFIX;
    // Word characters here are ASCII letters and '_' only; a token followed by a digit or other
    // symbol still ends.
    if (isWordCharacter(current) && isWordCharacter(lookahead)) // aander <- AND match
      return INVALID_TOKEN_PREFIX;
    return VALID_TOKEN_END;
  }

  private static boolean isWordCharacter(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
  }

  /**
   * If the next token is equal to {@code expectedToken}, performs a match and returns {@code true}; otherwise, returns
   * {@code false} and does not move the position in the source.
   */
  @Override
  public boolean matchOrBacktrack(SjqlBasicToken expectedToken) {
    myLastMatch = null;
    // The saved position is restored on any mismatch or token error, so a failed try consumes
    // nothing.
    SjqlPosition pos = mySource.getPosition();
    SjqlBasicToken t;
    try {
      t = nextBasicToken();
    } catch (SjqlTokenException e) {
      t = null;
    }
    if (t != expectedToken) {
      mySource.setPosition(pos);
      myLastMatch = null;
      return false;
    }
    return true;
  }

  /**
   * Finite state machine that looks for the ']' closing the inner JQL
   */
  private static class RBracketSearcher {
    private static final int STATE_MAIN = 0;
    private static final int STATE_CF = 1;
    private static final int STATE_CF_RULE_VIOLATION = 2;
    private static final int STATE_SQUOTE = 3;
    private static final int STATE_SQUOTE_ESCAPE = 4;
    private static final int STATE_DQUOTE = 5;
    private static final int STATE_DQUOTE_ESCAPE = 6;

    /**
     * Every state skips whitespace except the two escape states, where the escaped character must
     * be read even if it is a space.
     */
    private static final List<Predicate<Character>> SKIPPERS = Lists.newArrayList(Collections.nCopies(7, skipWs));

    static {
      SKIPPERS.set(STATE_SQUOTE_ESCAPE, skipNothing);
      SKIPPERS.set(STATE_DQUOTE_ESCAPE, skipNothing);
    }

    private int myState;
    private final PositionAwareCharSource mySource;
    private boolean myCfFormatViolated;

    public RBracketSearcher(PositionAwareCharSource source) {
      mySource = source;
    }

    /**
     * Consumes characters from the starting position in the source (the current position) while:
     * <ul>
     * <li>the consumed characters are not equal to {@code ']'}, and
     * <li>more characters are available in the source
     * </ul>
     * The result branch of the finite state machine is:
     * <ul>
     * <li>{@code c == '['} switches to the (CF) state which usually goes to the main state, but exceptions
     * occur. Valid state transitions: {@code CF --digit--> CF}, {@code CF -- ] --> MAIN}, and {@code CF -- * --> CF-violation}.
     * Invalid state transitions lead to {@code CF-violation} state which is sticky.
     * <li>{@code c == '\''} switches to the single quote string state
     * <li>{@code c == '"'} dtto for double quote
     * </ul>
     * 
     * @return {@code true} if the matching ']' was found in the main state
     */
    public boolean run() {
      myState = STATE_MAIN;
      Character c;
      while ((c = mySource.nextChar(SKIPPERS.get(myState))) != null) {
        switch (myState) {
          case STATE_MAIN:
            if (c == ']')
              return true;
            // Inside quotes or a custom field id, ']' does not close the inner JQL.
            myState = c == '[' ? STATE_CF : c == '\'' ? STATE_SQUOTE : c == '"' ? STATE_DQUOTE : STATE_MAIN;
            break;
          case STATE_CF:
            // A custom field id may hold only digits and spaces; any other character moves to the
            // violation state, which stays until ']'.
            myState = ('0' <= c && c <= '9') || c == ' ' ? STATE_CF : c == ']' ? STATE_MAIN : STATE_CF_RULE_VIOLATION;
            if (myState == STATE_CF_RULE_VIOLATION)
              myCfFormatViolated = true;
            break;
          case STATE_CF_RULE_VIOLATION:
            if (c == ']')
              return false;
            myState = STATE_CF_RULE_VIOLATION;
            break;
          case STATE_SQUOTE:
            myState = c == '\'' ? STATE_MAIN : c == '\\' ? STATE_SQUOTE_ESCAPE : STATE_SQUOTE;
            break;
          case STATE_SQUOTE_ESCAPE:
            myState = STATE_SQUOTE;
            break;
          case STATE_DQUOTE:
            myState = c == '"' ? STATE_MAIN : c == '\\' ? STATE_DQUOTE_ESCAPE : STATE_DQUOTE;
            break;
          case STATE_DQUOTE_ESCAPE:
            myState = STATE_DQUOTE;
            break;
          default:
            assert false : myState;
            return false;
        }
      }
      return false; // no more chars
    }

    public boolean isCfFormatViolated() {
      return myCfFormatViolated;
    }
  }

  /**
   * If the next non-whitespace character is '[', reads the inner JQL up to the matching ']' and parses it.
   */
  @Override
  public Query nextJqlToken() throws SjqlInnerJqlException {
    myLastMatch = null;
    SjqlPosition before = mySource.getPosition();
    Character nextNonWs = mySource.nextChar(skipWs);
    if (nextNonWs == null)
      return null;
    if (nextNonWs != '[') {
      mySource.setPosition(before);
      return null;
    }
    SjqlPosition lbracket = mySource.getPosition();
    RBracketSearcher rBracketSearcher = new RBracketSearcher(mySource);
    // On success the position is just after ']', so the region from the bracket with end trimmed
    // by 1 is the JQL text.
    boolean matchedRbracket = rBracketSearcher.run(); // stops just after ']'
    if (matchedRbracket) {
      String jqlQuery = mySource.getRegion(lbracket, 1, 0);
      Query query = getQuery(jqlQuery, lbracket);
      myLastMatch = mySource.getRegion(lbracket, 0, 1);
      return query;
    }
    // RBracketSearcher tries to find a matching ']' only at the nearest syntax level,
    // that is, skipping possible characters inside quotes or inside CF ID;
    // if we get here, we either have invalid JQL, or RBracketSearcher is misacting.
    // Find out by invoking the real QueryParser with the substring starting after '[' and continuing to the end of source
    String allegedJqlQuery = mySource.getRegion(lbracket, 1, 0);
    try {
      myJqlQueryParser.parseQuery(allegedJqlQuery);
      log.debug("SJQL lexer did not find the matching ']', but JQL is well-formed: \\{{}\\}", mySource.getSource());
    } catch (JqlParseException e) {
      if (rBracketSearcher.isCfFormatViolated()) {
        JqlParseErrorMessage jpem = e.getParseErrorMessage();
        // The parser's custom field id error is reported only when the searcher also saw a bad id;
        // other errors become "no matching bracket".
        if (jpem != null && jpem.getKey().startsWith("jql.parse.bad.custom.field.id"))
          throw SjqlInnerJqlException.parseException(mySource, lbracket, e);
      }
    }
    throw SjqlInnerJqlException.noMatchingRBracket(mySource, lbracket);
  }

  private Query getQuery(String jqlQuery, SjqlPosition lbracket) throws SjqlInnerJqlException {
    Query parsedQuery = null;
    try {
      parsedQuery = myJqlQueryParser.parseQuery(jqlQuery);
    } catch (JqlParseException e) {
      throw SjqlInnerJqlException.parseException(mySource, lbracket, e);
    }
    Clause whereClause = parsedQuery.getWhereClause();
    if (whereClause == null)
      return parsedQuery;
    // Only the where clause is kept, so any ordering in the inner query is dropped.
    Query query = JqlQueryBuilder.newBuilder().where().addClause(whereClause).buildQuery();
    return query;
  }

  @Override
  public String nextIssueKey() throws SjqlTokenException {
    myLastMatch = null;
    SjqlPosition pos = mySource.getPosition();
    mySource.skip(skipWs);
    SjqlPosition beforeToken = mySource.getPosition();
    // performs a quick check; the real validation follows
    IssueKeyLike issueKeyLike = new IssueKeyLike();
    // The quick check accepts any run of characters, one '-', then digits; the real key check
    // follows.
    mySource.skip(issueKeyLike);
    if (issueKeyLike.isValid()) {
      // The region may end with the character that stopped the scan, so it is trimmed.
      String issueKey = mySource.getRegion(beforeToken).trim();
      // The key is tried in original, upper, lower and case-folded forms, so case differences
      // alone do not reject it.
      if (JiraFunc.VALID_ISSUE_KEY.any(issueKeyVariants(issueKey))) {
        // A key directly followed by an ASCII letter or digit is an error, not a backtrack.
        if (!eoqWsPunctuation(mySource.lookAhead()))
          throw SjqlTokenException.invalidFollow(mySource, issueKey);    
        myLastMatch = issueKey;
        return issueKey;
      }
    }
    mySource.setPosition(pos);
    return null;
  }

  public static ArrayList<String> issueKeyVariants(String issueKey) {
    return Lists.newArrayList(issueKey, issueKey.toUpperCase(Locale.ENGLISH), issueKey.toLowerCase(Locale.ENGLISH), CaseFolding.foldString(issueKey, Locale.ENGLISH));
  }

  private static boolean eoqWsPunctuation(Character c) {
    return c == null ||
      skipWs.apply(c) ||
      // forbids ASCII digits and latin letters
      c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a' || c > 'z' && c < 128;
  }

  @Override
  public Long nextIssueId() throws SjqlTokenException {
    myLastMatch = null;
    SjqlPosition pos = mySource.getPosition();
    mySource.skip(skipWs);
    SjqlPosition beforeToken = mySource.getPosition();
    boolean hasDigits = mySource.skip(skipDigits);
    if (!hasDigits) {
      mySource.setPosition(pos);
      return null;
    }
    String id = mySource.getRegion(beforeToken);
    try {
      // Digit runs too long for a long throw here, and the lexer then backtracks as if no id were
      // present.
      long idValue = Long.parseLong(id);
      if (!eoqWsPunctuation(mySource.lookAhead()))
        throw SjqlTokenException.invalidFollow(mySource, id); //число потом текст, как для ключа
      myLastMatch = id;
      return idValue;
    } catch (NumberFormatException e) {
      mySource.setPosition(pos);
      return null;
    }
  }

  /**
   * Finite state machine for matching an issue key-like string.
   */
  private static class IssueKeyLike implements Predicate<Character> {
    private static final int STATE_DOT       = 0;
    private static final int STATE_HYPHEN    = 1;
    private static final int STATE_DIGIT     = 2;
    private static final int STATE_FINAL_YES = 3;
    private static final int STATE_FINAL_NO  = 4;

    private int myState = STATE_DOT;

    @Override
    public boolean apply(Character c) {
      // Skipping stops on the first character after the digits, or on a non-digit right after '-'.
      myState = myState == STATE_DOT ? ((c == '-') ? STATE_HYPHEN : STATE_DOT) :
             (myState == STATE_HYPHEN ? (skipDigits.apply(c) ? STATE_DIGIT : STATE_FINAL_NO) :
             (myState == STATE_DIGIT ? (skipDigits.apply(c) ? STATE_DIGIT : STATE_FINAL_YES) :
                 STATE_FINAL_NO));
      // keep skipping until a final state is reached
      return (myState != STATE_FINAL_YES && myState != STATE_FINAL_NO);
    }

    public boolean isValid() {
      // STATE_DIGIT counts as valid because the source may end right after the digits.
      return (myState == STATE_FINAL_YES || myState == STATE_DIGIT);
    }
  }

  @Override
  @Nullable
  public String getLastMatch() {
    return myLastMatch;
  }
}
