/* Stand-in for the issue-tracker host (no registry serves it): the projects and their screen configuration from the seed file, in memory. */
package launcher.jira;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed file (JSON), beside what HostData reads:
 * screens (id, name, tabs: id, name, fields: field ids in order), fieldScreenSchemes (id, screens:
 * operation name key or "default" to screen id), issueTypeScreenSchemes (id, schemes: issue type id or
 * "default" to field screen scheme id), and each project's issueTypeScreenScheme (id; else scheme 1,
 * else an empty one).
 */
class HostProjects implements ProjectManager, IssueTypeScreenSchemeManager, com.atlassian.jira.issue.fields.screen.FieldScreenManager {
    private final HostData data;
    private final Map<Long, IssueTypeScreenScheme> byProject = new HashMap<>();
    private final IssueTypeScreenScheme defaultScheme;
    private final Map<Long, FieldScreen> screens = new java.util.LinkedHashMap<>();

    HostProjects(Path seed, HostData data) throws IOException {
        this.data = data;
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode s : root.path("screens")) {
            List<FieldScreenTab> tabs = new ArrayList<>();
            for (JsonNode t : s.path("tabs")) {
                List<FieldScreenLayoutItem> items = new ArrayList<>();
                t.path("fields").forEach(f -> items.add(new FieldScreenLayoutItem(f.asText(), items.size())));
                tabs.add(new FieldScreenTab(t.path("id").asLong(), t.path("name").asText(), tabs.size(), items));
            }
            screens.put(s.path("id").asLong(), new FieldScreen(s.path("id").asLong(), s.path("name").asText(), tabs));
        }
        Map<Long, FieldScreenScheme> fieldSchemes = new HashMap<>();
        for (JsonNode s : root.path("fieldScreenSchemes")) {
            List<FieldScreenSchemeItem> items = new ArrayList<>();
            s.path("screens").fields().forEachRemaining(e -> {
                String nameKey = e.getKey();
                ScreenableIssueOperation operation = "default".equals(nameKey) ? null : () -> nameKey;
                items.add(new FieldScreenSchemeItem(operation, screens.get(e.getValue().asLong())));
            });
            fieldSchemes.put(s.path("id").asLong(), new FieldScreenScheme(items));
        }
        Map<Long, IssueTypeScreenScheme> typeSchemes = new HashMap<>();
        for (JsonNode s : root.path("issueTypeScreenSchemes")) {
            List<IssueTypeScreenSchemeEntity> entities = new ArrayList<>();
            s.path("schemes").fields().forEachRemaining(e -> entities.add(new IssueTypeScreenSchemeEntity(
                    "default".equals(e.getKey()) ? null : e.getKey(), fieldSchemes.get(e.getValue().asLong()))));
            typeSchemes.put(s.path("id").asLong(), new IssueTypeScreenScheme(entities));
        }
        defaultScheme = typeSchemes.getOrDefault(1L, new IssueTypeScreenScheme(new ArrayList<>()));
        for (JsonNode p : root.path("projects")) {
            if (p.has("issueTypeScreenScheme")) {
                byProject.put(data.projects.get(p.path("key").asText()).getId(), typeSchemes.get(p.path("issueTypeScreenScheme").asLong()));
            }
        }
    }

    @Override
    public Project getProjectObj(Long id) {
        for (Project project : data.projects.values()) {
            if (project.getId().equals(id)) return project;
        }
        return null;
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return data.projects.get(key);
    }

    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<>(data.projects.values());
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        // A project the seed gives no scheme falls back to scheme 1, which is the default issue
        // type screen scheme on the host too. A seed without scheme 1 gives an empty scheme, which
        // a project on the host never has.
        return byProject.getOrDefault(project.getId(), defaultScheme);
    }

    @Override
    public java.util.Collection<FieldScreen> getFieldScreens() {
        return new ArrayList<>(screens.values());
    }

    @Override
    public FieldScreen getFieldScreen(Long id) {
        return screens.get(id);
    }
}
