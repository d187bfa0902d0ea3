/* Stand-in for the issue-tracker host (no registry serves it): users, projects, issues and attachments from the seed file, in memory. */
package launcher.jira;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's data. Seed file (JSON): users (name, password, displayName, admin), projects (id, key,
 * name, permissions: permission key to user names, "anyone" or "logged-in"), issues (id, key,
 * summary; the project is the key's prefix) with attachments (id, file relative to the seed file,
 * name, mimeType, author, created), and application properties. Attachment files are copied into
 * the home folder's attachment store. Issue constants: statuses (id, name, category: new, indeterminate or
 * done), priorities, resolutions, issueTypes (id, name, subtask), each list in its sequence; an issue names
 * its type, status, priority and resolution by id. An issue's "created" time (ISO instant; else the seed's reading)
 * and its change history, "history": [{"created", "author", "field", "from", "to", "fromString", "toString"}] in
 * the order of the changes (a status change's strings default to the statuses' names).
 */
public class HostData implements UserManager, AttachmentManager, PermissionManager, GlobalPermissionManager {
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, SeedProject> projects = new LinkedHashMap<>();
    /** Replaced, never changed, once the seed is read (an issue deleted: a new map), so readers iterate it safely. */
    volatile Map<String, SeedIssue> issues = new LinkedHashMap<>();
    final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    final Map<String, String> properties = new LinkedHashMap<>();
    /** The issue constants by kind (statuses, priorities, resolutions, issueTypes), each by id. */
    final Map<String, Map<String, Constant>> constants = new LinkedHashMap<>();
    /** The projects' versions by id (set by the host's fields, which read them from the seed). */
    java.util.function.Function<Long, com.atlassian.jira.project.version.Version> versions = id -> null;

