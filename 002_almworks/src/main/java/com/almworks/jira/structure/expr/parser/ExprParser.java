/*
 * Turns expression text into an ExprParseResult. parse runs the top-level EXPRESSION rule over a
 * lexer, filling a single ExprNodeBuilder, then builds the node tree and its range maps from that
 * builder. The rule constants form the grammar the rule classes share. Each RuleInfixOperator is
 * given the rule declared just before it plus its operator tokens, stacking multiply/divide,
 * plus/minus, concatenation, AND and OR.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.structure.commons.util.IntRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprParser {

  static final ExprParserRule FUNCTION_CALL = new RuleFunctionCall();
  static final ExprParserRule AGGREGATION = new RuleAggregation();
  static final ExprParserRule EXTERNAL_LANGUAGE = new RuleExternalLanguageExpression();
  static final ExprParserRule VALUE_EXPRESSION = new RuleValueExpression();
  static final ExprParserRule PARENTHESIS_EXPRESSION = new RuleParenthesisExpression();
  static final ExprParserRule UNARY_EXPRESSION = new RuleUnaryExpression();
  /**
   * A static initializer cannot read a field declared later, so these declarations must stay in
   * this order.
   */
  static final ExprParserRule MULTIPLICATIVE_EXPRESSION = new RuleInfixOperator(UNARY_EXPRESSION,
    ExprFixedToken.MULTIPLY, ExprFixedToken.DIVIDE);
  static final ExprParserRule ADDITIVE_EXPRESSION = new RuleInfixOperator(MULTIPLICATIVE_EXPRESSION,
    ExprFixedToken.PLUS, ExprFixedToken.MINUS);
  static final ExprParserRule INFIX_CALL_EXPRESSION = new RuleInfixOperator(ADDITIVE_EXPRESSION, ExprFixedToken.CONCAT);
  static final ExprParserRule COMPARISON_EXPRESSION = new RuleComparisonExpression();
  static final ExprParserRule MULTIPLICATIVE_LOGICAL_EXPRESSION =
    new RuleInfixOperator(COMPARISON_EXPRESSION, ExprFixedToken.AND);
  static final ExprParserRule ADDITIVE_LOGICAL_EXPRESSION =
    new RuleInfixOperator(MULTIPLICATIVE_LOGICAL_EXPRESSION, ExprFixedToken.OR);
  static final ExprParserRule EXPRESSION = new RuleExpression();
  static final ExprParserRule DECLARATION = new RuleVariableDeclarationExpression();
  static final ExprParserRule LAMBDA = new RuleLambdaExpression();
  static final ExprParserRule POSTFIX_CHAIN_EXPRESSION = new RulePostfixChainExpression();
  static final ExprParserRule IF_EXPRESSION = new RuleIfExpression();
  static final ExprParserRule DECLARATION_BODY = new RuleDeclarationBody();
  static final ExprParserRule STRING_INTERPOLATION = new RuleStringInterpolation();

  private ExprParser() {
  }

  @NotNull
  public static ExprParseResult parse(@Nullable CharSequence expression) {
    String source = expression == null ? "" : expression.toString();
    // Null or blank input is never lexed: it parses successfully to the UNDEFINED literal with
    // empty maps and no comments.
    if (source.trim().isEmpty())
      return new ExprParseResult(source, ExprNode.Literal.UNDEFINED, Collections.emptyMap(), Collections.emptyMap(), Collections.emptySortedSet());
    ExprLexer lexer = new ExprLexer(new PositionAwareCharSource(source));
    ExprNodeBuilder node = new ExprNodeBuilder();
    boolean match = EXPRESSION.match(node, lexer);
    // A match alone is not enough; the lexer must also have no input left, or the parse counts as
    // a failure.
    if (match && !lexer.canAdvance()) {
      Map<ExprNode, IntRange> rangeMap = new HashMap<>();
      Map<ExprNode, List<IntRange>> parametersRangeMap = new HashMap<>();
      // The maps are keyed by node objects, so they must come from the same builder whose cached
      // createNode result is returned.
      node.collectRanges(rangeMap, parametersRangeMap);
      return new ExprParseResult(source, node.createNode(), rangeMap, parametersRangeMap, lexer.getCommentRanges());
    } else {
      ExpectedTokens expected = lexer.getExpectedTokens();
      // The lexer must have expected tokens recorded whenever matching fails.
      assert expected != null;
      return new ExprParseResult(source, expected, lexer.getCommentRanges());
    }
  }
}
