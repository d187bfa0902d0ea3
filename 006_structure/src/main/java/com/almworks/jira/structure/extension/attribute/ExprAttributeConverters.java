package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExprValueVisitor;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the value of a formula into an attribute value of the format asked for. An error keeps the error value as
 * the loader data, so a formula that reads this attribute gets the same error; undefined stays undefined. "any"
 * gives the value as an extended value.
 */
public class ExprAttributeConverters {
  /**
   * Turns one formula value into an attribute value; never returns null.
   */
  @FunctionalInterface
  public interface ExprAttributeConverter<T> {
    @NotNull
    AttributeValue<T> convert(@NotNull ExprValue value);
  }

  /**
   * Each format maps to a factory taking the context, because string, number and order conversions
   * depend on it.
   */
  private final Map<ValueFormat<?>, Function<ExprContext, Function<ExprValue, ?>>> myConverters = new HashMap<>();

  public ExprAttributeConverters() {
    add(ValueFormat.ANY, c -> ExprAttributeConverters::extendedValue);
    add(ValueFormat.TEXT, c -> c::getStringRepresentation);
    add(ValueFormat.HTML, c -> c::getStringRepresentation);
    add(ValueFormat.NUMBER, c -> c::getNumberValue);
    // Truthiness needs no context.
    add(ValueFormat.BOOLEAN, c -> ExprValue::isTruthy);
    // BigDecimal.longValue drops the fraction, e.g. 1500.7 gives 1500; a null number stays null
    // and becomes no value.
    add(ValueFormat.TIME, c -> v -> longValue(c.getNumberValue(v)));
    add(ValueFormat.DURATION, c -> v -> longValue(c.getNumberValue(v)));
    add(ValueFormat.ORDER, c -> c::getOrder);
    // Only item values have an identity; anything else gives null, which becomes no value.
    add(ValueFormat.ID, c -> v -> v instanceof EntityExprValue ? ((EntityExprValue) v).getItemIdentity() : null);
  }

  private <T> void add(ValueFormat<T> format, Function<ExprContext, Function<ExprValue, ? extends T>> converter) {
    // Wrapping in a method reference widens the typed converter to the map's wildcard type; add's
    // signature keeps each converter's output matched to its format.
    myConverters.put(format, c -> converter.apply(c)::apply);
  }

  /**
   * The formula's value as an extended value (number, string, item, list, map), the form that the value's readers
   * take (export renderers; a formula reading it turns it back with {@code ExtendedValueExprVisitor.toExprValue});
   * undefined and errors give no value; a lambda stays as it is.
   */
  private static Object extendedValue(ExprValue value) {
    return value.accept(new ExprValueVisitor<Object>() {
      public Object visitNumber(NumberExprValue number) { return number.getNumber(); }
      public Object visitString(StringExprValue string) { return string.getString(); }
      public Object visitArray(ArrayExprValue array) {
        // Lists convert element by element, so an error inside a list becomes a null element.
        return array.toArrayValue().stream().map(ExprAttributeConverters::extendedValue).collect(Collectors.toList());
      }
      public Object visitStruct(StructExprValue struct) {
        // A linked map keeps the struct's key order.
        Map<String, Object> map = new LinkedHashMap<>();
        struct.getMap().forEach((k, v) -> map.put(k, extendedValue(v)));
        return map;
      }
      public Object visitLambda(LambdaExprValue lambda) { return lambda; }
      public Object visitEntity(EntityExprValue entity) { return entity.getItemIdentity(); }
      public Object visitError(SpecialExprValue error) { return null; }
      public Object visitUndefined() { return null; }
    });
  }

  private static Long longValue(BigDecimal number) {
    return number == null ? null : number.longValue();
  }

  public boolean isFormatSupported(ValueFormat<?> format) {
    return myConverters.containsKey(format);
  }

  /**
   * @throws IllegalArgumentException if the format is not supported
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public <T> Function<ExprContext, ExprAttributeConverter<T>> getConverterConstructor(ValueFormat<?> format) {
    Function<ExprContext, Function<ExprValue, ?>> converter = myConverters.get(format);
    // Callers can check isFormatSupported first to avoid this.
    if (converter == null) throw new IllegalArgumentException("unsupported format " + format);
    return context -> {
      // The converter is built once per context and reused for every value.
      Function<ExprValue, ?> f = converter.apply(context);
      return value -> {
        // Errors are checked before undefined and before conversion; the error value goes along as
        // data so a formula reading this attribute gets the same error.
        if (value.isError()) return AttributeValue.<T>error().withData(value);
        if (value.isUndefined()) return AttributeValue.undefined();
        // Unchecked, resting on add's typing; a null result gives no value.
        return AttributeValue.ofNullable((T) f.apply(value));
      };
    };
  }
}
