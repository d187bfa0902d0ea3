/*
 * Adapts a two-string function into an expression function that takes exactly two arguments. The
 * first argument is read as a string, or "" when it has none. The second is read by a pluggable
 * getter, and a null from that getter yields undefined without calling the function.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringBinaryFunction implements ExprFunction, ExprDebugAwareFunction {

  /**
   * Called with the arguments and index 1, letting each instance decide how the second argument is
   * converted to a string.
   */
  private final BiFunction<ExprFunctionArguments, Integer, String> mySecondArgumentGetter;
  private final BiFunction<String, String, ExprValue> myFunction;

  public StringBinaryFunction(BiFunction<ExprFunctionArguments, Integer, String> secondArgumentGetter,
    BiFunction<String, String, ExprValue> function)
  {
    mySecondArgumentGetter = secondArgumentGetter;
    myFunction = function;
  }

  @Override
  public @Nullable ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    // A missing first value still lets the function run with "", unlike a missing second value,
    // which short-circuits below.
    String s1 = arguments.getStringRepresentationWithDefault(0, "");
    String s2 = mySecondArgumentGetter.apply(arguments, 1);
    if (s2 == null) {
      return SpecialExprValue.UNDEFINED;
    }
    return myFunction.apply(s1, s2);
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    // Every instance reports BOOLEAN as its debug display format, whatever the wrapped function
    // returns.
    return ExprNumberValueFormat.BOOLEAN;
  }
}
