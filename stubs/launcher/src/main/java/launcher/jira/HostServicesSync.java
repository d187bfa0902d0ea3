/* Stand-in for the issue-tracker host (no registry serves it): host services the main plug-in's synchronizers take. */
package launcher.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.mail.MailService;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The host services that the synchronizers and their pages use, over the seed. */
class HostServicesSync {
    /** A host of one node: not clustered, no other live node. */
    static class Cluster implements ClusterManager {
        @Override
        public Collection<Node> findLiveNodes() {
            return Collections.emptyList();
        }

        @Override
        public String getNodeId() {
            return null;
        }

        @Override
        public boolean isClustered() {
            return false;
        }
    }

    /** The groups the seed puts a user in ("groups"); the seed's administrators are the system administrators. */
    static class UserUtils implements UserUtil {
        private final HostData data;

        UserUtils(HostData data) {
            this.data = data;
        }

        @Override
        public SortedSet<Group> getGroupsForUser(String userName) {
            SortedSet<Group> groups = new TreeSet<>(java.util.Comparator.comparing(Group::getName));
            HostData.User user = data.user(userName);
            if (user != null) user.groups.forEach(name -> groups.add(() -> name));
            return groups;
        }

        @Override
        public Collection<ApplicationUser> getJiraSystemAdministrators() {
            return data.users.values().stream().filter(u -> u.admin).collect(Collectors.toList());
        }
    }

    /** Mails are not sent: the host keeps them in its outbox (and logs them). */
    static class Mails implements MailService {
        private static final Logger log = LoggerFactory.getLogger(Mails.class);
        final List<Map<String, Object>> outbox = new CopyOnWriteArrayList<>();

        @Override
        public void sendRenderedMail(ApplicationUser replyTo, NotificationRecipient recipient, String subjectTemplatePath,
                                     String bodyTemplatePath, Map<String, Object> context) {
            // Nothing is rendered or sent here. Subject and body keep the template paths, and the
            // context is stored as given, whereas Jira renders both templates and queues the mail.
            Map<String, Object> mail = new LinkedHashMap<>();
            mail.put("to", recipient.getEmail());
            mail.put("subject", subjectTemplatePath);
            mail.put("body", bodyTemplatePath);
            mail.put("context", context);
            outbox.add(mail);
            log.info("mail to {}: {}", recipient.getEmail(), subjectTemplatePath);
        }
    }

    /** The request context of mails and pages made outside a request: the host's base URL. */
    static class VelocityContexts implements VelocityRequestContextFactory {
        private final Supplier<String> baseUrl;

        VelocityContexts(Supplier<String> baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public VelocityRequestContext getJiraVelocityRequestContext() {
            String url = baseUrl.get();
            return new VelocityRequestContext() {
                @Override
                public String getBaseUrl() {
                    return url;
                }

                @Override
                public String getCanonicalBaseUrl() {
                    return url;
                }
            };
        }

        /**
         * Setting and clearing do nothing, so every caller gets the base-URL context. Jira keeps a
         * set context for each thread.
         */
        @Override
        public void setVelocityRequestContext(String baseUrl, javax.servlet.http.HttpServletRequest request) {
        }

        @Override
        public void setVelocityRequestContext(VelocityRequestContext context) {
        }

        @Override
        public void clearVelocityRequestContext() {
        }

        @Override
        public Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams,
                                                            com.atlassian.jira.security.JiraAuthenticationContext authenticationContext) {
            // Only baseurl is added to the starting parameters, whereas Jira's default parameters
            // carry more entries than that.
            Map<String, Object> params = new LinkedHashMap<>(startingParams);
            params.put("baseurl", baseUrl.get());
            return params;
        }
    }

    /** URLs of the plug-ins' static resources, as the launcher serves them under /download/resources (host 9 and 10 forms). */
    static class ResourceUrls implements WebResourceUrlProvider, com.atlassian.webresource.api.WebResourceUrlProvider {
        private final Supplier<String> baseUrl;

        ResourceUrls(Supplier<String> baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
            return getStaticResourcePrefix(urlMode) + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
        }

        @Override
        public String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, UrlMode urlMode) {
            return getStaticPluginResourceUrl(moduleDescriptor.getCompleteKey(), resourceName, urlMode);
        }

        @Override
        public String getStaticResourcePrefix(String resourceCounter, UrlMode urlMode) {
            return getStaticResourcePrefix(urlMode);
        }

        @Override
        public String getStaticResourcePrefix(UrlMode urlMode) {
            // The resource counter is ignored here, and the prefix is the bare base URL, or empty
            // for relative URLs. Jira's prefix adds a versioned /s/.../_ path for caching.
            return urlMode == UrlMode.RELATIVE ? "" : baseUrl.get();
        }

