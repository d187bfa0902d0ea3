package com.almworks.jira.structure.expr.parser;

import static com.almworks.jira.structure.expr.parser.ExprParser.DECLARATION;
import static com.almworks.jira.structure.expr.parser.ExprParser.LAMBDA;

/**
 * What may follow a lambda's arrow: another declaration ("with ... : ...") or a lambda, which in
 * turn falls back to an operator expression.
 */
class RuleDeclarationBody extends ExprParserRule {
  @Override
  public String toString() {
    return "declaration body";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    // A declaration is tried before a lambda; the lambda rule in turn falls back to if and
    // operator expressions.
    return DECLARATION.match(target, lexer) || LAMBDA.match(target, lexer);
  }
}
