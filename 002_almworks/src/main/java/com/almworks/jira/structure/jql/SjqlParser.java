/*
 * Turns an S-JQL string into a StructureQueryImpl by recursive descent: orClause calls andClause,
 * andClause calls notClause, and notClause reads one clause through sjqlClause. Relation clauses
 * recurse through opClause back into notClause for their operand. Each step drives a fluent
 * StructureQueryBuilder, so the builder chain mirrors the grammar. Lookahead works by saving the
 * source position, reading one token, and restoring the position when that token belongs to the
 * current follow set. The Follow depth counter, shared by all methods, decides whether end of
 * query or ')' closes the current level. Every syntax error is thrown as an unchecked Problem and
 * is turned into a StructureException only in query().
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.jql.model.RelationBuilder;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.util.NotNull;
import com.atlassian.query.Query;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.jql.SjqlBasicToken.*;

/**
 * Recursive-descent parser for S-JQL queries.
 */
public class SjqlParser {
  /**
   * Maximum number of query characters quoted in an error message, ending at the error character.
   */
  private static final int errorMsgContextSize = 40;

  private final StructurePluginHelper myHelper;
  /**
   * Reads from mySource, so rewinding mySource with setPosition also rewinds what the lexer reads
   * next.
   */
  private final SjqlTokenSource myLexer;
  private final PositionAwareCharSource mySource;

  /**
   * Tracks parenthesis depth; sub and endsub must be called in pairs around a sub-clause so the
   * follow sets match the current level.
   */
  private final Follow myFollow;

  public SjqlParser(String sjqlQuery, StructurePluginHelper helper) {
    myHelper = helper;
    mySource = new PositionAwareCharSource(sjqlQuery);
    myLexer = new SjqlLexer(mySource, helper.getJqlQueryParser());
    myFollow = new Follow();
  }

  public StructureQueryImpl query() throws StructureException {
    return query(null);
  }

  /**
   * Parses the whole string as one or-clause and passes the original text and the optional
   * statistics manager to head.end; the no-argument overload passes null. Problems thrown anywhere
   * below surface here as a StructureException.
   */
  public StructureQueryImpl query(StructureStatisticsManager statisticsManager) throws StructureException {
    try {
      RelationBuilder.QueryImplHead head = orClause(RelationBuilder.queryImpl(myHelper));
      return head.end(mySource.getSource(), statisticsManager);
    } catch (Problem problem) {
      throw problem.toStructureException();
    }
  }

  // and {OR and}
  private <B extends StructureQueryBuilder<B>> B orClause(StructureQueryBuilder.StartStep<B> builder) {
    B andClause = andClause(builder);
    // Repeats while the next token is OR. It stops without consuming at end of query at top level,
    // or at ')' inside parentheses; any other token raises an error that lists the accepted
    // tokens.
    for(SjqlBasicToken t: iterate(SjqlBasicToken.OR, myFollow.or())) {
      andClause = andClause(andClause.or);
    }
    return andClause;
  }

  // not {AND not}
  private <B extends StructureQueryBuilder<B>> B andClause(StructureQueryBuilder.StartStep<B> builder) {
    B notClause = notClause(builder);
    // Same loop for AND, but its stop set also holds OR, so a following OR is left for orClause;
    // this gives AND higher precedence than OR.
    for(SjqlBasicToken t: iterate(SjqlBasicToken.AND, myFollow.and())) {
      notClause = notClause(notClause.and);
    }
    return notClause;
  }

  // clause could also be '( {or} )'
  private <B extends StructureQueryBuilder<B>> B notClause(StructureQueryBuilder.StartStep<B> builder) {
    // Each leading NOT wraps the builder once more, so 'not not root' applies two negations;
    // matchOrBacktrack leaves a non-NOT token unread.
    while(myLexer.matchOrBacktrack(SjqlBasicToken.NOT)) {
      builder = builder.not();
    }
    return sjqlClause(builder);
  }

  /**
   * Tokens that start a relation clause; also the candidate set when an expected relation name
   * cannot be recognized.
   */
  private static final Set<SjqlBasicToken> binaryRelations = Sets.newHashSet(ISSUE, CHILD, PARENT, DESCENDANT, ANCESTOR,
      ISSUE_OR_CHILD, ISSUE_OR_PARENT, ISSUE_OR_DESCENDANT, ISSUE_OR_ANCESTOR,
      PRECEDING_SIBLING, FOLLOWING_SIBLING, ISSUE_OR_PRECEDING_SIBLING, ISSUE_OR_FOLLOWING_SIBLING, SIBLING, ISSUE_OR_SIBLING);
  /**
   * Every basic token that may open a clause, used to filter suggestions when the lexer fails at
   * clause start.
   */
  private static final Set<SjqlBasicToken> sjqlClauseTokens = Sets.union(Sets.newHashSet(LPAREN, EMPTY, LEAF, ROOT),
      binaryRelations);

