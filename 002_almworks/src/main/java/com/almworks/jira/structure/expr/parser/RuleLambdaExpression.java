package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.*;
import static com.almworks.jira.structure.expr.parser.ExprParser.ADDITIVE_LOGICAL_EXPRESSION;
import static com.almworks.jira.structure.expr.parser.ExprParser.DECLARATION_BODY;
import static com.almworks.jira.structure.expr.parser.ExprParser.IF_EXPRESSION;

/**
 * "x -> body", "(a, b) -> body" or "() -> body"; when the input is no lambda, an if-expression or an
 * operator expression.
 */
class RuleLambdaExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "lambda";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    ExprNodeBuilder lambda = new ExprNodeBuilder();
    lambda.makeLambda();
    // Parameters are read tentatively; any that were added stay only on this builder, which is
    // dropped when no arrow follows.
    IntRange start = matchParameters(lambda, lexer);
    if (start != null && lexer.match(ARROW)) {
      IntRange arrow = lexer.getLastMatchRange();
      ExprNodeBuilder body = new ExprNodeBuilder();
      // After the arrow a body must follow; there is nothing else the input could be.
      if (!DECLARATION_BODY.match(body, lexer)) {
        pos.restorePosition();
        return false;
      }
      lambda.setNested(body);
      // The lambda's range covers the parameters and the arrow, not the body: for "(a, b) -> a +
      // b" it runs from "(" to the end of "->".
      lambda.setRange(new IntRange(start.getFrom(), arrow.getTo()));
      target.set(lambda);
      return true;
    }
    pos.restorePosition();
    // The if rule is tried before operator expressions, so input starting with "if" is read as an
    // if-expression when it forms one.
    return IF_EXPRESSION.match(target, lexer) || ADDITIVE_LOGICAL_EXPRESSION.match(target, lexer);
  }

  /**
   * @return where the parameters start, or null if the input does not start with parameters
   */
  private static IntRange matchParameters(ExprNodeBuilder lambda, ExprLexer lexer) {
    String name = lexer.matchIdentifier();
    if (name != null) {
      // The implicit parameter name cannot be declared, so input starting with it is no lambda.
      if (ExprNode.Lambda.IMPLICIT_LAMBDA_PARAMETER_NAME.equals(name))
        return null;
      lambda.addParameter(name, lexer.getLastMatchRange());
      // A single name without parentheses marks the start with its own range.
      return lexer.getLastMatchRange();
    }
    if (!lexer.match(LPAREN))
      return null;
    IntRange start = lexer.getLastMatchRange();
    // "()" is a lambda with no parameters.
    if (lexer.match(RPAREN))
      return start;
    do {
      name = lexer.matchIdentifier();
      if (name == null || ExprNode.Lambda.IMPLICIT_LAMBDA_PARAMETER_NAME.equals(name))
        return null;
      lambda.addParameter(name, lexer.getLastMatchRange());
    } while (lexer.matchAny(COMMA, SEMICOLON) != null);
    // ',' and ';' both separate parameters, as in calls.
    return lexer.match(RPAREN) ? start : null;
  }
}
