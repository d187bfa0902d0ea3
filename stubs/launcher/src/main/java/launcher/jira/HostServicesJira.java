/* Stand-in for the issue-tracker host (no registry serves it): small in-memory services. */
package launcher.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

final class HostServicesJira {
    private HostServicesJira() {
    }

    /** Application properties, held in memory from the seed file's "properties". */
    static class Properties implements ApplicationProperties {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        Properties(Map<String, String> seed) {
            values.putAll(seed);
        }

        @Override
        public java.util.Collection<String> getKeys() {
            return new java.util.ArrayList<>(values.keySet());
        }

        @Override
        public String getString(String key) {
            return values.get(key);
        }

        @Override
        public void setString(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public String getText(String key) {
            return getString(key);
        }

        @Override
        public void setText(String key, String value) {
            setString(key, value);
        }

        @Override
        public boolean getOption(String key) {
            return Boolean.parseBoolean(getString(key));
        }

        @Override
        public java.util.Locale getDefaultLocale() {
            return java.util.Locale.getDefault();
        }

        /** The host's look-and-feel date formats, as its date formatter here writes dates. */
        private static final Map<String, String> DEFAULTS = Map.of(
            "jira.lf.date.time", "h:mm a", "jira.lf.date.day", "EEEE h:mm a",
            "jira.lf.date.dmy", "dd/MMM/yy", "jira.lf.date.complete", "dd/MMM/yy h:mm a");

        @Override
        public String getDefaultBackedString(String key) {
            String value = getString(key);
            return value != null ? value : DEFAULTS.get(key);
        }
    }

    /** The host's i18n helper: the enabled plug-ins' texts, then the host's own (a key without a text shows as itself). */
    static class Texts implements com.atlassian.jira.util.I18nHelper {
        private final launcher.Templates.I18n texts;
        private final java.util.Locale locale;

        Texts(launcher.Templates.I18n texts, java.util.Locale locale) {
            this.texts = texts;
            this.locale = locale;
        }

        @Override
        public java.util.Locale getLocale() {
            return locale;
        }

        @Override
        public String getText(String key) {
            return texts.getText(key);
        }

        @Override
        public String getText(String key, Object... parameters) {
            return texts.getText(key, parameters);
        }

        @Override
        public String getText(String key, String value1, String value2) {
            return texts.getText(key, value1, value2);
        }

        @Override
        public String getUnescapedText(String key) {
            return texts.getText(key);
        }

        @Override
        public java.util.Set<String> getKeysForPrefix(String prefix) {
            // This stub always gives an empty set, unlike Jira, where the helper returns every
            // text key that starts with the prefix.
            return java.util.Collections.emptySet();
        }
    }

    /** The user of the request being served on this thread (set by the login filter). */
    static class LoggedInUser implements JiraAuthenticationContext {
        private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();
        /** The enabled plug-ins' i18n texts. */
        volatile launcher.Templates.I18n texts;

        void set(ApplicationUser value) {
            user.set(value);
        }

        @Override
        public ApplicationUser getLoggedInUser() {
            return user.get();
        }

        @Override
        public ApplicationUser getUser() {
            return user.get();
        }

        @Override
        public boolean isLoggedInUser() {
            return user.get() != null;
        }

        @Override
        public java.util.Locale getLocale() {
            // The JVM's default locale is returned for every request, whereas Jira gives the
            // logged-in user's chosen locale; the helper from getI18nHelper follows this.
            return java.util.Locale.getDefault();
        }

        @Override
        public com.atlassian.jira.util.I18nHelper getI18nHelper() {
            return new Texts(texts, getLocale());
        }

        @Override
        public void setLoggedInUser(ApplicationUser value) {
            user.set(value);
        }
    }

    /** Every user has the host's time zone; the locale is the default one unless set. */
    static class Formatter implements DateTimeFormatter {
        private final DateTimeStyle style;
        private final java.util.Locale locale;

        Formatter(DateTimeStyle style) {
            this(style, java.util.Locale.getDefault());
        }

        private Formatter(DateTimeStyle style, java.util.Locale locale) {
            this.style = style;
            this.locale = locale;
        }

        @Override
        public DateTimeFormatter forLoggedInUser() {
            return this;
        }

        @Override
        public DateTimeFormatter forUser(ApplicationUser user) {
            // The user is ignored and the same formatter is returned; Jira would apply that user's
            // own locale and time zone.
            return this;
        }

        @Override
        public DateTimeFormatter withLocale(java.util.Locale newLocale) {
            return new Formatter(style, newLocale);
        }

        @Override
        public DateTimeFormatter withSystemZone() {
            return this;
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
            return new Formatter(newStyle, locale);
        }

        @Override
        public String format(Date date) {
            return pattern().format(date);
        }

