/*
 * Expression function that folds all its arguments left to right with one binary operation on a
 * single value type. Each argument is converted with the ExprValueType. An argument that does not
 * convert raises a type error, is replaced by the default, or is skipped, depending on the
 * constructor flags.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

class AccumulatingFunction<T> implements ExprFunction {
  private final ExprValueType<T> myType;
  private final boolean myProduceConversionError;
  private final T myDefaultArgumentValue;
  private final BiFunction<T, T, T> myOperation;

  AccumulatingFunction(
    ExprValueType<T> type, boolean produceConversionError, T defaultArgumentValue, BiFunction<T, T, T> operation)
  {
    myType = type;
    myProduceConversionError = produceConversionError;
    myDefaultArgumentValue = defaultArgumentValue;
    myOperation = operation;
  }

  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    // At least one argument is required.
    args.requireMinimum(1);
    T r = null;
    for (ExprValue arg : args) {
      T argValue = myType.toTypedValue(arg);
      if (argValue == null) {
        // With the error flag set, only falsy arguments that fail conversion go on to be defaulted
        // or skipped; any other failing argument aborts the call with VALUE_TYPE_ERROR.
        if (myProduceConversionError && !arg.isFalsy()) {
          throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
        }
        if (myDefaultArgumentValue == null)
          continue;
        argValue = myDefaultArgumentValue;
      }
      // The first usable value seeds the accumulator. For example, with addition, no default and
      // no error flag, the arguments 2, an unconvertible value and 3 give r=2, then a skip, then
      // r=5.
      if (r == null) {
        r = argValue;
      } else {
        r = myOperation.apply(r, argValue);
      }
    }
    // If every argument was skipped, r is still null and is wrapped as is.
    return myType.toExprValue(r);
  }

}
