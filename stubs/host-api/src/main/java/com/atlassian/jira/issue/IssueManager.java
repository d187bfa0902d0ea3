/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface IssueManager {
  MutableIssue getIssueObject(Long id);
    org.ofbiz.core.entity.GenericValue getIssue(Long id);
    Issue updateIssue(com.atlassian.jira.user.ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest);

    /** The issue of a key that is the issue's current one. */
    default MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    /** Stores the issue's changes; the event option and the mail flag ride on the update request. */
    default Issue updateIssue(com.atlassian.jira.user.ApplicationUser user, MutableIssue issue,
            com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption, boolean sendMail) {
    return updateIssue(user, issue, UpdateIssueRequest.builder().eventDispatchOption(eventDispatchOption).sendMail(sendMail).build());
    }

    default MutableIssue getIssueObject(String key) {
    return getIssueByKeyIgnoreCase(key);
    }

    /**
     * Null for every key unless overridden, unlike the host, which looks the key up; both key
     * lookups above end here.
     */
    default MutableIssue getIssueByKeyIgnoreCase(String key) {
    return null;
    }

    default java.util.List<MutableIssue> getIssueObjects(java.util.Collection<Long> ids) {
    java.util.List<MutableIssue> result = new java.util.ArrayList<>();
    for (Long id : ids) {
        MutableIssue issue = getIssueObject(id);
        if (issue != null) result.add(issue);
    }
    return result;
    }

    default boolean isEditable(Issue issue, com.atlassian.jira.user.ApplicationUser user) {
    return false;
    }

    default boolean isEditable(Issue issue) {
    return false;
    }

    /** Deletes the issue; the event option says which event the host sends. */
    default void deleteIssue(com.atlassian.jira.user.ApplicationUser user, Issue issue,
            com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption, boolean sendMail) {
    }
}
