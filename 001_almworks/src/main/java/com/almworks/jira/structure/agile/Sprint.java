/*
 * Holds one sprint of a board as an immutable value. Sprints order by state and then by their
 * sequence number.
 */
package com.almworks.jira.structure.agile;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Sprint implements Comparable<Sprint> {
  private final Long myRapidViewId;
  private final Long mySprintId;
  private final String myName;
  private final LocalDate myStartDate;
  private final LocalDate myEndDate;
  private final LocalDate myCompleteDate;
  private final State myState;
  private final Long mySequence;

  public Sprint(Long rapidViewId, Long sprintId, String name, LocalDate startDate, LocalDate endDate, LocalDate completeDate, State state, Long sequence) {
    myRapidViewId = rapidViewId;
    mySprintId = sprintId;
    myName = name;
    myStartDate = startDate;
    myEndDate = endDate;
    myCompleteDate = completeDate;
    myState = state;
    mySequence = sequence;
  }

  @Override
  public int compareTo(@NotNull Sprint o) {
    // Order follows the enum declaration, so ACTIVE sorts before FUTURE and FUTURE before CLOSED;
    // an ACTIVE sprint with sequence 5 comes before a FUTURE one with sequence 1; myState must be
    // non-null.
    int stateCmp = myState.compareTo(o.myState);
    if (stateCmp != 0) {
      return stateCmp;
    }
    // A null sequence is expected only when the other sprint's sequence is null too; if only the
    // other sequence is null, unboxing in Long.compare throws NullPointerException.
    if (mySequence == null) {
      assert o.mySequence == null;
      return 0;
    } else {
      return Long.compare(mySequence, o.mySequence);
    }
  }

  public boolean isClosed() {
    return myState == State.CLOSED;
  }

  @Override
  public String toString() {
    return "Sprint{" +
      "myRapidViewId=" + myRapidViewId +
      ", mySprintId=" + mySprintId +
      ", myName='" + myName + '\'' +
      ", myStartDate=" + myStartDate +
      ", myEndDate=" + myEndDate +
      ", myCompleteDate=" + myCompleteDate +
      ", myState=" + myState +
      ", mySequence=" + mySequence +
      '}';
  }

  public Long getSprintId() {
    return mySprintId;
  }

  @Nullable
  public Long getRapidViewId() {
    return myRapidViewId;
  }

  public String getName() {
    return myName;
  }

  public State getState() {
    return myState;
  }

  public Long getSequence() {
    return mySequence;
  }

  public LocalDate getStartDate() {
    return myStartDate;
  }

  public LocalDate getEndDate() {
    return myEndDate;
  }

  public LocalDate getCompleteDate() {
    return myCompleteDate;
  }

  public enum State {
    ACTIVE,
    FUTURE,
    CLOSED
  }
}
