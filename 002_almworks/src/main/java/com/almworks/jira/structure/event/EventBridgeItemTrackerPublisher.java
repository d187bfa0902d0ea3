/*
 * Forwards issue changes reported through an IssueEventBridge into an ItemTracker, so each
 * affected issue is marked changed as an issue item. The anonymous listener is added to the bridge
 * when the component starts and removed when it stops. While it is registered, each received
 * event's sorted affected-issue ids are walked one by one and passed to recordIssue.
 */
package com.almworks.jira.structure.event;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import org.jetbrains.annotations.NotNull;

public class EventBridgeItemTrackerPublisher extends LifecycleAwareComponent {
  private final IssueEventBridge myEventBridge;
  private final ItemTracker myItemTracker;
  private final IssueListener myListener = new IssueListener() {
    @Override
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      if (event == null)
        return;
      // The iterable yields the iterator itself at each step, so value() reads the current issue
      // id.
      for (LongIterator it : event.getAffectedIssuesSorted())
        recordIssue(it.value());
    }
  };

  public EventBridgeItemTrackerPublisher(IssueEventBridge eventBridge, ItemTracker itemTracker) {
    myEventBridge = eventBridge;
    myItemTracker = itemTracker;
  }

  @Override
  protected void startComponent() {
    myEventBridge.addListener(myListener);
  }

  @Override
  protected void stopComponent() {
    myEventBridge.removeListener(myListener);
  }

  private void recordIssue(long issueId) {
    // The raw id is wrapped as an issue item identity, which is the form the tracker records.
    myItemTracker.recordChange(CoreIdentities.issue(issueId));
  }
}
