/* Stand-in for the issue-tracker host (no registry serves it): the field editors of an issue's screen (FieldScreenRendererFactory) and blank new issues (IssueFactory). */
package launcher.jira;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An issue's screen for an operation comes from its project's issue type screen scheme (the seed's screens); a
 * project without one has the host's default screen, the system fields. Each field's editor is a form field of the
 * value in the operation's field values holder (filled from the issue by {@code populateFromIssue}): a text area for
 * description and environment, else a text input. Summary, issue type and project are required; no field is hidden.
 */
class HostFieldScreens implements FieldScreenRendererFactory, IssueFactory {
    private static final List<String> DEFAULT_SCREEN = Arrays.asList("summary", "issuetype", "priority", "duedate", "components",
            "versions", "fixVersions", "assignee", "reporter", "environment", "description", "timeoriginalestimate", "timeestimate", "labels");
    private static final List<String> REQUIRED = Arrays.asList("summary", "issuetype", "project");

    private final HostProjects projects;
    private final FieldManager fields;
    private final ConstantsManager constants;

    HostFieldScreens(HostProjects projects, FieldManager fields, ConstantsManager constants) {
        this.projects = projects;
        this.fields = fields;
        this.constants = constants;
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation operation) {
        return getFieldScreenRenderer(issue, operation, field -> true);
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation operation, boolean onlyShownCustomFields) {
        // The user and onlyShownCustomFields are ignored here, so every screen field comes back.
        // In Jira, the flag narrows custom fields to those shown.
        return getFieldScreenRenderer(issue, operation, field -> true);
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation operation, Predicate<? super Field> predicate) {
        return getFieldScreenRenderer(issue, operation, predicate);
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation operation, Predicate<? super Field> predicate) {
        List<FieldScreenRenderLayoutItem> items = new ArrayList<>();
        for (String id : screenFields(issue, operation)) {
            Field field = fields.getField(id);
            if (field instanceof OrderableField && predicate.evaluate(field)) items.add(new Item((OrderableField) field));
        }
        return new FieldScreenRenderer() {
            // This gives null here, where Jira gives the field layout that applies to the issue.
            public FieldLayout getFieldLayout() { return null; }
            public List<FieldScreenRenderLayoutItem> getAllScreenRenderItems() { return items; }
            public FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField field) {
                return items.stream().filter(item -> item.getOrderableField().getId().equals(field.getId())).findFirst().orElse(null);
            }
        };
    }

    private List<String> screenFields(Issue issue, IssueOperation operation) {
        Project project = issue.getProjectObject();
        IssueTypeScreenScheme scheme = project == null ? null : projects.getIssueTypeScreenScheme(project);
        FieldScreenScheme fieldScreenScheme = scheme == null ? null : scheme.getEffectiveFieldScreenScheme(issue.getIssueType());
        FieldScreen screen = fieldScreenScheme == null ? null : fieldScreenScheme.getFieldScreen(operation);
        if (screen == null) return DEFAULT_SCREEN;
        List<String> ids = new ArrayList<>();
        for (FieldScreenTab tab : screen.getTabs()) {
            for (FieldScreenLayoutItem item : tab.getFieldScreenLayoutItems()) ids.add(item.getFieldId());
        }
        return ids;
    }

    /** The issue's value of a system field as the field's form holds it (ids of users and constants, text otherwise). */
    private static Object issueValue(String id, Issue issue) {
        switch (id) {
            case "summary": return issue.getSummary();
            case "description": return issue.getDescription();
            case "environment": return issue.getEnvironment();
            case "assignee": return issue.getAssigneeId();
            case "reporter": return issue.getReporterId();
            case "priority": return issue.getPriorityObject() == null ? null : issue.getPriorityObject().getId();
            case "issuetype": return issue.getIssueTypeId();
            case "project": return issue.getProjectId();
            case "duedate": return issue.getDueDate() == null ? null : issue.getDueDate().toLocalDateTime().toLocalDate().toString();
            case "timeoriginalestimate": return issue.getOriginalEstimate();
            case "timeestimate": return issue.getEstimate();
            default: return null;
        }
    }

    private static String escape(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static class Item implements FieldScreenRenderLayoutItem {
        private final OrderableField field;
        private final FieldLayoutItem layoutItem;

        Item(OrderableField field) {
            this.field = field;
            boolean required = REQUIRED.contains(field.getId());
            this.layoutItem = new FieldLayoutItem() {
                public OrderableField getOrderableField() { return field; }
                public boolean isRequired() { return required; }
            };
        }

        public OrderableField getOrderableField() { return field; }
        public FieldLayoutItem getFieldLayoutItem() { return layoutItem; }
        /**
         * This is always true here. Jira hides a field that the issue's field configuration marks
         * hidden.
         */
        public boolean isShow(Issue issue) { return true; }
        public boolean isRequired() { return layoutItem.isRequired(); }

        @SuppressWarnings("unchecked")
        public void populateFromIssue(Map fieldValuesHolder, Issue issue) {
            Object value = issueValue(field.getId(), issue);
            if (value != null) fieldValuesHolder.put(field.getId(), value);
        }

        public String getCreateHtml(webwork.action.Action action, OperationContext context, Issue issue, Map<String, Object> displayParams) {
            return html(context);
        }

        public String getEditHtml(webwork.action.Action action, OperationContext context, Issue issue, Map<String, Object> displayParams) {
            return html(context);
        }

        private String html(OperationContext context) {
            String id = escape(field.getId());
            Object value = context.getFieldValuesHolder().get(field.getId());
            // Every other field gets a plain text input here, where Jira renders each field's own
            // edit template, such as a select for priority.
            String input = "description".equals(field.getId()) || "environment".equals(field.getId())
                    ? "<textarea class=\"textarea\" id=\"" + id + "\" name=\"" + id + "\">" + escape(value) + "</textarea>"
                    : "<input class=\"text\" id=\"" + id + "\" name=\"" + id + "\" type=\"text\" value=\"" + escape(value) + "\"/>";
            return "<div class=\"field-group\"><label for=\"" + id + "\">" + escape(field.getName())
                    + (isRequired() ? "<span class=\"aui-icon icon-required\">Required</span>" : "") + "</label>" + input + "</div>";
        }
    }

    // new issues: blank, not created; the project and type are set before its screen is asked for

    @Override
    public MutableIssue getIssue() {
        return new NewIssue();
    }

    @Override
    public MutableIssue cloneIssue(Issue issue) {
        // Jira gives a copy of the issue here; this stub always throws.
        throw new UnsupportedOperationException("cloneIssue: the stand-in host makes blank issues only");
    }

    private class NewIssue implements MutableIssue {
        private Project project;
        private IssueType type;
        private Long parentId;
        private String summary;

        public Long getId() { return null; }
        public String getKey() { return null; }
        public Project getProjectObject() { return project; }
        public Long getProjectId() { return project == null ? null : project.getId(); }
        public String getSummary() { return summary; }
        public void setSummary(String summary) { this.summary = summary; }
        public IssueType getIssueType() { return type; }
        public IssueType getIssueTypeObject() { return type; }
        public String getIssueTypeId() { return type == null ? null : type.getId(); }
        public Long getParentId() { return parentId; }
        public void setParentId(Long parentId) { this.parentId = parentId; }
        public boolean isCreated() { return false; }
        /**
         * This is ignored here. Jira keeps the value on the issue until the issue is stored.
         */
        public void setCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField, Object value) { }

        /** An unknown project is refused, as the host refuses it. */
        public void setProjectId(Long projectId) {
            Project found = projectId == null ? null : projects.getProjectObj(projectId);
            if (found == null) throw new IllegalArgumentException("No project with id " + projectId);
            project = found;
        }

        public void setProjectObject(Project project) { this.project = project; }

        public void setIssueTypeId(String issueTypeId) {
            type = issueTypeId == null ? null : constants.getIssueTypeObject(issueTypeId);
        }

        public void setIssueTypeObject(IssueType issueType) { type = issueType; }
    }
}
