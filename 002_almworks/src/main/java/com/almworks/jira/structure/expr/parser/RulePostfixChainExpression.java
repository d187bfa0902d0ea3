package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.DOT;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.LPAREN;
import static com.almworks.jira.structure.expr.parser.ExprParser.VALUE_EXPRESSION;

/**
 * A value followed by any number of: ".f(args)", the call f(value, args); ".name", reading the
 * field of the value, access(value, "name"); "(args)", invoking the value (a lambda).
 */
class RulePostfixChainExpression extends ExprParserRule {
  static final String FIELD_ACCESS_FUNCTION = "access";

  @Override
  public String toString() {
    return "postfix chain";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    ExprNodeBuilder result = new ExprNodeBuilder();
    if (!VALUE_EXPRESSION.match(result, lexer))
      return false;
    // Each step wraps the result so far: "a.b.f(1)(2)" becomes an invocation, with argument 2, of
    // f(access(a, "b"), 1).
    while (true) {
      if (lexer.match(DOT)) {
        String name = lexer.matchName(true);
        // A dot not followed by a name fails the whole chain, not only this step.
        if (name == null) {
          pos.restorePosition();
          return false;
        }
        IntRange nameRange = lexer.getLastMatchRange();
        ExprNodeBuilder call = new ExprNodeBuilder();
        // A '(' right after the name makes a call with the value so far as its first argument.
        if (lexer.match(LPAREN)) {
          call.makeFunction(name, nameRange);
          call.addArgument(result);
          if (!RuleFunctionCall.matchArguments(call, lexer)) {
            pos.restorePosition();
            return false;
          }
        } else {
          call.makeFunction(FIELD_ACCESS_FUNCTION, nameRange);
          call.addArgument(result);
          ExprNodeBuilder field = new ExprNodeBuilder();
          // The field name is passed as a string literal with the range of the name.
          field.makeLiteral(new StringExprValue(name), nameRange);
          call.addArgument(field);
        }
        result = call;
      } else if (lexer.match(LPAREN)) {
        ExprNodeBuilder invocation = new ExprNodeBuilder();
        // The invocation gets the range of its opening parenthesis.
        invocation.makeInvocation(result, lexer.getLastMatchRange());
        if (!RuleFunctionCall.matchArguments(invocation, lexer)) {
          pos.restorePosition();
          return false;
        }
        result = invocation;
      } else {
        break;
      }
    }
    target.set(result);
    return true;
  }
}
