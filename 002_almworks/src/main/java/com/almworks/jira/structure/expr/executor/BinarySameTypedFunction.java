/*
 * A BinaryTypedFunction whose two arguments share one ExprValueType, so the type is named once.
 * The second constructor adds per-argument defaults, where null means no default.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;

public class BinarySameTypedFunction<T> extends BinaryTypedFunction<T, T> {
  public BinarySameTypedFunction(ExprValueType<T> type, BiFunction<T, T, ExprValue> function) {
    super(type, type, function);
  }

  public BinarySameTypedFunction(ExprValueType<T> type, T firstDefault, T secondDefault,
    BiFunction<T, T, ExprValue> function)
  {
    super(type, type, firstDefault, secondDefault, function);
  }
}
