/*
 * Decides whether two expression values are equal. compareTwo0 dispatches on whether each side is
 * an array. Two arrays are compared element by element, a scalar against an array follows special
 * rules, and two scalars are compared by kind: structs key by key, numbers if either side is a
 * number, strings with a locale collator, and anything else with equals. Nested values recurse
 * through compareTwo0.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.util.JiraConfigurationCache;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public class ExprEqualityComparer {
  private final ExprFunctionSupport myArgs;

  public ExprEqualityComparer(ExprFunctionSupport args) {
    myArgs = args;
  }

  public boolean compareTwo(@NotNull ExprValue v1, @NotNull ExprValue v2) {
    try {
      return compareTwo0(v1, v2);

    } catch (ErrorValueException ex) {
      return false;
    }
  }

  private boolean compareTwo0(@NotNull ExprValue v1, @NotNull ExprValue v2) {
    if (v1 instanceof ArrayExprValue) {
      if (v2 instanceof ArrayExprValue) {
        return compareArrays(v1.toArrayValue(), v2.toArrayValue());
      } else {
        return compareToArray(v2, (ArrayExprValue) v1);
      }
    } else if (v2 instanceof ArrayExprValue) {
      return compareToArray(v1, (ArrayExprValue) v2);
    } else {
      return compareScalars(v1, v2);
    }
  }

  private boolean compareToArray(ExprValue scalar, ArrayExprValue array) {
    if (scalar instanceof StringExprValue) {
      // the string is compared with the string representation of the whole array
      return compareNullable(((StringExprValue) scalar).getString(), myArgs.getStringRepresentationInternal(array), getCollator());
    }
    if (scalar.isUndefined()) {
      // Undefined equals only an array whose flattened, compacted form has no items.
      return array.recursiveFlattenAndCompact().count() == 0;
    }
    // array must have at most 1 value
    List<ExprValue> values = array.toArrayValue();
    // The array is not flattened here. Example: 5 against [5] compares 5 with 5 and is true, 5
    // against [5, 5] is false, and 5 against [] compares 5 with UNDEFINED.
    if (values.size() > 1) {
      return false;
    }
    return compareScalars(scalar, values.isEmpty() ? SpecialExprValue.UNDEFINED : values.get(0));
  }

  private boolean compareScalars(ExprValue v1, ExprValue v2) {
    if (v1 instanceof StructExprValue && v2 instanceof StructExprValue) {
      return compareStructs((StructExprValue) v1, (StructExprValue) v2);
    } else if (v1 instanceof NumberExprValue || v2 instanceof NumberExprValue) {
      // If either side is a number, both go through getNumberValueInternal; a null result on
      // either side makes them unequal.
      return compareNullable(
        myArgs.getNumberValueInternal(v1),
        myArgs.getNumberValueInternal(v2),
        BigDecimal::compareTo);
    } else if (v1 instanceof StringExprValue || v2 instanceof StringExprValue) {
      return compareNullable(
        myArgs.getStringRepresentationInternal(v1),
        myArgs.getStringRepresentationInternal(v2),
        getCollator());
    } else {
      // Reached for values that are neither numbers nor strings, such as two special values or a
      // struct against a non-struct.
      return v1.equals(v2);
    }
  }

  private boolean compareStructs(StructExprValue exprValue, StructExprValue structExprValue) {
    Map<String, ExprValue> m1 = structExprValue.getMap();
    Map<String, ExprValue> m2 = exprValue.getMap();
    // The key sets must match exactly; values are then compared recursively, so nested arrays and
    // structs follow the same rules.
    if (m1.size() != m2.size()) {
      return false;
    }
    if (!m1.keySet().containsAll(m2.keySet()) || !m2.keySet().containsAll(m1.keySet())) {
      return false;
    }
    return m1.keySet().stream().allMatch(key -> compareTwo0(m1.get(key), m2.get(key)));
  }

  private boolean compareArrays(List<ExprValue> a1, List<ExprValue> a2) {
    if (a1.size() != a2.size()) {
      return false;
    }
    // Order matters: [1, 2] does not equal [2, 1].
    return IntStream.range(0, a1.size()).allMatch(i -> compareTwo0(a1.get(i), a2.get(i)));
  }

  private static <T, C extends Comparator<T>> boolean compareNullable(T o1, T o2, @NotNull C comparator) {
    if (o1 == null || o2 == null) {
      // a missing value on either side is never equal
      return false;
    } else {
      return comparator.compare(o1, o2) == 0;
    }
  }

  public static Collator getCollator() {
    // A new Collator is created on each call, using the configured default locale, so string
    // equality follows that locale's rules.
    Locale locale = JiraConfigurationCache.getJiraDefaultLocale();
    Collator collator = Collator.getInstance(locale);
    if (collator == null) {
      throw new IllegalStateException("cannot get collator for locale " + locale);
    }
    collator.setStrength(Collator.PRIMARY); // primary strength: differences in case are ignored
    return collator;
  }

}