    /** Reads the seed; the attachment store must be reachable through the component accessor already. */
    public HostData(Path seed) throws IOException {
        for (String kind : new String[]{"statuses", "priorities", "resolutions", "issueTypes"}) {
            constants.put(kind, new LinkedHashMap<>());
        }
        if (seed == null) {
            return;
        }
        JsonNode root = new ObjectMapper().readTree(seed.toFile());
        for (Map.Entry<String, Map<String, Constant>> kind : constants.entrySet()) {
            for (JsonNode c : root.path(kind.getKey())) {
                String id = c.path("id").asText(), name = c.path("name").asText();
                long sequence = kind.getValue().size() + 1;
                Constant constant = kind.getKey().equals("statuses") ? new SeedStatus(id, name, sequence, c.path("category").asText("indeterminate"))
                        : kind.getKey().equals("priorities") ? new SeedPriority(id, name, sequence)
                        : kind.getKey().equals("resolutions") ? new SeedResolution(id, name, sequence)
                        : new SeedIssueType(id, name, sequence, c.path("subtask").asBoolean());
                kind.getValue().put(id, constant);
            }
        }
        for (JsonNode u : root.path("users")) {
            User user = new User(u.path("name").asText(), u.path("password").asText(null),
                    u.path("displayName").asText(u.path("name").asText()), u.path("admin").asBoolean(false));
            u.path("groups").forEach(g -> user.groups.add(g.asText()));
            users.put(user.getName(), user);
        }
        for (JsonNode p : root.path("projects")) {
            SeedProject project = new SeedProject(p.path("id").asLong(projects.size() + 10000L), p.path("key").asText(), p.path("name").asText());
            project.issueTypes = () -> new ArrayList<>(constants.getOrDefault("issueTypes", java.util.Collections.emptyMap()).values());
            for (Iterator<Map.Entry<String, JsonNode>> it = p.path("permissions").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                Set<String> holders = new HashSet<>();
                entry.getValue().forEach(n -> holders.add(n.asText()));
                project.permissions.put(entry.getKey(), holders);
            }
            projects.put(project.getKey(), project);
        }
        for (JsonNode i : root.path("issues")) {
            String key = i.path("key").asText();
            SeedProject project = projects.get(key.substring(0, key.lastIndexOf('-')));
            SeedIssue issue = new SeedIssue(i.path("id").asLong(issues.size() + 10100L), key, i.path("summary").asText(), project);
            issue.type = (SeedIssueType) constants.get("issueTypes").get(i.path("type").asText(null));
            issue.status = (SeedStatus) constants.get("statuses").get(i.path("status").asText(null));
            issue.priority = (SeedPriority) constants.get("priorities").get(i.path("priority").asText(null));
            issue.resolution = (SeedResolution) constants.get("resolutions").get(i.path("resolution").asText(null));
            issue.assignee = users.get(i.path("assignee").asText(""));
            issue.created = Timestamp.from(i.has("created") ? Instant.parse(i.path("created").asText()) : Instant.now());
            issue.description = i.path("description").asText(null);
            if (i.has("originalEstimate")) issue.originalEstimate = i.path("originalEstimate").asLong();
            if (i.has("estimate")) issue.estimate = i.path("estimate").asLong();
            if (i.has("timeSpent")) issue.timeSpent = i.path("timeSpent").asLong();
            if (i.has("resolutionDate")) issue.resolutionDate = Timestamp.from(Instant.parse(i.path("resolutionDate").asText()));
            for (JsonNode h : i.path("history")) {
                String field = h.path("field").asText(), from = h.path("from").asText(null), to = h.path("to").asText(null);
                Map<String, Constant> named = field.equals("status") ? constants.get("statuses") : Collections.emptyMap();
                issue.history.add(new Change(issue.history.size() + 1L, h.path("author").asText(null), new ChangeItemBean(
                        ChangeItemBean.STATIC_FIELD, field, from, h.path("fromString").asText(from == null || !named.containsKey(from) ? from : named.get(from).getName()),
                        to, h.path("toString").asText(to == null || !named.containsKey(to) ? to : named.get(to).getName()),
                        Timestamp.from(Instant.parse(h.path("created").asText())))));
            }
            issues.put(key, issue);
            for (JsonNode a : i.path("attachments")) {
                Path file = seed.toAbsolutePath().getParent().resolve(a.path("file").asText());
                String name = a.path("name").asText(file.getFileName().toString());
                String mimeType = a.has("mimeType") ? a.path("mimeType").asText() : mimeType(file, name);
                Timestamp created = Timestamp.from(a.has("created") ? Instant.parse(a.path("created").asText()) : Instant.now());
                Attachment attachment = new Attachment(a.path("id").asLong(), issue, name, mimeType, Files.size(file),
                        a.path("author").asText(null), created);
                Path stored = AttachmentUtils.getAttachmentFile(attachment).toPath();
                Files.createDirectories(stored.getParent());
                Files.copy(file, stored, StandardCopyOption.REPLACE_EXISTING);
                attachments.put(attachment.getId(), attachment);
            }
        }
        root.path("properties").fields().forEachRemaining(e -> properties.put(e.getKey(), e.getValue().asText()));
    }

    private static String mimeType(Path file, String name) throws IOException {
        if (name.toLowerCase().endsWith(".psd")) {
            return "image/vnd.adobe.photoshop";
        }
        String probed = Files.probeContentType(file);
        return probed == null ? "application/octet-stream" : probed;
    }

    public SeedIssue issue(String key) {
        return issues.get(key);
    }

    public User user(String name) {
        return users.get(name);
    }

    /** The user known by a new key (and name), as after the host's key change; the old one stays for its sessions. */
    void changeUserKey(String userKey, String newKey) {
        User user = users.get(userKey);
        if (user != null && !users.containsKey(newKey)) {
            User renamed = new User(newKey, user.password, user.getDisplayName(), user.admin);
            renamed.groups.addAll(user.groups);
            users.put(newKey, renamed);
        }
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : users.get(userKey);
    }

    @Override
    public java.util.Collection<ApplicationUser> getAllApplicationUsers() {
        return new java.util.ArrayList<>(users.values());
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        // The name is looked up exactly as written here, while the host finds user names without
        // regard to case.
        return userName == null ? null : users.get(userName);
    }

    @Override
    public Attachment getAttachment(Long id) {
        Attachment attachment = attachments.get(id);
        if (attachment == null) {
            throw new AttachmentNotFoundException(id);
        }
        return attachment;
    }

