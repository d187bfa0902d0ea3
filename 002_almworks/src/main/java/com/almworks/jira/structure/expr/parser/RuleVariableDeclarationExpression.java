/*
 * Parses a local declaration of the form WITH name = lambda : expression. The rule hands the
 * declaration to the acceptor only when every part matches. On any mismatch it rewinds the lexer
 * to where the rule started and returns false, so another rule can try the same tokens.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.COLON;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.EQ;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.WITH;
import static com.almworks.jira.structure.expr.parser.ExprParser.EXPRESSION;
import static com.almworks.jira.structure.expr.parser.ExprParser.LAMBDA;

class RuleVariableDeclarationExpression extends ExprParserRule {
  @Override
  public String toString() {
    return "declaration";
  }

  @Override
  boolean match(ExprNodeBuilder acceptor, ExprLexer lexer) {
    // Taken before consuming WITH so that every later failure can rewind past the keyword and
    // identifier already read.
    PositionBackup pos = lexer.rememberPosition();
    if (!lexer.match(WITH))
      return false;

    String name = lexer.matchIdentifier();
    if (name == null) {
      pos.restorePosition();
      return false;
    }

    // Captured immediately after the identifier match, because the following EQ match replaces the
    // lexer's last match range.
    IntRange nameRange = lexer.getLastMatchRange();

    if (!lexer.match(EQ)) {
      pos.restorePosition();
      return false;
    }

    // The value and body are parsed into fresh builders and only passed to the acceptor at the
    // end, so a failed attempt leaves the acceptor untouched.
    ExprNodeBuilder value = new ExprNodeBuilder();
    if (!LAMBDA.match(value, lexer)) {
      pos.restorePosition();
      return false;
    }

    if (!lexer.match(COLON)) {
      pos.restorePosition();
      return false;
    }

    ExprNodeBuilder expr = new ExprNodeBuilder();
    if (!EXPRESSION.match(expr, lexer)) {
      pos.restorePosition();
      return false;
    }

    acceptor.makeDeclaration(name, nameRange, value, expr);
    return true;
  }
}
