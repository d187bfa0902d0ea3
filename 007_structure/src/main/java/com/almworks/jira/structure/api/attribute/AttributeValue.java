package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an attribute loader gives for a row or an item: a value, or that there is none (undefined), that the
 * calculation failed (error), that the row is absent, or that the item is not accessible to the user. It also
 * carries the items the value was read from besides the row's own (the trail), so that the value is
 * recalculated when they change, and optional data of the loader.
 */
public class AttributeValue<T> {
  /**
   * Only DEFINED carries a value; in every other state the value is null.
   */
  private enum State {
    DEFINED, UNDEFINED, ERROR, ABSENT, INACCESSIBLE
  }

  /**
   * Shared instances with no trail and no data; the unchecked casts in the factories hold because
   * their value is null.
   */
  private static final AttributeValue<?> UNDEFINED = new AttributeValue<>(null, State.UNDEFINED, null, null);
  private static final AttributeValue<?> ERROR = new AttributeValue<>(null, State.ERROR, null, null);
  private static final AttributeValue<?> ABSENT = new AttributeValue<>(null, State.ABSENT, null, null);
  private static final AttributeValue<?> INACCESSIBLE = new AttributeValue<>(null, State.INACCESSIBLE, null, null);

  @Nullable
  private final T myValue;
  @NotNull
  private final State myState;
  @Nullable
  private final Set<ItemIdentity> myTrail;
  @Nullable
  private final Object myLoaderData;

  private AttributeValue(@Nullable T value, @NotNull State state, @Nullable Set<ItemIdentity> trail, @Nullable Object loaderData) {
    myValue = value;
    myState = state;
    myTrail = trail;
    myLoaderData = loaderData;
  }

  /** A defined value; null gives {@link #undefined()}. */
  @NotNull
  public static <T> AttributeValue<T> of(@Nullable T value) {
    // Null gives the shared UNDEFINED; a DEFINED value never holds null.
    return value == null ? undefined() : new AttributeValue<>(value, State.DEFINED, null, null);
  }

  @NotNull
  public static <T> AttributeValue<T> ofNullable(@Nullable T value) {
    return of(value);
  }

  /** The value, with the trail of the value it was derived from. */
  @NotNull
  public static <T> AttributeValue<T> derived(@Nullable T value, @NotNull AttributeValue<?> source) {
    AttributeValue<T> r = of(value);
    // Takes the source's trail but neither its state nor its loader data: an error source with a
    // non-null value gives a defined value.
    return source.myTrail == null ? r : new AttributeValue<>(r.myValue, r.myState, source.myTrail, null);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> undefined() {
    return (AttributeValue<T>) UNDEFINED;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> error() {
    return (AttributeValue<T>) ERROR;
  }

  /** For rows that are not in the forest (or items that do not exist). */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> absent() {
    return (AttributeValue<T>) ABSENT;
  }

  /** For items that the user may not see. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeValue<T> inaccessible() {
    return (AttributeValue<T>) INACCESSIBLE;
  }

  @Nullable
  public T getValue() {
    return myValue;
  }

  public boolean isDefined() {
    return myState == State.DEFINED;
  }

  public boolean isUndefined() {
    return myState == State.UNDEFINED;
  }

  public boolean isError() {
    return myState == State.ERROR;
  }

  public boolean isAbsent() {
    return myState == State.ABSENT;
  }

  public boolean isInaccessible() {
    return myState == State.INACCESSIBLE;
  }

  /** The same value, recorded as also depending on the item. */
  @NotNull
  public AttributeValue<T> withTrail(@Nullable ItemIdentity trailItem) {
    // A null item or one already in the trail returns this unchanged; otherwise the trail is
    // copied, keeping its order, and this value is left as it was.
    if (trailItem == null || myTrail != null && myTrail.contains(trailItem)) return this;
    Set<ItemIdentity> trail = myTrail == null ? new LinkedHashSet<>() : new LinkedHashSet<>(myTrail);
    trail.add(trailItem);
    return new AttributeValue<>(myValue, myState, Collections.unmodifiableSet(trail), myLoaderData);
  }

  /** Items other than the row's own that the value was read from. */
  @NotNull
  public Set<ItemIdentity> getTrailItems() {
    // Never null.
    return myTrail == null ? Collections.emptySet() : myTrail;
  }

  /** The same value with data that the loader keeps with it (for example, for an aggregate's next step). */
  @NotNull
  public AttributeValue<T> withData(@Nullable Object loaderData) {
    // Replaces any earlier data; value, state and trail stay.
    return new AttributeValue<>(myValue, myState, myTrail, loaderData);
  }

  @Nullable
  public <D> D getLoaderData(@NotNull Class<D> dataClass) {
    // Null when there is no data or it is of another class; no exception is thrown.
    return dataClass.isInstance(myLoaderData) ? dataClass.cast(myLoaderData) : null;
  }

  /**
   * @return this value typed for the spec, if the value fits the spec's format (or there is no value); otherwise an error
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <X> AttributeValue<X> cast(@NotNull AttributeSpec<X> spec) {
    // Values in any state other than DEFINED have no value, so they pass under any spec; a defined
    // value of a class the format does not accept becomes the shared error, losing its trail and
    // data.
    if (myValue == null || spec.getFormat().getValueClass().isInstance(myValue)) return (AttributeValue<X>) this;
    return error();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeValue)) return false;
    AttributeValue<?> that = (AttributeValue<?>) o;
    // Trail and loader data take part in equality, so the same value with a different trail is not
    // equal.
    return myState == that.myState && java.util.Objects.equals(myValue, that.myValue)
      && java.util.Objects.equals(myTrail, that.myTrail) && java.util.Objects.equals(myLoaderData, that.myLoaderData);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(myState, myValue, myTrail, myLoaderData);
  }

  @Override
  public String toString() {
    switch (myState) {
      case DEFINED:
        return String.valueOf(myValue);
      case ERROR:
        return "<!>";
      case ABSENT:
        return "<absent>";
      case INACCESSIBLE:
        return "<inaccessible>";
      // UNDEFINED prints as "<?>".
      default:
        return "<?>";
    }
  }
}
