package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.LPAREN;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.RPAREN;
import static com.almworks.jira.structure.expr.parser.ExprParser.EXPRESSION;

/**
 * "(expression)"; the parentheses leave no node of their own.
 */
class RuleParenthesisExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "parenthesis";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    if (!lexer.match(LPAREN))
      return false;
    ExprNodeBuilder inner = new ExprNodeBuilder();
    // Any expression, a lambda or a declaration included, may stand in parentheses; the inner node
    // is used as it is.
    if (!EXPRESSION.match(inner, lexer) || !lexer.match(RPAREN)) {
      pos.restorePosition();
      return false;
    }
    target.set(inner);
    return true;
  }
}