    @Override
    public Map<Long, io.atlassian.fugue.Either<com.atlassian.jira.issue.AttachmentError, Attachment>> copyAttachments(Issue issue,
            ApplicationUser author, String newIssueKey) {
        Map<Long, io.atlassian.fugue.Either<com.atlassian.jira.issue.AttachmentError, Attachment>> result = new LinkedHashMap<>();
        SeedIssue target = issues.get(newIssueKey);
        for (Attachment source : getAttachments(issue)) {
            if (target == null) {
                result.put(source.getId(), io.atlassian.fugue.Either.left(
                        new com.atlassian.jira.issue.AttachmentError("no issue " + newIssueKey, source.getFilename())));
                continue;
            }
            try {
                long id = attachments.keySet().stream().mapToLong(Long::longValue).max().orElse(10000L) + 1;
                Attachment copy = new Attachment(id, target, source.getFilename(), source.getMimetype(), source.getFilesize(),
                        author == null ? null : author.getKey(), new Timestamp(System.currentTimeMillis()));
                Path stored = AttachmentUtils.getAttachmentFile(copy).toPath();
                Files.createDirectories(stored.getParent());
                Files.copy(AttachmentUtils.getAttachmentFile(source).toPath(), stored, StandardCopyOption.REPLACE_EXISTING);
                attachments.put(id, copy);
                result.put(source.getId(), io.atlassian.fugue.Either.right(copy));
            } catch (IOException e) {
                result.put(source.getId(), io.atlassian.fugue.Either.left(
                        new com.atlassian.jira.issue.AttachmentError(e.toString(), source.getFilename())));
            }
        }
        return result;
    }

    @Override
    public List<Attachment> getAttachments(Issue issue) {
        List<Attachment> result = new ArrayList<>();
        for (Attachment attachment : attachments.values()) {
            if (attachment.getIssueObject().getId().equals(issue.getId())) {
                result.add(attachment);
            }
        }
        return result;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        Set<String> holders = ((SeedProject) project).permissions.get(permissionKey.permissionKey());
        return holders != null && (holders.contains("anyone")
                || user != null && (holders.contains("logged-in") || holders.contains(user.getName())));
    }

    /** Numbered permissions: 0 and 44 (administer, system administer) are the seed's admins'; 1 (use) and the other
     *  global ones (bulk change, shared objects, user picker) any user's, as by key below;
     *  10 (browse) and the rest in a project are the project's permission of that name (BROWSE_PROJECTS for 10). */
    @Override
    public boolean hasPermission(int permissionId, ApplicationUser user) {
        if (permissionId == 0 || permissionId == 44) return user instanceof User && ((User) user).admin;
        return com.atlassian.jira.security.Permissions.isGlobalPermission(permissionId) && user != null;
    }

    /** Global permissions by key: administer and system administer are the seed's admins'; the others (user picker,
     *  bulk change, shared objects...) any logged-in user's, as the host grants them to all its users by default. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (GlobalPermissionKey.ADMINISTER.equals(permissionKey) || GlobalPermissionKey.SYSTEM_ADMIN.equals(permissionKey)) {
            return user instanceof User && ((User) user).admin;
        }
        return user != null;
    }

    @Override
    public boolean hasPermission(int permissionId, Project project, com.atlassian.crowd.embedded.api.User user) {
        String key = permissionId == 10 ? "BROWSE_PROJECTS" : String.valueOf(permissionId);
        return hasPermission(new ProjectPermissionKey(key), project, user == null ? null : users.get(user.getName()));
    }

    @Override
    public boolean attachmentsEnabled() {
        // Always true in this stub, unlike the host, which answers by whether attachments are
        // turned on in its settings.
        return true;
    }

    public static class User implements ApplicationUser {
        private final String name;
        final String password;
        private final String displayName;
        final boolean admin;
        /** The groups the seed puts the user in. */
        final Set<String> groups = new LinkedHashSet<>();

        User(String name, String password, String displayName, boolean admin) {
            this.name = name;
            this.password = password;
            this.displayName = displayName;
            this.admin = admin;
        }

        @Override
        public String getKey() {
            // The key is always the name here, unlike the host, where a user's key can differ from
            // the user's name.
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return null;
        }

        @Override
        public boolean isActive() {
            // Every user is active here, while the host also has deactivated users.
            return true;
        }

