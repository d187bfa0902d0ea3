/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

/** Messages in the order they were added. */
public class ListOrderedMessageSetImpl extends MessageSetImpl {
}
