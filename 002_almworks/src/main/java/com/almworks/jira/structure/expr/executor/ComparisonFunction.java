package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;

import java.math.BigDecimal;
import java.util.function.BiPredicate;

/**
 * Order comparison (less, greater...). When either value is a number both are compared as numbers, else as text
 * (with the collator of equality). A value that does not convert makes the comparison false; two undefined values
 * are equal, so they satisfy the comparisons that accept equality.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ComparisonFunction extends BinaryExprFunction implements ExprDebugAwareFunction {
  private final boolean myAcceptsEqual;
  private final BiPredicate<Comparable, Comparable> myTest;

  ComparisonFunction(boolean acceptsEqual, BiPredicate<Comparable, Comparable> test) {
    myAcceptsEqual = acceptsEqual;
    myTest = test;
  }

  @Override
  protected ExprValue apply(ExprFunctionSupport args, ExprValue a, ExprValue b) {
    // This is checked before any conversion, so a comparison that accepts equality, such as <=, is
    // true for two undefined values.
    if (a.isUndefined() && b.isUndefined()) {
      return ExprValue.of(myAcceptsEqual);
    }
    // Numbers are compared when either side is a number, or when neither side is a string value.
    if (a instanceof NumberExprValue || b instanceof NumberExprValue
      || !(a instanceof StringExprValue || b instanceof StringExprValue))
    {
      BigDecimal n1 = args.getNumberValueInternal(a);
      BigDecimal n2 = args.getNumberValueInternal(b);
      if (n1 != null && n2 != null) {
        return ExprValue.of(myTest.test(n1, n2));
      }
      // With a number on one side, a failed conversion makes the result false. Otherwise the
      // comparison falls through to text.
      if (a instanceof NumberExprValue || b instanceof NumberExprValue) {
        return ExprValue.of(false);
      }
    }
    String s1 = args.getStringRepresentationInternal(a);
    String s2 = args.getStringRepresentationInternal(b);
    if (s1 == null || s2 == null) {
      return ExprValue.of(false);
    }
    // The collator result is tested against 0 so the same predicate serves numbers and text. For
    // example, "less" becomes compare(s1, s2) < 0.
    return ExprValue.of(myTest.test(ExprEqualityComparer.getCollator().compare(s1, s2), 0));
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
