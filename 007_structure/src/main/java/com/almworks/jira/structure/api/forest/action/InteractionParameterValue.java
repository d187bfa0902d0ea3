package com.almworks.jira.structure.api.forest.action;

import org.jetbrains.annotations.Nullable;

/**
 * One of the answers a user may give to an {@link InteractionParameter}.
 */
public class InteractionParameterValue {
  @Nullable
  private final Object myValue;
  @Nullable
  private final String myIconHtml;
  @Nullable
  private final String myExplanation;
  private final boolean myPossible;

  public InteractionParameterValue(@Nullable Object value, @Nullable String iconHtml, @Nullable String explanation, boolean possible) {
    myValue = value;
    myIconHtml = iconHtml;
    myExplanation = explanation;
    myPossible = possible;
  }

  /** The value to put into the action's parameters when this answer is chosen. */
  @Nullable
  public Object getValue() {
    return myValue;
  }

  @Nullable
  public String getIconHtml() {
    return myIconHtml;
  }

  @Nullable
  public String getExplanation() {
    return myExplanation;
  }

  /** False if the answer is shown but cannot be chosen. */
  public boolean isPossible() {
    return myPossible;
  }

  @Override
  public String toString() {
    // Prints e.g. "x(impossible):reason"; a null value or explanation prints as "null".
    return myValue + (myPossible ? "" : "(impossible)") + ":" + myExplanation;
  }
}
