package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.MINUS;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.NOT;
import static com.almworks.jira.structure.expr.parser.ExprParser.POSTFIX_CHAIN_EXPRESSION;
import static com.almworks.jira.structure.expr.parser.ExprParser.UNARY_EXPRESSION;

/**
 * "-a" becomes minus(a) and "not a" (or "!a") not(a); otherwise a postfix chain.
 */
class RuleUnaryExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "unary";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    ExprFixedToken operator = lexer.matchAny(MINUS, NOT);
    if (operator == null)
      return POSTFIX_CHAIN_EXPRESSION.match(target, lexer);
    ExprNodeBuilder function = new ExprNodeBuilder();
    function.makeFunction(operator.getFunctionName(), lexer.getLastMatchRange());
    ExprNodeBuilder operand = new ExprNodeBuilder();
    // The operand is again a unary expression, so operators stack: "not -a" becomes not(minus(a)),
    // and "-a.b" minus(access(a, "b")).
    if (!UNARY_EXPRESSION.match(operand, lexer)) {
      pos.restorePosition();
      return false;
    }
    function.addArgument(operand);
    target.set(function);
    return true;
  }
}
