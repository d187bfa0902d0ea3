package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.*;
import static com.almworks.jira.structure.expr.parser.ExprParser.ADDITIVE_LOGICAL_EXPRESSION;
import static com.almworks.jira.structure.expr.parser.ExprParser.LAMBDA;

/**
 * "if c1 : v1 else if c2 : v2 else : v3" (the colon after the last else may be left out) becomes
 * if(c1, v1, c2, v2, v3). Without the colon after the first condition this is no if-expression, and
 * "if(...)" is left to be read as a call of the function.
 */
class RuleIfExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "if";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    if (!lexer.match(IF))
      return false;
    ExprNodeBuilder function = new ExprNodeBuilder();
    function.makeFunction(IF.getFunctionName(), lexer.getLastMatchRange());
    // Any failure rewinds to before "if", so nothing of a partial if-expression is kept.
    if (!matchBranch(function, lexer)) {
      pos.restorePosition();
      return false;
    }
    while (lexer.match(ELSE)) {
      if (lexer.match(IF)) {
        if (!matchBranch(function, lexer)) {
          pos.restorePosition();
          return false;
        }
        continue;
      }
      // The colon after a final else is optional, so a missing one is not an error.
      lexer.match(COLON);
      ExprNodeBuilder value = new ExprNodeBuilder();
      if (!LAMBDA.match(value, lexer)) {
        pos.restorePosition();
        return false;
      }
      function.addArgument(value);
      // A plain else ends the chain. "if a : 1 else : 2" gives if(a, 1, 2); without a final else
      // the argument count is even.
      break;
    }
    target.set(function);
    return true;
  }

  private static boolean matchBranch(ExprNodeBuilder function, ExprLexer lexer) {
    ExprNodeBuilder condition = new ExprNodeBuilder();
    // The condition is read as an operator expression and must be followed by a colon.
    if (!ADDITIVE_LOGICAL_EXPRESSION.match(condition, lexer) || !lexer.match(COLON))
      return false;
    ExprNodeBuilder value = new ExprNodeBuilder();
    if (!LAMBDA.match(value, lexer))
      return false;
    // Arguments are added only after both parts matched, so a failed branch adds nothing.
    function.addArgument(condition);
    function.addArgument(value);
    return true;
  }
}
