/* Stand-in for the issue-tracker host (no registry serves it): workflows of the seed, the projects' workflow schemes, issue type schemes and issue transitions. */
package launcher.jira;

import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bc.issue.IssueService.TransitionValidationResult;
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
 * a step standing for one status, an action leading to the step it names, with its "conditions" and "validators",
 * each by its descriptor's arguments) and the projects' workflow schemes
 * ({@code "workflowSchemes": {"PROJECT-KEY": {"default": name, "issue type id": name}}}); every issue type belongs to
 * every project. A transition is valid when the action leaves the issue's current step (the step of its status) and the
 * user holds the project's TRANSITION_ISSUES permission; it sets the status of the step it leads to, and the resolution
 * given, if any (the host's issue service hands transitions here). A project without a scheme has the default workflow.
 */
class HostWorkflows implements com.atlassian.jira.workflow.WorkflowManager, com.atlassian.jira.workflow.WorkflowSchemeManager,
        com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager, com.atlassian.jira.workflow.IssueWorkflowManager {
    private final HostData data;
    private final Map<String, Workflow> workflows = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> schemes = new HashMap<>();
    private final HostServicesAdmin.Workflows defaults;

    HostWorkflows(Path seed, HostData data, HostServicesAdmin.Workflows defaults) throws IOException {
        this.data = data;
        this.defaults = defaults;
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode w : root.path("workflows")) {
            Workflow workflow = new Workflow(w.path("name").asText());
            workflow.statusById = id -> (Status) data.constants.getOrDefault("statuses", Collections.emptyMap()).get(id);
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
                    if (a.path("conditions").size() > 0) {
                        // the action's conditions, each given by its descriptor's arguments ("class.name" and the condition's own)
                        com.opensymphony.workflow.loader.ConditionsDescriptor conditions = new com.opensymphony.workflow.loader.ConditionsDescriptor();
                        conditions.setType("AND");
                        for (JsonNode c : a.path("conditions")) {
                            com.opensymphony.workflow.loader.ConditionDescriptor condition = new com.opensymphony.workflow.loader.ConditionDescriptor();
                            condition.setType("class");
                            c.fields().forEachRemaining(arg -> condition.getArgs().put(arg.getKey(), arg.getValue().asText()));
                            conditions.getConditions().add(condition);
                        }
                        com.opensymphony.workflow.loader.RestrictionDescriptor restriction = new com.opensymphony.workflow.loader.RestrictionDescriptor();
                        restriction.setConditionsDescriptor(conditions);
                        action.setRestriction(restriction);
                    }
                    for (JsonNode v : a.path("validators")) {
                        com.opensymphony.workflow.loader.ValidatorDescriptor validator = new com.opensymphony.workflow.loader.ValidatorDescriptor();
                        validator.setType("class");
                        v.fields().forEachRemaining(arg -> validator.getArgs().put(arg.getKey(), arg.getValue().asText()));
                        action.getValidators().add(validator);
                    }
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
        return workflows.containsKey(name) ? workflows.get(name) : defaults.getWorkflow(name);
    }

    @Override
    public JiraWorkflow getWorkflow(com.atlassian.jira.issue.Issue issue) {
        Map<String, String> scheme = getWorkflowMap(issue.getProjectObject());
        String name = scheme.get(issue.getIssueTypeId());
        return getWorkflow(name != null ? name : scheme.get(null));
    }

    @Override
    public Collection<JiraWorkflow> getActiveWorkflows() {
        return workflows.isEmpty() ? defaults.getActiveWorkflows() : new ArrayList<>(workflows.values());
    }

    @Override
    public Map<String, String> getWorkflowMap(Project project) {
        Map<String, String> scheme = project == null ? null : schemes.get(project.getKey());
        return scheme == null ? defaults.getWorkflowMap(project) : scheme;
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

    /** A workflow condition class of an enabled plug-in (named by a workflow-condition module), made once; the host sets it. */
    java.util.function.Function<String, com.opensymphony.workflow.Condition> conditions = className -> null;

    /** Whether the action's conditions all pass for the user on the issue (a condition no enabled plug-in offers fails). */
    private boolean passes(ActionDescriptor action, HostData.SeedIssue issue, ApplicationUser user) {
        if (action.getRestriction() == null || action.getRestriction().getConditionsDescriptor() == null) return true;
        // Conditions get only "issue" and "context" as transient variables and a null property
        // set. OSWorkflow also passes entry, store, descriptor, actionId and currentSteps, along
        // with the entry's property set, so a condition that reads any of these sees null here.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        transientVars.put("context", (com.opensymphony.workflow.WorkflowContext) () -> user == null ? null : user.getKey());
        for (Object c : action.getRestriction().getConditionsDescriptor().getConditions()) {
            Map args = ((com.opensymphony.workflow.loader.ConditionDescriptor) c).getArgs();
            com.opensymphony.workflow.Condition condition = conditions.apply(String.valueOf(args.get("class.name")));
            try {
                if (condition == null || !condition.passesCondition(transientVars, args, null)) return false;
            } catch (com.opensymphony.workflow.WorkflowException e) {
                return false;
            }
        }
        return true;
    }

    /** A workflow validator class of an enabled plug-in (named by a workflow-validator module), made once; the host sets it. */
    java.util.function.Function<String, com.opensymphony.workflow.Validator> validators = className -> null;

    /** The action's validators run in turn for the user on the issue; the first refusal's message is the transition's error. */
    private void validate(ActionDescriptor action, HostData.SeedIssue issue, ApplicationUser user, SimpleErrorCollection errors) {
        // As with conditions, validators see only "issue" and "context" and a null property set,
        // not the full transient variables and property set that OSWorkflow supplies.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        transientVars.put("context", (com.opensymphony.workflow.WorkflowContext) () -> user == null ? null : user.getKey());
        for (Object v : action.getValidators()) {
            Map args = ((com.opensymphony.workflow.loader.ValidatorDescriptor) v).getArgs();
            com.opensymphony.workflow.Validator validator = validators.apply(String.valueOf(args.get("class.name")));
            try {
                if (validator == null) throw new com.opensymphony.workflow.InvalidInputException("No validator " + args.get("class.name") + " is installed.");
                validator.validate(transientVars, args, null);
            } catch (com.opensymphony.workflow.WorkflowException e) {
                errors.addErrorMessage(e.getMessage());
                return;
            }
        }
    }

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters) {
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
        } else if (action(issue, actionId) == null || !passes(action(issue, actionId), issue, user)) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
                    + ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
        } else if (parameters.getResolutionId() != null) {
            if (data.constants.getOrDefault("resolutions", Collections.emptyMap()).get(parameters.getResolutionId()) == null)
                errors.addError("resolution", "The resolution is not valid.");
            else values.put("resolution", parameters.getResolutionId());
        }
        return new TransitionValidationResult(issue, errors, values, new HashMap<>(), actionId);
    }

    IssueResult transition(ApplicationUser user, TransitionValidationResult validation) {
        HostData.SeedIssue issue = (HostData.SeedIssue) validation.getIssue();
        SimpleErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorCollection(validation.getErrorCollection());
        if (validation.isValid()) validate(action(issue, validation.getActionId()), issue, user, errors);
        // Only the status and resolution change here. The action's post-functions never run, so
        // the transition sends no event and writes no change history, unlike the host, where
        // post-functions do both.
        if (!errors.hasAnyErrors()) {
            Workflow workflow = (Workflow) getWorkflow(issue);
            ActionDescriptor action = action(issue, validation.getActionId());
            issue.status = (HostData.SeedStatus) data.constants.get("statuses").get(workflow.statuses.get(action.getUnconditionalResult().getStep()));
            Object resolution = validation.getFieldValuesHolder().get("resolution");
            if (resolution != null) issue.resolution = (HostData.SeedResolution) data.constants.get("resolutions").get(resolution);
        }
        return new IssueResult() {
            public MutableIssue getIssue() { return issue; }
            public boolean isValid() { return !errors.hasAnyErrors(); }
            public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return errors; }
            public com.atlassian.jira.util.WarningCollection getWarningCollection() { return validation.getWarningCollection(); }
        };
    }

    /** The issue workflow manager: whether the user may take the action on the issue now (as a transition is validated). */
    @Override
    public boolean isValidAction(com.atlassian.jira.issue.Issue issue, int actionId, ApplicationUser user) {
        return issue != null && validateTransition(user, issue.getId(), actionId, new HostIssueService.InputParameters(new HashMap<>())).isValid();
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
        /** The host's status of an id. */
        java.util.function.Function<String, Status> statusById = id -> null;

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

        /** The statuses of the workflow's steps, in step order. */
        @Override
        public List<Status> getLinkedStatusObjects() {
            List<Status> linked = new ArrayList<>();
            for (String id : statuses.values()) {
                Status status = statusById.apply(id);
                if (status != null && !linked.contains(status)) linked.add(status);
            }
            return linked;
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

}
