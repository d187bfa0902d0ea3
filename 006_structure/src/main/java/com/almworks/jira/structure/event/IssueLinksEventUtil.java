/*
 * Converts a Jira issue-link created or deleted event into a LinkChangeEvent. The event's class
 * name picks the change type from a fixed table, and a getIssueLink method looked up reflectively
 * supplies the link. Any event with an unlisted class, a getter that is missing or fails, a null
 * link, or a missing endpoint id yields null instead of an exception.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.util.collect.MapBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueLinksEventUtil {
  // link events are matched by class name and read through reflection

  private static final Logger log = LoggerFactory.getLogger(IssueLinksEventUtil.class);

  /**
   * Maps fully qualified event class names to change types. Events of any other class produce no
   * LinkChangeEvent.
   */
  private static final Map<String, JiraChangeType> EVENTS =
    MapBuilder.build("com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent", JiraChangeType.LINK_CREATED,
      "com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent", JiraChangeType.LINK_DELETED);

  /**
   * Keyed by class name. An empty Optional records that the class has no public getIssueLink, so
   * the failed lookup is not repeated. The concurrent map lets threads share the cache.
   */
  private static final Map<String, Optional<Method>> methodsCache = new ConcurrentHashMap<>();

  /**
   * Precondition: the event's class is listed in EVENTS, which is checked only when assertions are
   * enabled. Returns null if the getter is absent or its call fails, including when the getter
   * returns something other than an IssueLink.
   */
  private static IssueLink getLink(Object issueLinkEvent) {
    assert EVENTS.containsKey(issueLinkEvent.getClass().getName()) : issueLinkEvent.getClass().getName();
    Class<?> eventClass = issueLinkEvent.getClass();
    // the getter lookup result is cached per event class
    Optional<Method> getIssueLink = methodsCache.computeIfAbsent(eventClass.getName(), key -> {
      try {
        // getMethod finds public methods, including inherited ones, and throws rather than
        // returning null when none matches.
        return Optional.ofNullable(eventClass.getMethod("getIssueLink"));
      } catch (NoSuchMethodException e) {
        log.debug("Unable to get issue link from link event", e);
        return Optional.empty();
      }
    });
    try {
      // The cast throws ClassCastException for a non-IssueLink result, which is caught below. A
      // null result passes through unchanged.
      return getIssueLink.isPresent() ? (IssueLink) getIssueLink.get().invoke(issueLinkEvent) : null;
    } catch (IllegalAccessException | InvocationTargetException | ClassCastException | LinkageError e) {
      log.debug("Unable to get issue link from link event", e);
    }
    return null;
  }

  @Nullable
  public static LinkChangeEvent getLinkChangeEvent(@NotNull Object event) {
    JiraChangeType changeType = EVENTS.get(event.getClass().getName());
    if (changeType == null) {
      return null;
    }
    IssueLink issueLink = getLink(event);
    if (issueLink == null) {
      return null;
    }
    Long sourceId = issueLink.getSourceId();
    if (sourceId == null) {
      return null;
    }
    Long destinationId = issueLink.getDestinationId();
    if (destinationId == null) {
      return null;
    }
    return new LinkChangeEvent(changeType, issueLink.getLinkTypeId(), sourceId, destinationId);
  }
}
