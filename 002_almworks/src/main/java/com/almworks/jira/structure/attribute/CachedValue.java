package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;

import org.jetbrains.annotations.NotNull;

/**
 * A value in a value cache: the attribute value with the cache sequences it was calculated and last
 * validated at, an optional expiration (a {@link System#nanoTime()} moment; 0 when it never
 * expires), and the generation of the load that last used it (older values are cleaned up first).
 * Immutable but for the generation; invalidation makes an outdated copy that keeps the value (it
 * may still be shown while a new one is calculated) and the sequence it was invalidated at.
 */
public abstract class CachedValue<T> implements LoadedValue<T> {
  private final AttributeValue<T> myValue;
  private final int myValueSequence;
  private final int myValidationSequence;
  private final int myItemsValidationSequence;
  /**
   * Volatile so that a generation set by one load is seen by loads on other threads without a
   * lock.
   */
  private volatile int myGeneration;

  CachedValue(AttributeValue<T> value, int valueSequence, int validationSequence, int itemsValidationSequence, int generation) {
    myValue = value;
    myValueSequence = valueSequence;
    myValidationSequence = validationSequence;
    myItemsValidationSequence = itemsValidationSequence;
    myGeneration = generation;
  }

  /** A value calculated at the given forest (or item) cache sequence and item cache sequence. */
  @NotNull
  public static <T> CachedValue<T> of(@NotNull AttributeValue<T> value, int sequence, int itemsSequence, int generation) {
    // A freshly calculated value is both calculated and validated at the same sequence.
    return new Calculated<>(value, sequence, sequence, itemsSequence, generation);
  }

  /** A calculated value that becomes outdated at the given {@link System#nanoTime()} moment. */
  @NotNull
  public static <T> CachedValue<T> withExpiration(@NotNull AttributeValue<T> value, int sequence, int itemsSequence,
    long expirationNanos, int generation)
  {
    return new Expiring<>(value, sequence, sequence, itemsSequence, expirationNanos, generation);
  }

  /** No value yet: outdated, with an undefined value, as of the given sequence. */
  @NotNull
  public static <T> CachedValue<T> absent(int sequence, int generation) {
    // Sequences 0 and not present; the given sequence acts as the invalidation sequence, so a
    // value validated before it stays outdated when it supersedes this placeholder.
    return new Outdated<>(AttributeValue.undefined(), 0, 0, 0, sequence, generation, false);
  }

  @NotNull
  @Override
  public AttributeValue<T> getValue() {
    return myValue;
  }

  /** The sequence at which the value was calculated (kept while recalculations give an equal value). */
  public int getValueSequence() {
    return myValueSequence;
  }

  /** The forest (or item) cache sequence at which the value was last known to be up to date. */
  public int getValidationSequence() {
    return myValidationSequence;
  }

  /** The item cache sequence at which the value was last known to be up to date. */
  public int getItemsValidationSequence() {
    return myItemsValidationSequence;
  }

  /** The expiration as a {@link System#nanoTime()} moment, or 0 if the value does not expire. */
  public long getExpirationNanos() {
    return 0;
  }

  public int getGeneration() {
    return myGeneration;
  }

  /** Records that a load of the given generation used the value; returns the generation it had before. */
  int markUsed(int generation) {
    int old = myGeneration;
    // The generation only rises: a call from an older load never moves it back.
    if (generation > old) myGeneration = generation;
    return old;
  }

  /** Whether the value was present before it became outdated (an absent placeholder was never calculated). */
  public boolean isPresent() {
    return true;
  }

  /** The sequence at which the value was invalidated, or 0 if it is not outdated by invalidation. */
  int getInvalidationSequence() {
    return 0;
  }

  /** The same value, known to be up to date at the given sequences, expiring at the given moment (0: never). */
  @NotNull
  public CachedValue<T> revalidate(int sequence, int itemsSequence, long expirationNanos) {
    // Keeps the value sequence, so readers see no change, and the generation; any outdated state
    // is dropped.
    return expirationNanos == 0
      ? new Calculated<>(myValue, myValueSequence, sequence, itemsSequence, myGeneration)
      : new Expiring<>(myValue, myValueSequence, sequence, itemsSequence, expirationNanos, myGeneration);
  }

