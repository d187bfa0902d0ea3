package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * An issue link of the given type between two issues was created or deleted.
 */
public class LinkChangeEvent extends JiraChangeEvent {
  private final long myLinkTypeId;
  private final long mySourceId;
  private final long myDestinationId;

  public LinkChangeEvent(@NotNull JiraChangeType changeType, long linkTypeId, long sourceId, long destinationId) {
    super(changeType);
    myLinkTypeId = linkTypeId;
    mySourceId = sourceId;
    myDestinationId = destinationId;
  }

  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public long getSourceId() {
    return mySourceId;
  }

  public long getDestinationId() {
    return myDestinationId;
  }

  @NotNull
  @Override
  public LongList getAffectedIssuesSorted() {
    // A link from an issue to itself affects one issue; listing it twice would break the
    // no-repeats rule.
    if (mySourceId == myDestinationId) return LongArray.create(mySourceId);
    // Smaller id first, e.g. source 20 and destination 7 give [7, 20].
    return mySourceId < myDestinationId ? LongArray.create(mySourceId, myDestinationId) : LongArray.create(myDestinationId, mySourceId);
  }

  @Override
  public String toString() {
    return getChangeType() + "(" + mySourceId + " -" + myLinkTypeId + "-> " + myDestinationId + ")";
  }
}
