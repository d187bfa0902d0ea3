/*
 * Maps each named aggregation modifier to a key in the attribute spec parameters, a default value
 * and an extractor that turns the modifier's ExprValue into a Java value. Callers either read a
 * modifier from a map of ExprValues, falling back to the default when the extractor returns null,
 * or write it into an AttributeSpecBuilder params builder, skipping values equal to the default.
 * Extractors return null for an absent value and throw when the value has the wrong type or range.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.expr.value.AbstractExprValueVisitor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public enum DefaultAggregationModifier {
  /**
   * Inverted on purpose: an absent or falsy "all" yields true for the distinct parameter, while a
   * truthy or undefined "all" yields null, which leaves that parameter unset.
   */
  ALL("all", "distinct", null, (String name, ExprValue value) -> getBooleanModifierValue(value) ? null : true), 
  /**
   * These six modifiers share the "type" parameter; each writes its own modifier name there when
   * switched on.
   */
  ANCESTORS("ancestors", "type", null, DefaultAggregationModifier::getType),
  SUBTREE("subtree", "type", null, DefaultAggregationModifier::getType),
  CHILDREN("children", "type", null, DefaultAggregationModifier::getType),
  LEAVES("leaves", "type", null, DefaultAggregationModifier::getType),
  STRICT("strict", "type", null, DefaultAggregationModifier::getType),
  PRECEDING("preceding", "type", null, DefaultAggregationModifier::getType),

  LEVELS("levels", "levels", null, DefaultAggregationModifier::getIntList),
  /**
   * Both this constant and LEVEL read the "level" modifier but extract it differently, so which
   * one the caller uses decides whether the value goes to "levels" as a list or to "level" as a
   * single int.
   */
  LEVEL_AS_LIST("level", "levels", null, DefaultAggregationModifier::getIntList),
  
  BASE_LEVEL("baselevel", "baseLevel", 0, DefaultAggregationModifier::getInt),
  @Deprecated
  DEPTH("depth", "depth", -1, DefaultAggregationModifier::getInt),
  LEVEL("level", "level", -1, DefaultAggregationModifier::getInt),
  REVERSE("reverse", "reverse", false, DefaultAggregationModifier::getBoolean),
  DISTINCT("distinct", "distinct", false, DefaultAggregationModifier::getBoolean),
  FLATTEN("flatten", "flatten", false, DefaultAggregationModifier::getBoolean),
  COMPACT("compact", "compact", false, DefaultAggregationModifier::getBoolean),
  SEPARATOR("separator", "separator", ", ", DefaultAggregationModifier::getString),
  BEFORE_CHILDREN("beforechildren", "beforechildren", "(", DefaultAggregationModifier::getString),
  AFTER_CHILDREN("afterchildren", "afterchildren", ")", DefaultAggregationModifier::getString),
  @Deprecated
  FROM_DEPTH("fromdepth", "fromdepth", 1, DefaultAggregationModifier::getInt),
  FROM_LEVEL("fromlevel", "fromLevel", 1, DefaultAggregationModifier::getInt),
  @Deprecated
  TO_DEPTH("todepth", "todepth", 0, DefaultAggregationModifier::getInt),
  TO_LEVEL("tolevel", "toLevel", 0, DefaultAggregationModifier::getInt),
  TRUTHY("truthy", "truthy", false, DefaultAggregationModifier::getBoolean),
  PERCENTAGE("p", "percentage", 0, (name, value) -> value == null ? null : PercentileBasedFunction.Percentile.checkPercentage(value)),
  QUART("q", "quart", 0, DefaultAggregationModifier::getQuartModifierValue);

  private final String myModifierName;
  private final String mySpecParameterName;
  private final Object myDefaultValue;
  private final BiFunction<String, ExprValue, Object> myValueExtractor;
  
  DefaultAggregationModifier(String modifierName, String specParameterName, Object defaultValue,
    BiFunction<String, ExprValue, Object> valueExtractor)
  {
    myModifierName = modifierName;
    mySpecParameterName = specParameterName;
    myDefaultValue = defaultValue;
    myValueExtractor = valueExtractor;
  }

  public String getModifierName() {
    return myModifierName;
  }

  public <T> T getValue(Map<String, ExprValue> modifiers) {
    // A missing key gives null, which the extractors treat as absent, so the default is returned.
    return getValue(modifiers.get(myModifierName));
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue(ExprValue exprValue) {
    Object value = myValueExtractor.apply(myModifierName, exprValue);
    // The cast is unchecked, so the caller's T must match what the extractor and default produce,
    // or a ClassCastException appears at the caller's assignment.
    return (T) (value == null ? myDefaultValue : value);
  }

  public void setBuilderValue(AttributeSpecBuilder.ParamsBuilder builder, ExprValue exprValue) {
    Object value = myValueExtractor.apply(myModifierName, exprValue);
    // Defaults are never written: a separator of ", " or a baselevel of 0 leaves the builder
    // unchanged, and ALL, whose default is null, writes only when its extractor returns true.
    if (value != null && !Objects.equals(myDefaultValue, value)) {
      builder.set(mySpecParameterName, value);
    }
  }
  
  @Nullable
  private static Integer getInt(String name, ExprValue exprValue) {
    if (exprValue == null)
      return null;
    if (exprValue instanceof NumberExprValue)
      return ((NumberExprValue) exprValue).getNumber().intValueExact();
    throw new IllegalStateException("not a number");
  }

  private static final Pattern COMMA_PATTERN = Pattern.compile(",");
  
  @Nullable
  private static List<Integer> getIntList(String name, ExprValue exprValue) {
    if (exprValue == null)
      return null;
    
    // Any value type other than number or string falls to the default handler and throws.
    return exprValue.accept(new AbstractExprValueVisitor<List<Integer>>(v -> {throw new IllegalArgumentException("Unsupported value: " + v);}) {
      @Override
      public List<Integer> visitNumber(NumberExprValue numberExprValue) {
        return Collections.singletonList(numberExprValue.getNumber().intValueExact());
      }

      @Override
      public List<Integer> visitString(StringExprValue stringExprValue) {
        String stringValue = stringExprValue.getString();
        if (stringValue.isEmpty())
          throw new IllegalArgumentException("Modifier value is empty");
        
        // For example "1,2,3" gives [1, 2, 3] and "1,2," gives [1, 2] since split drops trailing
        // empty strings, but ",1" or "1, 2" make parseInt throw NumberFormatException.
        String[] strings = COMMA_PATTERN.split(stringValue);
        List<Integer> ints = new ArrayList<>(strings.length);
        for (String string : strings) {
          ints.add(Integer.parseInt(string));
        }
        return ints;

      }
    });
  }
  
  private static String getString(String name, ExprValue value) {
    if (value == null)
      return null;
    if (value instanceof StringExprValue)
      return ((StringExprValue) value).getString();
    throw new IllegalStateException("not a string");
  }

  private static String getType(String name, ExprValue value) {
    // Returning the modifier's own name, such as "subtree", lets one shared "type" parameter
    // record which of these modifiers was on.
    return getBooleanModifierValue(value) ? name : null;
  }

  private static Boolean getBoolean(String name, ExprValue value) {
    // A falsy value gives null rather than false, so the false default applies and setBuilderValue
    // skips it.
    return getBooleanModifierValue(value) ? true : null;
  }

  private static boolean getBooleanModifierValue(ExprValue e) {
    // An undefined value counts as on, the same as a truthy one; only null or a defined falsy
    // value counts as off.
    return e != null && (e.isUndefined() || e.isTruthy());
  }

  private static Integer getQuartModifierValue(String name, ExprValue value) {
    Integer q = getInt(name, value);
    if (q == null)
      return null;
    // The bounds are inclusive: 0 through 4 pass, while 5 or -1 throw.
    if (q < 0 || q > 4)
      throw new IllegalArgumentException("quart must be between 0 and 4");
    return q;
  }
}
