/* Stand-in for the issue-tracker host (no registry serves it): issue type schemes, workflows and avatars over the seed, for the main plug-in's configuration look-ups. */
package launcher.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Host services that the plug-in's configuration look-ups take. */
class HostServicesAdmin {
    /**
     * A project without a workflow scheme in the seed: every project and issue type is bound to the default workflow "jira", which links
     * every status of the seed (it has no steps or transitions to tell).
     */
    static class Workflows implements WorkflowSchemeManager, WorkflowManager {
        static final String DEFAULT = "jira";
        private final ConstantsManager constants;
        private final JiraWorkflow workflow = new JiraWorkflow() {
            @Override
            public String getName() {
                return DEFAULT;
            }

            @Override
            public List<Status> getLinkedStatusObjects() {
                return new ArrayList<>(constants.getStatuses());
            }
        };

        Workflows(ConstantsManager constants) {
            this.constants = constants;
        }

        @Override
        public Map<String, String> getWorkflowMap(Project project) {
            Map<String, String> map = new HashMap<>();
            map.put(null, DEFAULT);
            return map;
        }

        @Override
        public JiraWorkflow getWorkflow(String name) {
            return DEFAULT.equals(name) ? workflow : null;
        }

        @Override
        public JiraWorkflow getWorkflow(Issue issue) {
            return workflow;
        }

        @Override
        public Collection<JiraWorkflow> getActiveWorkflows() {
            return Collections.singletonList(workflow);
        }
    }

    /**
     * Avatars as the host's avatar URLs: a project's by its id, a user's by name, of the size asked for; the anonymous
     * user's avatar is the one the application property jira.avatar.user.anonymous.id names (none unless the seed sets it).
     */
    static class Avatars implements AvatarService, com.atlassian.jira.avatar.AvatarManager {
        private final Supplier<String> baseUrl;
        private final java.util.function.Function<String, String> properties;

        Avatars(Supplier<String> baseUrl, java.util.function.Function<String, String> properties) {
            this.baseUrl = baseUrl;
            this.properties = properties;
        }

        @Override
        public Long getAnonymousAvatarId() {
            String id = properties.apply("jira.avatar.user.anonymous.id");
            return id == null ? null : Long.valueOf(id.trim());
        }

        @Override
        public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
            return URI.create(baseUrl.get() + "/secure/useravatar?size=" + size.name().toLowerCase()
                + (avatarUser == null ? "" : "&ownerId=" + java.net.URLEncoder.encode(avatarUser.getName(), java.nio.charset.StandardCharsets.UTF_8)));
        }

