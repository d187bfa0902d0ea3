/*
 * Parses an S-JQL query string by recursive descent into a StructureQueryImpl, driving a
 * StructureQueryBuilder step by step. The entry point query() descends through or-, and- and
 * not-clauses to single clauses, which are relations with operators, constraints, embedded JQL or
 * issue lists. SjqlLexer supplies tokens, and the shared PositionAwareCharSource lets the parser
 * save and restore positions to look ahead or read raw argument text. Follow tracks parenthesis
 * depth so each loop knows which tokens may legally end it. Errors are thrown as the unchecked
 * Problem and turned into a StructureException only in query().
 */
package com.almworks.jira.structure.query;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.query.model.RelationBuilder;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.almworks.jira.structure.util.lang.StructureParseException;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseErrorMessages;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.query.SjqlBasicToken.*;

public class SjqlParser {
  // the number of query chars shown up to a parse error location
  private static final int errorMsgContextSize = 40;
  private final SjqlTokenSource myLexer;
  private final PositionAwareCharSource mySource;
  /**
   * Shared follow-set state; subClause raises and lowers its depth around each parenthesized
   * sub-query.
   */
  private final Follow myFollow;
  private final StructureQueryImpl.Services myQueryServices;

  public SjqlParser(String sjqlQuery, StructureQueryImpl.Services queryServices) {
    mySource = new PositionAwareCharSource(sjqlQuery);
    // The lexer and the parser read from the same char source, so position saves and restores here
    // also move the lexer.
    myLexer = new SjqlLexer(mySource, queryServices.helper.getJqlQueryParser(), queryServices.constraintRegistry);
    myFollow = new Follow();
    myQueryServices = queryServices;
  }

  /**
   * Parses the whole query and then finishes the builder with the original text; Problem thrown
   * anywhere in the descent surfaces here as a StructureException.
   */
  public StructureQueryImpl query() throws StructureException {
    try {
      RelationBuilder.QueryImplHead head = orClause(RelationBuilder.queryImpl(myQueryServices));
      return head.end(mySource.getSource());
    } catch (Problem problem) {
      throw problem.toStructureException();
    }
  }

  /**
   * Parses clauses joined by OR, where AND binds tighter. The loop goes on while the next token is
   * OR and stops quietly, with the token put back, when it is in the follow set: end of query at
   * top level, or ')' inside parentheses.
   */
  private <B extends StructureQueryBuilder<B>> B orClause(final StructureQueryBuilder.StartStep<B> builder) {
    B andClause = andClause(builder);
    for (SjqlBasicToken ignored : iterate(OR, myFollow.or()))
      andClause = andClause(andClause.or);
    return andClause;
  }

  /**
   * Same scheme as orClause one level down; its follow set adds OR, so "a and b or c" leaves "or
   * c" to the enclosing orClause.
   */
  private <B extends StructureQueryBuilder<B>> B andClause(StructureQueryBuilder.StartStep<B> builder) {
    B notClause = notClause(builder);
    for (SjqlBasicToken ignored : iterate(AND, myFollow.and()))
      notClause = notClause(notClause.and);
    return notClause;
  }

  /**
   * Any number of leading NOTs each wrap the builder once, so "not not x" applies not() twice
   * before the single clause.
   */
  private <B extends StructureQueryBuilder<B>> B notClause(StructureQueryBuilder.StartStep<B> builder) {
    while (myLexer.matchOrBacktrack(NOT))
      builder = builder.not();
    return sjqlClause(builder);
  }

  /**
   * Every token that binaryRel maps to a relation step, also used to narrow suggestions after "or"
   * in a relation combination.
   */
  private static final Set<SjqlBasicToken> binaryRelations = Sets.newHashSet(ISSUE, SELF, CHILD, PARENT, DESCENDANT, ANCESTOR,
      ISSUE_OR_CHILD, ISSUE_OR_PARENT, ISSUE_OR_DESCENDANT, ISSUE_OR_ANCESTOR,
      SELF_OR_CHILD, SELF_OR_PARENT, SELF_OR_DESCENDANT, SELF_OR_ANCESTOR,
      PRECEDING_SIBLING, FOLLOWING_SIBLING, ISSUE_OR_PRECEDING_SIBLING, ISSUE_OR_FOLLOWING_SIBLING,
      SELF_OR_PRECEDING_SIBLING, SELF_OR_FOLLOWING_SIBLING, SIBLING, ISSUE_OR_SIBLING, SELF_OR_SIBLING);

