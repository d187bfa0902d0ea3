package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.UNDEFINED;
import static com.almworks.jira.structure.expr.parser.ExprParser.*;

/**
 * A number, a string, "undefined", a query ("jql{...}"), an aggregation ("sum#children{x}"), a
 * function call, an expression in parentheses or a variable.
 */
class RuleValueExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "value";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    // Order matters: the bare identifier is read as a variable only when no other form matched.
    ExprValue number = lexer.matchNumber();
    if (number != null) {
      target.makeLiteral(number, lexer.getLastMatchRange());
      return true;
    }
    if (STRING_INTERPOLATION.match(target, lexer))
      return true;
    if (lexer.match(UNDEFINED)) {
      target.makeLiteral(SpecialExprValue.UNDEFINED, lexer.getLastMatchRange());
      return true;
    }
    // External languages come before aggregations so "jql{...}" is a query; aggregation and call
    // come before the variable so a name followed by '#', '{' or '(' is not a variable.
    if (EXTERNAL_LANGUAGE.match(target, lexer) || AGGREGATION.match(target, lexer) || FUNCTION_CALL.match(target, lexer)
      || PARENTHESIS_EXPRESSION.match(target, lexer))
    {
      return true;
    }
    String name = lexer.matchIdentifier();
    if (name == null)
      return false;
    target.makeVariable(name, lexer.getLastMatchRange());
    return true;
  }
}
