package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.*;
import static com.almworks.jira.structure.expr.parser.ExprParser.EXPRESSION;

/**
 * "name(arg, ...)"; arguments are separated by ',' or ';'.
 */
class RuleFunctionCall extends ExprParserRule {
  @Override
  public String toString() {
    return "function call";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    String name = lexer.matchName(true);
    if (name == null)
      return false;
    IntRange range = lexer.getLastMatchRange();
    // The implicit lambda parameter name never starts a call, and a name without '(' right after
    // it is no call.
    if (ExprNode.Lambda.IMPLICIT_LAMBDA_PARAMETER_NAME.equals(name) || !lexer.match(LPAREN)) {
      pos.restorePosition();
      return false;
    }
    ExprNodeBuilder function = new ExprNodeBuilder();
    function.makeFunction(name, range);
    // matchArguments does not rewind, so the position is restored here.
    if (!matchArguments(function, lexer)) {
      pos.restorePosition();
      return false;
    }
    target.set(function);
    return true;
  }

  /**
   * Reads the arguments after the opening parenthesis, and the closing one.
   */
  static boolean matchArguments(ExprNodeBuilder function, ExprLexer lexer) {
    // "f()" gives a call with no arguments.
    if (lexer.match(RPAREN))
      return true;
    do {
      ExprNodeBuilder argument = new ExprNodeBuilder();
      if (!EXPRESSION.match(argument, lexer))
        return false;
      function.addArgument(argument);
    } while (lexer.matchAny(COMMA, SEMICOLON) != null);
    return lexer.match(RPAREN);
  }
}
