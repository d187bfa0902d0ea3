package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ItemSet;
import com.almworks.jira.structure.api2g.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   Represents value to be stored in the attribute of a row.
 * </p>
 *
 * <p>
 *   The value may be undefined,
 *   defined ({@link #isDefined()})
 *   or error ({@link #isError()}).
 * </p>
 */
public final class AttributeValue<T> {
  /**
   * The factories produce only three states: defined (the value may be null), undefined, and
   * error. Defined and error are never both true, and undefined and error values always hold a
   * null value.
   */
  private final T myValue;
  private final boolean myDefined;
  private final boolean myError;
  private final ItemSet myAdditionalDataTrail;
  private final Object myLoaderData;

  private AttributeValue(T value, boolean defined, boolean error, ItemSet additionalDataTrail, Object loaderData) {
    myValue = value;
    myDefined = defined;
    myError = error;
    myAdditionalDataTrail = additionalDataTrail;
    myLoaderData = loaderData;
  }

  /**
   * Constructor for an attribute value that was produced as result of a chain of calculations.
   *
   * @param value the new attribute value
   * @param dependentResult value of the dependent attribute
   * @param <T> type of the resulting attribute
   * @return attribute value
   */
  public static <T> AttributeValue<T> derived(T value, AttributeValue<?> dependentResult) {
    // Keeps the dependency's trail so the items that fed the chain stay recorded. Loader data is
    // not carried over, and a null dependentResult throws NullPointerException.
    return new AttributeValue<T>(value, true, false, dependentResult.getAdditionalDataTrail(), null);
  }

  public static <T> AttributeValue<T> of(@Nullable T value) {
    // A null value still counts as defined; only undefined() and error() mark a missing value.
    return new AttributeValue<T>(value, true, false, null, null);
  }

  public static <T> AttributeValue<T> undefined() {
    return new AttributeValue<T>(null, false, false, null, null);
  }

  /**
   * Returns a new value and leaves this one as it was. It appends to an existing trail using the
   * set returned by add, unlike withTrail(ItemSet).
   */
  public AttributeValue<T> withTrail(ItemIdentity trailItem) {
    ItemSet trail = myAdditionalDataTrail;
    if (trail == null)
      trail = ItemSet.of(trailItem);
    else
      trail = trail.add(trailItem);
    return new AttributeValue<T>(myValue, myDefined, myError, trail, myLoaderData);
  }

  /**
   * Throws instead of merging when a trail is already present, so this only suits values that have
   * no trail yet.
   */
  public AttributeValue<T> withTrail(ItemSet trail) {
    if (myAdditionalDataTrail != null)
      throw new IllegalStateException("trail already set");
    return new AttributeValue<T>(myValue, myDefined, myError, trail, myLoaderData);
  }

  public AttributeValue<T> withData(Object loaderData) {
    return new AttributeValue<T>(myValue, myDefined, myError, myAdditionalDataTrail, loaderData);
  }

  /**
   * Returns the value of this attribute value, or {@code null} if it is not defined or if it is an error.
   *
   * @return value
   */
  public T getValue() {
    return myValue;
  }

  /**
   * Checks if this attribute value is defined or not.
   *
   * @return true if it is defined
   */
  public boolean isDefined() {
    return myDefined;
  }

  /**
   * Checks if this attribute value represents an error.
   *
   * @return true for an error
   */
  public boolean isError() {
    return myError;
  }

  /**
   * Returns null when no data was attached or the data is of another class. For example, asking
   * for Integer when a String was attached gives null.
   */
  public <D> D getLoaderData(Class<D> valueClass) {
    return valueClass.isInstance(myLoaderData) ? valueClass.cast(myLoaderData) : null;
  }

  /**
   * A value without a trail reports ItemSet.EMPTY rather than null.
   */
  @NotNull
  public ItemSet getAdditionalDataTrail() {
    return myAdditionalDataTrail == null ? ItemSet.EMPTY : myAdditionalDataTrail;
  }

  @SuppressWarnings("unchecked")
  public <X> AttributeValue<X> cast(AttributeSpec<X> spec) {
    // Null passes for any spec. With assertions enabled a mismatching value throws AssertionError;
    // without them the method returns null.
    if (myValue == null || spec.getFormat().getValueClass().isInstance(myValue)) {
      return (AttributeValue<X>) this;
    } else {
      assert false : String.valueOf(this) + " " + spec;
      return null;
    }
  }

  /**
   * Constructs attribute value that represents an error.
   *
   * @param <T> type of the attribute
   * @return error value for the attribute type
   */
  public static <T> AttributeValue<T> error() {
    return new AttributeValue<T>(null, false, true, null, null);
  }

  @Override
  public String toString() {
    // Error is tested first because error values are also not defined, so an error prints as "<!>"
    // and never as "<?>".
    if (myError)
      return "<!>";
    else if (!myDefined)
      return "<?>";
    else
      return String.valueOf(myValue);
  }
}
