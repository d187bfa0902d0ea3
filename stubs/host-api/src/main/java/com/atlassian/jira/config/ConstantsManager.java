/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;

public interface ConstantsManager {
  IssueType getIssueTypeObject(String id);
  Status getStatusObject(String id);
  com.atlassian.jira.issue.resolution.Resolution getResolution(String id);
  com.atlassian.jira.issue.priority.Priority getPriorityObject(String id);
  java.util.Collection<IssueType> getSubTaskIssueTypeObjects();
    java.util.List<String> expandIssueTypeIds(java.util.Collection<String> issueTypeIds);
    java.util.Collection<com.atlassian.jira.issue.issuetype.IssueType> getRegularIssueTypeObjects();
    com.atlassian.jira.issue.resolution.Resolution getResolutionObject(String id);
    java.util.Collection<com.atlassian.jira.issue.resolution.Resolution> getResolutionObjects();
    java.util.Collection<com.atlassian.jira.issue.resolution.Resolution> getResolutions();
    com.atlassian.jira.issue.status.Status getStatus(String id);
    java.util.Collection<com.atlassian.jira.issue.status.Status> getStatuses();
    default IssueType getIssueType(String id) {
        return getIssueTypeObject(id);
    }

    /** The kinds of issue constants. */
    enum CONSTANT_TYPE {
    PRIORITY("Priority"), STATUS("Status"), RESOLUTION("Resolution"), ISSUE_TYPE("IssueType");

    private final String myType;

    CONSTANT_TYPE(String type) {
        myType = type;
    }

    public String getType() {
        return myType;
    }
    }

    /**
     * Always false here; Jira checks the named constant.
     */
    default boolean constantExists(String constantType, String name) {
    return false;
    }

    /** The ids of all issue types, regular and sub-task. */
    default java.util.List<String> getAllIssueTypeIds() {
        java.util.List<String> r = new java.util.ArrayList<>();
        for (IssueType t : getRegularIssueTypeObjects()) r.add(t.getId());
        for (IssueType t : getSubTaskIssueTypeObjects()) r.add(t.getId());
        return r;
    }

    /**
     * Null here; Jira gives all issue types.
     */
    default java.util.Collection<IssueType> getAllIssueTypeObjects() {
    return null;
    }

    /** The constants of a type ("status", "priority", "resolution", "issuetype"; case ignored). */
    default java.util.Collection<com.atlassian.jira.issue.IssueConstant> getConstantObjects(String constantType) {
        java.util.List<com.atlassian.jira.issue.IssueConstant> r = new java.util.ArrayList<>();
        String type = constantType == null ? "" : constantType.toLowerCase(java.util.Locale.ROOT);
        if (type.equals("status")) r.addAll(getStatuses());
        else if (type.equals("resolution")) r.addAll(getResolutions());
        else if (type.equals("priority") && getPriorities() != null) r.addAll(getPriorities());
        else if (type.equals("issuetype")) { r.addAll(getRegularIssueTypeObjects()); r.addAll(getSubTaskIssueTypeObjects()); }
        return r;
    }

    default com.atlassian.jira.issue.IssueConstant getConstantObject(String constantType, String id) {
    return null;
    }

    /**
     * Null here, unlike Jira, so getConstantObjects finds no priorities and getPriorityObjects
     * gives null.
     */
    default java.util.Collection<com.atlassian.jira.issue.priority.Priority> getPriorities() {
    return null;
    }

    default java.util.Collection<com.atlassian.jira.issue.priority.Priority> getPriorityObjects() {
    return getPriorities();
    }

    default java.util.Collection<Status> getStatusObjects() {
    return getStatuses();
    }
}
