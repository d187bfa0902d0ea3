/*
 * Estimates how much memory a value uses, by looking up its exact runtime class in a fixed table
 * of per-class estimators. Each estimator adds a base size to the estimates of the values the
 * object wraps, recursing through the same lookup. The table is built once, when the class loads.
 * Several keys are classes captured from sample objects rather than named directly. A class with
 * no entry adds 0 and has its name added to the caller's set. A StackOverflowError during
 * recursion is logged, and the whole call then returns 0.
 */
package com.almworks.jira.structure.attribute.size;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.CachedValue;
import com.almworks.jira.structure.extension.attribute.progress.IssueProgressData;
import com.almworks.jira.structure.extension.attribute.progress.WeightedProgressPair;
import com.atlassian.fugue.Either;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongBiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectSizeEstimator
{
  private static final Logger logger = LoggerFactory.getLogger(ObjectSizeEstimator.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private static final Map<Class<?>, Estimator<?>> ESTIMATORS = Collections.unmodifiableMap(buildEstimators());

  /**
   * Public entry point. A StackOverflowError discards any partial sum and returns 0. For example,
   * a defined AttributeValue holding "abc" gives 16 + (40 + 3 * 2) = 62.
   */
  public static long estimate(@Nullable Object value, @NotNull Set<String> unknownClasses) {
    try {
      return estimateUnsafe(value, unknownClasses);
    } catch (StackOverflowError e) {
      considerateLogger.warn("ObjectSizeEstimator", "recursive objects", e);
      return 0;
    }
  }

  /**
   * Recursive core that every content lambda calls back into. It does not catch StackOverflowError
   * itself, so only the outer estimate call handles it. The caller's set must be mutable, because
   * each unmatched class name is added to it.
   */
  private static long estimateUnsafe(@Nullable Object value, @NotNull Set<String> unknownClasses) {
    if (value == null) return 0;
    Estimator<? super Object> estimator = findEstimatorFor(value);
    if (estimator != null) {
      return estimator.estimate(value, unknownClasses);
    }
    unknownClasses.add(value.getClass().getName());
    return 0;
  }

  @Nullable
  private static <T> Estimator<? super T> findEstimatorFor(@NotNull T object) {
    // Lookup uses the exact class, so subclasses and other implementations of a listed type find
    // no estimator and count as unknown.
    return (Estimator<T>) ESTIMATORS.get(object.getClass());
  }

  private static Map<Class<?>, Estimator<?>> buildEstimators() {
    Map<Class<?>, Estimator<?>> result = new HashMap<>();

    // The light and heavy CachedValue classes come from sample objects: a superseded value, and a
    // freshly created absent value.
    add(result, getLightCachedValueClass(), 32, (cv, uc) -> estimateUnsafe(cv.getValue(), uc));
    add(result, getHeavyCachedValueClass(), 48, (cv, uc) -> estimateUnsafe(cv.getValue(), uc));
    add(result, getDefinedAttributeValueClass(), 16, (av, uc) -> estimateUnsafe(av.getValue(), uc));
    // Both the wrapped value and the loader data are estimated and added on top of the base size.
    add(result, getDefinedWithLoaderDataAttributeValueClass(), 24, (av, uc) ->
      estimateUnsafe(av.getValue(), uc) + estimateUnsafe(av.getLoaderData(Object.class), uc)
    );
    add(result, getUndefinedAttributeValueClass(), 16);
    add(result, getUndefinedWithLoaderDataAttributeValueClass(), 24, (av, uc) -> estimateUnsafe(av.getLoaderData(Object.class), uc));
    // Adds 2 per char to the base, so "abc" gives 40 + 6 = 46.
    add(result, String.class, 40, (s, uc) -> s.length() * 2);
    add(result, BigDecimal.class, 40);
    // Only the first entry from the iterator is estimated, matching the one-entry sample map this
    // class was captured from.
    add(result, getSingletonImmutableBiMapClass(), 40, (m, uc) -> {
      Map.Entry<?, ?> e = m.entrySet().iterator().next();
      return estimateUnsafe(e.getKey(), uc) + estimateUnsafe(e.getValue(), uc);
    });
    add(result, IssueProgressData.class, 96);
    add(result, WeightedProgressPair.class, 32);
    add(result, Boolean.class, 16);
    add(result, Byte.class, 16);
    add(result, Character.class, 16);
    add(result, Short.class, 16);
    add(result, Integer.class, 16);
    add(result, Float.class, 16);
    add(result, Double.class, 24);
    add(result, Long.class, 24);
    add(result, ItemIdentity.LongIdentity.class, 24);
    add(result, ItemIdentity.StringIdentity.class, 24, (id, uc) -> estimateUnsafe(id.getStringId(), uc));
    // Either.left(1) and Either.right(1) are used only to capture the runtime classes; each lambda
    // then estimates the held value.
    add(result, Either.left(1).getClass(), 16, (l, uc) -> estimateUnsafe(l.left().get(), uc));
    add(result, Either.right(1).getClass(), 16, (l, uc) -> estimateUnsafe(l.right().get(), uc));

    // fixed header plus 8 bytes per stored long
    add(result, LongArray.class, 40, (a, uc) -> a.size() * 8);

    return result;
  }

  @SuppressWarnings("SameParameterValue")
  private static <T> void add(Map<Class<?>, Estimator<?>> estimators, Class<T> valueClass, long baseSize) {
    // Fixed-size estimator: it ignores both the value and the unknown-class set.
    estimators.put(valueClass, (Estimator<T>) (value, uc) -> baseSize);
  }

  @SuppressWarnings("SameParameterValue")
  private static <T> void add(Map<Class<?>, Estimator<?>> estimators, Class<T> valueClass, long baseSize, ToLongBiFunction<T, Set<String>> contentEstimator) {
    // Adds the base size to whatever the content function returns for this value.
    estimators.put(valueClass, (Estimator<T>) (value, uc) -> baseSize + contentEstimator.applyAsLong(value, uc));
  }

  /**
   * Per-class size function. The unknown-class set is passed along so that nested lookups can
   * record misses.
   */
  private interface Estimator<T> {
    long estimate(T value, Set<String> unknownClasses);
  }

  private static Class<? extends CachedValue<?>> getLightCachedValueClass() {
    CachedValue<Object> absent = CachedValue.absent(1, 1);
    CachedValue<Object> calculated = CachedValue.of(AttributeValue.absent(), 1, 1, 1);
    // supersede turns the calculated value into the class keyed as the light CachedValue.
    return (Class<? extends CachedValue<?>>) calculated.supersede(absent).getClass();
  }

  private static Class<? extends CachedValue<?>> getHeavyCachedValueClass() {
    CachedValue<Object> absent = CachedValue.absent(1, 1);
    return (Class<? extends CachedValue<?>>) absent.getClass();
  }

  private static Class<? extends AttributeValue<?>> getDefinedAttributeValueClass() {
    return (Class<? extends AttributeValue<?>>) AttributeValue.of(1).getClass();
  }

  private static Class<? extends AttributeValue<?>> getDefinedWithLoaderDataAttributeValueClass() {
    return (Class<? extends AttributeValue<?>>) AttributeValue.of(1).withData(1).getClass();
  }

  private static Class<? extends AttributeValue<?>> getUndefinedAttributeValueClass() {
    return (Class<? extends AttributeValue<?>>) AttributeValue.absent().getClass();
  }

  private static Class<? extends AttributeValue<?>> getUndefinedWithLoaderDataAttributeValueClass() {
    return (Class<? extends AttributeValue<?>>) AttributeValue.absent().withData(1).getClass();
  }

  private static Class<? extends ImmutableMap<?, ?>> getSingletonImmutableBiMapClass() {
    return (Class<? extends ImmutableMap<?, ?>>) ImmutableMap.of(1, 1).getClass();
  }
}
