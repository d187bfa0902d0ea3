package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.ItemIdentity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Extended values are the JSON-like values passed between attributes and fields: null, a boolean, a number,
 * a string, an item identity, or a list or map of such values.
 */
public class ExtendedValueTools {
  public static final ValueFormat<Object> VALUE_FORMAT = new ValueFormat<>("extended_value", Object.class);

  public interface ExtendedValueVisitor<R> {
    R visitNull();

    R visitBoolean(@NotNull Boolean bool);

    R visitNumber(@NotNull Number number);

    R visitString(@NotNull String string);

    R visitItemIdentity(@NotNull ItemIdentity itemIdentity);

    R visitList(@NotNull List<?> list);

    R visitMap(@NotNull Map<?, ?> map);
  }

  /** Calls the visitor's method for the kind of the value; a value of any other kind is rejected. */
  public static <R> R accept(@Nullable Object value, @NotNull ExtendedValueVisitor<R> visitor) {
    // Null is tested first. Boolean is not a Number, so true or false never reaches visitNumber.
    if (value == null) return visitor.visitNull();
    if (value instanceof Boolean) return visitor.visitBoolean((Boolean) value);
    if (value instanceof Number) return visitor.visitNumber((Number) value);
    if (value instanceof String) return visitor.visitString((String) value);
    if (value instanceof ItemIdentity) return visitor.visitItemIdentity((ItemIdentity) value);
    // Elements of lists and maps are not checked here; a visitor that recurses meets them on its
    // own calls.
    if (value instanceof List) return visitor.visitList((List<?>) value);
    if (value instanceof Map) return visitor.visitMap((Map<?, ?>) value);
    // Any other type, such as a Date or an array, is rejected rather than visited.
    throw new IllegalArgumentException("not an extended value: " + value.getClass().getName());
  }

  /**
   * The spec in which a formula reads an attribute: values of plain formats (text, number, boolean, time, duration)
   * are asked for as extended values, which a provider may give richer (items, lists); other formats stay.
   */
  @NotNull
  public AttributeSpec<?> transformAttributeSpec(@NotNull AttributeSpec<?> spec) {
    // Formats are matched by equals, so only these five are switched. A TEXT spec is asked for as
    // "extended_value", while any other spec is returned as it is.
    ValueFormat<?> format = spec.getFormat();
    if (format.equals(ValueFormat.TEXT) || format.equals(ValueFormat.NUMBER) || format.equals(ValueFormat.BOOLEAN)
      || format.equals(ValueFormat.TIME) || format.equals(ValueFormat.DURATION))
    {
      return spec.as(VALUE_FORMAT);
    }
    return spec;
  }
}
