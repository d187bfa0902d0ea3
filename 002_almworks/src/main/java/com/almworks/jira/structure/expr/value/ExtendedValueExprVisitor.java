package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the extended values of fields and attributes (numbers, strings, booleans, items,
 * collections and maps of them) into expression values.
 */
public class ExtendedValueExprVisitor {
  @NotNull
  public static ExprValue toExprValue(@Nullable Object value) {
    if (value == null) return ExprValue.undefined();
    // A value that is already an expression value is returned unchanged.
    if (value instanceof ExprValue) return (ExprValue) value;
    if (value instanceof BigDecimal) return ExprValue.of((BigDecimal) value);
    if (value instanceof Number) return ExprValue.of((Number) value);
    // A boolean becomes the number TRUE or FALSE.
    if (value instanceof Boolean) return ExprValue.of((boolean) (Boolean) value);
    if (value instanceof ItemIdentity) return ExprValue.of((ItemIdentity) value);
    if (value instanceof Collection) {
      // Elements are converted one by one, nested collections and maps included; more elements
      // than the array size limit allows throws.
      List<ExprValue> list = ((Collection<?>) value).stream().map(ExtendedValueExprVisitor::toExprValue).collect(Collectors.toList());
      return ArrayExprValue.wrap(list);
    }
    if (value instanceof Map) {
      Map<String, ExprValue> map = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toExprValue(v)));
      return StructExprValue.wrap(map);
    }
    // Any other type is read through toString.
    return ExprValue.of(value.toString());
  }
}