        @Override
        public URI getProjectAvatarURL(Project project, Avatar.Size size) {
            return URI.create(baseUrl.get() + "/secure/projectavatar?size=" + size.name().toLowerCase() + "&pid=" + project.getId());
        }
    }

    /**
     * Projects by id or key as a user may see them: an unknown project is not found; one the user may not browse is
     * not found for a logged-in user and asks an anonymous one to log in.
     */
    static class Projects implements com.atlassian.jira.bc.project.ProjectService {
        private final HostData data;
        private final com.atlassian.jira.project.ProjectManager projects;

        Projects(HostData data, com.atlassian.jira.project.ProjectManager projects) {
            this.data = data;
            this.projects = projects;
        }

        @Override
        public GetProjectResult getProjectById(ApplicationUser user, Long id) {
            return result(user, id == null ? null : projects.getProjectObj(id), "No project could be found with id '" + id + "'.");
        }

        @Override
        public GetProjectResult getProjectByKey(ApplicationUser user, String key) {
            return result(user, key == null ? null : projects.getProjectObjByKey(key), "No project could be found with key '" + key + "'.");
        }

        @Override
        public com.atlassian.jira.bc.ServiceOutcome<List<Project>> getAllProjectsForAction(ApplicationUser user, com.atlassian.jira.bc.project.ProjectAction action) {
            List<Project> allowed = new ArrayList<>();
            for (Project project : projects.getProjects()) if (action.hasPermission(data, user, project)) allowed.add(project);
            return new com.atlassian.jira.bc.ServiceOutcome<List<Project>>() {
                @Override public List<Project> get() { return allowed; }
                @Override public boolean isValid() { return true; }
                @Override public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return new com.atlassian.jira.util.SimpleErrorCollection(); }
            };
        }

        private GetProjectResult result(ApplicationUser user, Project project, String notFound) {
            com.atlassian.jira.util.SimpleErrorCollection errors = new com.atlassian.jira.util.SimpleErrorCollection();
            if (project == null || !data.hasPermission(com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                errors.addErrorMessage(notFound);
                errors.addReason(project != null && user == null
                    ? com.atlassian.jira.util.ErrorCollection.Reason.NOT_LOGGED_IN : com.atlassian.jira.util.ErrorCollection.Reason.NOT_FOUND);
            }
            Project found = errors.hasAnyErrors() ? null : project;
            return new GetProjectResult() {
                @Override public Project getProject() { return found; }
                @Override public boolean isValid() { return !errors.hasAnyErrors(); }
                @Override public com.atlassian.jira.util.ErrorCollection getErrorCollection() { return errors; }
            };
        }
    }

    /**
     * Issue labels from the seed (an issue's "labels" list; the seed has no labels custom fields): suggestions are the
     * labels of the issues the user may browse that start with the text typed (case ignored), less those the issue
     * already has, in order.
     */
    static class Labels implements com.atlassian.jira.issue.label.LabelManager {
        private final HostData data;
        private final Map<String, java.util.SortedSet<String>> byIssueKey = new HashMap<>();

        Labels(java.nio.file.Path seed, HostData data) throws java.io.IOException {
            this.data = data;
            com.fasterxml.jackson.databind.JsonNode root = seed == null ? null : new com.fasterxml.jackson.databind.ObjectMapper().readTree(seed.toFile());
            if (root != null) {
                for (com.fasterxml.jackson.databind.JsonNode issue : root.path("issues")) {
                    java.util.SortedSet<String> labels = new java.util.TreeSet<>();
                    issue.path("labels").forEach(label -> labels.add(label.asText()));
                    byIssueKey.put(issue.path("key").asText(), labels);
                }
            }
        }

        @Override
        public java.util.Set<com.atlassian.jira.issue.label.Label> getLabels(Long issueId) {
            java.util.Set<com.atlassian.jira.issue.label.Label> result = new java.util.LinkedHashSet<>();
            for (String label : labelsOf(issueId)) {
                // Labels get a null id here, while the host's labels carry their own stored id.
                // Nothing may find a label by id.
                result.add(new com.atlassian.jira.issue.label.Label(null, issueId, label));
            }
            return result;
        }

        @Override
        public java.util.Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token) {
            String prefix = token == null ? "" : token.toLowerCase(java.util.Locale.ROOT);
            java.util.SortedSet<String> result = new java.util.TreeSet<>();
            byIssueKey.forEach((key, labels) -> {
                HostData.SeedIssue issue = data.issue(key);
                if (issue != null && data.hasPermission(com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), user)) {
                    for (String label : labels) {
                        if (label.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) result.add(label);
                    }
                }
            });
            result.removeAll(labelsOf(issueId));
            return result;
        }

        private java.util.Set<String> labelsOf(Long issueId) {
            if (issueId == null) return Collections.emptySet();
            for (Map.Entry<String, java.util.SortedSet<String>> e : byIssueKey.entrySet()) {
                HostData.SeedIssue issue = data.issue(e.getKey());
                if (issue != null && issueId.equals(issue.getId())) return e.getValue();
            }
            return Collections.emptySet();
        }
    }

    /** The seed has no priority schemes: every project has the default scheme, whose default configuration lists every seed priority in order. */
    static class Priorities implements com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager {
        private final ConstantsManager constants;
        private final com.atlassian.jira.issue.fields.config.FieldConfigScheme scheme = new com.atlassian.jira.issue.fields.config.FieldConfigScheme() {
            @Override
            public boolean isAllProjects() {
                return true;
            }

            @Override
            public boolean isAllIssueTypes() {
                return true;
            }
        };
        private final com.atlassian.jira.issue.fields.config.FieldConfig config = new com.atlassian.jira.issue.fields.config.FieldConfig() {
            @Override
            public String getFieldId() {
                return "priority";
            }
        };

        Priorities(ConstantsManager constants) {
            this.constants = constants;
        }

        @Override
        public List<String> getOptions(com.atlassian.jira.issue.context.IssueContext issueContext) {
            return getOptions(config);
        }

        @Override
        public List<String> getOptions(com.atlassian.jira.issue.fields.config.FieldConfig fieldConfig) {
            List<String> ids = new ArrayList<>();
            // Any field configuration but this one gives no options here. On the host, each
            // priority scheme's configuration holds its own list of priorities.
            if (fieldConfig == config) {
                constants.getPriorities().forEach(p -> ids.add(p.getId()));
            }
            return ids;
        }

        @Override
        public com.atlassian.jira.issue.fields.config.FieldConfigScheme getScheme(Project project) {
            return scheme;
        }

        @Override
        public com.atlassian.jira.issue.fields.config.FieldConfig getFieldConfigForDefaultMapping(com.atlassian.jira.issue.fields.config.FieldConfigScheme priorityScheme) {
            return priorityScheme == scheme ? config : null;
        }

        @Override
        public List<com.atlassian.jira.issue.priority.Priority> getPrioritiesFromIds(Collection<String> priorityIds) {
            List<com.atlassian.jira.issue.priority.Priority> result = new ArrayList<>();
            for (String id : priorityIds) {
                com.atlassian.jira.issue.priority.Priority priority = constants.getPriorityObject(id);
                if (priority != null) result.add(priority);
            }
            return result;
        }
    }

    /** Issue types by id: the seed has one issue type scheme for all projects, so every type of the host is seen by every user. */
    static class IssueTypes implements com.atlassian.jira.config.IssueTypeService {
        private final ConstantsManager constants;

        IssueTypes(ConstantsManager constants) {
            this.constants = constants;
        }

        @Override
        public io.atlassian.fugue.Option<com.atlassian.jira.issue.issuetype.IssueType> getIssueType(ApplicationUser user, String id) {
            return io.atlassian.fugue.Option.option(constants.getIssueTypeObject(id));
        }
    }
}