  /**
   * Reads one token of any kind and dispatches on it: basic tokens select a '(' sub-clause, empty,
   * leaf, root or a relation, while embedded JQL, an issue key or an issue id yields the matching
   * constraint. End of query and lexer errors become Problems.
   */
  private <B extends StructureQueryBuilder<B>> B sjqlClause(final StructureQueryBuilder.StartStep<B> builder) {
    return SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<B>() {
      @Override
      public B basic(SjqlBasicToken token) {
        if (token == LPAREN) {
          return subClause(builder);
        } else if (token == EMPTY) {
          return builder.empty();
        } else if (token == LEAF) {
          return builder.leaf();
        } else if (token == ROOT) {
          return builder.root();
        } else {
          B newBuilder = binaryRel(token, builder);
          if (newBuilder != null) return newBuilder;
        }
        // error
        throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.relation"));
      }

      @Override
      public B jql(Query query) {
        // A JQL query without a where clause is passed to builder.jql as null.
        if (query.getWhereClause() == null) {
          query = null;
        }
        return builder.jql(query);
      }

      @Override
      public B issueKey(String issueKey) {
        // A single key or id starts a list that keyOrIdList extends with comma-separated items.
        return keyOrIdList(builder, Lists.newArrayList(issueKey), new LongArray());
      }

      @Override
      public B issueId(long issueId) {
        return keyOrIdList(builder, new ArrayList<String>(), LongArray.create(issueId));
      }

      @Override
      public B end() {
        throw problemCurrentPos("eoq", text("s.jql.error.expected.relation"));
      }

      @Override
      public B errorBasic(SjqlTokenException e) {
        throw basicTokenProblemWithCandidates(e, sjqlClauseTokens, text("s.jql.error.expected.relation"));
      }

      @Override
      public B errorJql(SjqlInnerJqlException e) {
        JqlParseException jqlError = e.getJqlParseError();
        SjqlPosition errorPos = e.getPosition();
        Problem problem;
        // A null parse error is reported as a missing closing bracket; otherwise the JQL parser's
        // message, or a generic one, is localized and embedded.
        if (jqlError != null) {
          JqlParseErrorMessage jpem = Util.nnv(jqlError.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
          Object[] jqlErrMsgArgs = jpem.getArguments().toArray();
          String jqlErrMsg = StructureUtil.getTextInCurrentUserLocale(jpem.getKey(), jqlErrMsgArgs);
          problem = problem(errorPos, "jqlError", jqlErrMsg);
        } else {
          problem = problem(errorPos, "noMatchingRbracket");
        }
        throw problem;
      }
    });
  }

  /**
   * Operand after an operator: parses one possibly negated clause inside sub()/endsub(), so an
   * operator binds tighter than AND and OR. For example, in 'child in root and leaf', 'in' applies
   * to root only.
   */
  private <B extends StructureQueryBuilder<B>> B notClause(StructureQueryBuilder.BasicConstraintStep<B> builder) {
    return notClause(builder.sub()).endsub();
  }

  /**
   * Maps a relation token to the builder's relation steps, joining combined relations with or();
   * SIBLING becomes prevSibling or nextSibling. Returns null for a non-relation token so each
   * caller can report its own error.
   */
  private <B extends StructureQueryBuilder<B>> B binaryRel(SjqlBasicToken token, StructureQueryBuilder.RelationConstraintStartStep<B> builder) {
    if (token == ISSUE) return opClause(builder.issue);
    else if (token == CHILD) return opClause(builder.child);
    else if (token == PARENT) return opClause(builder.parent);
    else if (token == DESCENDANT) return opClause(builder.descendant);
    else if (token == ANCESTOR) return opClause(builder.ancestor);
    else if (token == ISSUE_OR_CHILD) return opClause(builder.issue.or().child);
    else if (token == ISSUE_OR_PARENT) return opClause(builder.issue.or().parent);
    else if (token == ISSUE_OR_DESCENDANT) return opClause(builder.issue.or().descendant);
    else if (token == ISSUE_OR_ANCESTOR) return opClause(builder.issue.or().ancestor);
    else if (token == PRECEDING_SIBLING) return opClause(builder.prevSibling);
    else if (token == FOLLOWING_SIBLING) return opClause(builder.nextSibling);
    else if (token == ISSUE_OR_PRECEDING_SIBLING) return opClause(builder.issue.or().prevSibling);
    else if (token == ISSUE_OR_FOLLOWING_SIBLING) return opClause(builder.issue.or().nextSibling);
    else if (token == SIBLING) return opClause(builder.prevSibling.or().nextSibling);
    else if (token == ISSUE_OR_SIBLING) return opClause(builder.issue.or().prevSibling.or().nextSibling);
    else return null;
  }

