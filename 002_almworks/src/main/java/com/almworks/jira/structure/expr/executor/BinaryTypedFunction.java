/*
 * Expression function that takes two arguments, converts each to its own ExprValueType (optionally
 * with a default) and hands the pair to the supplied function, which builds the result. If either
 * conversion yields null, the result is UNDEFINED and the function is not called.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinaryTypedFunction<U, V> implements ExprFunction {
  private final ExprValueType<U> myFirstType;
  private final ExprValueType<V> mySecondType;
  private final U myFirstDefault;
  private final V mySecondDefault;
  private final BiFunction<U, V, ExprValue> myFunction;

  /**
   * Both defaults are null, so both arguments are read without defaults.
   */
  public BinaryTypedFunction(ExprValueType<U> firstType, ExprValueType<V> secondType,
    BiFunction<U, V, ExprValue> function)
  {
    this(firstType, secondType, null, null, function);
  }

  public BinaryTypedFunction(ExprValueType<U> firstType, ExprValueType<V> secondType, U firstDefault, V secondDefault,
    BiFunction<U, V, ExprValue> function)
  {
    myFirstType = firstType;
    mySecondType = secondType;
    myFirstDefault = firstDefault;
    mySecondDefault = secondDefault;
    myFunction = function;
  }

  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // The argument count is checked before any conversion.
    arguments.require(2);

    U u = getValue(arguments, 0, myFirstType, myFirstDefault);
    // The second argument is not converted at all when the first one yields null.
    if (u == null)
      return SpecialExprValue.UNDEFINED;

    V v = getValue(arguments, 1, mySecondType, mySecondDefault);
    if (v == null)
      return SpecialExprValue.UNDEFINED;

    return myFunction.apply(u, v);
  }

  private <T> T getValue(@NotNull ExprFunctionArguments arguments, int index, ExprValueType<T> type,
    T defaultValue)
  {
    // A null default selects getTyped, otherwise getTypedWithDefault, so a null default behaves
    // the same as having no default.
    return defaultValue == null ?
          arguments.getTyped(index, type) :
          arguments.getTypedWithDefault(index, type, defaultValue);
  }
}
