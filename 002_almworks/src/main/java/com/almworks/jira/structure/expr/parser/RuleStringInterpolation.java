package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;

/**
 * A string in quotes, taken as it is written (a backslash escapes the next character) into a
 * literal.
 */
class RuleStringInterpolation extends ExprParserRule {
  @Override
  public String toString() {
    return "string";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    // Null means no quoted string here; the literal gets the range of the whole string.
    ExprValue value = lexer.matchString();
    if (value == null)
      return false;
    target.makeLiteral(value, lexer.getLastMatchRange());
    return true;
  }
}
