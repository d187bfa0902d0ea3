/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue;

public interface IssueService {
    UpdateValidationResult validateUpdate(com.atlassian.jira.user.ApplicationUser user, Long issueId, com.atlassian.jira.issue.IssueInputParameters issueInputParameters);
    IssueResult update(com.atlassian.jira.user.ApplicationUser user, UpdateValidationResult updateValidationResult);
    com.atlassian.jira.issue.IssueInputParameters newIssueInputParameters();
    com.atlassian.jira.issue.IssueInputParameters newIssueInputParameters(java.util.Map<String, String[]> actionParameters);
    interface UpdateValidationResult extends com.atlassian.jira.bc.ServiceResult {
        com.atlassian.jira.issue.MutableIssue getIssue();
        /** The validated field values, by field id. */
        java.util.Map<String, Object> getFieldValuesHolder();
    }
    interface IssueResult extends com.atlassian.jira.bc.ServiceResult {
        com.atlassian.jira.issue.MutableIssue getIssue();
    }

    /** The outcome of validating a change of an issue: the issue as changed, the errors and the field values read. */
    class IssueValidationResult extends com.atlassian.jira.bc.ServiceResultImpl {
    private final com.atlassian.jira.issue.MutableIssue myIssue;
    private final java.util.Map<String, Object> myFieldValuesHolder;

    public IssueValidationResult(com.atlassian.jira.issue.MutableIssue issue, com.atlassian.jira.util.ErrorCollection errors, java.util.Map<String, Object> fieldValuesHolder) {
        super(errors);
        myIssue = issue;
        myFieldValuesHolder = fieldValuesHolder;
    }

    public com.atlassian.jira.issue.MutableIssue getIssue() { return myIssue; }
    public java.util.Map<String, Object> getFieldValuesHolder() { return myFieldValuesHolder; }
    }

    class CreateValidationResult extends IssueValidationResult {
    public CreateValidationResult(com.atlassian.jira.issue.MutableIssue issue, com.atlassian.jira.util.ErrorCollection errors, java.util.Map<String, Object> fieldValuesHolder) {
        super(issue, errors, fieldValuesHolder);
    }
    }

    class TransitionValidationResult extends IssueValidationResult {
    private final java.util.Map<String, Object> myAdditionalInputs;
    private final int myActionId;

    public TransitionValidationResult(com.atlassian.jira.issue.MutableIssue issue, com.atlassian.jira.util.ErrorCollection errors, java.util.Map<String, Object> fieldValuesHolder, java.util.Map<String, Object> additionalInputs, int actionId) {
        super(issue, errors, fieldValuesHolder);
        myAdditionalInputs = additionalInputs;
        myActionId = actionId;
    }

    public java.util.Map<String, Object> getAdditionInputs() { return myAdditionalInputs; }
    public int getActionId() { return myActionId; }
    }

    class AssignValidationResult extends IssueValidationResult {
    private final String myAssigneeId;

    public AssignValidationResult(com.atlassian.jira.issue.MutableIssue issue, com.atlassian.jira.util.ErrorCollection errors, String assigneeId) {
        super(issue, errors, null);
        myAssigneeId = assigneeId;
    }

    public String getAssigneeId() { return myAssigneeId; }
    }

    class DeleteValidationResult extends IssueValidationResult {
    public DeleteValidationResult(com.atlassian.jira.issue.MutableIssue issue, com.atlassian.jira.util.ErrorCollection errors) {
        super(issue, errors, null);
    }
    }

    default IssueResult getIssue(com.atlassian.jira.user.ApplicationUser user, Long issueId) {
    return null;
    }

    /**
     * Every validate and action default here gives null; Jira always returns a result object
     * carrying its errors.
     */
    default CreateValidationResult validateCreate(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.issue.IssueInputParameters issueInputParameters) {
    return null;
    }

    default CreateValidationResult validateSubTaskCreate(com.atlassian.jira.user.ApplicationUser user, Long parentId, com.atlassian.jira.issue.IssueInputParameters issueInputParameters) {
    return null;
    }

    default IssueResult create(com.atlassian.jira.user.ApplicationUser user, CreateValidationResult createValidationResult) {
    return null;
    }

    default TransitionValidationResult validateTransition(com.atlassian.jira.user.ApplicationUser user, Long issueId, int actionId, com.atlassian.jira.issue.IssueInputParameters issueInputParameters) {
    return null;
    }

    default IssueResult transition(com.atlassian.jira.user.ApplicationUser user, TransitionValidationResult transitionResult) {
    return null;
    }

    default AssignValidationResult validateAssign(com.atlassian.jira.user.ApplicationUser user, Long issueId, String assignee) {
    return null;
    }

    default IssueResult assign(com.atlassian.jira.user.ApplicationUser user, AssignValidationResult assignResult) {
    return null;
    }

    default DeleteValidationResult validateDelete(com.atlassian.jira.user.ApplicationUser user, Long issueId) {
    return null;
    }

    default com.atlassian.jira.util.ErrorCollection delete(com.atlassian.jira.user.ApplicationUser user, DeleteValidationResult deleteValidationResult) {
    return null;
    }

    /**
     * This stub ignores the event option and sendMail and does a plain update; Jira dispatches
     * events and sends mail as they say.
     */
    default IssueResult update(com.atlassian.jira.user.ApplicationUser user, UpdateValidationResult updateValidationResult, com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption, boolean sendMail) {
    return update(user, updateValidationResult);
    }
}
