package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.*;
import static com.almworks.jira.structure.expr.parser.ExprParser.EXPRESSION;

/**
 * "name#modifier#modifier=literal{expression}": an aggregation of the expression over rows of the
 * hierarchy; a modifier without a value is a flag.
 */
class RuleAggregation extends ExprParserRule {
  @Override
  public String toString() {
    return "aggregation";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    // Every failure after the name rewinds to here, so the value rule's later alternatives can
    // read the same name as a function call or a variable.
    PositionBackup pos = lexer.rememberPosition();
    String name = lexer.matchIdentifier();
    if (name == null)
      return false;
    ExprNodeBuilder aggregation = new ExprNodeBuilder();
    aggregation.makeAggregation(name, lexer.getLastMatchRange());
    while (lexer.match(HASH)) {
      String modifier = lexer.matchIdentifier();
      if (modifier == null) {
        // A '#' without a name after it makes the whole input no aggregation, not only this
        // modifier.
        pos.restorePosition();
        return false;
      }
      IntRange range = lexer.getLastMatchRange();
      ExprValue value = null;
      if (lexer.match(EQ)) {
        value = lexer.matchLiteral();
        if (value == null) {
          pos.restorePosition();
          return false;
        }
        // A modifier with a value gets a range from the start of its name to the end of the
        // literal.
        range = new IntRange(range.getFrom(), lexer.getLastMatchRange().getTo());
      }
      aggregation.addModifier(modifier, range, value);
    }
    if (!lexer.match(LBRACE)) {
      pos.restorePosition();
      return false;
    }
    ExprNodeBuilder expression = new ExprNodeBuilder();
    // The body must be a whole expression closed by '}'; otherwise nothing of the aggregation is
    // kept.
    if (!EXPRESSION.match(expression, lexer) || !lexer.match(RBRACE)) {
      pos.restorePosition();
      return false;
    }
    aggregation.setNested(expression);
    target.set(aggregation);
    return true;
  }
}
