/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.type;

/**
 * Which event an issue operation sends.
 */
public final class EventDispatchOption {
  public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption("issue_updated");

  private final String myName;

  private EventDispatchOption(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
