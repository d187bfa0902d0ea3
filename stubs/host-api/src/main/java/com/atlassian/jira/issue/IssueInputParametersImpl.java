/* Stand-in for the issue-tracker host's API (no registry serves it): the issue service's parameters, by the host's field names. */
package com.atlassian.jira.issue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of an edit by the host's parameter names (summary, priority, customfield_N...), as given. */
public class IssueInputParametersImpl implements IssueInputParameters {
    private final Map<String, String[]> parameters;
    private String statusId;

    public IssueInputParametersImpl() {
        this(new LinkedHashMap<>());
    }

    public IssueInputParametersImpl(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    private String get(String name) {
        String[] value = parameters.get(name);
        return value == null || value.length == 0 ? null : value[0];
    }

    private IssueInputParameters set(String name, Object... values) {
        if (values == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, Arrays.stream(values).map(v -> v == null ? null : String.valueOf(v)).toArray(String[]::new));
        }
        return this;
    }

    private Long getLong(String name) {
        String value = get(name);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private Long[] getLongs(String name) {
        String[] values = parameters.get(name);
        return values == null ? null : Arrays.stream(values).map(Long::valueOf).toArray(Long[]::new);
    }

    @Override
    public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean onlyValuesFromParameters) {
        // an edit changes only the fields given: the others keep their values
        return this;
    }

    @Override
    public IssueInputParameters setSkipScreenCheck(boolean skip) {
        // the seed has no edit screens to check against
        return this;
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return parameters;
    }

    @Override
    public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
        return set("customfield_" + customFieldId, (Object[]) values);
    }

    @Override
    public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values) {
        return set(fullCustomFieldKey, (Object[]) values);
    }

    @Override
    public String[] getCustomFieldValue(Long customFieldId) {
        return parameters.get("customfield_" + customFieldId);
    }

    @Override
    public String[] getCustomFieldValue(String fullCustomFieldKey) {
        return parameters.get(fullCustomFieldKey);
    }

    @Override
    public Long getProjectId() {
        return getLong("pid");
    }

    @Override
    public IssueInputParameters setProjectId(Long projectId) {
        return set("pid", projectId);
    }

    @Override
    public String getIssueTypeId() {
        return get("issuetype");
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return set("issuetype", issueTypeId);
    }

    @Override
    public String getSummary() {
        return get("summary");
    }

    @Override
    public IssueInputParameters setSummary(String summary) {
        return set("summary", summary);
    }

    @Override
    public IssueInputParameters setDescription(String description) {
        return set("description", description);
    }

    @Override
    public String getReporterId() {
        return get("reporter");
    }

    @Override
    public IssueInputParameters setReporterId(String reporterId) {
        return set("reporter", reporterId);
    }

    @Override
    public String getAssigneeId() {
        return get("assignee");
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeId) {
        return set("assignee", assigneeId);
    }

    @Override
    public Long[] getAffectedVersionIds() {
        return getLongs("versions");
    }

    @Override
    public IssueInputParameters setAffectedVersionIds(Long... ids) {
        return set("versions", (Object[]) ids);
    }

    @Override
    public Long[] getFixVersionIds() {
        return getLongs("fixVersions");
    }

    @Override
    public IssueInputParameters setFixVersionIds(Long... ids) {
        return set("fixVersions", (Object[]) ids);
    }

    @Override
    public Long[] getComponentIds() {
        return getLongs("components");
    }

    @Override
    public IssueInputParameters setComponentIds(Long... ids) {
        return set("components", (Object[]) ids);
    }

    @Override
    public String getDueDate() {
        return get("duedate");
    }

    @Override
    public IssueInputParameters setDueDate(String dueDate) {
        return set("duedate", dueDate);
    }

    @Override
    public String getEnvironment() {
        return get("environment");
    }

    @Override
    public IssueInputParameters setEnvironment(String environment) {
        return set("environment", environment);
    }

    @Override
    public Long getOriginalEstimate() {
        return getLong("timetracking_originalestimate");
    }

    @Override
    public IssueInputParameters setOriginalEstimate(Long estimate) {
        return set("timetracking_originalestimate", estimate);
    }

    @Override
    public Long getRemainingEstimate() {
        return getLong("timetracking_remainingestimate");
    }

    @Override
    public IssueInputParameters setRemainingEstimate(Long estimate) {
        return set("timetracking_remainingestimate", estimate);
    }

    @Override
    public Long getTimeSpent() {
        return getLong("worklog_timeLogged");
    }

    @Override
    public IssueInputParameters setTimeSpent(Long timeSpent) {
        return set("worklog_timeLogged", timeSpent);
    }

    @Override
    public String getPriorityId() {
        return get("priority");
    }

    @Override
    public IssueInputParameters setPriorityId(String priorityId) {
        return set("priority", priorityId);
    }

    @Override
    public String getResolutionDate() {
        return get("resolutiondate");
    }

    @Override
    public IssueInputParameters setResolutionDate(String resolutionDate) {
        return set("resolutiondate", resolutionDate);
    }

    @Override
    public String getResolutionId() {
        return get("resolution");
    }

    @Override
    public IssueInputParameters setResolutionId(String resolutionId) {
        return set("resolution", resolutionId);
    }

    @Override
    public String getStatusId() {
        return statusId;
    }

    @Override
    public IssueInputParameters setStatusId(String statusId) {
        // a transition's target, not a field of the edit
        this.statusId = statusId;
        return this;
    }

    @Override
    public String getCommentValue() {
        return get("comment");
    }

    @Override
    public IssueInputParameters setComment(String comment) {
        return set("comment", comment);
    }
}