        // the same URLs as a host 10 names their modes

        @Override
        public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, com.atlassian.webresource.api.UrlMode urlMode) {
            return getStaticPluginResourceUrl(moduleCompleteKey, resourceName, UrlMode.valueOf(urlMode.name()));
        }

        @Override
        public String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, com.atlassian.webresource.api.UrlMode urlMode) {
            return getStaticPluginResourceUrl(moduleDescriptor, resourceName, UrlMode.valueOf(urlMode.name()));
        }

        @Override
        public String getStaticResourcePrefix(String resourceCounter, com.atlassian.webresource.api.UrlMode urlMode) {
            return getStaticResourcePrefix(UrlMode.valueOf(urlMode.name()));
        }

        @Override
        public String getStaticResourcePrefix(com.atlassian.webresource.api.UrlMode urlMode) {
            return getStaticResourcePrefix(UrlMode.valueOf(urlMode.name()));
        }
    }

    /** Every user's time zone is the JVM's. */
    static class TimeZones implements TimeZoneService {
        @Override
        public TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext context) {
            return info(TimeZone.getDefault());
        }

        @Override
        public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext context) {
            // The user's own zone setting is never read here. Jira gives the zone from the user's
            // preferences and falls back to the default.
            return info(TimeZone.getDefault());
        }

        /** The JVM's zones, by id. */
        @Override
        public java.util.List<TimeZoneInfo> getTimeZoneInfos(JiraServiceContext context) {
            return java.time.ZoneId.getAvailableZoneIds().stream().sorted().map(id -> info(TimeZone.getTimeZone(id))).collect(java.util.stream.Collectors.toList());
        }

        private static TimeZoneInfo info(TimeZone zone) {
            return new TimeZoneInfo() {
                @Override
                public String getTimeZoneId() {
                    return zone.getID();
                }

                @Override
                public String getDisplayName() {
                    return zone.getDisplayName();
                }

                @Override
                public String getGMTOffset() {
                    int minutes = zone.getRawOffset() / 60000;
                    return String.format("(GMT%s%02d:%02d)", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
                }

                @Override
                public String getCity() {
                    return zone.getID().substring(zone.getID().indexOf('/') + 1);
                }

                @Override
                public TimeZone toTimeZone() {
                    return zone;
                }
            };
        }
    }
    /**
     * Sub-tasks: enabled unless the property jira.option.allowsubtasks is false; a sub-task hangs under its parent by a
     * link of the sub-task link type (style jira_subtask), the parent being the link's source.
     */
    static class SubTasks implements com.atlassian.jira.config.SubTaskManager {
        private final com.atlassian.jira.config.properties.ApplicationProperties properties;
        private final HostFields fields;
        private final HostIssues issues;

        SubTasks(com.atlassian.jira.config.properties.ApplicationProperties properties, HostFields fields, HostIssues issues) {
            this.properties = properties;
            this.fields = fields;
            this.issues = issues;
        }

        @Override
        public boolean isSubTasksEnabled() {
            return !"false".equals(properties.getString("jira.option.allowsubtasks"));
        }

        @Override
        public Collection<com.atlassian.jira.issue.issuetype.IssueType> getSubTaskIssueTypeObjects() {
            return fields.getSubTaskIssueTypeObjects();
        }

        @Override
        public com.atlassian.jira.issue.issuetype.IssueType getSubTaskIssueType(String id) {
            com.atlassian.jira.issue.issuetype.IssueType type = fields.getIssueTypeObject(id);
            return type != null && type.isSubTask() ? type : null;
        }

        @Override
        public List<com.atlassian.jira.issue.link.IssueLink> getSubTaskIssueLinks(Long issueId) {
            Long type = linkTypeId();
            List<com.atlassian.jira.issue.link.IssueLink> result = new ArrayList<>();
            for (com.atlassian.jira.issue.link.IssueLink link : issues.getOutwardLinks(issueId)) {
                if (link.getLinkTypeId().equals(type)) result.add(link);
            }
            result.sort(java.util.Comparator.comparing(com.atlassian.jira.issue.link.IssueLink::getSequence));
            return result;
        }

        @Override
        public Collection<com.atlassian.jira.issue.Issue> getSubTaskObjects(com.atlassian.jira.issue.Issue issue) {
            return getSubTaskIssueLinks(issue.getId()).stream().map(com.atlassian.jira.issue.link.IssueLink::getDestinationObject)
                    .collect(Collectors.toList());
        }

        /** The issue a sub-task is linked under (the source of its inward sub-task link), or null. */
        com.atlassian.jira.issue.Issue getParent(com.atlassian.jira.issue.Issue subTask) {
            Long type = linkTypeId();
            for (com.atlassian.jira.issue.link.IssueLink link : issues.getInwardLinks(subTask.getId())) {
                if (link.getLinkTypeId().equals(type)) return link.getSourceObject();
            }
            return null;
        }

        @Override
        public void createSubTaskIssueLink(com.atlassian.jira.issue.Issue parentIssue, com.atlassian.jira.issue.Issue subTaskIssue,
                                           ApplicationUser remoteUser) {
            issues.createIssueLink(parentIssue.getId(), subTaskIssue.getId(), linkTypeId(),
                    (long) getSubTaskIssueLinks(parentIssue.getId()).size(), remoteUser);
        }

        @Override
        public com.atlassian.jira.issue.util.IssueUpdateBean changeParent(com.atlassian.jira.issue.Issue subTask,
                                                                           com.atlassian.jira.issue.Issue parentIssue, ApplicationUser user) {
            Long type = linkTypeId();
            for (com.atlassian.jira.issue.link.IssueLink link : issues.getInwardLinks(subTask.getId())) {
                if (link.getLinkTypeId().equals(type)) issues.removeIssueLink(link, user);
            }
            createSubTaskIssueLink(parentIssue, subTask, user);
            // the change to store, as the host gives it: the sub-task updated, its event to send
            return new com.atlassian.jira.issue.util.IssueUpdateBean(subTask, subTask,
                    com.atlassian.jira.event.type.EventType.ISSUE_UPDATED_ID, user);
        }

        /** Moves the sub-task at position currentSequence to position sequence among the parent's sub-tasks. */
        @Override
        public void moveSubTask(com.atlassian.jira.issue.Issue parentIssue, Long currentSequence, Long sequence) {
            List<com.atlassian.jira.issue.link.IssueLink> links = getSubTaskIssueLinks(parentIssue.getId());
            links.add(sequence.intValue(), links.remove(currentSequence.intValue()));
            issues.resetSequences(links);
        }

        private Long linkTypeId() {
            Collection<com.atlassian.jira.issue.link.IssueLinkType> types = issues.getIssueLinkTypesByStyle("jira_subtask");
            return types.isEmpty() ? null : types.iterator().next().getId();
        }
    }
    /** A plug-in's class made as the plug-in's components are, by constructor injection. */
    static class PluginClasses implements com.atlassian.jira.plugin.ComponentClassManager {
        @Override
        public <T> T newInstanceFromPlugin(Class<T> clazz, com.atlassian.plugin.Plugin plugin) {
            return ((launcher.LoadedPlugin) plugin).injector().create(clazz);
        }
    }
    /** Each user's settings, in memory: string values by key. */
    static class UserSettingsStore implements com.atlassian.sal.api.usersettings.UserSettingsService {
        /**
         * Settings are kept only in memory, so they last as long as this object, whereas the
         * host's service stores them persistently.
         */
        private final Map<String, Map<String, String>> settings = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        public com.atlassian.sal.api.usersettings.UserSettings getUserSettings(com.atlassian.sal.api.user.UserKey userKey) {
            return settings(new LinkedHashMap<>(settings.getOrDefault(userKey.getStringValue(), Collections.emptyMap())));
        }

        @Override
        public synchronized void updateUserSettings(com.atlassian.sal.api.user.UserKey userKey,
                com.google.common.base.Function<com.atlassian.sal.api.usersettings.UserSettingsBuilder, com.atlassian.sal.api.usersettings.UserSettings> updateFunction) {
            Map<String, String> values = new LinkedHashMap<>(settings.getOrDefault(userKey.getStringValue(), Collections.emptyMap()));
            updateFunction.apply(new com.atlassian.sal.api.usersettings.UserSettingsBuilder() {
                @Override
                public java.util.Set<String> getKeys() {
                    return values.keySet();
                }

                @Override
                public com.atlassian.fugue.Option<Object> get(String key) {
                    return com.atlassian.fugue.Option.option(values.get(key));
                }

                @Override
                public com.atlassian.sal.api.usersettings.UserSettingsBuilder put(String key, String value) {
                    values.put(key, value);
                    return this;
                }

                @Override
                public com.atlassian.sal.api.usersettings.UserSettings build() {
                    return settings(values);
                }
            });
            settings.put(userKey.getStringValue(), values);
        }

        private static com.atlassian.sal.api.usersettings.UserSettings settings(Map<String, String> values) {
            return key -> com.atlassian.fugue.Option.option(values.get(key));
        }
    }
}
