package com.almworks.jira.structure.expr.parser;

import static com.almworks.jira.structure.expr.parser.ExprParser.DECLARATION_BODY;

/**
 * A whole expression: a variable declaration, a lambda or an operator expression.
 */
class RuleExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "expression";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    // A whole expression and a declaration body accept the same input, so this only delegates.
    return DECLARATION_BODY.match(target, lexer);
  }
}
