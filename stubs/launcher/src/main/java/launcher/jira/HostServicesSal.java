/* Stand-in for the issue-tracker host (no registry serves it): user properties, the SAL user, login and version services, in memory. */
package launcher.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import launcher.Launcher;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HostServicesSal {
    /** The host's version when the seed's properties do not name one ("jira.version"). */
    static final String DEFAULT_VERSION = "9.12.0";

    private HostServicesSal() {
    }

    /** Each user's own properties (flags and texts), kept while the host runs. */
    static class UserProperties implements UserPropertyManager {
        private final Map<String, PropertySet> sets = new ConcurrentHashMap<>();

        @Override
        public PropertySet getPropertySet(ApplicationUser user) {
            return getPropertySetForUserKey(user.getKey());
        }

        @Override
        public PropertySet getPropertySetForUserKey(String userKey) {
            return sets.computeIfAbsent(userKey, key -> new PropertySet() {
                private final Map<String, Object> values = new ConcurrentHashMap<>();

                @Override
                public boolean getBoolean(String name) {
                    return Boolean.TRUE.equals(values.get(name));
                }

                @Override
                public void setBoolean(String name, boolean value) {
                    values.put(name, value);
                }

                @Override
                public String getString(String name) {
                    Object value = values.get(name);
                    return value instanceof String ? (String) value : null;
                }

                @Override
                public void setString(String name, String value) {
                    if (value == null) values.remove(name); else values.put(name, value);
                }

                @Override
                public void remove(String name) {
                    values.remove(name);
                }
            });
        }
    }

    /** The SAL view of the seed users: the request's user, and the administrators (seed "admin"). */
    static class Users implements UserManager {
        private final HostData data;
        private final JiraAuthenticationContext context;

        Users(HostData data, JiraAuthenticationContext context) {
            this.data = data;
            this.context = context;
        }

        @Override
        public String getRemoteUsername() {
            ApplicationUser user = context.getLoggedInUser();
            return user == null ? null : user.getName();
        }

        @Override
        public boolean isAdmin(String username) {
            HostData.User user = data.user(username);
            return user != null && user.admin;
        }

        @Override
        public boolean isSystemAdmin(String username) {
            // Every administrator counts as a system administrator here, unlike the host, where
            // system administrators are a narrower set.
            return isAdmin(username);
        }

        /** A seed user's profile (key and name are the user's name); no picture, so callers show the anonymous avatar. */
        @Override
        public com.atlassian.sal.api.user.UserProfile getUserProfile(String username) {
            HostData.User user = username == null ? null : data.user(username);
            if (user == null) return null;
            return new com.atlassian.sal.api.user.UserProfile() {
                public com.atlassian.sal.api.user.UserKey getUserKey() { return new com.atlassian.sal.api.user.UserKey(user.getKey()); }
                public String getUsername() { return user.getName(); }
                public String getFullName() { return user.getDisplayName(); }
                public String getEmail() { return user.getEmailAddress(); }
                public URI getProfilePictureUri() { return null; }
                public URI getProfilePageUri() { return URI.create("/secure/ViewProfile.jspa?name=" + URLEncoder.encode(user.getName(), StandardCharsets.UTF_8)); }
            };
        }
    }

    /** The host's login page, coming back to the given page afterwards. */
    static class LoginUris implements LoginUriProvider {
        @Override
        public URI getLoginUri(URI returnUri) {
            return URI.create("/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
        }
    }

    /** The host's version and base URL. */
    static class Version implements BuildUtilsInfo, com.atlassian.sal.api.ApplicationProperties {
        private final ApplicationProperties properties;
        private final Launcher launcher;

        Version(ApplicationProperties properties, Launcher launcher) {
            this.properties = properties;
            this.launcher = launcher;
        }

        @Override
        public String getVersion() {
            String version = properties.getString("jira.version");
            return version == null ? DEFAULT_VERSION : version;
        }

        @Override
        public String getBaseUrl() {
            // This is always localhost on the launcher's port, whereas the host returns its
            // configured base URL.
            return "http://localhost:" + launcher.port();
        }

        @Override
        public String getString(String key) {
            return properties.getString(key);
        }

        @Override
        public int getApplicationBuildNumber() {
            int[] numbers = getVersionNumbers();
            return numbers[0] * 10000 + numbers[1] * 100 + numbers[2];
        }

        /** Major, minor and patch of the version. */
        @Override
        public int[] getVersionNumbers() {
            int[] numbers = new int[3];
            String[] parts = getVersion().split("[.-]");
            for (int i = 0; i < numbers.length && i < parts.length; i++) {
                try {
                    numbers[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    break;
                }
            }
            return numbers;
        }
    }
}