        /** The text of this style read back, as the host reads it; text not in the style's form is refused. */
        @Override
        public Date parse(String text) {
            SimpleDateFormat format = pattern();
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = text == null ? null : format.parse(text, position);
            if (date == null || position.getIndex() != text.length()) {
                throw new IllegalArgumentException("Cannot parse '" + text + "' as " + format.toPattern());
            }
            return date;
        }

        private SimpleDateFormat pattern() {
            switch (style) {
                case DATE: return new SimpleDateFormat("dd/MMM/yy", locale);
                case DATE_PICKER: return new SimpleDateFormat("d/MMM/yy", locale);
                case RELATIVE_WITHOUT_TIME: return new SimpleDateFormat("dd/MMM/yy", locale);
                case DATE_TIME_PICKER: return new SimpleDateFormat("d/MMM/yy h:mm a", locale);
                case ISO_8601_DATE_TIME: return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
                case ISO_8601_DATE: return new SimpleDateFormat("yyyy-MM-dd", locale);
                default: return new SimpleDateFormat("dd/MMM/yy h:mm a", locale);
            }
        }
    }

    /** One token a user (and one for anonymous), derived from a secret made at start. */
    static class XsrfTokens implements XsrfTokenGenerator {
        private final byte[] secret = new byte[32];
        private final JiraAuthenticationContext context;

        XsrfTokens(JiraAuthenticationContext context) {
            this.context = context;
            new SecureRandom().nextBytes(secret);
        }

