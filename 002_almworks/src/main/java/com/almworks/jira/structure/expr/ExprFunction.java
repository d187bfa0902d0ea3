package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprNuanceCollector;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function callable from a formula by name.
 */
public interface ExprFunction {
  @Nullable
  ExprValue apply(@NotNull ExprFunctionArguments arguments);

  /**
   * Whether the argument at this index takes an implicit lambda (a bare expression standing for
   * a lambda of one parameter).
   */
  default boolean isConsumingImplicitLambda(int parameterIndex) {
    return false;
  }

  /**
   * Reports what the result depends on besides the arguments (user, time...).
   */
  default void collectNuance(@NotNull ExprNuanceCollector nuance) {
  }

  /**
   * The function, called with any other number of arguments, gives INVALID_ARGUMENT_COUNT.
   */
  static ExprFunction withArgumentCount(int count, ExprFunction function) {
    // The wrapper keeps the wrapped function's lambda and nuance answers, so only the count check
    // is added.
    return new ExprFunction() {
      @Override
      public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        // The count is checked before the wrapped function runs, so it never sees any other count.
        arguments.require(count);
        return function.apply(arguments);
      }

      @Override
      public boolean isConsumingImplicitLambda(int parameterIndex) {
        return function.isConsumingImplicitLambda(parameterIndex);
      }

      @Override
      public void collectNuance(@NotNull ExprNuanceCollector nuance) {
        function.collectNuance(nuance);
      }
    };
  }

  /**
   * Marks the function as depending on the given input each time its nuance is collected.
   */
  static ExprFunction withDependency(ExprNuance.Dependency dependency, ExprFunction function) {
    return new ExprFunction() {
      @Override
      public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        return function.apply(arguments);
      }

      @Override
      public boolean isConsumingImplicitLambda(int parameterIndex) {
        return function.isConsumingImplicitLambda(parameterIndex);
      }

      @Override
      public void collectNuance(@NotNull ExprNuanceCollector nuance) {
        // The dependency is reported before the wrapped function's own nuance.
        nuance.dependsOn(dependency);
        function.collectNuance(nuance);
      }
    };
  }
}
