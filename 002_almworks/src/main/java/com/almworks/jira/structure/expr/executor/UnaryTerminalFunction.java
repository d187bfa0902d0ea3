package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.stream.Stream;

/**
 * Array functions without parameters that give one value: first, last, size, is_empty.
 */
abstract class UnaryTerminalFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(0);
    return reduce(values);
  }

  protected abstract ExprValue reduce(Stream<ExprValue> values);

  static class First extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce(Stream<ExprValue> values) {
      return values.findFirst().orElse(SpecialExprValue.UNDEFINED);
    }
  }

  static class Last extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce(Stream<ExprValue> values) {
      return values.reduce((a, b) -> b).orElse(SpecialExprValue.UNDEFINED);
    }
  }

  static class Size extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce(Stream<ExprValue> values) {
      return ExprValue.of(values.count());
    }
  }

  static class IsEmpty extends UnaryTerminalFunction {
    @Override
    protected ExprValue reduce(Stream<ExprValue> values) {
      return ExprValue.of(!values.findAny().isPresent());
    }
  }
}
