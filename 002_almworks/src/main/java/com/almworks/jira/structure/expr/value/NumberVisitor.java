/*
 * Converts an expression value to a BigDecimal, or null when the value has no numeric reading.
 * Strings are parsed with ExprExecutorUtil.convertStringToNumber. Entities are first turned into
 * text by the function given to the constructor, and that text is then parsed the same way. A
 * one-element array is read as its only element, and structs, lambdas, errors and undefined all
 * give null.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberVisitor implements ExprValueVisitor<BigDecimal> {
  /**
   * Maps an item to the text that visitEntity parses as a number.
   */
  private final Function<ItemIdentity, String> myItemToStringFunction;

  public NumberVisitor(Function<ItemIdentity, String> itemToStringFunction) {
    myItemToStringFunction = itemToStringFunction;
  }

  @Override
  @NotNull
  public BigDecimal visitNumber(NumberExprValue numberExprValue) {
    return numberExprValue.getNumber();
  }

  @Nullable
  @Override
  public BigDecimal visitString(StringExprValue stringExprValue) {
    return ExprExecutorUtil.convertStringToNumber(stringExprValue.getString());
  }

  @Nullable
  @Override
  public BigDecimal visitArray(ArrayExprValue arrayExprValue) {
    // A single element is unwrapped recursively, so [[5]] reads as 5. An empty array or one with
    // two or more elements gives null.
    List<ExprValue> list = arrayExprValue.toArrayValue();
    if (list.isEmpty()) {
      return null;
    }
    if (list.size() == 1) {
      return list.get(0).accept(this);
    }
    return null;
  }

  @Override
  public BigDecimal visitStruct(StructExprValue structExprValue) {
    return null;
  }

  @Override
  public BigDecimal visitLambda(LambdaExprValue lambdaExprValue) {
    return null;
  }

  @Nullable
  @Override
  public BigDecimal visitEntity(EntityExprValue entityExprValue) {
    // The text goes through visitString, so entities and strings are parsed by the same rule.
    String text = myItemToStringFunction.apply(entityExprValue.getItemIdentity());
    return visitString(new StringExprValue(text));
  }

  @Override
  public BigDecimal visitError(SpecialExprValue specialExprValue) {
    return null;
  }

  @Override
  public BigDecimal visitUndefined() {
    return null;
  }
}
