package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.SyncEvent;

/**
 * A link of the chain of events that the synchronization job has drained; a sync instance remembers the last
 * node it has seen and reads the events after it on its next run.
 */
public class SyncEventNode<E extends SyncEvent> {
  public final E event;
  public SyncEventNode<E> next;

  /**
   * Created without a successor; next stays null until a later event is linked onto this node.
   */
  public SyncEventNode(E event) {
    this.event = event;
  }

  @Override
  public String toString() {
    return String.valueOf(event);
  }
}
