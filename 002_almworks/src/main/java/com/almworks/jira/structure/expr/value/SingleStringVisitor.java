/*
 * Reads an expression value as one string. Numbers use their string form, strings are returned as
 * they are, and entities are mapped through the constructor's function. An empty array, an error
 * or undefined gives null. An array with more than one element, a struct or a lambda throws
 * ErrorValueException carrying VALUE_TYPE_ERROR.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.executor.ErrorValueException;

import java.util.List;
import java.util.function.Function;

public class SingleStringVisitor implements ExprValueVisitor<String> {
  private final Function<ItemIdentity, String> myStringFunction;

  public SingleStringVisitor(Function<ItemIdentity, String> stringFunction) {
    myStringFunction = stringFunction;
  }

  @Override
  public String visitNumber(NumberExprValue numberExprValue) {
    return numberExprValue.toStringValue();
  }

  @Override
  public String visitString(StringExprValue stringExprValue) {
    return stringExprValue.getString();
  }

  @Override
  public String visitArray(ArrayExprValue arrayExprValue) {
    // A single element is unwrapped recursively, so [["x"]] gives "x". Lists of two or more
    // elements are rejected rather than joined.
    List<ExprValue> list = arrayExprValue.toArrayValue();
    if (list.isEmpty()) {
      return null;
    }
    if (list.size() == 1) {
      return list.get(0).accept(this);
    }
    throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  @Override
  public String visitStruct(StructExprValue structExprValue) {
    throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  @Override
  public String visitLambda(LambdaExprValue lambdaExprValue) {
    throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
  }

  @Override
  public String visitEntity(EntityExprValue entityExprValue) {
    return myStringFunction.apply(entityExprValue.getItemIdentity());
  }

  @Override
  public String visitError(SpecialExprValue specialExprValue) {
    return null;
  }

  @Override
  public String visitUndefined() {
    return null;
  }
}