        @Override
        public String generateToken(HttpServletRequest request) {
            ApplicationUser user = context.getLoggedInUser();
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(secret);
                digest.update((user == null ? "" : "user:" + user.getKey()).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(digest.digest()).substring(0, 40);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean validateToken(HttpServletRequest request, String token) {
            return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                    generateToken(request).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Each user's i18n helper: the enabled plug-ins' texts in the locale asked for (a user's: the host's default). */
    static class TextsFactory implements com.atlassian.jira.util.I18nHelper.BeanFactory {
        private final LoggedInUser loggedIn;

        TextsFactory(LoggedInUser loggedIn) {
            this.loggedIn = loggedIn;
        }

        @Override
        public com.atlassian.jira.util.I18nHelper getInstance(java.util.Locale locale) {
            return new Texts(loggedIn.texts, locale);
        }

        @Override
        public com.atlassian.jira.util.I18nHelper getInstance(ApplicationUser user) {
            // The user's locale preference is ignored and the host's default is used, unlike Jira,
            // which builds the helper in that user's locale.
            return getInstance(java.util.Locale.getDefault());
        }
    }

    /** Every user's time zone is the JVM's default one. */
    static class TimeZones implements com.atlassian.jira.timezone.TimeZoneManager {
        @Override
        public java.util.TimeZone getLoggedInUserTimeZone() {
            return getDefaultTimezone();
        }

        @Override
        public java.util.TimeZone getTimeZoneforUser(ApplicationUser user) {
            return getDefaultTimezone();
        }

        @Override
        public java.util.TimeZone getDefaultTimezone() {
            return java.util.TimeZone.getDefault();
        }
    }

    /** E-mail visibility by the property jira.option.emailvisible: show (default), hide, mask, user (logged-in users only). */
    static class Emails implements com.atlassian.jira.util.EmailFormatter {
        private final ApplicationProperties properties;
        private final JiraAuthenticationContext context;

        Emails(ApplicationProperties properties, JiraAuthenticationContext context) {
            this.properties = properties;
            this.context = context;
        }

        private String visibility() {
            String value = properties.getString("jira.option.emailvisible");
            return value == null ? "show" : value;
        }

        @Override
        public boolean emailVisible(ApplicationUser user) {
            String visibility = visibility();
            return visibility.equals("show") || visibility.equals("mask") || visibility.equals("user") && context.getLoggedInUser() != null;
        }

        @Override
        public String formatEmail(String email, boolean isCurrentUserLoggedIn) {
            String visibility = visibility();
            if (email == null || visibility.equals("hide") || visibility.equals("user") && !isCurrentUserLoggedIn) return null;
            return visibility.equals("mask") ? email.replace("@", " at ").replace(".", " dot ") : email;
        }
    }

    /** Groups as the seed file puts its users in them ("groups" of a user). */
    static class Groups implements com.atlassian.jira.security.groups.GroupManager {
        private final HostData data;

        Groups(HostData data) {
            this.data = data;
        }

        @Override
        public boolean isUserInGroup(ApplicationUser user, String groupName) {
            HostData.User seedUser = user == null ? null : data.user(user.getName());
            return seedUser != null && seedUser.groups.contains(groupName);
        }

        @Override
        public com.atlassian.crowd.embedded.api.Group getGroup(String groupName) {
            return getAllGroups().stream().filter(g -> g.getName().equals(groupName)).findFirst().orElse(null);
        }

        @Override
        public java.util.Collection<com.atlassian.crowd.embedded.api.Group> getAllGroups() {
            java.util.Set<String> names = new java.util.TreeSet<>();
            data.users.values().forEach(u -> names.addAll(u.groups));
            return names.stream().map(Groups::group).collect(java.util.stream.Collectors.toList());
        }

        @Override
        public java.util.Collection<com.atlassian.crowd.embedded.api.Group> getGroupsForUser(ApplicationUser user) {
            HostData.User seedUser = user == null ? null : data.user(user.getName());
            return seedUser == null ? java.util.List.of() : seedUser.groups.stream().map(Groups::group).collect(java.util.stream.Collectors.toList());
        }

        private static com.atlassian.crowd.embedded.api.Group group(String name) {
            return () -> name;
        }
    }

    /** Project roles: the seed file defines none, so no user is in a role. */
    static class Roles implements com.atlassian.jira.security.roles.ProjectRoleManager {
        @Override
        public com.atlassian.jira.security.roles.ProjectRole getProjectRole(Long id) {
            // Every id gives null here, whereas Jira returns the project role stored under that
            // id.
            return null;
        }

        @Override
        public boolean isUserInProjectRole(ApplicationUser user, com.atlassian.jira.security.roles.ProjectRole projectRole, com.atlassian.jira.project.Project project) {
            return false;
        }

        @Override
        public boolean isUserInProjectRole(com.atlassian.crowd.embedded.api.User user, com.atlassian.jira.security.roles.ProjectRole projectRole, com.atlassian.jira.project.Project project) {
            return false;
        }
    }

    /** Each user's preferences, held in memory. */
    static class Preferences implements com.atlassian.jira.user.preferences.UserPreferencesManager {
        private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

        @Override
        public com.atlassian.jira.user.preferences.ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
            Map<String, String> own = values.computeIfAbsent(user == null ? "" : user.getKey(), k -> new ConcurrentHashMap<>());
            return new com.atlassian.jira.user.preferences.ExtendedPreferences() {
                @Override
                public String getString(String key) {
                    return own.get(key);
                }

                @Override
                public void setString(String key, String value) {
                    if (value == null) own.remove(key); else own.put(key, value);
                }

                @Override
                public void remove(String key) {
                    own.remove(key);
                }
            };
        }
    }

    /** Time tracking as the application properties set it (the host's defaults: on, 8 hours a day, 5 days a week, minutes). */
    static class TimeTracking implements com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration {
        private final ApplicationProperties properties;

        TimeTracking(ApplicationProperties properties) {
            this.properties = properties;
        }

        private String value(String key, String otherwise) {
            String value = properties.getString(key);
            return value == null ? otherwise : value;
        }

        @Override
        public boolean enabled() {
            return Boolean.parseBoolean(value("jira.option.timetracking", "true"));
        }

        @Override
        public Mode getMode() {
            return Boolean.parseBoolean(value("jira.timetracking.estimates.legacy.behaviour", "false")) ? Mode.LEGACY : Mode.MODERN;
        }

        @Override
        public java.math.BigDecimal getHoursPerDay() {
            return new java.math.BigDecimal(value("jira.timetracking.hours.per.day", "8"));
        }

        @Override
        public java.math.BigDecimal getDaysPerWeek() {
            return new java.math.BigDecimal(value("jira.timetracking.days.per.week", "5"));
        }

        @Override
        public TimeFormat getTimeFormat() {
            return TimeFormat.valueOf(value("jira.timetracking.format", "pretty"));
        }

        @Override
        public com.atlassian.core.util.DateUtils.Duration getDefaultUnit() {
            return com.atlassian.core.util.DateUtils.Duration.valueOf(value("jira.timetracking.default.unit", "MINUTE"));
        }
    }

    /**
     * Durations in seconds as the host writes and reads them ("1w 2d 3h 4m 5s"), with the time tracking's hours per
     * day and days per week; a bare number is in the default unit (minutes).
     */
    static class Durations implements com.atlassian.jira.util.JiraDurationUtils {
        private static final String[] UNITS = {"w", "d", "h", "m", "s"};
        private static final String[] NAMES = {"week", "day", "hour", "minute", "second"};
        private final com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration timeTracking;

        Durations(com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration timeTracking) {
            this.timeTracking = timeTracking;
        }

        private long[] unitSeconds() {
            long day = timeTracking.getHoursPerDay().multiply(java.math.BigDecimal.valueOf(3600)).longValue();
            long week = timeTracking.getDaysPerWeek().multiply(java.math.BigDecimal.valueOf(day)).longValue();
            return new long[] {week, day, 3600, 60, 1};
        }

        private String format(Long duration, boolean shortForm) {
            if (duration == null) return "";
            long rest = Math.abs(duration);
            long[] seconds = unitSeconds();
            StringBuilder r = new StringBuilder(duration < 0 ? "-" : "");
            for (int i = 0; i < seconds.length; i++) {
                long n = rest / seconds[i];
                rest %= seconds[i];
                if (n == 0) continue;
                if (r.length() > (duration < 0 ? 1 : 0)) r.append(shortForm ? " " : ", ");
                r.append(n).append(shortForm ? UNITS[i] : " " + NAMES[i] + (n == 1 ? "" : "s"));
            }
            return r.length() == (duration < 0 ? 1 : 0) ? (shortForm ? "0m" : "0 minutes") : r.toString();
        }

        @Override
        public String getShortFormattedDuration(Long duration, java.util.Locale locale) {
            return format(duration, true);
        }

        @Override
        public String getFormattedDuration(Long duration, java.util.Locale locale) {
            return format(duration, false);
        }

        @Override
        public Long parseDuration(String durationStr, java.util.Locale locale) {
            String text = durationStr == null ? "" : durationStr.trim().toLowerCase(java.util.Locale.ROOT);
            if (text.isEmpty()) throw new com.atlassian.core.util.InvalidDurationException();
            // A bare number always counts as minutes in this stub, whatever getDefaultUnit
            // reports; Jira reads it in the configured default unit.
            if (text.matches("\\d+")) return Long.parseLong(text) * 60;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*([wdhms])\\s*").matcher(text);
            long[] seconds = unitSeconds();
            long total = 0;
            int end = 0;
            while (m.lookingAt()) {
                total += Long.parseLong(m.group(1)) * seconds[java.util.Arrays.asList(UNITS).indexOf(m.group(2))];
                end = m.end();
                m.region(end, text.length());
            }
            if (end != text.length()) throw new com.atlassian.core.util.InvalidDurationException();
            return total;
        }
    }

    /** The time tracking graph of the issue page: the original, remaining and spent time (seconds) of the figures given. */
    static class TimeTrackingGraphs implements com.atlassian.jira.web.bean.TimeTrackingGraphBeanFactory {
        @Override
        public com.atlassian.jira.web.bean.TimeTrackingGraphBean createBean(com.atlassian.jira.issue.util.AggregateTimeTrackingBean bean,
                Style style, com.atlassian.jira.util.I18nHelper helper) {
            return new com.atlassian.jira.web.bean.TimeTrackingGraphBean() {
                public Long getOriginalEstimate() { return bean.getOriginalEstimate(); }
                public Long getRemainingEstimate() { return bean.getRemainingEstimate(); }
                public Long getTimeSpent() { return bean.getTimeSpent(); }
            };
        }
    }

    /** JQL text of a query: the text it was parsed from, else written from its clauses. */
    static class JqlStrings implements com.atlassian.jira.jql.util.JqlStringSupport {
        @Override
        public String generateJqlString(com.atlassian.query.Query query) {
            if (query.getQueryString() != null) return query.getQueryString();
            return query.getWhereClause() == null ? "" : generateJqlString(query.getWhereClause());
        }

        @Override
        public String generateJqlString(com.atlassian.query.clause.Clause clause) {
            if (clause instanceof com.atlassian.query.clause.NotClause) {
                return "NOT (" + generateJqlString(((com.atlassian.query.clause.NotClause) clause).getSubClause()) + ")";
            }
            if (clause instanceof com.atlassian.query.clause.MultiClause) {
                java.util.List<String> parts = new java.util.ArrayList<>();
                for (com.atlassian.query.clause.Clause c : ((com.atlassian.query.clause.MultiClause) clause).getClauses()) {
                    parts.add(c instanceof com.atlassian.query.clause.MultiClause ? "(" + generateJqlString(c) + ")" : generateJqlString(c));
                }
                return String.join(" " + clause.getName() + " ", parts);
            }
            com.atlassian.query.clause.TerminalClause terminal = (com.atlassian.query.clause.TerminalClause) clause;
            return terminal.getName() + " " + OPERATORS.get(terminal.getOperator()) + " " + terminal.getOperand().getDisplayString();
        }

        private static final Map<com.atlassian.query.operator.Operator, String> OPERATORS = Map.of(
                com.atlassian.query.operator.Operator.EQUALS, "=", com.atlassian.query.operator.Operator.NOT_EQUALS, "!=",
                com.atlassian.query.operator.Operator.IN, "in", com.atlassian.query.operator.Operator.NOT_IN, "not in",
                com.atlassian.query.operator.Operator.LIKE, "~", com.atlassian.query.operator.Operator.NOT_LIKE, "!~",
                com.atlassian.query.operator.Operator.IS, "is", com.atlassian.query.operator.Operator.IS_NOT, "is not",
                com.atlassian.query.operator.Operator.LESS_THAN, "<", com.atlassian.query.operator.Operator.GREATER_THAN, ">");
    }
}
