package com.almworks.jira.structure.api.sync;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.atlassian.crowd.embedded.api.User;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An event handled by structure synchronizers: either a structure change or a Jira change.
 */
public abstract class SyncEvent implements Comparable<SyncEvent> {
  /**
   * Shared across all event subclasses, so sequence numbers are unique and increasing within this
   * class loader, not across nodes or restarts.
   */
  private static final AtomicLong ourSequence = new AtomicLong();

  /**
   * Assigned at construction, so the order of creation, not of handling, decides the sequence.
   */
  private final long mySequence = ourSequence.incrementAndGet();

  private final long myTimestamp;

  private final User myUser;

  private final Long mySynchronizerId;

  /**
   * Private constructor keeps the hierarchy closed: only the nested Structure and Jira classes can
   * extend it.
   */
  private SyncEvent(User user, Long synchronizerId) {
    myTimestamp = System.currentTimeMillis();
    myUser = user;
    mySynchronizerId = synchronizerId;
  }

  /**
   * An event recorded at the given time, caused by the run of the given sync instance (null if
   * not caused by a synchronizer).
   */
  private SyncEvent(long timestamp, Long syncInstanceId) {
    myTimestamp = timestamp;
    myUser = null;
    mySynchronizerId = syncInstanceId;
  }

  /**
   * Monotonically increasing Sequence number
   */
  public long getSequence() {
    return mySequence;
  }

  /**
   * Timestamp (generated as now() when event is created)
   */
  public long getTimestamp() {
    return myTimestamp;
  }

  /**
   * The user that made the origin JIRA event. Can be null.
   */
  public User getUser() {
    return myUser;
  }

  /**
   * Synchronizer-specific id of a synchronized entity (e.g. structure)
   */
  public Long getSynchronizerId() {
    return mySynchronizerId;
  }

  /**
   * @return the sync instance whose run caused the event, or null
   */
  public Long getSyncInstanceId() {
    return mySynchronizerId;
  }

  /**
   * Orders events by the time they were recorded, then by sequence.
   */
  @Override
  public int compareTo(SyncEvent o) {
    int c = Long.compare(myTimestamp, o.myTimestamp);
    return c != 0 ? c : Long.compare(mySequence, o.mySequence);
  }

  /**
   * Appends "sequence,user" and then ":id" only when the synchronizer id is set; subclasses wrap
   * this in their own prefix.
   */
  protected StringBuilder toString(StringBuilder sb) {
    sb.append(mySequence).append(',').append(myUser);
    if (mySynchronizerId != null)
      sb.append(':').append(mySynchronizerId);
    return sb;
  }

  /**
   * Sorted list of ids of the issues affected by this event.
   */
  public abstract LongList getAffectedIssuesSorted();

  /**
   * This event is fired on structure changes.
   */
  public static final class Structure extends SyncEvent {
    private final StructureListener.StructureChanges myChanges;
    private final HistoryEntry myHistoryEntry;

    public Structure(User user, Long synchronizerId, StructureListener.StructureChanges changes) {
      super(user, synchronizerId);
      myChanges = changes;
      myHistoryEntry = null;
    }

    /**
     * A change of a structure's forest, as recorded in its history.
     */
    public Structure(HistoryEntry entry) {
      super(entry.getTimestamp(), entry.getSynchronizer());
      myChanges = null;
      myHistoryEntry = entry;
    }

    public HistoryEntry getHistoryEntry() {
      return myHistoryEntry;
    }

    public StructureListener.StructureChanges getChanges() {
      return myChanges;
    }

    @Override
    public LongList getAffectedIssuesSorted() {
      // Delegates to the changes object, so a null changes argument fails here rather than in the
      // constructor. A history entry names rows, not issues.
      if (myHistoryEntry != null) return LongList.EMPTY;
      return myChanges.getAffectedIssuesSorted();
    }

    @Override
    public String toString() {
      return toString(new StringBuilder("s(")).append(',').append(myHistoryEntry != null ? myHistoryEntry : myChanges).append(')').toString();
    }
  }

  /**
   * Jira event. Wrapper around {@link JiraChangeEvent}.
   * <b>getEvent()</b> is not null.
   */
  public static final class Jira extends SyncEvent {
    private final JiraChangeEvent myEvent;

    public Jira(User user, Long synchronizerId, JiraChangeEvent event) {
      super(user, synchronizerId);
      // Fails fast so getEvent() and getAffectedIssuesSorted() never see a null event.
      if (event == null)
        throw new NullPointerException();
      myEvent = event;
    }

    public Jira(long timestamp, Long syncInstanceId, JiraChangeEvent event) {
      super(timestamp, syncInstanceId);
      if (event == null)
        throw new NullPointerException();
      myEvent = event;
    }

    public JiraChangeEvent getEvent() {
      return myEvent;
    }

    @Override
    public LongList getAffectedIssuesSorted() {
      return myEvent.getAffectedIssuesSorted();
    }

    @Override
    public String toString() {
      return toString(new StringBuilder("j(")).append(',').append(myEvent).append(')').toString();
    }

  }
}
