/*
 * Runs a live check at startup that updating an issue makes Jira publish IndexEvent before
 * IssueRelatedEvent, but only when a system property names an issue. It registers itself as a
 * listener, changes the issue description, unregisters, and then restores the original
 * description. It then compares the classes of the recorded events with the expected order and
 * throws an AssertionError if they do not match. The two @EventListener methods are the only
 * writers to the shared event list.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueRelatedEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexEvent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueEventsOrderChecker extends LifecycleAwareComponent {
  private static final Logger log = LoggerFactory.getLogger(IssueEventsOrderChecker.class);

  private static final Class[] EXPECTED_EVENTS_ORDER = new Class[] {
      IndexEvent.class, IssueRelatedEvent.class
  };

  private final EventPublisher myPublisher;
  private final IssueManager myIssueManager;
  /**
   * Holds every event received while registered, in arrival order. It is read only after
   * unregistering, to derive the actual class sequence.
   */
  private final List<Object> myActualEvents = Collections.synchronizedList(new ArrayList<>());

  public IssueEventsOrderChecker(EventPublisher publisher, IssueManager issueManager) {
    myPublisher = publisher;
    myIssueManager = issueManager;
  }

  @Override
  protected void startComponent() throws Exception {
    String issueKey = getIssueKey();
    // With no issue key configured, the check is skipped and the component never registers as a
    // listener.
    if (StringUtils.isEmpty(issueKey)) return;
    String userName = getUserName();

    log.warn("===============");
    log.warn("Issue key: {}", issueKey);
    log.warn("User name: {}", userName);
    log.warn("===============");

    // Registering before the first update captures the events that update fires. Unregistering
    // before the restore keeps the second update's events out of the recording.
    myPublisher.register(this);

    // publish event
    ApplicationUser user = StructureUtil.getApplicationUserByName(userName);
    MutableIssue i = myIssueManager.getIssueObject(issueKey);
    String desc = i.getDescription();
    i.setDescription("TEST-TEST");
    myIssueManager.updateIssue(user, i, EventDispatchOption.ISSUE_UPDATED, false);

    myPublisher.unregister(this);

    // publish event to return issue state into the original state
    i.setDescription(desc);
    myIssueManager.updateIssue(user, i, EventDispatchOption.ISSUE_UPDATED, false);

    // check
    Class[] actualEventsOrder = toClassesArray(myActualEvents);
    if (!checkOrder(EXPECTED_EVENTS_ORDER, actualEventsOrder)) {
      throw new AssertionError("Expected order " + Arrays.toString(EXPECTED_EVENTS_ORDER) +
              " but was " + Arrays.toString(actualEventsOrder));
    }
    log.warn("Done.");
  }

  private static String getIssueKey() {
    return System.getProperty("structure.event.issueEventsOrderChecker.issue");
  }

  private static String getUserName() {
    // Falls back to the user name "admin" when the property is absent.
    return System.getProperty("structure.event.issueEventsOrderChecker.user", "admin");
  }

  @EventListener
  public void onIssueReindex(IndexEvent event) {
    register(event);
  }

  @EventListener
  public void onIssueRelated(IssueRelatedEvent event) {
    register(event);
  }

  private void register(Object event) {
    myActualEvents.add(event);
  }

  private static Class[] toClassesArray(List<Object> objects) {
    return objects.stream().map(Object::getClass).toArray(Class[]::new);
  }

  /**
   * Skips actual entries until one matches expected[0], then consumes runs of matches and moves to
   * the next expected class at the first mismatch. Success needs the loop to end on the last
   * expected class with at least one match per expected class. Trace [IssueRelated, Index,
   * IssueRelated]: the first entry is skipped, Index matches (found 1), the IssueRelated mismatch
   * advances expectedMatched to 1, and IssueRelated matches (found 2), so the result is true.
   * [Index, IssueRelated, Index] pushes expectedMatched to 2 and returns false.
   */
  private boolean checkOrder(Class[] expected, Class[] actual) {
    int expectedMatched = 0;
    int actualIndex = 0;
    int found = 0;
    boolean startFound = false;
    while (expectedMatched < expected.length && actualIndex < actual.length) {
      // isAssignableFrom lets subclasses of the expected event types count as matches.
      boolean instanceOf = expected[expectedMatched].isAssignableFrom(actual[actualIndex]);
      log.warn("compare {} with {}: {}", expected[expectedMatched].getSimpleName(), actual[actualIndex].getSimpleName(),
              instanceOf);
      if (instanceOf) {
        actualIndex++;
        found++;
        startFound = true;
      } else {
        if (startFound) {
          expectedMatched++;
        } else {
          actualIndex++;
        }
      }
    }
    return expectedMatched == expected.length - 1 && found >= expected.length;
  }
}