  // { ',' idOrKey }
  private <B extends StructureQueryBuilder<B>> B keyOrIdList(final StructureQueryBuilder.BasicConstraintStep<B> builder,
                                                             final List<String> keyList, final LongArray idList) {
    // Reads ', item' pairs until the next token is in the not-level follow set (AND, OR, plus end
    // of query or ')' depending on depth), and leaves that token unread. Each item must be an
    // issue key or id and is appended to the lists the caller passed in.
    for(SjqlBasicToken ignored : iterate(COMMA, myFollow.not())) {
      SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<Object>() {
        public Object basic(SjqlBasicToken token) {
          throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.issue"));
        }
        public Object jql(Query query) {
          throw problemCurrentPos("expectingElse", text("s.jql.error.actual.jql"), text("s.jql.error.expected.issue"));
        }
        public Object issueKey(String issueKey) {
          // The boolean returned by add is ignored by the loop.
          return keyList.add(issueKey);
        }
        public Object issueId(long issueId) {
          idList.add(issueId);
          return null;
        }
        public Object end() {
          throw problemCurrentPos("eoq", text("s.jql.error.expected.issue"));
        }
        public Object errorBasic(SjqlTokenException e) {
          throw problem(e.getPosition(), "cannotUnderstand", e.getMatch().trim(), text("s.jql.error.expected.issue"));
        }
        public Object errorJql(SjqlInnerJqlException e) {
          // A '[' that opens inner JQL is rejected here, and the error points at the bracket
          // position.
          throw problem(e.getLBracket(), "expectingElse", "'['", text("s.jql.error.expected.issue"));
        }
      });
    }
    return builder.issues(keyList, idList);
  }

  // op clause
  private <B extends StructureQueryBuilder<B>> B opClause(StructureQueryBuilder.OpStep<B> opStep) {
    try {
      // Reads the operator after a relation. IS optionally takes NOT, NOT must be followed by IN,
      // and OR chains another relation as in 'issue or child in ...'. A null token (end of query)
      // falls through to the eoq error.
      SjqlBasicToken token = myLexer.nextBasicToken();
      if (token == IN) return notClause(opStep.in);
      else if (token == EQ) return notClause(opStep.equals);
      else if (token == NOT_EQ) return notClause(opStep.notEquals);
      else if (token == OF) return notClause(opStep.of);
      else if (token == IS) return myLexer.matchOrBacktrack(NOT) ? notClause(opStep.isNot) : notClause(opStep.is);
      else if (token == NOT) { consume(IN); return notClause(opStep.notIn); }
      else if (token == OR) return binaryRelOrTail(opStep.or());
      throw problemWrongBasicToken(token).addParam(text("s.jql.error.expected.operator"));
    } catch (SjqlTokenException e) {
      // With an empty valid set no suggestions survive, so this yields cannotUnderstand with the
      // expected-operator hint appended here.
      throw problemNoBasicToken(e).addParam(text("s.jql.error.expected.operator"));
    }
  }

  private <B extends StructureQueryBuilder<B>> B binaryRelOrTail(StructureQueryBuilder.RelationConstraintStartStep<B> startStep) {
    try {
      SjqlBasicToken token = myLexer.nextBasicToken();
      // Null means the input ended.
      if (token == null) throw problemCurrentPos("eoq", text("s.jql.error.expected.binaryRelation"));
      B newBuilder = binaryRel(token, startStep);
      if (newBuilder == null) throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.binaryRelation"));
      return newBuilder;
    } catch (SjqlTokenException e) {
      throw basicTokenProblemWithCandidates(e, binaryRelations, text("s.jql.error.expected.binaryRelation"));
    }
  }

  private <B extends StructureQueryBuilder<B>> B subClause(StructureQueryBuilder.BasicConstraintStep<B> builder) {
    // Depth rises before the inner clause so its loops stop at ')', and drops before RPAREN is
    // consumed so the caller's follow sets apply again. consume raises an error if anything other
    // than ')' comes next.
    myFollow.sub();
    StructureQueryBuilder.Sub<B> sub = orClause(builder.sub());
    myFollow.endsub();
    consume(RPAREN);
    return sub.endsub();
  }

  private Problem problem(SjqlPosition position, String messageKey, Object... messageParameters) {
    String context = getProblemContext(position);
    // The context string is always the first message parameter, ahead of the caller's parameters;
    // the list is mutable so addParam can append to it.
    ArrayList<Object> params = Lists.newArrayList(Lists.asList(context, messageParameters));
    return new Problem(messageKey, params);
  }

  private Problem problemCurrentPos(String messageKey, Object... messageParameters) {
    return problem(mySource.getUserFriendlyPosition(), messageKey, messageParameters);
  }

  /**
   * A null token means the input ended; otherwise the text last matched by the lexer is quoted.
   */
  private Problem problemWrongBasicToken(SjqlBasicToken token) {
    return token == null
      ? problemCurrentPos("eoq")
      : problemCurrentPos("expectingElse", '\'' + myLexer.getLastMatch() + '\'');
  }

  private Problem problemNoBasicToken(SjqlTokenException e) {
    return basicTokenProblemWithCandidates(e, Collections.<SjqlBasicToken>emptySet(), null);
  }

  private Problem basicTokenProblemWithCandidates(SjqlTokenException e, Set<SjqlBasicToken> validTokens,
                                                     @Nullable String expected) {
    String match = e.getMatch().trim();
    Map<SjqlBasicToken, String> candidates = e.getCandidates();
    // Null (end of query) can be valid but cannot be suggested, so it is dropped before comparing.
    validTokens = Sets.difference(validTokens, Collections.singleton(null));
    candidates.keySet().retainAll(validTokens); // suggest only tokens that are valid at this point
    Problem problem;
    // Suggestions are given only when some candidates remain and they are not exactly all valid
    // tokens. If AND and OR are valid and only OR is a candidate, OR's display text is suggested;
    // with no candidates or both, cannotUnderstand is used instead.
    if (!candidates.isEmpty() && !candidates.keySet().equals(validTokens)) {
      // Display strings are sorted via a tree set, quoted and joined.
      String suggestionsString = Util.toDisplayableString(Util.treeSet(candidates.values()), new La<String, Object>() {
        @Override
        public Object la(String argument) {
          return "'" + argument + "'";
        }
      });
      problem = problem(e.getPosition(), "unmatchedToken", match, suggestionsString);
    } else {
      problem = problem(e.getPosition(), "cannotUnderstand", match);
      if (expected != null) problem.addParam(expected);
    }
    return problem;
  }

  private String getProblemContext(SjqlPosition pos) {
    String query = mySource.getSource();
    // Quotes up to 40 characters ending at the error character, with ellipses where text is cut.
    // For a 100-character query and idx 59, end is 60 and start is 20, giving '...' + characters
    // 20–59 + '...', followed by the line and column.
    int end = Math.min(pos.getIdx() + 1, query.length());
    int start = Math.max(0, end - errorMsgContextSize);
    StringBuilder context = new StringBuilder();
    context.append('\'');
    if (start > 0) context.append("...");
    context.append(query.substring(start, end));
    if (end < query.length()) context.append("...");
    context.append('\'');
    context.append(" ").append(text("s.jql.error.position", pos.getLine(), pos.getCol()));
    return context.toString();
  }

  private static String text(String i18nKey, Object... parameters) {
    return StructureUtil.getTextInCurrentUserLocale(i18nKey, parameters);
  }

  /**
   * Single-use iterable over a TokenIterator; see computeNext for the stop rules.
   */
  private Iterable<SjqlBasicToken> iterate(final SjqlBasicToken expected, final Set<SjqlBasicToken> stop) {
    return Util.iterableOnce(new TokenIterator(expected, stop));
  }

  private void consume(SjqlBasicToken expected) {
    // An empty stop set makes TokenIterator read exactly one token, which must be the expected one
    // or an error is thrown.
    for(SjqlBasicToken ignored : iterate(expected, Collections.<SjqlBasicToken>emptySet()));
  }

  private String lastMatchOrToken(@NotNull SjqlBasicToken token) {
    // Prefers the lexer's raw text and falls back to the token's canonical form when there is
    // none.
    return '\'' + Util.nnv(myLexer.getLastMatch(), token.getCanonicalRepresentation()).trim() + '\'';
  }


  /**
   * Yields the expected token each time it comes next. It ends when a stop token comes and pushes
   * that token back; any other token is an error. With an empty stop set it yields at most once.
   */
  private class TokenIterator extends AbstractIterator<SjqlBasicToken> {
    private final SjqlBasicToken myExpected;
    private final Set<SjqlBasicToken> myStop;
    private boolean myIteratedOnce;

    public TokenIterator(SjqlBasicToken expected, Set<SjqlBasicToken> stop) {
      myExpected = expected;
      myStop = stop;
    }

    @Override
    protected SjqlBasicToken computeNext() {
      if (myIteratedOnce && myStop.isEmpty()) return endOfData();
      myIteratedOnce = true;
      // Saved so a stop token can be un-read by rewinding the source.
      SjqlPosition pos = mySource.getPosition();
      try {
        SjqlBasicToken token = myLexer.nextBasicToken();
        if (token == myExpected) return token;
        else if (!myStop.contains(token)) throw problemWrongBasicToken(token).addParam(getExpectedString());
        else {
          mySource.setPosition(pos);
          return endOfData();
        }
      } catch (SjqlTokenException e) {
        // On a lexer failure, suggestions are drawn from the expected token and the stop tokens.
        throw basicTokenProblemWithCandidates(e, validTokens(), getExpectedString());
      }
    }

    private Set<SjqlBasicToken> validTokens() {
      return Sets.union(Collections.singleton(myExpected), myStop);
    }

    private String getExpectedString() {
      // nullsFirst puts the end-of-query entry first, since the null token stands for it.
      List<SjqlBasicToken> sortedValidTokens = Ordering.<SjqlBasicToken>natural().nullsFirst().sortedCopy(validTokens());
      return Util.toDisplayableString(sortedValidTokens, tokenToString);
    }
  }

  private static final La<SjqlBasicToken, String> tokenToString = new La<SjqlBasicToken, String>() {
    public String la(SjqlBasicToken token) {
      return token == null ? text("s.jql.error.expected.eoq") : '\'' + token.getCanonicalRepresentation() + '\'';
    }
  };


  /**
   * Unchecked carrier for a parse error: a message-key suffix plus parameters, the first being the
   * quoted context. It is thrown through the builder callbacks and converted once in query().
   */
  static class Problem extends RuntimeException {
    private final String myMessageKey;
    private final List<Object> myMessageParameters;

    public Problem(String messageKey, List<Object> messageParameters) {
      myMessageKey = messageKey;
      myMessageParameters = messageParameters;
    }

    public Problem addParam(Object param) {
      myMessageParameters.add(param);
      return this;
    }

    /**
     * Prefixes the key with 's.jql.error.' and wraps it as an INVALID_SJQL error with this Problem
     * as its cause.
     */
    public StructureException toStructureException() {
      Object[] paramsArray = myMessageParameters.toArray(new Object[myMessageParameters.size()]);
      String key = "s.jql.error.+" + myMessageKey + '+'; // key wrapped in '+' markers
      return StructureError.INVALID_SJQL.causedBy(this).withLocalizedMessage(key, paramsArray);
    }

    public String getProblemKey() {
      return myMessageKey;
    }
  }


  /**
   * Follow sets: the tokens that may come after an or-, and- or not-level clause, left unread for
   * the enclosing level. The base is end of query at depth 0 and ')' inside parentheses; each
   * lower level adds the operator of the level above it (OR, then AND).
   */
  private static class Follow {
    /**
     * The lexer's null token stands for end of query.
     */
    private static final Set<SjqlBasicToken> eoq = Collections.<SjqlBasicToken>singleton(null);
    private static final Set<SjqlBasicToken> topLevelFollowOr = eoq;
    private static final Set<SjqlBasicToken> topLevelFollowAnd = Sets.union(topLevelFollowOr, Collections.singleton(OR));
    private static final Set<SjqlBasicToken> topLevelFollowNot = Sets.union(topLevelFollowAnd, Collections.singleton(AND));
    private static final Set<SjqlBasicToken> subFollowOr = Collections.<SjqlBasicToken>singleton(RPAREN);
    private static final Set<SjqlBasicToken> subFollowAnd = Sets.union(subFollowOr, Collections.singleton(OR));
    private static final Set<SjqlBasicToken> subFollowNot = Sets.union(subFollowAnd, Collections.singleton(AND));

    /**
     * Parenthesis nesting depth; only zero versus nonzero changes the result.
     */
    private int mySub;

    public Set<SjqlBasicToken> or() {
      return mySub == 0 ? topLevelFollowOr : subFollowOr;
    }

    public Set<SjqlBasicToken> and() {
      return mySub == 0 ? topLevelFollowAnd : subFollowAnd;
    }

    public Set<SjqlBasicToken> not() {
      return mySub == 0 ? topLevelFollowNot : subFollowNot;
    }

    public void sub() {
      mySub++;
    }

    public void endsub() {
      mySub--;
    }
  }

}
