package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.TrailItemSet;
import com.atlassian.annotations.PublicApi;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loaded attribute value of the older loader API: the value (null is a defined value), whether it is defined, and
 * the items beyond the row that it was computed from (its trail). The current API has
 * {@link com.almworks.jira.structure.api.attribute.AttributeValue}. Its members are added as callers come to need them.
 */
@PublicApi
@Immutable
public final class AttributeValue<T> {
  /**
   * One shared instance for every undefined value. It holds no value, so undefined() can hand it
   * out for any T.
   */
  private static final AttributeValue<?> UNDEFINED = new AttributeValue<Object>(null, false, null);

  private final T myValue;
  private final boolean myDefined;
  @Nullable private final TrailItemSet myAdditionalDataTrail;

  private AttributeValue(T value, boolean defined, @Nullable TrailItemSet additionalDataTrail) {
    myValue = value;
    myDefined = defined;
    myAdditionalDataTrail = additionalDataTrail;
  }

  @NotNull
  public static <T> AttributeValue<T> of(@Nullable T value) {
    // This is defined even when value is null, so of(null) differs from undefined().
    return new AttributeValue<T>(value, true, null);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T> AttributeValue<T> undefined() {
    // Always the same instance, whatever T is.
    return (AttributeValue<T>) UNDEFINED;
  }

  @NotNull
  public AttributeValue<T> withTrail(@Nullable TrailItemSet trail) {
    // Returns a new object and leaves this one as it was. A null trail reads back as NONE.
    return new AttributeValue<T>(myValue, myDefined, trail);
  }

  public T getValue() {
    return myValue;
  }

  public boolean isDefined() {
    return myDefined;
  }

  @NotNull
  public TrailItemSet getAdditionalDataTrail() {
    // Never null for callers: an absent trail is reported as the empty set.
    return myAdditionalDataTrail == null ? TrailItemSet.None.NONE : myAdditionalDataTrail;
  }

  @Override
  public String toString() {
    // An undefined value shows as <?>, and a defined null shows as "null".
    return myDefined ? String.valueOf(myValue) : "<?>";
  }
}
