/*
 * Converts an expression value to a string. Unlike the single-string visitor, it joins the
 * elements of an array with ", ". Numbers use their string form, and entities go through the
 * constructor's function. Errors and undefined give null. A struct or a lambda throws
 * ErrorValueException carrying VALUE_TYPE_ERROR, either on its own or as an array element.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.executor.ErrorValueException;

import java.util.function.Function;

public class StringCoercionVisitor implements ExprValueVisitor<String> {
  private final Function<ItemIdentity, String> myStringFunction;

  public StringCoercionVisitor(Function<ItemIdentity, String> stringFunction) {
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
    // For example, ["a", undefined, "b"] gives "a, b", and an empty array gives "". The separator
    // is written only between kept elements.
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (ExprValue value : arrayExprValue.toArrayValue()) {
      // Undefined elements are skipped before the separator is written, so they leave no empty
      // slot.
      if (value.isUndefined()) {
        continue;
      }
      // Only one level of nesting is joined. An inner array or struct throws instead of being
      // flattened.
      if (value instanceof ArrayExprValue || value instanceof StructExprValue) {
        throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
      }
      if (!first) {
        builder.append(", ");
      }
      builder.append(value.accept(this));
      first = false;
    }
    return builder.toString();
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
