/* Stand-in for the issue-tracker host (no registry serves it): fields, issue constants (also as IssueTypeManager), and the projects' components and versions from the seed file, in memory. */
package launcher.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Seed file (JSON), beside what HostData reads: each project's components (id, name, description, lead, archived)
 * and versions (id, name, archived, released; their sequence is their place in the list). The issue constants
 * are HostData's (statuses, priorities, resolutions, issueTypes). Plain custom fields ("customFields": id, name, type
 * as the field's JSON schema type, e.g. "number", "string", "date" (values yyyy-MM-dd) or "datetime" (yyyy-MM-ddTHH:mm),
 * and "values" by issue key); no select options; no custom field
 * is navigable (the system fields' columns show the issue's value as text).
 */
class HostFields implements FieldManager, CustomFieldManager, OptionsManager, ConstantsManager, StatusManager, StatusCategoryManager,
        ProjectComponentManager, VersionManager, com.atlassian.jira.config.IssueTypeManager {
    private final Map<Long, ProjectComponent> components = new LinkedHashMap<>();
    private final Map<Long, Version> versions = new LinkedHashMap<>();
    private final Map<Long, SeedCustomField> customFields = new LinkedHashMap<>();
    private final HostData data;

    HostFields(Path seed, HostData data) throws IOException {
        this.data = data;
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode p : root.path("projects")) {
            Project project = data.projects.get(p.path("key").asText());
            for (JsonNode c : p.path("components")) {
                Component component = new Component(c.path("id").asLong(components.size() + 10000L), c.path("name").asText(),
                        c.path("description").asText(null), c.path("lead").asText(null), project.getId(), c.path("archived").asBoolean());
                components.put(component.id, component);
            }
            long sequence = 1;
            for (JsonNode v : p.path("versions")) {
                SeedVersion version = new SeedVersion(v.path("id").asLong(versions.size() + 10000L), v.path("name").asText(), project,
                        sequence++, v.path("archived").asBoolean(), v.path("released").asBoolean());
                versions.put(version.id, version);
            }
        }
        for (JsonNode f : root.path("customFields")) {
            Map<String, Object> values = new LinkedHashMap<>();
            String type = f.path("type").asText("string");
            f.path("values").fields().forEachRemaining(e -> values.put(e.getKey(),
                    e.getValue().isNumber() ? (Object) e.getValue().asDouble() : dateValue(type, e.getValue().asText())));
            SeedCustomField field = new SeedCustomField(f.path("id").asLong(), f.path("name").asText(), f.path("type").asText("string"), values);
            customFields.put(field.id, field);
        }
        data.versions = versions::get;
        for (JsonNode i : root.path("issues")) {
            List<Version> fixVersions = new ArrayList<>();
            for (JsonNode name : i.path("fixVersions")) {
                versions.values().stream().filter(v -> v.getName().equals(name.asText())
                        && v.getProjectId().equals(data.issue(i.path("key").asText()).getProjectObject().getId())).forEach(fixVersions::add);
            }
            if (!fixVersions.isEmpty()) data.issue(i.path("key").asText()).fixVersions = List.copyOf(fixVersions);
        }
    }

    /** A seed value of a "date" (yyyy-MM-dd) or "datetime" (yyyy-MM-ddTHH:mm) field as the host holds it, a timestamp in the host's zone; other values as given. */
    static Object dateValue(String type, String value) {
        if ("date".equals(type)) return java.sql.Timestamp.valueOf(java.time.LocalDate.parse(value).atStartOfDay());
        if ("datetime".equals(type)) return java.sql.Timestamp.valueOf(java.time.LocalDateTime.parse(value));
        return value;
    }

    /**
     * A custom field of a custom field type that a program part of the host (e.g. the agile add-on) brings: its type
     * key, and its value of an issue as that part gives it.
     */
    public void addPluginField(long id, String name, String typeKey, java.util.function.Function<com.atlassian.jira.issue.Issue, Object> value) {
        SeedCustomField field = new SeedCustomField(id, name, "any", new LinkedHashMap<>());
        field.typeKey = typeKey;
        field.source = value;
        customFields.put(id, field);
    }

    /** As above, a field whose value an edit sets through that part ({@code store}: the issue and the edit's value, null to clear). */
    public void addPluginField(long id, String name, String typeKey, java.util.function.Function<com.atlassian.jira.issue.Issue, Object> value,
                               java.util.function.BiConsumer<com.atlassian.jira.issue.Issue, Object> store) {
        addPluginField(id, name, typeKey, value);
        customFields.get(id).store = store;
    }

    /** A plain custom field of the seed, in every project; its value of an issue is the seed's, by issue key. */
    private static final class SeedCustomField implements CustomField {
        private final long id;
        private final String name;
        private final String type;
        private final Map<String, Object> values;
        /** A program part's field: its type key and values (else a plain field of the seed). */
        private String typeKey;
        private java.util.function.Function<com.atlassian.jira.issue.Issue, Object> source;
        private java.util.function.BiConsumer<com.atlassian.jira.issue.Issue, Object> store;

        SeedCustomField(long id, String name, String type, Map<String, Object> values) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.values = values;
        }

        public String getId() { return "customfield_" + id; }
        public Long getIdAsLong() { return id; }
        public String getName() { return name; }
        public String getNameKey() { return name; }
        public boolean isAllProjects() { return true; }
        /** A field of all projects (a global context) is in scope for every project and issue type. */
        public boolean isInScope(long projectId, String issueTypeId) { return isAllProjects(); }
        public List<org.ofbiz.core.entity.GenericValue> getAssociatedProjects() { return new ArrayList<>(); }
        public boolean isEnabled() { return true; }
        public boolean isEditable() { return false; }
        public Object getValue(com.atlassian.jira.issue.Issue issue) { return source != null ? source.apply(issue) : values.get(issue.getKey()); }

        public com.atlassian.jira.issue.fields.rest.json.JsonType getJsonSchema() {
            return new com.atlassian.jira.issue.fields.rest.json.JsonType() {
                public String getType() { return type; }
                public String getItems() { return null; }
                public String getCustom() { return getCustomFieldType().getKey(); }
                public Long getCustomId() { return id; }
            };
        }

        public com.atlassian.jira.issue.customfields.CustomFieldType<Object, Object> getCustomFieldType() {
            SeedCustomField field = this;
            return new com.atlassian.jira.issue.customfields.CustomFieldType<Object, Object>() {
                public String getKey() {
                    if (typeKey != null) return typeKey;
                    return "com.atlassian.jira.plugin.system.customfieldtypes:" + ("number".equals(type) ? "float"
                            : "date".equals(type) ? "datepicker" : "datetime".equals(type) ? "datetime" : "textfield");
                }
                // the descriptor of a type the host knows (no templates; values shown as text), as structure fields read it
                public com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor getDescriptor() { return HostServicesItems.descriptor(getKey(), this, String::valueOf); }
                public String getName() { return getKey(); }
                public Object getValueFromIssue(CustomField f, com.atlassian.jira.issue.Issue issue) { return field.getValue(issue); }
                public void updateValue(CustomField f, com.atlassian.jira.issue.Issue issue, Object value) {
                    if (store != null) {
                        store.accept(issue, value);
                        return;
                    }
                    if (value == null) field.values.remove(issue.getKey()); else field.values.put(issue.getKey(), value);
                }
            };
        }
    }

    // the host's system fields that issues (and memos) have: id, i18n name key, name
    private static final String[][] SYSTEM_FIELDS = {
        {"summary", "issue.field.summary", "Summary"}, {"description", "issue.field.description", "Description"},
        {"assignee", "issue.field.assignee", "Assignee"}, {"reporter", "issue.field.reporter", "Reporter"},
        {"duedate", "issue.field.duedate", "Due Date"}, {"environment", "issue.field.environment", "Environment"},
        {"timeoriginalestimate", "common.concepts.original.estimate", "Original Estimate"},
        {"timeestimate", "common.concepts.remaining.estimate", "Remaining Estimate"},
        {"timespent", "common.concepts.time.spent", "Time Spent"}, {"priority", "issue.field.priority", "Priority"},
        {"issuetype", "issue.field.issuetype", "Issue Type"}, {"project", "issue.field.project", "Project"},
        {"labels", "issue.field.labels", "Labels"}, {"versions", "issue.field.affectsversions", "Affects Version/s"},
        {"fixVersions", "issue.field.fixversions", "Fix Version/s"}, {"components", "issue.field.components", "Component/s"},
        {"resolution", "issue.field.resolution", "Resolution"}};
    /** System fields that are shown and searched but not edited on a screen. */
    private static final String[][] NAVIGABLE_SYSTEM_FIELDS = {
        {"status", "issue.field.status", "Status"}, {"creator", "issue.field.creator", "Creator"}};

    /** The system fields that callers tell apart by their own type (a date, estimate, user or text field written). */
    private static final Map<String, Class<? extends com.atlassian.jira.issue.fields.Field>> SYSTEM_FIELD_TYPES = Map.of(
        "summary", com.atlassian.jira.issue.fields.SummarySystemField.class,
        "environment", com.atlassian.jira.issue.fields.EnvironmentSystemField.class,
        "duedate", com.atlassian.jira.issue.fields.DueDateSystemField.class,
        "timeoriginalestimate", com.atlassian.jira.issue.fields.OriginalEstimateSystemField.class,
        "timeestimate", com.atlassian.jira.issue.fields.TimeEstimateSystemField.class,
        "assignee", com.atlassian.jira.issue.fields.AssigneeSystemField.class,
        "reporter", com.atlassian.jira.issue.fields.ReporterSystemField.class);

    /** A system field of its own type, with the id, name key and name given (the type's other members as they default). */
    private static com.atlassian.jira.issue.fields.Field systemField(Class<? extends com.atlassian.jira.issue.fields.Field> type, String[] field) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId": return field[0];
                case "getNameKey": return field[1];
                case "getName": return field[2];
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return field[0];
                // Any other abstract member returns null. For a member with a primitive return
                // type, the proxy call then throws NullPointerException.
                default: return method.isDefault() ? java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args) : null;
            }
        }));
    }

    @Override
    public com.atlassian.jira.issue.fields.Field getField(String id) {
        for (String[] field : SYSTEM_FIELDS) {
            // Each call makes a new object, and equals is identity, so two lookups of one id are
            // never equal. In Jira, the same id gives the same field.
            if (field[0].equals(id) && SYSTEM_FIELD_TYPES.containsKey(id)) return systemField(SYSTEM_FIELD_TYPES.get(id), field);
            if (field[0].equals(id)) return new com.atlassian.jira.issue.fields.OrderableField() {
                public String getId() { return field[0]; }
                public String getNameKey() { return field[1]; }
                public String getName() { return field[2]; }
            };
        }
        for (String[] field : NAVIGABLE_SYSTEM_FIELDS) {
            if (field[0].equals(id)) return new NavigableField() {
                public String getId() { return field[0]; }
                public String getNameKey() { return field[1]; }
                public String getName() { return field[2]; }
            };
        }
        // A custom field id such as "customfield_..." gives null here, though Jira's getField
        // finds custom fields too. Use getCustomFieldObject for those.
        return null;
    }

    // fields: the issue key, the system fields above and the navigable ones (status, creator) are navigable for every
    // user (the export's field columns); no custom field is

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) {
        Set<NavigableField> fields = new LinkedHashSet<>();
        fields.add(navigable("issuekey", "issue.field.issuekey", "Key"));
        for (String[] field : SYSTEM_FIELDS) fields.add(navigable(field[0], field[1], field[2]));
        for (String[] field : NAVIGABLE_SYSTEM_FIELDS) fields.add(navigable(field[0], field[1], field[2]));
        return fields;
    }

    private static NavigableField navigable(String id, String nameKey, String name) {
        return new NavigableField() {
            public String getId() { return id; }
            public String getNameKey() { return nameKey; }
            public String getName() { return name; }
            public String getColumnViewHtml(com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem item, Map displayParams,
                    com.atlassian.jira.issue.Issue issue) {
                return columnText(id, issue).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
        };
    }

    /** A field's cell in an issue table: the issue's value of the field as plain text (no links or icons). */
    private static String columnText(String id, com.atlassian.jira.issue.Issue issue) {
        Object value;
        switch (id) {
            case "issuekey": value = issue.getKey(); break;
            case "summary": value = issue.getSummary(); break;
            case "description": value = issue.getDescription(); break;
            case "environment": value = issue.getEnvironment(); break;
            case "project": value = issue.getProjectObject() == null ? null : issue.getProjectObject().getName(); break;
            case "priority": value = issue.getPriorityObject() == null ? null : issue.getPriorityObject().getName(); break;
            case "issuetype": value = issue.getIssueType() == null ? null : issue.getIssueType().getName(); break;
            case "resolution": value = issue.getResolutionObject() == null ? null : issue.getResolutionObject().getName(); break;
            case "assignee": value = issue.getAssignee() == null ? null : issue.getAssignee().getDisplayName(); break;
            case "reporter": value = issue.getReporter() == null ? null : issue.getReporter().getDisplayName(); break;
            case "status": value = issue.getStatus() == null ? null : issue.getStatus().getName(); break;
            case "creator": value = issue.getCreator() == null ? null : issue.getCreator().getDisplayName(); break;
            default: value = null;
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public Set<NavigableField> getAllAvailableNavigableFields() {
        // This is empty here, where Jira lists every navigable field without regard to the user.
        return new LinkedHashSet<>();
    }

    // custom fields of the seed; no options

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> found = new ArrayList<>();
        for (SeedCustomField field : customFields.values()) if (field.name.equals(name)) found.add(field);
        return found;
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields.values());
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : customFields.get(id);
    }

    @Override
    public CustomField getCustomFieldObject(String key) {
        if (key == null || !key.startsWith("customfield_")) return null;
        try {
            return customFields.get(Long.parseLong(key.substring("customfield_".length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Option findByOptionId(Long optionId) {
        return null;
    }

    @Override
    public List<Option> getAllOptions() {
        return new ArrayList<>();
    }

    // issue constants of the seed

    @Override
    public IssueType getIssueTypeObject(String id) {
        return (IssueType) data.constants.get("issueTypes").get(id);
    }

    @Override
    public Status getStatusObject(String id) {
        return (Status) data.constants.get("statuses").get(id);
    }

    @Override
    public Resolution getResolution(String id) {
        return (Resolution) data.constants.get("resolutions").get(id);
    }

    @Override
    public Priority getPriorityObject(String id) {
        return (Priority) data.constants.get("priorities").get(id);
    }

    @Override
    public Collection<IssueType> getSubTaskIssueTypeObjects() {
        return issueTypes(true);
    }

    private List<IssueType> issueTypes(boolean subTasks) {
        List<IssueType> result = new ArrayList<>();
        for (Object type : data.constants.get("issueTypes").values()) {
            if (((IssueType) type).isSubTask() == subTasks) result.add((IssueType) type);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> Collection<T> all(String kind) {
        return new ArrayList<>((Collection<T>) data.constants.get(kind).values());
    }

    @Override
    public com.atlassian.jira.issue.IssueConstant getConstantObject(String constantType, String id) {
        for (com.atlassian.jira.issue.IssueConstant constant : getConstantObjects(constantType)) {
            if (constant.getId().equals(id)) return constant;
        }
        return null;
    }

    @Override
    public boolean constantExists(String constantType, String name) {
        for (com.atlassian.jira.issue.IssueConstant constant : getConstantObjects(constantType)) {
            if (constant.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** The ids given, less those of no issue type of the host. */
    @Override
    public List<String> expandIssueTypeIds(Collection<String> issueTypeIds) {
        List<String> result = new ArrayList<>();
        if (issueTypeIds != null) for (String id : issueTypeIds) if (getIssueTypeObject(id) != null) result.add(id);
        return result;
    }

    @Override
    public Collection<IssueType> getRegularIssueTypeObjects() {
        return issueTypes(false);
    }

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return all("issueTypes");
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return getAllIssueTypeObjects();
    }

    @Override
    public IssueType getIssueType(String id) {
        return getIssueTypeObject(id);
    }

    @Override
    public Resolution getResolutionObject(String id) {
        return getResolution(id);
    }

    @Override
    public Collection<Resolution> getResolutionObjects() {
        return getResolutions();
    }

    @Override
    public Collection<Resolution> getResolutions() {
        return all("resolutions");
    }

    @Override
    public Status getStatus(String id) {
        return getStatusObject(id);
    }

    @Override
    public Collection<Status> getStatuses() {
        return all("statuses");
    }

    @Override
    public StatusCategory getStatusCategory(Long id) {
        return HostData.Category.of(id);
    }

    @Override
    public StatusCategory getStatusCategoryByKey(String key) {
        return HostData.Category.of(key);
    }

    @Override
    public Collection<Priority> getPriorities() {
        return all("priorities");
    }

    // components and versions of the seed's projects

    @Override
    public ProjectComponent getProjectComponent(Long id) {
        return components.get(id);
    }

    @Override
    public ProjectComponent find(Long id) throws com.atlassian.jira.bc.EntityNotFoundException {
        ProjectComponent component = components.get(id);
        if (component == null) throw new com.atlassian.jira.bc.EntityNotFoundException("No component with id " + id);
        return component;
    }

    @Override
    public Collection<ProjectComponent> findAll() {
        return Collections.unmodifiableCollection(components.values());
    }

    @Override
    public Version getVersion(Long id) {
        return versions.get(id);
    }

    @Override
    public Collection<Version> getAllVersions() {
        return Collections.unmodifiableCollection(versions.values());
    }

    private static class Component implements ProjectComponent {
        final Long id;
        private final String name;
        private final String description;
        private final String lead;
        private final Long projectId;
        private final boolean archived;

        Component(Long id, String name, String description, String lead, Long projectId, boolean archived) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.lead = lead;
            this.projectId = projectId;
            this.archived = archived;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getLead() {
            return lead;
        }

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public boolean isArchived() {
            return archived;
        }
    }

    private static class SeedVersion implements Version {
        final Long id;
        private final String name;
        private final Project project;
        private final Long sequence;
        private final boolean archived;
        private final boolean released;

        SeedVersion(Long id, String name, Project project, Long sequence, boolean archived, boolean released) {
            this.id = id;
            this.name = name;
            this.project = project;
            this.sequence = sequence;
            this.archived = archived;
            this.released = released;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isArchived() {
            return archived;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public Project getProjectObject() {
            return project;
        }

        @Override
        public boolean isReleased() {
            return released;
        }
    }
}