  /** An outdated copy of this value, invalidated at the given sequence. */
  @NotNull
  public CachedValue<T> outdate(int sequence) {
    // Max keeps the later invalidation: a copy invalidated at 7 and outdated again at 5 stays at
    // 7. Presence is carried over, so an absent placeholder stays absent.
    return new Outdated<>(myValue, myValueSequence, myValidationSequence, myItemsValidationSequence,
      Math.max(sequence, getInvalidationSequence()), myGeneration, isPresent());
  }

  /**
   * This (newly calculated) value as stored in place of the previous one: a value equal to the
   * previous keeps its value sequence, so readers see no change; a value validated before the
   * previous one was invalidated stays outdated.
   */
  @NotNull
  public CachedValue<T> supersede(CachedValue<T> previous) {
    if (previous == null) return this;
    // An absent placeholder holds an undefined value with value sequence 0, which must not be kept
    // even if the new value is also undefined.
    int valueSequence = previous.isPresent() && previous.myValue.equals(myValue) ? previous.myValueSequence : myValueSequence;
    // A use by a newer load while this value was being calculated is not lost.
    int generation = Math.max(myGeneration, previous.myGeneration);
    // Example: previous invalidated at 12, this value validated at 10, so it is stored outdated as
    // of 12 but present.
    if (previous.getInvalidationSequence() > myValidationSequence) {
      return new Outdated<>(myValue, valueSequence, myValidationSequence, myItemsValidationSequence,
        previous.getInvalidationSequence(), generation, true);
    }
    // Nothing changes, so the same instance is stored.
    if (valueSequence == myValueSequence && generation == myGeneration) return this;
    // An expiring value stays expiring at the same moment.
    long expiration = getExpirationNanos();
    return expiration == 0
      ? new Calculated<>(myValue, valueSequence, myValidationSequence, myItemsValidationSequence, generation)
      : new Expiring<>(myValue, valueSequence, myValidationSequence, myItemsValidationSequence, expiration, generation);
  }

  @Override
  public String toString() {
    return myValue + "@" + myValueSequence + "/" + myValidationSequence + "/" + myItemsValidationSequence + (isOutdated() ? ",outdated" : "");
  }

  private static class Calculated<T> extends CachedValue<T> {
    Calculated(AttributeValue<T> value, int valueSequence, int validationSequence, int itemsValidationSequence, int generation) {
      super(value, valueSequence, validationSequence, itemsValidationSequence, generation);
    }

    @Override
    public boolean isOutdated() {
      return false;
    }
  }

  /**
   * Up to date until the expiration moment, then outdated without any invalidation.
   */
  private static final class Expiring<T> extends Calculated<T> {
    private final long myExpirationNanos;

    Expiring(AttributeValue<T> value, int valueSequence, int validationSequence, int itemsValidationSequence,
      long expirationNanos, int generation)
    {
      super(value, valueSequence, validationSequence, itemsValidationSequence, generation);
      myExpirationNanos = expirationNanos;
    }

    @Override
    public long getExpirationNanos() {
      return myExpirationNanos;
    }

    @Override
    public boolean isOutdated() {
      // compared by subtraction, which stays right when nanoTime values wrap
      return System.nanoTime() - myExpirationNanos >= 0;
    }
  }

  /**
   * Keeps the old value readable; isPresent tells a once-calculated value from a placeholder.
   */
  private static final class Outdated<T> extends CachedValue<T> {
    private final int myInvalidationSequence;
    private final boolean myPresent;

    Outdated(AttributeValue<T> value, int valueSequence, int validationSequence, int itemsValidationSequence,
      int invalidationSequence, int generation, boolean present)
    {
      super(value, valueSequence, validationSequence, itemsValidationSequence, generation);
      myInvalidationSequence = invalidationSequence;
      myPresent = present;
    }

    @Override
    public boolean isOutdated() {
      return true;
    }

    @Override
    public boolean isPresent() {
      return myPresent;
    }

    @Override
    int getInvalidationSequence() {
      return myInvalidationSequence;
    }
  }
}
