package com.almworks.jira.structure.api.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * With this class, we state that objects put into a collection are comparable.
 * All objects of a given {@link TotalOrder} instance are compared either by compareTo method of Comparable objects
 * or by toString of other objects.
 */
@SuppressWarnings("unchecked")
public class TotalOrder<T> {
  /**
   * One comparator is shared by all orders. It asserts both wrappers share an order, because
   * prepared values from different modes, such as a lower-cased String and a CollationKey, cannot
   * be compared meaningfully.
   */
  public static final Comparator<TotalOrder.ValueWrapper> COMPARATOR = new ValueComparator();
  @Nullable
  private final Locale myCaseInsensitiveLocale;
  @Nullable
  private final Collator myCollator;

  private TotalOrder(@Nullable Locale caseInsensitiveLocale, @Nullable Collator collator) {
    // At most one of the two is set. Which one is non-null selects the string mode, and strict
    // comparison applies when both are null.
    assert caseInsensitiveLocale == null || collator == null;
    myCaseInsensitiveLocale = caseInsensitiveLocale;
    myCollator = collator;
  }

  /**
   * All string values are compared strictly case sensitive
   */
  public static <T> TotalOrder<T> withStrictStringComparison() {
    return new TotalOrder<>(null, null);
  }

  /**
   * All string values are lower-cased and compared using java.lang.String.compareTo
   */
  public static <T> TotalOrder<T> withCaseInsensitiveStringComparison() {
    return withCaseInsensitiveStringComparison(null);
  }

  /**
   * All string values are lower-cased and compared using java.lang.String.compareTo.
   * Locale is Locale.ROOT if null or no locale is specified
   */
  public static <T> TotalOrder<T> withCaseInsensitiveStringComparison(Locale locale) {
    // Locale.ROOT keeps lower-casing independent of the JVM default locale.
    return new TotalOrder<>(locale == null ? Locale.ROOT : locale, null);
  }

  /**
   * All string values are compared using java.text.Collator with default strength and decomposition normalization level
   */
  public static <T> TotalOrder<T> withCollatorStringComparison(Locale locale) {
    return new TotalOrder<>(null, getCollator(locale));
  }

  /**
   * All string values are compared using java.text.Collator with specified strength parameter and default decomposition normalization level
   */
  public static <T> TotalOrder<T> withCollatorStringComparison(Locale locale, int strength) {
    Collator collator = getCollator(locale);
    // Collator.getInstance returns a new instance, so setting the strength affects only this
    // order.
    collator.setStrength(strength);
    return new TotalOrder<>(null, collator);
  }

  /**
   * All string values are compared using java.text.Collator with specified strength and decomposition parameters
   */
  public static <T> TotalOrder<T> withCollatorStringComparison(Locale locale, int strength, int decomposition) {
    Collator collator = getCollator(locale);
    collator.setStrength(strength);
    // setStrength and setDecomposition throw IllegalArgumentException for values other than
    // Collator's own constants.
    collator.setDecomposition(decomposition);
    return new TotalOrder<>(null, collator);
  }

  /**
   * All string values are compared using the given collator, as it is set up by the caller
   */
  public static <T> TotalOrder<T> withCollator(Collator collator) {
    // The collator is kept as given, not copied, so later changes to it change this order. A null
    // collator gives strict comparison, the same as withStrictStringComparison.
    return new TotalOrder<>(null, collator);
  }

  private static Collator getCollator(Locale locale) {
    Collator collator = Collator.getInstance(locale);
    if (collator == null)
      throw new IllegalArgumentException("cannot get collator for locale " + locale);
    return collator;
  }

  public ValueWrapper wrap(Object value) {
    // The wrapper keeps the prepared value, so getValue returns, for example, the lower-cased
    // String or the CollationKey, not the original argument.
    return new ValueWrapper(this, prepareValue(value));
  }

  public PayloadWrapper<T> wrap(Object value, T payload) {
    return new PayloadWrapper<>(this, prepareValue(value), payload);
  }

