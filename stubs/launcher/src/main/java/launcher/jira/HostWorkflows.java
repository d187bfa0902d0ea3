/* Stand-in for the issue-tracker host (no registry serves it): workflows of the seed, the projects' workflow schemes, issue type schemes and issue transitions. */
package launcher.jira;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The seed's workflows ({@code "workflows": [{"name", "steps": [{"id", "status", "actions": [{"id", "name", "step"}]}]}]},
 * a step standing for one status, an action leading to the step it names) and the projects' workflow schemes
 * ({@code "workflowSchemes": {"PROJECT-KEY": {"default": name, "issue type id": name}}}); every issue type belongs to
 * every project. A transition is valid when the action leaves the issue's current step (the step of its status) and the
 * user holds the project's TRANSITION_ISSUES permission; it sets the status of the step it leads to, and the resolution
 * given, if any. Editing an issue's fields through the service is refused.
 */
class HostWorkflows implements com.atlassian.jira.workflow.WorkflowManager, com.atlassian.jira.workflow.WorkflowSchemeManager,
        com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager, IssueService {
    private final HostData data;
    private final Map<String, Workflow> workflows = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> schemes = new HashMap<>();

    HostWorkflows(Path seed, HostData data) throws IOException {
        this.data = data;
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode w : root.path("workflows")) {
            Workflow workflow = new Workflow(w.path("name").asText());
            for (JsonNode s : w.path("steps")) {
                StepDescriptor step = new StepDescriptor();
                step.setId(s.path("id").asInt());
                step.setParent(workflow.descriptor);
                workflow.statuses.put(step.getId(), s.path("status").asText());
                for (JsonNode a : s.path("actions")) {
                    ActionDescriptor action = new ActionDescriptor(a.path("id").asInt(), a.path("name").asText());
                    ResultDescriptor result = new ResultDescriptor();
                    result.setStep(a.path("step").asInt());
                    action.setUnconditionalResult(result);
                    step.getActions().add(action);
                }
                workflow.descriptor.getSteps().add(step);
            }
            workflows.put(workflow.getName(), workflow);
        }
        root.path("workflowSchemes").fields().forEachRemaining(e -> {
            Map<String, String> scheme = new HashMap<>();
            e.getValue().fields().forEachRemaining(t -> scheme.put("default".equals(t.getKey()) ? null : t.getKey(), t.getValue().asText()));
            schemes.put(e.getKey(), scheme);
        });
    }

    // workflows and schemes

    @Override
    public JiraWorkflow getWorkflow(String name) {
        return workflows.get(name);
    }

    @Override
    public JiraWorkflow getWorkflow(com.atlassian.jira.issue.Issue issue) {
        Map<String, String> scheme = getWorkflowMap(issue.getProjectObject());
        String name = scheme.get(issue.getIssueTypeId());
        return workflows.get(name != null ? name : scheme.get(null));
    }

    @Override
    public Collection<JiraWorkflow> getActiveWorkflows() {
        return new ArrayList<>(workflows.values());
    }

    @Override
    public Map<String, String> getWorkflowMap(Project project) {
        Map<String, String> scheme = project == null ? null : schemes.get(project.getKey());
        return scheme == null ? Collections.emptyMap() : scheme;
    }

    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        return data.constants.getOrDefault("issueTypes", Collections.emptyMap()).values().stream()
                .map(IssueType.class::cast).collect(Collectors.toList());
    }

    @Override
    public Collection<IssueType> getNonSubTaskIssueTypesForProject(Project project) {
        return getIssueTypesForProject(project).stream().filter(t -> !t.isSubTask()).collect(Collectors.toList());
    }

    // transitions

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new InputParameters(new HashMap<>());
    }

    @Override
    public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
        return new InputParameters(new HashMap<>(actionParameters));
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        HostData.SeedIssue issue = null;
        for (HostData.SeedIssue i : data.issues.values()) {
            if (i.getId().equals(issueId)) issue = i;
        }
        Map<String, Object> values = new HashMap<>();
        if (issue == null || !data.hasPermission(new ProjectPermissionKey("BROWSE_PROJECTS"), issue.getProjectObject(), user)) {
            errors.addErrorMessage("The issue no longer exists.");
        } else if (!data.hasPermission(new ProjectPermissionKey("TRANSITION_ISSUES"), issue.getProjectObject(), user)) {
            errors.addErrorMessage("You do not have permission to transition this issue.");
        } else if (action(issue, actionId) == null) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
                    + ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
        } else if (parameters.getResolutionId() != null) {
            if (data.constants.getOrDefault("resolutions", Collections.emptyMap()).get(parameters.getResolutionId()) == null)
                errors.addError("resolution", "The resolution is not valid.");
            else values.put("resolution", parameters.getResolutionId());
        }
        return new TransitionValidationResult(issue, errors, values, new HashMap<>(), actionId);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult validation) {
        HostData.SeedIssue issue = (HostData.SeedIssue) validation.getIssue();
        if (validation.isValid()) {
            Workflow workflow = (Workflow) getWorkflow(issue);
            ActionDescriptor action = action(issue, validation.getActionId());
            issue.status = (HostData.SeedStatus) data.constants.get("statuses").get(workflow.statuses.get(action.getUnconditionalResult().getStep()));
            Object resolution = validation.getFieldValuesHolder().get("resolution");
            if (resolution != null) issue.resolution = (HostData.SeedResolution) data.constants.get("resolutions").get(resolution);
        }
        return new IssueResult() {
            public MutableIssue getIssue() { return issue; }
            public boolean isValid() { return validation.isValid(); }
            public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return validation.getErrorCollection(); }
            public com.atlassian.jira.util.WarningCollection getWarningCollection() { return validation.getWarningCollection(); }
        };
    }

    /** Editing an issue's fields is not part of the stand-in: refused with that message. */
    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage("The host stand-in does not edit issue fields.");
        MutableIssue issue = data.issues.values().stream().filter(i -> i.getId().equals(issueId)).findFirst().orElse(null);
        return new UpdateValidationResult() {
            public MutableIssue getIssue() { return issue; }
            public Map<String, Object> getFieldValuesHolder() { return new HashMap<>(); }
            public boolean isValid() { return false; }
            public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return errors; }
        };
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult validation) {
        return new IssueResult() {
            public MutableIssue getIssue() { return validation.getIssue(); }
            public boolean isValid() { return false; }
            public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return validation.getErrorCollection(); }
        };
    }

    /** The action of the id out of the issue's current step, or null. */
    private ActionDescriptor action(HostData.SeedIssue issue, int actionId) {
        JiraWorkflow workflow = getWorkflow(issue);
        StepDescriptor step = workflow == null || issue.getStatusObject() == null ? null : workflow.getLinkedStep(issue.getStatusObject());
        if (step == null) return null;
        for (ActionDescriptor action : step.getActions()) {
            if (action.getId() == actionId) return action;
        }
        return null;
    }

    /** A workflow of the seed: its steps, each standing for a status. */
    static class Workflow implements JiraWorkflow {
        private final String name;
        final WorkflowDescriptor descriptor = new WorkflowDescriptor();
        /** Status id by step id. */
        final Map<Integer, String> statuses = new LinkedHashMap<>();

        Workflow(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public WorkflowDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public StepDescriptor getLinkedStep(Status status) {
            for (StepDescriptor step : descriptor.getSteps()) {
                if (statuses.get(step.getId()).equals(status.getId())) return step;
            }
            return null;
        }

        @Override
        public Collection<ActionDescriptor> getAllActions() {
            List<ActionDescriptor> actions = new ArrayList<>(descriptor.getGlobalActions());
            for (StepDescriptor step : descriptor.getSteps()) actions.addAll(step.getActions());
            return actions;
        }

        @Override
        public Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step) {
            return getAllActions().stream().filter(a -> a.getUnconditionalResult() != null && a.getUnconditionalResult().getStep() == step.getId())
                    .collect(Collectors.toList());
        }
    }

    /** Issue input as the action parameters of a form: field id to values. */
    static class InputParameters implements IssueInputParameters {
        private final Map<String, String[]> parameters;

        InputParameters(Map<String, String[]> parameters) {
            this.parameters = parameters;
        }

        private String get(String field) {
            String[] values = parameters.get(field);
            return values == null || values.length == 0 ? null : values[0];
        }

        private Long getLong(String field) {
            String value = get(field);
            return value == null ? null : Long.valueOf(value);
        }

        private Long[] getLongs(String field) {
            String[] values = parameters.get(field);
            if (values == null) return null;
            Long[] ids = new Long[values.length];
            for (int i = 0; i < values.length; i++) ids[i] = Long.valueOf(values[i]);
            return ids;
        }

        private IssueInputParameters set(String field, Object... values) {
            if (values == null || values.length == 1 && values[0] == null) parameters.remove(field);
            else {
                String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) strings[i] = String.valueOf(values[i]);
                parameters.put(field, strings);
            }
            return this;
        }

        public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean onlyValuesFromParameters) { return this; }
        public IssueInputParameters setSkipScreenCheck(boolean skip) { return this; }
        public Map<String, String[]> getActionParameters() { return parameters; }
        public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) { return set("customfield_" + customFieldId, (Object[]) values); }
        public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values) { return set(fullCustomFieldKey, (Object[]) values); }
        public String[] getCustomFieldValue(Long customFieldId) { return parameters.get("customfield_" + customFieldId); }
        public Long getProjectId() { return getLong("pid"); }
        public IssueInputParameters setProjectId(Long projectId) { return set("pid", projectId); }
        public String getIssueTypeId() { return get("issuetype"); }
        public IssueInputParameters setIssueTypeId(String issueTypeId) { return set("issuetype", issueTypeId); }
        public String getSummary() { return get("summary"); }
        public IssueInputParameters setSummary(String summary) { return set("summary", summary); }
        public String getReporterId() { return get("reporter"); }
        public IssueInputParameters setReporterId(String reporterId) { return set("reporter", reporterId); }
        public String getAssigneeId() { return get("assignee"); }
        public IssueInputParameters setAssigneeId(String assigneeId) { return set("assignee", assigneeId); }
        public Long[] getAffectedVersionIds() { return getLongs("versions"); }
        public IssueInputParameters setAffectedVersionIds(Long... ids) { return set("versions", (Object[]) ids); }
        public Long[] getFixVersionIds() { return getLongs("fixVersions"); }
        public IssueInputParameters setFixVersionIds(Long... ids) { return set("fixVersions", (Object[]) ids); }
        public Long[] getComponentIds() { return getLongs("components"); }
        public IssueInputParameters setComponentIds(Long... ids) { return set("components", (Object[]) ids); }
        public String getDueDate() { return get("duedate"); }
        public IssueInputParameters setDueDate(String dueDate) { return set("duedate", dueDate); }
        public String getEnvironment() { return get("environment"); }
        public IssueInputParameters setEnvironment(String environment) { return set("environment", environment); }
        public Long getOriginalEstimate() { return getLong("timetracking_originalestimate"); }
        public IssueInputParameters setOriginalEstimate(Long estimate) { return set("timetracking_originalestimate", estimate); }
        public Long getRemainingEstimate() { return getLong("timetracking_remainingestimate"); }
        public IssueInputParameters setRemainingEstimate(Long estimate) { return set("timetracking_remainingestimate", estimate); }
        public Long getTimeSpent() { return getLong("timespent"); }
        public IssueInputParameters setTimeSpent(Long timeSpent) { return set("timespent", timeSpent); }
        public String getPriorityId() { return get("priority"); }
        public IssueInputParameters setPriorityId(String priorityId) { return set("priority", priorityId); }
        public String getResolutionDate() { return get("resolutiondate"); }
        public IssueInputParameters setResolutionDate(String resolutionDate) { return set("resolutiondate", resolutionDate); }
        public String getResolutionId() { return get("resolution"); }
        public IssueInputParameters setResolutionId(String resolutionId) { return set("resolution", resolutionId); }
        public String getStatusId() { return get("status"); }
        public IssueInputParameters setStatusId(String statusId) { return set("status", statusId); }
        public String getCommentValue() { return get("comment"); }
        public IssueInputParameters setComment(String comment) { return set("comment", comment); }
    }
}
