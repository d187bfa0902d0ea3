/* Stand-in for the issue-tracker host (no registry serves it): the issue service's edit of the seed's issues and its create of new ones. */
package launcher.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits an issue as the host's issue service does: the user needs the project's EDIT_ISSUES permission; the fields
 * given are validated, then set and the issue-updated event is published. The seed's issues hold the summary (required),
 * fix versions and the seed's custom fields as editable fields; any other field given is refused as one the edit screen does not show.
 */
class HostIssueService implements IssueService {
    private final HostIssues issues;
    private final EventPublisher events;
    /** The seed's workflows, which make the issues' transitions (set once they are read). */
    HostWorkflows workflows;
    /** The seed's custom fields, whose values an edit may set (set once they are read). */
    com.atlassian.jira.issue.CustomFieldManager customFields;

    HostIssueService(HostIssues issues, EventPublisher events) {
        this.issues = issues;
        this.events = events;
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters) {
        return workflows.validateTransition(user, issueId, actionId, parameters);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult validation) {
        IssueResult result = workflows.transition(user, validation);
        // a transition of the seed's workflows fires the generic event, as the host's default post-functions do
        if (result.isValid() && events != null) {
            events.publish(new IssueEvent(result.getIssue(), user, EventType.ISSUE_GENERICEVENT_ID, new LinkedHashMap<>()));
        }
        return result;
    }

    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue issue = issues.getIssueObject(issueId);
        Map<String, Object> values = new LinkedHashMap<>();
        if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.");
        } else if (!issues.isEditable(issue, user)) {
            errors.addErrorMessage("You do not have permission to edit issues in this project.");
        } else {
            for (Map.Entry<String, String[]> field : parameters.getActionParameters().entrySet()) {
                String[] value = field.getValue();
                if ("summary".equals(field.getKey())) {
                    String summary = value == null || value.length == 0 || value[0] == null ? "" : value[0].trim();
                    if (summary.isEmpty()) {
                        errors.addError("summary", "You must specify a summary of the issue.");
                    } else if (summary.length() > 255) {
                        errors.addError("summary", "Summary must be less than 255 characters.");
                    } else {
                        values.put("summary", summary);
                    }
                } else if ("description".equals(field.getKey())) {
                    // the text as given; empty clears it
                    values.put("description", value == null || value.length == 0 || value[0] == null || value[0].isEmpty() ? null : value[0]);
                } else if ("fixVersions".equals(field.getKey())) {
                    java.util.List<com.atlassian.jira.project.version.Version> versions = new java.util.ArrayList<>();
                    for (String id : value == null ? new String[0] : value) {
                        com.atlassian.jira.project.version.Version version = id == null ? null : issues.data.versions.apply(Long.valueOf(id));
                        if (version == null || !version.getProjectId().equals(issue.getProjectObject().getId())) {
                            errors.addError("fixVersions", "Version with id '" + id + "' does not exist.");
                        } else {
                            versions.add(version);
                        }
                    }
                    values.put("fixVersions", versions);
                } else if ("timetracking_originalestimate".equals(field.getKey()) || "timetracking_remainingestimate".equals(field.getKey())) {
                    // an estimate in minutes (IssueInputParameters' Long form), kept in seconds under the host's field
                    // "timetracking"; empty clears it
                    String minutes = value == null || value.length == 0 || value[0] == null ? "" : value[0].trim();
                    if (!minutes.isEmpty() && !minutes.matches("\\d+")) {
                        errors.addError("timetracking", "Invalid duration format");
                    } else {
                        ((Map<String, Long>) values.computeIfAbsent("timetracking", k -> new LinkedHashMap<String, Long>()))
                            .put(field.getKey(), minutes.isEmpty() ? null : Long.parseLong(minutes) * 60);
                    }
                } else if ("status".equals(field.getKey())) {
                    // no field of the edit: a transition sets the status, the update leaves it
                } else if (customFields != null && customFields.getCustomFieldObject(field.getKey()) != null) {
                    customFieldValue(customFields.getCustomFieldObject(field.getKey()), value, values, errors);
                } else {
                    errors.addError(field.getKey(), "Field '" + field.getKey() + "' cannot be set. It is not on the appropriate screen, or unknown.");
                }
            }
        }
        if (values.containsKey("fixVersions")) {
            // as the host's: the result's issue shows the edit's values (the issue itself changes on update)
            MutableIssue live = issue;
            issue = (MutableIssue) java.lang.reflect.Proxy.newProxyInstance(MutableIssue.class.getClassLoader(), new Class<?>[] {MutableIssue.class},
                (proxy, method, args) -> method.getName().equals("getFixVersions") && method.getParameterCount() == 0
                    ? values.get("fixVersions") : invoke(method, live, args));
        }
        return new Update(issue, errors, values);
    }

    /**
     * A custom field's value of an edit as the host's field types read it: a date in the date picker's form
     * (d/MMM/yy), a date-time in the date-time picker's (d/MMM/yy h:mm a), a number, else the text; nothing clears it.
     */
    private static void customFieldValue(com.atlassian.jira.issue.fields.CustomField field, String[] value, Map<String, Object> values, ErrorCollection errors) {
        String text = value == null || value.length == 0 || value[0] == null ? "" : value[0].trim();
        String type = field.getJsonSchema() == null ? "string" : field.getJsonSchema().getType();
        if (text.isEmpty()) {
            values.put(field.getId(), null);
            return;
        }
        try {
            switch (type) {
                case "date": values.put(field.getId(), new java.sql.Timestamp(new java.text.SimpleDateFormat("d/MMM/yy").parse(text).getTime())); break;
                case "datetime": values.put(field.getId(), new java.sql.Timestamp(new java.text.SimpleDateFormat("d/MMM/yy h:mm a").parse(text).getTime())); break;
                case "number": values.put(field.getId(), Double.valueOf(text)); break;
                default: values.put(field.getId(), text);
            }
        } catch (java.text.ParseException | NumberFormatException e) {
            errors.addError(field.getId(), "Invalid value '" + text + "' for " + field.getName() + ".");
        }
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult validation) {
        if (validation == null || !validation.isValid()) {
            throw new IllegalStateException("You cannot update an issue with an invalid validation result.");
        }
        MutableIssue issue = validation.getIssue();
        Object summary = validation.getFieldValuesHolder().get("summary");
        if (summary != null) {
            issue.setSummary((String) summary);
        }
        if (validation.getFieldValuesHolder().containsKey("description")) {
            issue.setDescription((String) validation.getFieldValuesHolder().get("description"));
        }
        Object fixVersions = validation.getFieldValuesHolder().get("fixVersions");
        if (fixVersions != null) {
            ((HostData.SeedIssue) issues.getIssueObject(issue.getId())).fixVersions = java.util.List.copyOf((java.util.List<com.atlassian.jira.project.version.Version>) fixVersions);
        }
        for (Map.Entry<String, Object> value : validation.getFieldValuesHolder().entrySet()) {
            com.atlassian.jira.issue.fields.CustomField field = customFields == null ? null : customFields.getCustomFieldObject(value.getKey());
            if (field != null) field.getCustomFieldType().updateValue(field, issue, value.getValue());
        }
        Map<String, Long> tracking = (Map<String, Long>) validation.getFieldValuesHolder().get("timetracking");
        if (tracking != null) {
            HostData.SeedIssue seed = (HostData.SeedIssue) issues.getIssueObject(issue.getId());
            if (tracking.containsKey("timetracking_originalestimate")) seed.originalEstimate = tracking.get("timetracking_originalestimate");
            if (tracking.containsKey("timetracking_remainingestimate")) seed.estimate = tracking.get("timetracking_remainingestimate");
        }
        if (events != null) {
            events.publish(new IssueEvent(issue, user, EventType.ISSUE_UPDATED_ID, new LinkedHashMap<>()));
        }
        return new Result(issue, new SimpleErrorCollection());
    }

    /**
     * A new issue as the host's create does: the user needs the project's CREATE_ISSUES permission; the summary is
     * required; the issue type given must be one of the seed's (none given: the seed's first type that is no
     * sub-task), the priority given too. The issue opens in the seed's first status. Other fields are not kept.
     */
    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        ErrorCollection errors = new SimpleErrorCollection();
        Map<String, Object> values = new LinkedHashMap<>();
        HostData data = issues.data;
        HostData.SeedProject project = data.projects.values().stream()
                .filter(p -> p.getId().equals(parameters.getProjectId())).findFirst().orElse(null);
        HostData.SeedIssue issue = null;
        if (project == null) {
            errors.addError("pid", "You must specify a project.");
        } else if (!data.hasPermission(new com.atlassian.jira.security.plugin.ProjectPermissionKey("CREATE_ISSUES"), project, user)) {
            errors.addErrorMessage("You do not have permission to create issues in this project.");
        } else {
            String summary = parameters.getSummary() == null ? "" : parameters.getSummary().trim();
            if (summary.isEmpty()) {
                errors.addError("summary", "You must specify a summary of the issue.");
            } else if (summary.length() > 255) {
                errors.addError("summary", "Summary must be less than 255 characters.");
            }
            issue = new HostData.SeedIssue(null, null, summary, project);
            Map<String, HostData.Constant> types = data.constants.get("issueTypes");
            if (parameters.getIssueTypeId() != null) {
                issue.type = (HostData.SeedIssueType) types.get(parameters.getIssueTypeId());
                if (issue.type == null) errors.addError("issuetype", "The issue type selected is invalid.");
            } else {
                issue.type = (HostData.SeedIssueType) types.values().stream()
                        .filter(t -> !((HostData.SeedIssueType) t).isSubTask()).findFirst().orElse(null);
            }
            if (parameters.getPriorityId() != null) {
                issue.priority = (HostData.SeedPriority) data.constants.get("priorities").get(parameters.getPriorityId());
                if (issue.priority == null) errors.addError("priority", "The priority selected is invalid.");
            }
            issue.status = (HostData.SeedStatus) data.constants.get("statuses").values().stream().findFirst().orElse(null);
            values.put("summary", summary);
        }
        return new CreateValidationResult(issue, errors, values);
    }

    /** As {@link #validateCreate}, under a parent issue that must exist. */
    @Override
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters parameters) {
        CreateValidationResult result = validateCreate(user, parameters);
        if (parentId == null || issues.getIssueObject(parentId) == null) {
            result.getErrorCollection().addErrorMessage("The parent issue does not exist.");
        }
        return result;
    }

    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult validation) {
        if (validation == null || !validation.isValid()) {
            throw new IllegalStateException("You cannot create an issue with an invalid validation result.");
        }
        HostData.SeedIssue issue = (HostData.SeedIssue) validation.getIssue();
        issue.created = new java.sql.Timestamp(System.currentTimeMillis());
        issues.store(issue, user);
        return new Result(issue, new SimpleErrorCollection());
    }

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new InputParameters(new LinkedHashMap<>());
    }

    @Override
    public IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters) {
        return new InputParameters(actionParameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(actionParameters));
    }

    private static class Update extends IssueValidationResult implements UpdateValidationResult {
        Update(MutableIssue issue, ErrorCollection errors, Map<String, Object> values) {
            super(issue, errors, values);
        }
    }

    private static class Result extends ServiceResultImpl implements IssueResult {
        private final MutableIssue issue;

        Result(MutableIssue issue, ErrorCollection errors) {
            super(errors);
            this.issue = issue;
        }

        @Override
        public MutableIssue getIssue() {
            return issue;
        }
    }

    /** The host's parameters class, under the name the launcher gives it. */
    static class InputParameters extends com.atlassian.jira.issue.IssueInputParametersImpl {
        InputParameters(Map<String, String[]> parameters) {
            super(parameters);
        }
    }
}