  /**
   * Tokens that can start a clause on their own; errorBasic adds the registered constraint tokens
   * to this set when it builds suggestions.
   */
  private static final Set<SjqlBasicToken> sjqlClauseTokens = Sets.union(Sets.newHashSet(LPAREN, EMPTY, LEAF, ROOT), binaryRelations);

  /** matches a single clause: a parenthesized sub-clause, empty, leaf, root, a constraint, a binary relation, a JQL query or an issue list **/
  private <B extends StructureQueryBuilder<B>> B sjqlClause(final StructureQueryBuilder.StartStep<B> builder) {
    return SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<B>() {
      @Override
      public B basic(SjqlBasicToken token) {
        if (token == LPAREN)
          return subClause(builder);
        if (token == EMPTY)
          return builder.empty();
        if (token == LEAF)
          return builder.leaf();
        if (token == ROOT)
          return builder.root();
        // Constraint names come from the registry at run time, so they are recognized by token
        // type, not by a fixed list.
        if (token instanceof SjqlConstraintToken)
          return constraint((SjqlConstraintToken) token, builder);
        // Relations are tried last; binaryRel returns null for anything else, which falls through
        // to the error below.
        B newBuilder = binaryRel(token, builder);
        if (newBuilder != null)
          return newBuilder;
        // An error message quotes the text the lexer matched, or the token's canonical form when
        // there is none.
        throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.relation"));
      }

      @Override
      public B jql(Query query) {
        // A JQL query without a where clause is passed on as null.
        if (query.getWhereClause() == null) {
          query = null;
        }
        return builder.jql(query);
      }

      /**
       * basically <code>issue IN (key)</code>
       */
      @Override
      public B issueKey(String issueKey) {
        // The first key starts the list; keyOrIdList reads any further comma-separated keys or
        // ids.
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
        // Suggestions may include any registered constraint, so the registry's trie is read each
        // time an error is built.
        ImmutableSet<SjqlConstraintToken> constraintTokens = ImmutableSet.copyOf(myQueryServices.constraintRegistry.getTrie());
        Set<SjqlBasicToken> validTokens = Sets.union(sjqlClauseTokens, constraintTokens);
        throw basicTokenProblemWithCandidates(e, validTokens, text("s.jql.error.expected.relation"));
      }

      @Override
      public B errorJql(SjqlInnerJqlException e) {
        JqlParseException jqlError = e.getJqlParseError();
        SourcePosition errorPos = e.getPosition();
        Problem problem;
        // A JQL parse error is localized, using the generic JQL message when it has none; without
        // one the inner JQL was left unclosed.
        if (jqlError != null) {
          JqlParseErrorMessage jpem = StructureUtil.nnv(jqlError.getParseErrorMessage(), JqlParseErrorMessages.genericParseError());
          Object[] jqlErrMsgArgs = jpem.getArguments().toArray();
          String jqlErrMsg = StructureUtil.getTextInCurrentUserLocale(jpem.getKey(), jqlErrMsgArgs);
          problem = problem(errorPos, "jqlError", jqlErrMsg);
        } else
          problem = problem(errorPos, "noMatchingRbracket");
        throw problem;
      }
    });
  }

  /**
   * Parses the operand after a relation operator as one nested not-clause wrapped in a
   * sub-builder, so "child in a and b" applies "and b" to the outer clause; parentheses are needed
   * to group more.
   */
  private <B extends StructureQueryBuilder<B>> B notClause(StructureQueryBuilder.BasicConstraintStep<B> builder) {
    return (B) ((StructureQueryBuilder.Sub) notClause(builder.sub())).endsub();
  }

  /**
   * Reads a constraint's arguments in one of three forms: a parenthesized list "(a, b)", nothing
   * when the next token may end a clause, or one bare word such as "foo bar" giving ["bar"].
   */
  private <B extends StructureQueryBuilder<B>> B constraint(SjqlConstraintToken token, StructureQueryBuilder.BasicConstraintStep<B> builder) {
    List<String> arguments = new ArrayList<String>();
    if (myLexer.matchOrBacktrack(LPAREN)) {
      addConstraintArguments(arguments);
    } else {
      // matchOrBacktrack consumes the token when it matches, so the saved position is needed to
      // give the ending token back to the enclosing loop.
      SourcePosition position = mySource.getPosition();
      if (myLexer.matchOrBacktrack(myFollow.not())) {
        mySource.setPosition(position);
        return builder.constraint(token.getCanonicalRepresentation());
      } else {
        // Inside parentheses a bare argument also stops at ')', so "(foo bar)" reads "bar" and
        // leaves ')' for subClause; at top level only whitespace ends it.
        String text = nextText(myFollow.not().contains(RPAREN) ? WHITESPACE_OR_RPAREN : IS_WHITESPACE);
        if (text != null)
          arguments.add(text);
      }
    }
    return builder.constraint(token.getCanonicalRepresentation(), arguments);
  }

  /**
   * Used as a skip predicate: the char source passes over characters for which it holds.
   */
  private static final Predicate<Character> IS_WHITESPACE = new Predicate<Character>() {
    @Override
    public boolean apply(@Nullable Character c) {
      return c != null && Character.isWhitespace(c);
    }
  };
  /**
   * Used while reading quoted text so that reading halts at the closing quote or at a backslash.
   */
  private static final Predicate<Character> NOR_DQUOTE_NOR_ESCAPE = Predicates.not(Predicates
    .in(Lists.newArrayList('"', '\\')));
  private static final Predicate<Character> NOR_SQUOTE_NOR_ESCAPE = Predicates.not(Predicates
    .in(Lists.newArrayList('\'', '\\')));
  /**
   * Ends an unquoted argument inside a parenthesized argument list.
   */
  private static final Predicate<Character> COMMA_OR_RPAREN = Predicates.in(Lists.newArrayList(',', ')'));
  private static final Predicate<Character> WHITESPACE_OR_RPAREN = Predicates.or(IS_WHITESPACE, Predicates.equalTo(')'));

  /**
   * Reads "arg, arg, ...)" after the opening parenthesis. "()" gives no arguments, "(a, b)" gives
   * [a, b], while "(a,)", "(,a)" and "('x' y)" are errors.
   */
  private void addConstraintArguments(Collection<String> arguments) {
    while (true) {
      String argument = nextText(COMMA_OR_RPAREN);
      Character c = mySource.nextChar(IS_WHITESPACE);
      // Running out of input asks for another argument after a dangling comma, otherwise for ')'.
      if (c == null) {
        String expected = argument == null && !arguments.isEmpty() ? text("s.jql.error.expected.constraintArg") : "')'";
        throw problemCurrentPos("eoq", expected);
      }
      if (c == ',') {
        if (argument == null)
          throw problemCurrentPos("expectingElse", "','", text("s.jql.error.expected.constraintArg"));
        arguments.add(argument);
      } else if (c == ')') {
        // An empty slot before ')' is allowed only when nothing was read, which is what makes "()"
        // valid and "(a,)" an error.
        if (argument != null)
          arguments.add(argument);
        else if (!arguments.isEmpty())
          throw problemCurrentPos("expectingElse", "')'", text("s.jql.error.expected.constraintArg"));
      } else {
        throw problemCurrentPos("expectingElse", "'" + c + "'", "',' " + text("s.generic.or") + " ')'");
      }
      if (c == ')')
        break;
    }
  }

  /**
   * Returns the next argument text, or null at end of input or when no character precedes the
   * stop. Unquoted text is trimmed; quoted text is kept exactly, so '' yields an empty string, not
   * null.
   */
  @org.jetbrains.annotations.Nullable
  private String nextText(Predicate<Character> stop) {
    mySource.skip(IS_WHITESPACE);
    Character c = mySource.lookAhead();
    if (c == null)
      return null;
    if (c == '"' || c == '\'') {
      StringBuilder sb = new StringBuilder();
      // The opening quote chooses which quote ends the text; the other kind may appear inside
      // freely.
      mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING); // skip quote
      SourcePosition start = mySource.getPosition();
      SourcePosition curStart = start;
      Predicate<Character> isQuotedText = c == '"' ? NOR_DQUOTE_NOR_ESCAPE : NOR_SQUOTE_NOR_ESCAPE;
      do {
        c = mySource.nextChar(isQuotedText);
        if (c == null)
          throw problem(start, "noClosingQuote");
        // A backslash escapes only a quote of either kind or another backslash; before any other
        // character it is kept literally, so 'a\nb' yields a, backslash, n, b.
        if (c == '\\') {
          Character escaped = mySource.lookAhead();
          // The text so far, minus the backslash, is flushed and the segment restarts at the
          // escaped char. For 'a\'b' this appends "a", then after the closing quote "'b", giving
          // "a'b".
          if (escaped != null && (escaped == '"' || escaped == '\'' || escaped == '\\')) {
            sb.append(mySource.getRegion(curStart, 1, 0));
            curStart = mySource.getPosition();
            mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING); // skip escaped
          }
        }
      } while (c == '\\');
      sb.append(mySource.getRegion(curStart, 1, 0));
      return sb.toString();
    } else {
      SourcePosition start = mySource.getPosition();
      // Reads up to the first character matching stop, leaving that character unread for the
      // caller.
      boolean hasText = mySource.skip(Predicates.not(stop));
      return hasText ? mySource.getRegion(start).trim() : null;
    }
  }

  /**
   * Maps a relation token to the corresponding relation step and parses the operator after it;
   * returns null if the token is not a binary relation.
   */
  private <B extends StructureQueryBuilder<B>> B binaryRel(SjqlBasicToken token, StructureQueryBuilder.RelationConstraintStartStep<B> builder) {
    // Combined relations chain steps with or(); "sibling" is preceding-or-following sibling.
    if (token == SELF) return opClause(builder.self);
    if (token == ISSUE) return opClause(builder.issue);
    if (token == CHILD) return opClause(builder.child);
    if (token == PARENT) return opClause(builder.parent);
    if (token == DESCENDANT) return opClause(builder.descendant);
    if (token == ANCESTOR) return opClause(builder.ancestor);
    if (token == ISSUE_OR_CHILD) return opClause(builder.issue.or().child);
    if (token == ISSUE_OR_PARENT) return opClause(builder.issue.or().parent);
    if (token == ISSUE_OR_DESCENDANT) return opClause(builder.issue.or().descendant);
    if (token == ISSUE_OR_ANCESTOR) return opClause(builder.issue.or().ancestor);
    if (token == SELF_OR_CHILD) return opClause(builder.self.or().child);
    if (token == SELF_OR_PARENT) return opClause(builder.self.or().parent);
    if (token == SELF_OR_DESCENDANT) return opClause(builder.self.or().descendant);
    if (token == SELF_OR_ANCESTOR) return opClause(builder.self.or().ancestor);
    if (token == PRECEDING_SIBLING) return opClause(builder.prevSibling);
    if (token == FOLLOWING_SIBLING) return opClause(builder.nextSibling);
    if (token == ISSUE_OR_PRECEDING_SIBLING) return opClause(builder.issue.or().prevSibling);
    if (token == ISSUE_OR_FOLLOWING_SIBLING) return opClause(builder.issue.or().nextSibling);
    if (token == SELF_OR_PRECEDING_SIBLING) return opClause(builder.self.or().prevSibling);
    if (token == SELF_OR_FOLLOWING_SIBLING) return opClause(builder.self.or().nextSibling);
    if (token == SIBLING) return opClause(builder.prevSibling.or().nextSibling);
    if (token == ISSUE_OR_SIBLING) return opClause(builder.issue.or().prevSibling.or().nextSibling);
    if (token == SELF_OR_SIBLING) return opClause(builder.self.or().prevSibling.or().nextSibling);
    return null;
  }

  /**
   * Collects further issues after the first one: each comma must be followed by an issue key or
   * id, and the list ends when the next token may end a not-clause, such as AND, OR, ')' or end of
   * query.
   */
  private <B extends StructureQueryBuilder<B>> B keyOrIdList(StructureQueryBuilder.BasicConstraintStep<B> builder, final List<String> keys, final LongArray ids) {
    for (SjqlBasicToken ignored : iterate(COMMA, myFollow.not())) {
      SjqlTokenSource.Application.apply(myLexer, new SjqlTokenSource.Acceptor<Object>() {
        @Override
        public Object basic(SjqlBasicToken token) {
          throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.issue"));
        }

        @Override
        public Object jql(Query query) {
          throw problemCurrentPos("expectingElse", text("s.jql.error.actual.jql"), text("s.jql.error.expected.issue"));
        }

        @Override
        public Object issueKey(String issueKey) {
          // The boolean result of add is ignored by the loop; only the side effect matters.
          return keys.add(issueKey);
        }

        @Override
        public Object issueId(long issueId) {
          ids.add(issueId);
          return null;
        }

        @Override
        public Object end() {
          throw problemCurrentPos("eoq", text("s.jql.error.expected.issue"));
        }

        @Override
        public Object errorBasic(SjqlTokenException e) {
          throw problem(e.getPosition(), "cannotUnderstand", e.getMatch().trim(), text("s.jql.error.expected.issue"));
        }

        @Override
        public Object errorJql(SjqlInnerJqlException e) {
          throw problem(e.getLBracket(), "expectingElse", "'['", text("s.jql.error.expected.issue"));
        }
      });
    }
    return builder.issues(keys, ids);
  }

  /**
   * Parses the operator following a relation (in, =, !=, of, is, is not, not in) and its operand,
   * or "or" followed by another relation.
   */
  private <B extends StructureQueryBuilder<B>> B opClause(StructureQueryBuilder.OpStep<B> opStep) {
    try {
      // The IN branch and others hand the operand to the sub-wrapping notClause overload, so each
      // operator takes one operand clause.
      SjqlBasicToken token = myLexer.nextBasicToken();
      if (token == IN)
        return notClause(opStep.in);
      if (token == EQ)
        return notClause(opStep.equals);
      if (token == NOT_EQ)
        return notClause(opStep.notEquals);
      if (token == OF)
        return notClause(opStep.of);
      // "is not" is checked before "is" by trying NOT with backtracking.
      if (token == IS)
        return myLexer.matchOrBacktrack(NOT) ? notClause(opStep.isNot) : notClause(opStep.is);
      // NOT here must be followed by IN; consume reports any other token as an error.
      if (token == NOT) {
        consume(IN);
        return notClause(opStep.notIn);
      }
      // "child or parent in x" first combines relations, then parses the operator once for the
      // combination.
      if (token == OR)
        return binaryRelOrTail(opStep.or());
      throw problemWrongBasicToken(token).addParam(text("s.jql.error.expected.operator"));
    } catch (SjqlTokenException e) {
      // The empty candidate set means a lexer failure here always gives the generic
      // cannot-understand message, then names an operator as expected.
      throw problemNoBasicToken(e).addParam(text("s.jql.error.expected.operator"));
    }
  }

  /**
   * Parses the binary relation that follows "or" in a relation combination.
   */
  private <B extends StructureQueryBuilder<B>> B binaryRelOrTail(StructureQueryBuilder.RelationConstraintStartStep<B> startStep) {
    try {
      // A null token is end of query, reported separately from a wrong token.
      SjqlBasicToken token = myLexer.nextBasicToken();
      if (token == null)
        throw problemCurrentPos("eoq", text("s.jql.error.expected.binaryRelation"));
      B newBuilder = binaryRel(token, startStep);
      if (newBuilder == null)
        throw problemCurrentPos("expectingElse", lastMatchOrToken(token), text("s.jql.error.expected.binaryRelation"));
      else
        return newBuilder;
    } catch (SjqlTokenException e) {
      throw basicTokenProblemWithCandidates(e, binaryRelations, text("s.jql.error.expected.binaryRelation"));
    }
  }

  private <B extends StructureQueryBuilder<B>> B subClause(StructureQueryBuilder.BasicConstraintStep<B> builder) {
    // Depth must go up before parsing so ')' becomes a valid follower that ends the inner or/and
    // loops, and down before the outer loops resume.
    myFollow.sub();
    StructureQueryBuilder.Sub<B> sub = orClause(builder.sub());
    myFollow.endsub();
    consume(RPAREN);
    return sub.endsub();
  }

  /**
   * The quoted query context always becomes the first message parameter, ahead of the caller's own
   * parameters; the list is mutable so addParam can append more.
   */
  private Problem problem(SourcePosition position, String messageKey, Object... messageParameters) {
    String context = getProblemContext(position);
    ArrayList<Object> params = Lists.newArrayList(Lists.asList(context, messageParameters));
    return new Problem(messageKey, params, position);
  }

  /**
   * Uses the source's user-friendly position rather than its raw one.
   */
  private Problem problemCurrentPos(String messageKey, Object... messageParameters) {
    return problem(mySource.getUserFriendlyPosition(), messageKey, messageParameters);
  }

  /**
   * A null token means end of query; callers append what was expected.
   */
  private Problem problemWrongBasicToken(SjqlBasicToken token) {
    return token == null
      ? problemCurrentPos("eoq")
      : problemCurrentPos("expectingElse", '\'' + myLexer.getLastMatch() + '\'');
  }

  private Problem problemNoBasicToken(SjqlTokenException e) {
    return basicTokenProblemWithCandidates(e, Collections.<SjqlBasicToken>emptySet(), null);
  }

  /**
   * Builds an error for text the lexer could not tokenize, suggesting only candidates that are
   * valid here.
   */
  private Problem basicTokenProblemWithCandidates(SjqlTokenException e, Set<SjqlBasicToken> validTokens,
    @org.jetbrains.annotations.Nullable String expected) {
    String match = e.getMatch().trim();
    // Copied because retainAll below would otherwise change the exception's own map.
    Map<SjqlBasicToken, String> relevantCandidates = new HashMap<SjqlBasicToken, String>(e.getCandidates());
    // Null stands for end of query in follow sets and is never a lexer candidate, so it is removed
    // before comparing.
    validTokens = Sets.difference(validTokens, Collections.<SjqlBasicToken>singleton(null));
    relevantCandidates.keySet().retainAll(validTokens);
    Problem problem;
    // Suggestions are given only when they narrow the choice. With valid {AND, OR} and candidate
    // {OR} the message suggests 'or'; if none or all valid tokens match, the generic message is
    // used.
    if (!relevantCandidates.isEmpty() && !relevantCandidates.keySet().equals(validTokens)) {
      String suggestionsString = Util.toDisplayableString(Util.treeSet(relevantCandidates.values()), new La<String, Object>() {
        @Override
        public Object la(String argument) {
          return '\'' + argument + '\'';
        }
      });
      problem = problem(e.getPosition(), "unmatchedToken", match, suggestionsString);
    } else {
      problem = problem(e.getPosition(), "cannotUnderstand", match);
      if (expected != null) {
        problem.addParam(expected);
      }
    }
    return problem;
  }

  /**
   * Quotes up to 40 chars ending at the error position and appends its line and column. For a
   * 100-char query and index 59, chars 20 to 59 are shown with "..." on both sides; for index 5 no
   * leading "..." appears.
   */
  private String getProblemContext(SourcePosition pos) {
    String query = mySource.getSource();
    // The error character itself is included, clamped to the query length.
    int end = Math.min(pos.index() + 1, query.length());
    int start = Math.max(0, end - errorMsgContextSize);
    StringBuilder context = new StringBuilder();
    context.append('\'');
    if (start > 0)
      context.append("...");
    context.append(query.substring(start, end));
    if (end < query.length())
      context.append("...");
    context.append('\'');
    context.append(" ").append(text("s.jql.error.position", pos.getLine(), pos.getCol()));
    return context.toString();
  }

  private static String text(String i18nKey, Object... parameters) {
    return StructureUtil.getTextInCurrentUserLocale(i18nKey, parameters);
  }

  /**
   * Yields one expected token per step and may be looped over only once.
   */
  private Iterable<SjqlBasicToken> iterate(SjqlBasicToken expected, Set<SjqlBasicToken> stop) {
    return Util.iterableOnce(new TokenIterator(expected, stop));
  }

  /**
   * Requires exactly the expected token next: with an empty stop set the iterator reads one token
   * and any other token, end of query included, throws.
   */
  private void consume(SjqlBasicToken expected) {
    for (SjqlBasicToken ignored : iterate(expected, Collections.<SjqlBasicToken>emptySet())) ;
  }

  /**
   * Quotes the lexer's last matched text, trimmed, falling back to the token's canonical form when
   * there is none.
   */
  private String lastMatchOrToken(@NotNull SjqlBasicToken token) {
    return '\'' + StructureUtil.nnv(myLexer.getLastMatch(), token.getCanonicalRepresentation()).trim() + '\'';
  }

  /**
   * Drives the list loops: returns the expected token while it keeps appearing, ends quietly at a
   * follow token, and throws on anything else.
   */
  private class TokenIterator extends AbstractIterator<SjqlBasicToken> {
    private final SjqlBasicToken myExpected;
    private final Set<SjqlBasicToken> myStop;

    /**
     * With an empty stop set, ends iteration after one step so consume reads a single token.
     */
    private boolean myIteratedOnce;

    public TokenIterator(SjqlBasicToken expected, Set<SjqlBasicToken> stop) {
      myExpected = expected;
      myStop = stop;
    }

    @Override
    protected SjqlBasicToken computeNext() {
      if (myIteratedOnce && myStop.isEmpty())
        return endOfData();
      myIteratedOnce = true;
      // Saved so a stop token can be put back for the enclosing rule to read.
      SourcePosition pos = mySource.getPosition();
      try {
        SjqlBasicToken token = myLexer.nextBasicToken();
        if (token == myExpected)
          return token;
        // A null token is end of query, so it ends the loop only when the stop set contains null.
        if (!myStop.contains(token))
          throw problemWrongBasicToken(token).addParam(getExpectedString());
        mySource.setPosition(pos);
        return endOfData();
      } catch (SjqlTokenException e) {
        throw basicTokenProblemWithCandidates(e, validTokens(), getExpectedString());
      }
    }

    private Set<SjqlBasicToken> validTokens() {
      return Sets.union(Collections.singleton(myExpected), myStop);
    }

    private String getExpectedString() {
      // Null, meaning end of query, sorts first and is rendered by tokenToString as localized
      // text.
      List<SjqlBasicToken> sortedValidTokens = Ordering.natural().nullsFirst().sortedCopy(validTokens());
      return Util.toDisplayableString(sortedValidTokens, tokenToString);
    }
  }

  /**
   * Quotes a token's canonical form, and renders null as the localized end-of-query text.
   */
  private static final La<SjqlBasicToken, String> tokenToString = new La<SjqlBasicToken, String>() {
    @Override
    public String la(SjqlBasicToken token) {
      return token == null ? text("s.jql.error.expected.eoq") : '\'' + token.getCanonicalRepresentation() + '\'';
    }
  };

  /**
   * Unchecked carrier for a parse error so it can leave deep recursion and anonymous acceptors;
   * holds a message key, growing parameters and the error position.
   */
  static class Problem extends RuntimeException {
    private final String myMessageKey;
    private final List<Object> myMessageParameters;
    private final SourcePosition mySourcePosition;

    public Problem(String messageKey, List<Object> messageParameters, SourcePosition sourcePosition) {
      myMessageKey = messageKey;
      myMessageParameters = messageParameters;
      mySourcePosition = sourcePosition;
    }

    /**
     * Appends to the shared list and returns this so callers can chain it onto a throw.
     */
    public Problem addParam(Object param) {
      myMessageParameters.add(param);
      return this;
    }

    /**
     * Prefixes the key and passes this Problem and its position into the parse exception.
     */
    public StructureException toStructureException() {
      Object[] paramsArray = myMessageParameters.toArray(new Object[myMessageParameters.size()]);
      String key = "s.jql.error.+" + myMessageKey + '+';
      return new StructureParseException(InternalErrors.INVALID_SJQL, this, mySourcePosition, key, paramsArray);
    }

    public String getProblemKey() {
      return myMessageKey;
    }
  }

  /**
   * Gives the tokens that may follow each clause level without being consumed: at top level {end}
   * for or, adding OR for and, and AND for not; inside parentheses ')' takes the place of end.
   */
  private static class Follow {
    /**
     * Null in these sets stands for end of query, the lexer's null token.
     */
    private static final Set<SjqlBasicToken> eoq = Collections.<SjqlBasicToken>singleton(null);
    private static final Set<SjqlBasicToken> topLevelFollowOr = eoq;
    private static final Set<SjqlBasicToken> topLevelFollowAnd = Sets.union(topLevelFollowOr, Collections.singleton(OR));
    private static final Set<SjqlBasicToken> topLevelFollowNot = Sets.union(topLevelFollowAnd, Collections.singleton(AND));
    private static final Set<SjqlBasicToken> subFollowOr = Collections.<SjqlBasicToken>singleton(RPAREN);
    private static final Set<SjqlBasicToken> subFollowAnd = Sets.union(subFollowOr, Collections.singleton(OR));
    private static final Set<SjqlBasicToken> subFollowNot = Sets.union(subFollowAnd, Collections.singleton(AND));

    /**
     * Current parenthesis depth; zero means top level.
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