  /**
   * Preparation decides the class that the comparator groups by. Integer 3 and Long 3 both become
   * a tuple of 3L and compare equal.
   */
  private Object prepareValue(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ComparableTuple.of(((Number) value).longValue());
    } else if (value instanceof Double || value instanceof Float) {
      // Float widens to double exactly, so Float 0.1f becomes 0.10000000149011612 and does not
      // equal Double 0.1.
      return ComparableTuple.of(((Number) value).doubleValue());
    } else if (value instanceof String) {
      // In strict mode a String is returned unchanged. Other types, such as BigDecimal, are also
      // kept as they are.
      if (myCaseInsensitiveLocale != null)
        return ((String) value).toLowerCase(myCaseInsensitiveLocale);
      else if (myCollator != null)
        return myCollator.getCollationKey((String) value);
    }
    return value;
  }

  /**
   *
   * @param o1 value from this total order
   * @param o2 another value from this total order
   * @return result of comparison of this values
   */
  public int compare(Object o1, Object o2) {
    // Both values are prepared again on every call, including collation keys. Wrap once when
    // sorting many values.
    ValueWrapper v1 = wrap(o1);
    ValueWrapper v2 = wrap(o2);
    return COMPARATOR.compare(v1, v2);
  }

  /**
   *
   * Wrapped object, that assures all instances from same TotalOrder object
   * could be correctly compared and sorted
   */
  public static class ValueWrapper {
    private final TotalOrder myOrder;
    private final Object myValue;
    /**
     * This is the class after preparation, so numbers of different boxed types share one class.
     */
    private final Class myClass;
    private final boolean myComparable;

    public ValueWrapper(TotalOrder order, Object value) {
      myOrder = order;
      myValue = value;
      // The class is null exactly when the value is null. The comparator relies on this to put
      // nulls last.
      myClass = value == null ? null : value.getClass();
      myComparable = value instanceof Comparable;
    }

    public Object getValue() {
      return myValue;
    }

    public Class getValueClass() {
      return myClass;
    }

    public boolean isComparable() {
      return myComparable;
    }

    public TotalOrder getOrder() {
      return myOrder;
    }

    @Override
    public String toString() {
      return String.valueOf(myValue);
    }
  }

  public static class PayloadWrapper<P> extends ValueWrapper {
    private final P myPayload;

    public PayloadWrapper(TotalOrder order, Object value, P payload) {
      super(order, value);
      myPayload = payload;
    }

    public P getPayload() {
      return myPayload;
    }

    @Override
    public String toString() {
      return super.toString() + "(" + myPayload + ")";
    }
  }

  /**
   * Comparator for ValueWrapper objects
   * Two objects with same class are compared using compareTo (or toString if not comparable);
   * two objects of different classes are ordered by CLASS_PRECEDENCE first, then by simple class names;
   * null values go after all others
   */
  private static final class ValueComparator implements Comparator<TotalOrder.ValueWrapper> {
    /**
     * Across classes, numeric tuples sort before strings and collation keys. Every other class
     * sorts after these three, by simple class name.
     */
    private static final Class[] CLASS_PRECEDENCE =
      {ComparableTuple.class, String.class, CollationKey.class};

    @Override
    public int compare(TotalOrder.ValueWrapper o1, TotalOrder.ValueWrapper o2) {
      assert o1 != null;
      assert o2 != null;
      // The identity check comes first, so comparing a wrapper with itself skips the order
      // assertion.
      if (o1 == o2)
        return 0;
      assert o1.getOrder() == o2.getOrder() : "cannot compare values from two different TotalOrder instances " +
        o1 + " " + o2;
      Class c1 = o1.getValueClass();
      Class c2 = o2.getValueClass();
      // Nulls sort after all other values.
      if (c1 == null)
        return c2 == null ? 0 : 1;
      if (c2 == null)
        return -1;
      if (c1 == c2) {
        Object v1 = o1.getValue();
        Object v2 = o2.getValue();
        assert v1 != null : o1;
        assert v2 != null : o2;
        // Both values have the same class here, so checking one for Comparable covers both.
        if (o1.isComparable()) {
          assert o2.isComparable() : o1 + " " + o2;
          return ((Comparable) v1).compareTo(v2);
        }
        else
          return v1.toString().compareTo(v2.toString());
      }

      // For example, a numeric tuple against a String returns -1, and a String against a
      // BigDecimal returns -1. BigDecimal against Boolean falls through to the name check, and
      // "BigDecimal" sorts first.
      for (Class cls : CLASS_PRECEDENCE) {
        if (c1 == cls)
          return -1;
        else if (c2 == cls)
          return 1;
      }

      // Two different classes with the same simple name from different packages compare as 0 here.
      return c1.getSimpleName().compareTo(c2.getSimpleName());
    }
  }
}
