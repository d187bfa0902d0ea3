package com.almworks.cfd.service;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.time.Instant;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A story of the delivery scope or of the training history, with the moments it appeared, went
 * into work and was completed (each unknown as null); the epic is null for a story outside epics.
 */
public final class Story implements Task {
  private final ItemIdentity myId;
  private final String myFriendlyId;
  private final String myTeamId;
  private final ItemIdentity myEpicId;
  private final Instant myWhenAppeared;
  private final Instant myWhenWorkStarted;
  private final Instant myWhenCompleted;

  /**
   * equals dereferences the id, the friendly id and the team, so these must not be null. The epic
   * and the three moments may be null.
   */
  public Story(@NotNull ItemIdentity id, @NotNull String friendlyId, @NotNull String teamId, ItemIdentity epicId,
    Instant whenAppeared, Instant whenWorkStarted, Instant whenCompleted)
  {
    myId = id;
    myFriendlyId = friendlyId;
    myTeamId = teamId;
    myEpicId = epicId;
    myWhenAppeared = whenAppeared;
    myWhenWorkStarted = whenWorkStarted;
    myWhenCompleted = whenCompleted;
  }

  @NotNull
  @Override
  public ItemIdentity getId() {
    return myId;
  }

  @NotNull
  @Override
  public String getFriendlyId() {
    return myFriendlyId;
  }

  @NotNull
  @Override
  public String getTeamId() {
    return myTeamId;
  }

  public ItemIdentity getEpicId() {
    return myEpicId;
  }

  public Instant getWhenAppeared() {
    return myWhenAppeared;
  }

  public Instant getWhenWorkStarted() {
    return myWhenWorkStarted;
  }

  public Instant getWhenCompleted() {
    return myWhenCompleted;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Story)) return false;
    Story s = (Story) o;
    // All fields take part, so two stories with the same id but different moments are not equal.
    return myId.equals(s.myId) && myFriendlyId.equals(s.myFriendlyId) && myTeamId.equals(s.myTeamId)
      && Objects.equals(myEpicId, s.myEpicId) && Objects.equals(myWhenAppeared, s.myWhenAppeared)
      && Objects.equals(myWhenWorkStarted, s.myWhenWorkStarted) && Objects.equals(myWhenCompleted, s.myWhenCompleted);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, which keeps the two consistent.
    return Objects.hash(myId, myFriendlyId, myTeamId, myEpicId, myWhenAppeared, myWhenWorkStarted, myWhenCompleted);
  }

  @Override
  public String toString() {
    // For logs, the friendly id is shown instead of the full identity.
    return "Story(" + myFriendlyId + ", team " + myTeamId + ", epic " + myEpicId + ", appeared " + myWhenAppeared
      + ", started " + myWhenWorkStarted + ", completed " + myWhenCompleted + ")";
  }
}
