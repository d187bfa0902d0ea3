/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow;

public interface JiraWorkflow {
  String getName();

    /**
     * These defaults give an empty list, null or false for every workflow, unlike the host's
     * workflows, which answer from their descriptor.
     */
    default java.util.Collection<com.opensymphony.workflow.loader.ActionDescriptor> getActionsWithResult(com.opensymphony.workflow.loader.StepDescriptor step) {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<com.opensymphony.workflow.loader.ActionDescriptor> getAllActions() {
    return java.util.Collections.emptyList();
    }

    default com.opensymphony.workflow.loader.WorkflowDescriptor getDescriptor() {
    return null;
    }

    default com.atlassian.jira.issue.status.Status getLinkedStatusObject(com.opensymphony.workflow.loader.StepDescriptor step) {
    return null;
    }

    default java.util.List<com.atlassian.jira.issue.status.Status> getLinkedStatusObjects() {
    return java.util.Collections.emptyList();
    }

    default com.opensymphony.workflow.loader.StepDescriptor getLinkedStep(com.atlassian.jira.issue.status.Status status) {
    return null;
    }

    default com.opensymphony.workflow.loader.StepDescriptor getLinkedStep(org.ofbiz.core.entity.GenericValue status) {
    return null;
    }

    default java.util.Collection<com.opensymphony.workflow.loader.StepDescriptor> getStepsForTransition(com.opensymphony.workflow.loader.ActionDescriptor action) {
    return java.util.Collections.emptyList();
    }

    default boolean isInitialAction(com.opensymphony.workflow.loader.ActionDescriptor action) {
    return false;
    }
}