        @Override
        public Long getId() {
            // Null for every user here, while each host user has a numeric id.
            return null;
        }

        /** The host's directory user of this account. */
        @Override
        public com.atlassian.crowd.embedded.api.User getDirectoryUser() {
            User user = this;
            return new com.atlassian.crowd.embedded.api.User() {
                public String getName() { return user.getName(); }
                public String getDisplayName() { return user.getDisplayName(); }
                public String getEmailAddress() { return user.getEmailAddress(); }
                public boolean isActive() { return user.isActive(); }
            };
        }
    }

    public static class SeedProject implements Project {
        private final Long id;
        private final String key;
        private final String name;
        final Map<String, Set<String>> permissions = new LinkedHashMap<>();
        /** The seed's issue types: every project has the one issue type scheme of the seed. */
        java.util.function.Supplier<java.util.Collection<? extends com.atlassian.jira.issue.IssueConstant>> issueTypes = java.util.Collections::emptyList;

        SeedProject(Long id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public java.util.Collection<com.atlassian.jira.issue.issuetype.IssueType> getIssueTypes() {
            java.util.List<com.atlassian.jira.issue.issuetype.IssueType> types = new ArrayList<>();
            for (Object type : issueTypes.get()) types.add((com.atlassian.jira.issue.issuetype.IssueType) type);
            return types;
        }
    }

    public static class SeedIssue implements com.atlassian.jira.issue.MutableIssue {
        private final Map<com.atlassian.jira.issue.fields.CustomField, Object> customFieldValues = new java.util.concurrent.ConcurrentHashMap<>();
        /** Set once a new issue is stored (HostIssues.store); the seed's are set when read. */
        Long id;
        String key;
        private volatile String summary;
        private final Project project;
        SeedIssueType type;
        SeedStatus status;
        SeedPriority priority;
        SeedResolution resolution;
        Timestamp created;
        /** The issue's changes, oldest first. */
        final List<Change> history = new ArrayList<>();
        /** The host's sub-task links, which the issue's parent and sub-tasks are read from (set once the links are known). */
        HostServicesSync.SubTasks subTasks;
        /** The assignee (seed: "assignee", a seed user's name), or null. */
        volatile User assignee;
        /** The fix versions (seed: "fixVersions", names of the project's versions; an edit sets them by id). */
        volatile List<com.atlassian.jira.project.version.Version> fixVersions = List.of();
        /** The original and remaining estimates in seconds (seed: "originalEstimate", "estimate"; an edit sets them), or null. */
        volatile Long originalEstimate, estimate;
        /** The time spent in seconds (seed: "timeSpent"), or null. */
        volatile Long timeSpent;
        /** When the issue was resolved (seed: "resolutionDate", an instant), or null. */
        volatile Timestamp resolutionDate;
        /** The description (seed: "description"; an edit sets it), or null. */
        volatile String description;

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public Long getOriginalEstimate() {
            return originalEstimate;
        }

        @Override
        public Long getEstimate() {
            return estimate;
        }

        @Override
        public Long getTimeSpent() {
            return timeSpent;
        }

        @Override
        public Timestamp getResolutionDate() {
            return resolutionDate;
        }

        @Override
        public java.util.Collection<com.atlassian.jira.project.version.Version> getFixVersions() {
            return fixVersions;
        }

        /** The seed gives no components or affected versions: none, as the host answers for an issue without them. */
        @Override
        public java.util.Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getComponents() {
            return List.of();
        }

        @Override
        public java.util.Collection<com.atlassian.jira.project.version.Version> getAffectedVersions() {
            return List.of();
        }

        SeedIssue(Long id, String key, String summary, Project project) {
            this.id = id;
            this.key = key;
            this.summary = summary;
            this.project = project;
        }

        @Override
        public ApplicationUser getAssignee() {
            return assignee;
        }

        @Override
        public String getAssigneeId() {
            return assignee == null ? null : assignee.getKey();
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public void setSummary(String summary) {
            this.summary = summary;
        }

        @Override
        public Project getProjectObject() {
            return project;
        }

        @Override
        public Long getProjectId() {
            return project.getId();
        }

        @Override
        public com.atlassian.jira.issue.issuetype.IssueType getIssueTypeObject() {
            return type;
        }

        @Override
        public com.atlassian.jira.issue.issuetype.IssueType getIssueType() {
            return type;
        }

        @Override
        public String getIssueTypeId() {
            return type == null ? null : type.getId();
        }

        /** The seed's issues have no workflow that locks editing in a status. */
        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public com.atlassian.jira.issue.status.Status getStatusObject() {
            return status;
        }

        @Override
        public Timestamp getCreated() {
            return created;
        }

        @Override
        public com.atlassian.jira.issue.priority.Priority getPriorityObject() {
            return priority;
        }

        @Override
        public com.atlassian.jira.issue.resolution.Resolution getResolutionObject() {
            return resolution;
        }

        @Override
        public boolean isSubTask() {
            return type != null && type.isSubTask();
        }

        @Override
        public java.util.Collection<com.atlassian.jira.issue.Issue> getSubTaskObjects() {
            return subTasks == null ? java.util.Collections.emptyList() : subTasks.getSubTaskObjects(this);
        }

        @Override
        public com.atlassian.jira.issue.Issue getParentObject() {
            return subTasks == null ? null : subTasks.getParent(this);
        }

        @Override
        public Long getParentId() {
            com.atlassian.jira.issue.Issue parent = getParentObject();
            return parent == null ? null : parent.getId();
        }

        @Override
        public Object getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField) {
            return customFieldValues.get(customField);
        }

        @Override
        public void setCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField, Object value) {
            if (value == null) customFieldValues.remove(customField);
            else customFieldValues.put(customField, value);
        }
    }

    /** An issue constant of the seed: id, name (also its translation) and place in its list. */
    abstract static class Constant implements com.atlassian.jira.issue.IssueConstant {
        private final String id;
        private final String name;
        private final Long sequence;

        Constant(String id, String name, long sequence) {
            this.id = id;
            this.name = name;
            this.sequence = sequence;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getNameTranslation() {
            // The plain name in every language here, while the host translates the name for the
            // user's language.
            return name;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }
    }

    static class SeedStatus extends Constant implements com.atlassian.jira.issue.status.Status {
        private final String category;

        SeedStatus(String id, String name, long sequence, String category) {
            super(id, name, sequence);
            this.category = category;
        }

        @Override
        public com.atlassian.jira.issue.status.category.StatusCategory getStatusCategory() {
            return Category.of(category);
        }
    }

    /** A status category: the host's fixed four, with the host's ids. */
    static final class Category implements com.atlassian.jira.issue.status.category.StatusCategory {
        private static final List<Category> ALL = List.of(new Category(1, "undefined"), new Category(2, "new"),
            new Category(3, "done"), new Category(4, "indeterminate"));

        private final long id;
        private final String key;

        Category(long id, String key) {
            this.id = id;
            this.key = key;
        }

        static Category of(String key) {
            for (Category c : ALL) if (c.key.equals(key)) return c;
            return null;
        }

        static Category of(Long id) {
            for (Category c : ALL) if (id != null && c.id == id) return c;
            return null;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getSequence() {
            return id;
        }
    }

    /** One change of an issue's field: its group's id and author, and the change. */
    static class Change {
        final long id;
        final String author;
        final ChangeItemBean item;

        Change(long id, String author, ChangeItemBean item) {
            this.id = id;
            this.author = author;
            this.item = item;
        }
    }

    static class SeedPriority extends Constant implements com.atlassian.jira.issue.priority.Priority {
        SeedPriority(String id, String name, long sequence) {
            super(id, name, sequence);
        }
    }

    static class SeedResolution extends Constant implements com.atlassian.jira.issue.resolution.Resolution {
        SeedResolution(String id, String name, long sequence) {
            super(id, name, sequence);
        }
    }

    static class SeedIssueType extends Constant implements com.atlassian.jira.issue.issuetype.IssueType {
        private final boolean subTask;

        SeedIssueType(String id, String name, long sequence, boolean subTask) {
            super(id, name, sequence);
            this.subTask = subTask;
        }

        @Override
        public boolean isSubTask() {
            return subTask;
        }
    }
}
