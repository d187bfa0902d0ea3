package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.*;
import static com.almworks.jira.structure.expr.parser.ExprParser.INFIX_CALL_EXPRESSION;

/**
 * At most one comparison of two operands ("a < b"); comparisons do not chain.
 */
class RuleComparisonExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "comparison";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    ExprNodeBuilder result = new ExprNodeBuilder();
    if (!INFIX_CALL_EXPRESSION.match(result, lexer))
      return false;
    // Only one operator is read, so in "a < b < c" the second "<" is left unread for the caller.
    ExprFixedToken operator = lexer.matchAny(EQ, NE, LT, LE, GT, GE);
    if (operator != null) {
      ExprNodeBuilder right = new ExprNodeBuilder();
      // lift makes what was read so far the first argument of the operator's function; the right
      // operand is added as the second.
      result.lift(operator.getFunctionName(), lexer.getLastMatchRange());
      if (!INFIX_CALL_EXPRESSION.match(right, lexer)) {
        pos.restorePosition();
        return false;
      }
      result.addArgument(right);
    }
    target.set(result);
    return true;
  }
}
