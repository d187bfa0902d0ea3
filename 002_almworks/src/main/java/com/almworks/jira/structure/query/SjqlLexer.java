/*
 * Splits SJQL text into tokens over one shared PositionAwareCharSource: keywords from the standard
 * trie or from the constraint registry's trie, a bracketed inner JQL query handed to the JIRA
 * parser, issue keys, and numeric issue IDs. Each next* method clears the previous match. It then
 * either records the consumed span with setMatch and returns the token, or returns null, usually
 * after restoring the saved position, so a caller can try the methods one after another on the
 * same input. Two small state machines drive the scanning: IssueKeyLike decides how far an issue
 * key reaches, and RBracketSearcher finds the ']' that closes an inner query while stepping over
 * quoted text and cf[...] ids.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.util.lang.AbstractLexer;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Eithers;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.CaseFolding;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SjqlLexer extends AbstractLexer<SjqlBasicToken, SjqlTokenException> implements SjqlTokenSource {
  private static final Logger log = LoggerFactory.getLogger(SjqlLexer.class);

  /**
   * Accepts only ASCII digits; null, which the source yields at end of input, gives false.
   */
  private static final Predicate<Character> SKIP_DIGITS = c -> c != null && c >= '0' && c <= '9';

  private final JqlQueryParser myJqlQueryParser;
  private final StructureQueryConstraintRegistry myConstraintsRegistry;

  public SjqlLexer(PositionAwareCharSource source, JqlQueryParser jqlQueryParser,
    StructureQueryConstraintRegistry constraintsRegistry) {

    super(source);
    myJqlQueryParser = jqlQueryParser;
    myConstraintsRegistry = constraintsRegistry;
  }

  /**
   * {@inheritDoc}
   */
  @Override @Nullable
  public SjqlBasicToken nextBasicToken() throws SjqlTokenException {
    Either<SjqlTokenException, ? extends SjqlBasicToken> result = nextBasicToken0();
    // A null from the helper means only whitespace remained; an error held on the left side is
    // thrown, and a token on the right is returned.
    return result == null ? null : Eithers.getOrThrow(result);
  }

  /**
   * In case of {@link Either.Right right value} returns a matched token and the lhs of the {@link Either} is unused;
   * Otherwise returns a left value {@link Either.Left} and the rhs of the {@link Either} is unused.
   */
  @Nullable
  private Either<SjqlTokenException, ? extends SjqlBasicToken> nextBasicToken0() {
    final SourcePosition posBefore = mySource.getPosition();
    // Keywords from the standard trie are tried first and win whenever they match, even if a
    // constraint spelling could also match.
    final Either<SjqlTokenException, SjqlBasicToken> standardToken = nextBasicToken(SjqlBasicToken.STANDARD_TOKEN_TRIE);
    if (standardToken == null)
      return null;
    if (standardToken.isRight())
      return standardToken;
    // Remember how far the failed standard attempt got, then rewind so the constraint trie starts
    // from the same place.
    final SourcePosition stdPos = mySource.getPosition();
    mySource.setPosition(posBefore);
    final Either<SjqlTokenException, SjqlConstraintToken> constraintToken = nextBasicToken(myConstraintsRegistry.getTrie());
    if (constraintToken == null) {
      // The standard lookup already found non-whitespace input at this position, so the constraint
      // lookup is not expected to report end of input.
      assert false;
      return null;
    }
    if (constraintToken.isRight())
      return constraintToken;
    // When both tries fail, the error that advanced further is kept and the source is left at that
    // error's position. For example, if the standard trie fails at index 7 and the constraint trie
    // at index 4, index 7 is restored and the standard error is returned.
    if (stdPos.index() > mySource.getPosition().index()) {
      mySource.setPosition(stdPos);
      return standardToken;
    }
    if (stdPos.index() < mySource.getPosition().index()) {
      return constraintToken;
    }
    // Both failed at the same index, so one error is reported whose candidates include the
    // spellings from both tries.
    return Either.left(standardToken.left().get().mergeWith(constraintToken.left().get()));
  }

  @Override
  public boolean matchOrBacktrack(SjqlBasicToken expectedToken) {
    return matchOrBacktrack(Collections.singleton(expectedToken));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Query nextJqlToken() throws SjqlInnerJqlException {
    // At end of input this returns null; when the next non-whitespace character is not '[', it
    // rewinds and returns null, so nothing is consumed.
    clearMatch();
    SourcePosition before = mySource.getPosition();
    Character nextNonWs = mySource.nextChar(SKIP_WS);
    if (nextNonWs == null) {
      return null;
    }
    if (nextNonWs != '[') {
      mySource.setPosition(before);
      return null;
    }
    SourcePosition lbracket = mySource.getPosition();
    // Scans forward from the '[' to its matching ']'; on success the text between the brackets is
    // then read from the region starting at lbracket.
    final RBracketSearcher rBracketSearcher = new RBracketSearcher(mySource);
    final boolean matchedRbracket = rBracketSearcher.run();
    if (matchedRbracket) {
      String jqlQuery = mySource.getRegion(lbracket, 1, 0);
      Query query = getQuery(jqlQuery, lbracket);
      setMatch(lbracket, 0, 1);
      return query;
    }

    // No closing bracket was found. The rest is parsed as JQL only to choose which error to throw;
    // every branch below ends in an exception.
    String allegedJqlQuery = mySource.getRegion(lbracket, 1, 0);
    try {
      myJqlQueryParser.parseQuery(allegedJqlQuery);
      log.debug("SJQL lexer did not find the matching ']', but JQL is well-formed: \\{{}\\}", mySource.getSource());
    } catch (JqlParseException e) {
      // A parse failure on a bad custom field id is reported as a JQL parse error at the '[' only
      // if the searcher also met a nested '[' followed by something other than digits. Every other
      // case reports the missing ']'.
      if (rBracketSearcher.isCfFormatViolated()) {
        JqlParseErrorMessage jpem = e.getParseErrorMessage();
        if (jpem != null && jpem.getKey().startsWith("jql.parse.bad.custom.field.id")) {
          // There was "[issue]" and "cf[10001]" inside "[...]" in SJQL, the last one violates the rule of the assembled JQL
          throw SjqlInnerJqlException.parseException(mySource, lbracket, e);
        }
      }
    }
    throw SjqlInnerJqlException.noMatchingRBracket(mySource, lbracket);
  }

  /**
   * A query that has both an ORDER BY and a WHERE clause is rebuilt from the WHERE clause alone,
   * so ordering inside the brackets is dropped. A query with only an ORDER BY is returned as
   * parsed.
   */
  private Query getQuery(String jqlQuery, SourcePosition lbracket) throws SjqlInnerJqlException {
    final Query parsedQuery;
    try {
      parsedQuery = myJqlQueryParser.parseQuery(jqlQuery);
    } catch (JqlParseException e) {
      // Parse failures are reported at the position of the opening '['.
      throw SjqlInnerJqlException.parseException(mySource, lbracket, e);
    }
    final Query query;
    if (parsedQuery.getOrderByClause() == null) {
      query = parsedQuery;
    } else {
      Clause whereClause = parsedQuery.getWhereClause();
      if (whereClause != null) {
        query = JqlQueryBuilder.newBuilder().where().addClause(whereClause).buildQuery();
      } else {
        query = parsedQuery;
      }
    }

    return query;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String nextIssueKey() throws SjqlTokenException {
    // A key is matched only if IssueKeyLike accepts its shape, some case variant passes
    // VALID_ISSUE_KEY, and it is followed by end, whitespace or ASCII punctuation. A failed shape
    // or validity check rewinds to the starting position and returns null.
    clearMatch();
    SourcePosition pos = mySource.getPosition();
    mySource.skip(SKIP_WS);
    // an issue key is a sequence of non-whitespace separated with whitespaces
    SourcePosition beforeToken = mySource.getPosition();
    IssueKeyLike issueKeyLike = new IssueKeyLike();
    mySource.skip(issueKeyLike);
    if (issueKeyLike.isValid()) {
      String issueKey = mySource.getRegion(beforeToken);
      if (JiraFunc.VALID_ISSUE_KEY.any(issueKeyVariants(issueKey))) {
        // A key that validates but runs straight into a letter or digit is an error rather than a
        // non-match; for example, 'ABC-12x' stops scanning at 'x' and throws.
        if (!eoqWsPunctuation(mySource.lookAhead())) {
          throw SjqlTokenException.invalidFollow(mySource, issueKey);
        }
        setMatch(beforeToken);
        return issueKey;
      }
    }
    mySource.setPosition(pos);
    return null;
  }

  /**
   * Gives the key as typed plus its English upper-case, lower-case and case-folded forms, so the
   * key is accepted if any of these passes the validity check; for example, 'abc-1' also yields
   * 'ABC-1'.
   */
  public static ArrayList<String> issueKeyVariants(String issueKey) {
    return Lists.newArrayList(issueKey, issueKey.toUpperCase(Locale.ENGLISH), issueKey.toLowerCase(Locale.ENGLISH), CaseFolding.foldString(issueKey, Locale.ENGLISH));
  }

  /**
   * True at end of input (null), on whitespace, or on an ASCII character that is neither a digit
   * nor a Latin letter, such as ')' or ','. Letters, digits and non-whitespace characters from 128
   * up give false.
   */
  private static boolean eoqWsPunctuation(Character c) {
    // EOS
    return c == null || SKIP_WS.apply(c) ||
      (c < '0' ||
      c > '9' && c < 'A' ||
      c > 'Z' && c < 'a' ||
      c > 'z' && c < 128);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long nextIssueId() throws SjqlTokenException {
    // A digit run too large for a long, for example twenty nines, makes parseLong fail, so the
    // method rewinds and returns null. Digits followed by a letter throw invalidFollow instead,
    // which the NumberFormatException handler does not catch.
    clearMatch();
    SourcePosition pos = mySource.getPosition();
    mySource.skip(SKIP_WS);
    // an issue ID is a sequence of digits separated with whitespaces
    SourcePosition beforeToken = mySource.getPosition();
    boolean hasDigits = mySource.skip(SKIP_DIGITS);
    if (!hasDigits) {
      mySource.setPosition(pos);
      return null;
    }
    String id = mySource.getRegion(beforeToken);
    try {
      long idValue = Long.parseLong(id);
      if (!eoqWsPunctuation(mySource.lookAhead()))
        throw SjqlTokenException.invalidFollow(mySource, id);
      setMatch(beforeToken);
      return idValue;
    } catch (NumberFormatException e) {
      mySource.setPosition(pos);
      return null;
    }
  }

  @Override
  protected <T extends SjqlBasicToken> SjqlTokenException errorPrematureEnd(LexerTrie.MatchingIterator<T> mi, Map<T, String> prefixMatches, SourcePosition firstCharPos) {
    return SjqlTokenException.prematureEnd(mySource, firstCharPos, mi.candidateEntries(), prefixMatches);
  }

  @Override
  protected <T extends SjqlBasicToken> SjqlTokenException errorUnmatchedToken(String unmatchedToken,
    Iterator<LexerTrie.Entry<T>> candidates, Map<T, String> prefixMatches)
  {
    return SjqlTokenException.unmatchedToken(mySource, unmatchedToken, candidates, prefixMatches);
  }

  /**
   * Only the standard trie is returned here; the constraint registry's tokens are not part of it.
   */
  @Override
  protected LexerTrie<SjqlBasicToken> getAllTokens() {
    return SjqlBasicToken.STANDARD_TOKEN_TRIE;
  }

  /**
   * A predicate for skip: it accepts anything until '-', then requires at least one digit. The
   * first non-digit after the digits gives STATE_FINAL_YES and stops the scan; a non-digit right
   * after '-' gives STATE_FINAL_NO and stops it.
   */
  private static class IssueKeyLike implements Predicate<Character> {
    private static final int STATE_DOT = 0;
    private static final int STATE_HYPHEN = 1;
    private static final int STATE_DIGIT = 2;
    private static final int STATE_FINAL_YES = 3;
    private static final int STATE_FINAL_NO = 4;

    private int myState = STATE_DOT;

    @Override
    public boolean apply(Character c) {
      // For example, with 'AB-12 ': 'A' and 'B' stay in STATE_DOT, '-' moves to STATE_HYPHEN, '1'
      // and '2' move to STATE_DIGIT, and ' ' moves to STATE_FINAL_YES, which ends the scan. 'AB-x'
      // ends in STATE_FINAL_NO.
      myState = (myState == STATE_DOT)
        ? (c == '-' ? STATE_HYPHEN : STATE_DOT)
        : (myState == STATE_HYPHEN)
          ? (SKIP_DIGITS.apply(c) ? STATE_DIGIT : STATE_FINAL_NO)
          : (myState == STATE_DIGIT)
            ? (SKIP_DIGITS.apply(c) ? STATE_DIGIT : STATE_FINAL_YES)
            : STATE_FINAL_NO;
      return (myState != STATE_FINAL_YES && myState != STATE_FINAL_NO);
    }

    public boolean isValid() {
      // STATE_DIGIT counts as valid because input may end right after the digits, leaving no
      // character to move the state to STATE_FINAL_YES.
      return myState == STATE_FINAL_YES || myState == STATE_DIGIT;
    }
  }

  /**
   * Finds the ']' closing an inner query. A ']' inside single or double quotes is treated as text,
   * with backslash escapes honoured there. A nested '[' is accepted only when followed by digits
   * or spaces up to its ']'.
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
     * Holds one skip predicate per state, indexed by the state constants. All seven are SKIP_WS
     * except the two escape states, which use SKIP_NOTHING so the escaped character is read even
     * if it is whitespace.
     */
    private static final List<Predicate<Character>> SKIPPERS = Lists.newArrayList(Collections.<Predicate<Character>>nCopies(7, SKIP_WS));

    static {
      SKIPPERS.set(STATE_DQUOTE_ESCAPE, PositionAwareCharSource.SKIP_NOTHING);
      SKIPPERS.set(STATE_SQUOTE_ESCAPE, PositionAwareCharSource.SKIP_NOTHING);
    }

    private int myState;
    private final PositionAwareCharSource mySource;
    /**
     * Set once a nested '[' is followed by something other than digits, spaces or ']';
     * nextJqlToken reads it to choose its error.
     */
    private boolean myCfFormatViolated;

    public RBracketSearcher(PositionAwareCharSource source) {
      mySource = source;
    }

    /**
     * @return {@code true} if matching {@code ]} was found, {@code false} otherwise.
     */
    public boolean run() {
      myState = STATE_MAIN;
      Character c;
      // For example, with 'x = "a]b" ]': the quote enters STATE_DQUOTE, so the inner ']' is passed
      // over, the closing quote returns to STATE_MAIN, and the last ']' returns true.
      while ((c = mySource.nextChar(SKIPPERS.get(myState))) != null) {
        switch (myState) {
        // After a malformed nested bracket, the next ']' ends the search with false instead of
        // looking further.
        case STATE_CF_RULE_VIOLATION:
          if (c == ']')
            return false;
          else
            myState = STATE_CF_RULE_VIOLATION;
          break;
        case STATE_MAIN:
          if (c == ']') {
            return true;
          }
          myState = (c == '[')
            ? STATE_CF
            : (c == '\'')
              ? STATE_SQUOTE
              : (c == '"')
                ? STATE_DQUOTE
                : STATE_MAIN;
          break;
        // For example, 'cf[10001]' stays in STATE_CF through the digits and its ']' returns to
        // STATE_MAIN, whereas '[issue]' fails at 'i'.
        case STATE_CF: {
          myState = ('0' <= c && c <= '9' || c == ' ')
            ? STATE_CF
            : (c == ']')
              ? STATE_MAIN
              : STATE_CF_RULE_VIOLATION;
          if (myState == STATE_CF_RULE_VIOLATION)
            myCfFormatViolated = true;
          break;
        }
        case STATE_DQUOTE:
          myState = (c == '"')
            ? STATE_MAIN
            : (c == '\\')
              ? STATE_DQUOTE_ESCAPE
              : STATE_DQUOTE;
          break;
        case STATE_DQUOTE_ESCAPE:
          myState = STATE_DQUOTE;
          break;
        case STATE_SQUOTE:
          myState = (c == '\'')
            ? STATE_MAIN
            : (c == '\\')
              ? STATE_SQUOTE_ESCAPE
              : STATE_SQUOTE;
          break;
        case STATE_SQUOTE_ESCAPE:
          myState = STATE_SQUOTE;
          break;
        default:
          assert false : myState;
          return false;
        }
      }
      // Input ended before a closing ']'.
      return false;
    }

    public boolean isCfFormatViolated() {
      return myCfFormatViolated;
    }
  }
}
