/* Stand-in for the issue-tracker host (no registry serves it): the services an issue clone reads and writes, in memory. */
package launcher.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

class HostServicesClone {
    /** Watchers of issues, in memory; watching is on unless the property jira.option.watching is false. */
    static class Watchers implements WatcherManager {
        private final ApplicationProperties properties;
        private final Map<Long, List<ApplicationUser>> watchers = new ConcurrentHashMap<>();

        Watchers(ApplicationProperties properties) {
            this.properties = properties;
        }

        @Override
        public boolean isWatchingEnabled() {
            return !"false".equals(properties.getString("jira.option.watching"));
        }

        @Override
        public void startWatching(ApplicationUser user, Issue issue) {
            List<ApplicationUser> list = watchers.computeIfAbsent(issue.getId(), id -> new CopyOnWriteArrayList<>());
            if (list.stream().noneMatch(u -> u.getKey().equals(user.getKey()))) list.add(user);
        }

        @Override
        public List<ApplicationUser> getWatchers(Issue issue, Locale userLocale) {
            return new ArrayList<>(watchers.getOrDefault(issue.getId(), Collections.emptyList()));
        }
    }

    /** Comments of issues, in memory (the seed has none). */
    static class Comments implements CommentManager {
        private final Map<Long, HostComment> comments = new ConcurrentHashMap<>();
        private final AtomicLong ids = new AtomicLong(20000);

        @Override
        public List<Comment> getComments(Issue issue) {
            List<Comment> result = new ArrayList<>();
            for (HostComment c : comments.values()) if (c.issue.getId().equals(issue.getId())) result.add(c);
            result.sort((a, b) -> a.getId().compareTo(b.getId()));
            return result;
        }

        @Override
        public Comment create(Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body, String groupLevel,
                              Long roleLevelId, Date created, Date updated, boolean dispatchEvent) {
            return create(issue, author == null ? null : author.getKey(), updateAuthor == null ? null : updateAuthor.getKey(), body,
                groupLevel, roleLevelId, created, updated, dispatchEvent, true);
        }

        @Override
        public Comment getCommentById(Long id) {
            return comments.get(id);
        }

        @Override
        public void delete(Comment comment) {
            comments.remove(comment.getId());
        }

        @Override
        public Comment create(Issue issue, String author, String updateAuthor, String body, String groupLevel, Long roleLevelId,
                              Date created, Date updated, boolean dispatchEvent, boolean modifyIssueUpdateDate) {
            // dispatchEvent and modifyIssueUpdateDate are ignored, so no commented event is
            // published and the issue's updated date stays as it was. Jira does both when these
            // are true.
            HostComment comment = new HostComment(ids.incrementAndGet(), issue, author, updateAuthor, body, groupLevel, roleLevelId,
                created == null ? new Date() : created, updated == null ? new Date() : updated);
            comments.put(comment.id, comment);
            return comment;
        }
    }

    static class HostComment implements Comment {
        final Long id;
        final Issue issue;
        final String author, updateAuthor, body, groupLevel;
        final Long roleLevelId;
        final Date created, updated;

        HostComment(Long id, Issue issue, String author, String updateAuthor, String body, String groupLevel, Long roleLevelId,
                    Date created, Date updated) {
            this.id = id;
            this.issue = issue;
            this.author = author;
            this.updateAuthor = updateAuthor;
            this.body = body;
            this.groupLevel = groupLevel;
            this.roleLevelId = roleLevelId;
            this.created = created;
            this.updated = updated;
        }

        public Long getId() { return id; }
        public String getBody() { return body; }
        public Issue getIssue() { return issue; }
        public String getAuthor() { return author; }
        public String getUpdateAuthor() { return updateAuthor; }
        public Date getCreated() { return created; }
        public Date getUpdated() { return updated; }
        public String getGroupLevel() { return groupLevel; }
        public Long getRoleLevelId() { return roleLevelId; }
    }

    /** Issue events go to the host's event publisher. */
    static class IssueEvents implements IssueEventManager {
        private final EventPublisher publisher;

        IssueEvents(EventPublisher publisher) {
            this.publisher = publisher;
        }

        @Override
        public void dispatchEvent(Long eventTypeId, Issue issue, ApplicationUser remoteUser, boolean sendMail) {
            dispatchEvent(eventTypeId, issue, Collections.emptyMap(), remoteUser, sendMail);
        }

        @Override
        public void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser, boolean sendMail) {
            // sendMail is dropped here, unlike Jira, where it decides whether mail notifications
            // go out for the event.
            publisher.publish(new IssueEvent(issue, remoteUser, eventTypeId, params));
        }
    }

    /** The field layouts: the host holds no fields (see HostFields), so a layout has no items. */
    static class FieldLayouts implements FieldLayoutManager {
        private static final FieldLayout EMPTY = new FieldLayout() {
            public FieldLayoutItem getFieldLayoutItem(OrderableField field) { return null; }
            public FieldLayoutItem getFieldLayoutItem(String fieldId) { return null; }
            public List<FieldLayoutItem> getFieldLayoutItems() { return Collections.emptyList(); }
            public List<FieldLayoutItem> getVisibleLayoutItems(ApplicationUser user, Project project, List<String> issueTypes) { return Collections.emptyList(); }
            public List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypes) { return Collections.emptyList(); }
        };

        @Override
        public FieldLayout getFieldLayout(Project project, String issueTypeId) {
            return EMPTY;
        }

        @Override
        public FieldLayout getFieldLayout(Long projectId, String issueTypeId) {
            return EMPTY;
        }
    }

    /** The field configuration schemes: the host holds no custom fields, so no field has a configuration. */
    static class FieldConfigSchemes implements FieldConfigSchemeManager {
        @Override
        public FieldConfig getRelevantConfig(IssueContext issueContext, ConfigurableField field) {
            return null;
        }

        @Override
        public FieldConfigScheme getConfigSchemeForFieldConfig(FieldConfig fieldConfig) {
            return null;
        }
    }

    /** Issue security levels: the seed defines none. */
    static class SecurityLevels implements IssueSecurityLevelManager {
        @Override
        public IssueSecurityLevel getSecurityLevel(Long id) {
            return null;
        }

        @Override
        public List<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user) {
            return Collections.emptyList();
        }
    }

    /** Dates as the host shows them and as its date picker takes them (d/MMM/yy, English). */
    static class DateFormats implements DateFieldFormat {
        private static SimpleDateFormat format() {
            // Always this pattern in English, unlike Jira, whose date formats follow its settings
            // and the user's locale.
            SimpleDateFormat format = new SimpleDateFormat("d/MMM/yy", Locale.ENGLISH);
            format.setLenient(false);
            return format;
        }

        @Override
        public String format(Date date) {
            return format().format(date);
        }

        @Override
        public String formatDatePicker(Date date) {
            return format().format(date);
        }

        @Override
        public Date parseDatePicker(String text) {
            try {
                return format().parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text);
            }
        }

        @Override
        public boolean isParseable(String text) {
            try {
                parseDatePicker(text);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
