/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface IssueInputParameters {
    IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean onlyValuesFromParameters);

    /** Whether fields without a parameter keep their values (the values given are not the only ones). */
    default IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain) {
    return setRetainExistingValuesWhenParameterNotProvided(retain, false);
    }
    IssueInputParameters setSkipScreenCheck(boolean skip);
    java.util.Map<String, String[]> getActionParameters();
    IssueInputParameters addCustomFieldValue(Long customFieldId, String... values);
    IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values);
    String[] getCustomFieldValue(Long customFieldId);
    String[] getCustomFieldValue(String fullCustomFieldKey);
    Long getProjectId();
    IssueInputParameters setProjectId(Long projectId);
    String getIssueTypeId();
    IssueInputParameters setIssueTypeId(String issueTypeId);
    String getSummary();
    IssueInputParameters setSummary(String summary);
    String getReporterId();
    IssueInputParameters setReporterId(String reporterId);
    String getAssigneeId();
    IssueInputParameters setAssigneeId(String assigneeId);
    Long[] getAffectedVersionIds();
    IssueInputParameters setAffectedVersionIds(Long... ids);
    Long[] getFixVersionIds();
    IssueInputParameters setFixVersionIds(Long... ids);
    Long[] getComponentIds();
    IssueInputParameters setComponentIds(Long... ids);
    String getDueDate();
    IssueInputParameters setDueDate(String dueDate);
    String getEnvironment();
    IssueInputParameters setEnvironment(String environment);
    Long getOriginalEstimate();
    IssueInputParameters setOriginalEstimate(Long estimate);
    Long getRemainingEstimate();
    IssueInputParameters setRemainingEstimate(Long estimate);
    /** An estimate as duration text ("1w 2d 3h 4m", read as the host's durations in English); the Long form is in minutes. */
    default IssueInputParameters setOriginalEstimate(String estimate) {
        return setOriginalEstimate(minutes(estimate));
    }
    default IssueInputParameters setRemainingEstimate(String estimate) {
        return setRemainingEstimate(minutes(estimate));
    }
    private static Long minutes(String duration) {
        if (duration == null || duration.trim().isEmpty()) return null;
        try {
            Long seconds = com.atlassian.jira.component.ComponentAccessor.getComponent(com.atlassian.jira.util.JiraDurationUtils.class)
                .parseDuration(duration, java.util.Locale.US);
            return seconds == null ? null : seconds / 60;
        } catch (com.atlassian.core.util.InvalidDurationException e) {
            throw new IllegalArgumentException(e);
        }
    }
    Long getTimeSpent();
    IssueInputParameters setTimeSpent(Long timeSpent);
    String getPriorityId();
    IssueInputParameters setPriorityId(String priorityId);
    String getResolutionDate();
    IssueInputParameters setResolutionDate(String resolutionDate);
    String getResolutionId();
    IssueInputParameters setResolutionId(String resolutionId);
    String getStatusId();
    IssueInputParameters setStatusId(String statusId);
    String getCommentValue();
    IssueInputParameters setComment(String comment);

    /**
     * This and the three setters below drop their argument unless an implementation overrides
     * them; the host's parameters record the defaults flag, description, estimates and security
     * level.
     */
    default IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaultValuesWhenParameterNotProvided) {
    return this;
    }

    default IssueInputParameters setDescription(String description) {
    return this;
    }

    default IssueInputParameters setOriginalAndRemainingEstimate(String originalEstimate, String remainingEstimate) {
    return this;
    }

    default IssueInputParameters setSecurityLevelId(Long securityLevelId) {
    return this;
    }
}
