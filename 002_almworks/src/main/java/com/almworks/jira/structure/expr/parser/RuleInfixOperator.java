package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.PositionBackup;
import com.almworks.structure.commons.util.IntRange;

import java.util.Arrays;

/**
 * Operands of the next tighter rule joined by the given operators, left to right: "a - b + c"
 * becomes sum(minus(a, b), c).
 */
class RuleInfixOperator extends ExprParserRule {
  private final ExprParserRule myOperand;
  private final ExprFixedToken[] myOperators;

  /**
   * operand is the rule for each side, at the next tighter level; operators are all tokens of this
   * level.
   */
  RuleInfixOperator(ExprParserRule operand, ExprFixedToken... operators) {
    myOperand = operand;
    myOperators = operators;
  }

  @Override
  public String toString() {
    return "infix" + Arrays.toString(myOperators);
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    ExprNodeBuilder result = new ExprNodeBuilder();
    if (!myOperand.match(result, lexer))
      return false;
    ExprFixedToken operator;
    // Each further operator wraps the result so far, which makes the operators left-associative.
    while ((operator = lexer.matchAny(myOperators)) != null) {
      IntRange range = lexer.getLastMatchRange();
      ExprNodeBuilder operand = new ExprNodeBuilder();
      // An operator without a right operand fails the whole rule and rewinds to before the first
      // operand.
      if (!myOperand.match(operand, lexer)) {
        pos.restorePosition();
        return false;
      }
      result.lift(operator.getFunctionName(), range);
      result.addArgument(operand);
    }
    target.set(result);
    return true;
  }
}
