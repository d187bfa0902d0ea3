/* Stand-in for the issue-tracker host (no registry serves it): host services the main plug-in's memos, structure fields and option sources take. */
package launcher.jira;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptors;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.opensymphony.util.TextUtils;

import io.atlassian.fugue.Option;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class HostServicesItems {
    private HostServicesItems() {
    }

    /** The users' browsing history, in memory: the issue page records each view of an issue. */
    static class UserHistory implements UserHistoryManager {
        private final Map<String, Map<String, Long>> items = new HashMap<>();
        private long lastTime;

        @Override
        public synchronized List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user) {
            if (user == null) return Collections.emptyList();
            Map<String, Long> viewed = items.getOrDefault(type.getName() + "/" + user.getKey(), Collections.emptyMap());
            return viewed.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(e -> new UserHistoryItem(type, e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        }

        @Override
        public synchronized void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId) {
            if (user == null || entityId == null) return;
            // one view a millisecond apart at least, so that two views keep their order
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            items.computeIfAbsent(type.getName() + "/" + user.getKey(), k -> new HashMap<>()).put(entityId, lastTime);
        }
    }

    /**
     * Custom field types by module key: the types of the host's custom fields, else the host's system types (text,
     * number, date, user, group, project, version, option, label pickers), whose single values convert to and from text
     * (a user or group by name, a project, version or option by id) and whose descriptor shows a value as escaped text.
     */
    static class CustomFieldTypes implements CustomFieldTypeModuleDescriptors {
        private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";
        private final CustomFieldManager fields;
        private final Map<String, CustomFieldType<?, ?>> system = new HashMap<>();

        CustomFieldTypes(CustomFieldManager fields, UserManager users, ProjectManager projects, VersionManager versions,
                         GroupManager groups, OptionsManager options) {
            this.fields = fields;
            for (String key : new String[]{"textfield", "textarea"}) system.put(SYSTEM + key, new TextType(SYSTEM + key));
            Function<String, Long> id = t -> t == null || t.trim().isEmpty() ? null : Long.valueOf(t.trim());
            add(new SystemType(SYSTEM + "float", t -> t == null || t.trim().isEmpty() ? null : Double.valueOf(t.trim()), String::valueOf));
            add(new SystemType(SYSTEM + "datepicker", t -> t == null || t.isEmpty() ? null : java.sql.Date.valueOf(LocalDate.parse(t)),
                v -> ((java.util.Date) v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString()));
            add(new SystemType(SYSTEM + "datetime", t -> t == null || t.isEmpty() ? null : new Timestamp(Instant.parse(t).toEpochMilli()),
                v -> ((java.util.Date) v).toInstant().toString()));
            add(new SystemType(SYSTEM + "labels", t -> t, String::valueOf));
            for (String key : new String[]{"userpicker", "multiuserpicker"}) {
                add(new SystemType(SYSTEM + key, users::getUserByName, v -> ((ApplicationUser) v).getName()));
            }
            for (String key : new String[]{"grouppicker", "multigrouppicker"}) {
                add(new SystemType(SYSTEM + key, groups::getGroup, v -> ((Group) v).getName()));
            }
            add(new SystemType(SYSTEM + "project", t -> id.apply(t) == null ? null : projects.getProjectObj(id.apply(t)), v -> String.valueOf(((Project) v).getId())));
            for (String key : new String[]{"version", "multiversion"}) {
                add(new SystemType(SYSTEM + key, t -> id.apply(t) == null ? null : versions.getVersion(id.apply(t)), v -> String.valueOf(((Version) v).getId())));
            }
            for (String key : new String[]{"select", "multiselect"}) {
                add(new SystemType(SYSTEM + key, t -> id.apply(t) == null ? null : options.findByOptionId(id.apply(t)),
                    v -> String.valueOf(((com.atlassian.jira.issue.customfields.option.Option) v).getOptionId())));
            }
        }

        private void add(SystemType type) {
            system.put(type.getKey(), type);
        }

        @Override
        public Option<CustomFieldType<?, ?>> getCustomFieldType(String completeModuleKey) {
            for (CustomField field : fields.getCustomFieldObjects()) {
                CustomFieldType<?, ?> type = field.getCustomFieldType();
                if (type != null && completeModuleKey.equals(type.getKey())) return Option.some(type);
            }
            return Option.option(system.get(completeModuleKey));
        }
    }

    /** A custom field type's descriptor: no templates; a value (or the values) shown as escaped text. */
    static CustomFieldTypeModuleDescriptor descriptor(String key, CustomFieldType<?, ?> type, Function<Object, String> text) {
        return (CustomFieldTypeModuleDescriptor) Proxy.newProxyInstance(HostServicesItems.class.getClassLoader(),
            new Class<?>[]{CustomFieldTypeModuleDescriptor.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getKey": case "getCompleteKey": return key;
                    case "getModule": return type;
                    case "getResourceDescriptor": return null;
                    case "isViewTemplateExists": case "isColumnViewTemplateExists": return false;
                    // Plain escaped text, or a bare text input when editing, where Jira renders
                    // the type's view or edit template.
                    case "getHtml": {
                        Object value = ((Map<?, ?>) args[1]).get("value");
                        String shown = value == null ? "" : TextUtils.htmlEncode(value instanceof Collection
                            ? ((Collection<?>) value).stream().map(text).collect(Collectors.joining(", ")) : text.apply(value));
                        if (!"edit".equals(args[0])) return shown;
                        // the edit view: a text input named after the field's id (the template reads $field.id)
                        Object field = ((Map<?, ?>) args[1]).get("field");
                        java.lang.reflect.Method getId = field == null ? null : field.getClass().getMethod("getId");
                        if (getId != null) getId.setAccessible(true);
                        String id = getId == null ? "" : TextUtils.htmlEncode(String.valueOf(getId.invoke(field)));
                        return "<input class=\"text\" id=\"" + id + "\" name=\"" + id + "\" type=\"text\" value=\"" + shown + "\"/>";
                    }
                    case "toString": return "custom field type " + key;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // Any other descriptor member throws here, whereas Jira's descriptor answers
                    // it.
                    default: throw new UnsupportedOperationException(method.getName() + ": not a member the host's system types answer");
                }
            });
    }

    /** A system custom field type: its single values to and from text; its value shown as escaped text. */
    static class SystemType implements CustomFieldType<Object, Object> {
        private final String key;
        private final Function<String, ?> parse;
        private final Function<Object, String> format;
        private final CustomFieldTypeModuleDescriptor descriptor;

        SystemType(String key, Function<String, ?> parse, Function<Object, String> format) {
            this.key = key;
            this.parse = parse;
            this.format = format;
            this.descriptor = descriptor(key, this, this::text);
        }

        private String text(Object value) {
            return value instanceof String ? (String) value : getStringFromSingularObject(value);
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public CustomFieldTypeModuleDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public Object getSingularObjectFromString(String string) {
            return parse.apply(string);
        }

        @Override
        public String getStringFromSingularObject(Object singularObject) {
            return singularObject == null ? null : format.apply(singularObject);
        }

        @Override
        public Object getValueFromIssue(CustomField field, com.atlassian.jira.issue.Issue issue) {
            // Always null in this stub, unlike Jira, whose field types read the value stored for
            // the issue.
            return null;
        }

        @Override
        public void updateValue(CustomField field, com.atlassian.jira.issue.Issue issue, Object value) {
            // Throws in this stub, where Jira stores the value for the issue.
            throw new UnsupportedOperationException("the host holds no custom field values");
        }
    }

    /** A text type: the value is the text itself, read from the field's parameters as their first value. */
    static class TextType implements GenericTextCFType {
        private final String key;
        private final CustomFieldTypeModuleDescriptor descriptor;

        TextType(String key) {
            this.key = key;
            this.descriptor = descriptor(key, this, String::valueOf);
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public CustomFieldTypeModuleDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public String getSingularObjectFromString(String string) {
            return string;
        }

        @Override
        public String getStringFromSingularObject(String singularObject) {
            return singularObject;
        }

        @Override
        public String getValueFromCustomFieldParams(CustomFieldParamsImpl parameters) {
            Collection<?> values = parameters.getValuesForKey(null);
            return values == null || values.isEmpty() || values.iterator().next() == null ? null : values.iterator().next().toString();
        }

        @Override
        public String getValueFromIssue(CustomField field, com.atlassian.jira.issue.Issue issue) {
            return null;
        }

        @Override
        public void updateValue(CustomField field, com.atlassian.jira.issue.Issue issue, String value) {
            throw new UnsupportedOperationException("the host holds no custom field values");
        }
    }

    /** User search: users whose name, display name or (when shown) e-mail starts with the query, by display name. */
    static class UserSearch implements UserSearchService {
        private final UserManager users;
        private final ApplicationProperties properties;

        UserSearch(UserManager users, ApplicationProperties properties) {
            this.users = users;
            this.properties = properties;
        }

        @Override
        public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty() && !params.allowEmptyQuery()) return Collections.emptyList();
            return users.getAllApplicationUsers().stream()
                .filter(u -> u.isActive() ? params.includeActive() : params.includeInactive())
                .filter(u -> q.isEmpty() || starts(u.getName(), q) || starts(u.getDisplayName(), q)
                    || (params.canMatchEmail() && starts(u.getEmailAddress(), q)))
                .sorted(Comparator.comparing(ApplicationUser::getDisplayName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .limit(params.getMaxResults() == null ? Long.MAX_VALUE : params.getMaxResults())
                .collect(Collectors.toList());
        }

        private static boolean starts(String text, String query) {
            return text != null && text.toLowerCase(Locale.ROOT).startsWith(query);
        }

        @Override
        public boolean canPerformAjaxSearch(JiraServiceContext context) {
            return context.getLoggedInApplicationUser() != null;
        }

        /** E-mail addresses are shown when the host's "jira.option.emailvisible" is "show". */
        @Override
        public boolean canShowEmailAddresses(JiraServiceContext context) {
            return "show".equals(properties.getString("jira.option.emailvisible"));
        }
    }

    /** Links to issue searches: no member is called. */
    static class SearchLinks implements SearchLinkGenerator {
    }

    /** Label helpers: no member is called. */
    static class Labels implements LabelUtil {
    }

    /** Translations of names: the host keeps none (the interface answers the untranslated names). */
    static class Translations implements TranslationManager {
    }
}
