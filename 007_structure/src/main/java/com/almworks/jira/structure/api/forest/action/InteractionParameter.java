package com.almworks.jira.structure.api.forest.action;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A question to the user that an action needs answered: the action is repeated with the chosen value
 * under {@link #getParameterId()} in its parameters.
 */
public class InteractionParameter {
  private final long myRowId;
  @NotNull
  private final String myParameterId;
  @Nullable
  private final String myMessage;
  @NotNull
  private final List<InteractionParameterValue> myValues;

  public InteractionParameter(long rowId, @NotNull String parameterId, @Nullable String message, @Nullable List<InteractionParameterValue> values) {
    myRowId = rowId;
    myParameterId = parameterId;
    myMessage = message;
    // A null list becomes an empty one; a given list is wrapped read-only but not copied, so
    // caller changes show through.
    myValues = values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
  }

  public long getRowId() {
    return myRowId;
  }

  @NotNull
  public String getParameterId() {
    return myParameterId;
  }

  @Nullable
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public List<InteractionParameterValue> getValues() {
    return myValues;
  }

  @Override
  public String toString() {
    // Printed as id@row then the values, e.g. "p@5[...]".
    return myParameterId + "@" + myRowId + myValues;
  }
}
