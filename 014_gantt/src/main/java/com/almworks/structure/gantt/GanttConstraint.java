package com.almworks.structure.gantt;

import java.time.LocalDateTime;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A bar's date constraint: its type and the date-time (in the bar's resource zone) it holds to.
 */
public class GanttConstraint {
  @NotNull
  private final ConstraintType myType;
  @NotNull
  private final LocalDateTime myDateTime;

  /**
   * Built by Jackson from the "type" and "dateTime" properties, the same names the getters write.
   */
  @JsonCreator
  public GanttConstraint(@JsonProperty("type") @NotNull ConstraintType type, @JsonProperty("dateTime") @NotNull LocalDateTime dateTime) {
    myType = type;
    myDateTime = dateTime;
  }

  @NotNull
  @JsonProperty("type")
  public ConstraintType getType() {
    return myType;
  }

  @NotNull
  @JsonProperty("dateTime")
  public LocalDateTime getDateTime() {
    return myDateTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GanttConstraint)) return false;
    GanttConstraint that = (GanttConstraint) o;
    // LocalDateTime carries no zone, so two constraints with the same type and wall-clock value
    // are equal.
    return myType == that.myType && myDateTime.equals(that.myDateTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType, myDateTime);
  }

  @Override
  public String toString() {
    return myType + " " + myDateTime;
  }
}
