/*
 * An immutable LoadedValue stored by SubscriptionMatrix. It holds a value together with its
 * outdated flag, so putValues can compare both to decide whether a cell changed.
 */
package com.almworks.jira.structure.attribute.subscription;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;

import org.jetbrains.annotations.NotNull;

class SubscriptionMatrixCell<T> implements LoadedValue<T> {
  @NotNull private final AttributeValue<T> myValue;
  private final boolean myOutdated;

  SubscriptionMatrixCell(@NotNull AttributeValue<T> value, boolean outdated) {
    myValue = value;
    myOutdated = outdated;
  }

  @NotNull
  @Override
  public AttributeValue<T> getValue() {
    return myValue;
  }

  @Override
  public boolean isOutdated() {
    return myOutdated;
  }
}
