/* Stand-in for the issue-tracker host's activity streams API (no registry serves it): authors of stream entries. */
package launcher.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.UserProfileAccessor;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A user's profile from the host's users; an unknown name gives a profile of that name alone. */
class HostStreams implements UserProfileAccessor {
    private final UserManager users;
    private final com.atlassian.sal.api.ApplicationProperties properties;

    HostStreams(UserManager users, com.atlassian.sal.api.ApplicationProperties properties) {
        this.users = users;
        this.properties = properties;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        ApplicationUser user = username == null ? null : users.getUserByName(username);
        String name = user == null ? username : user.getName();
        String fullName = user == null ? username : user.getDisplayName();
        Option<String> email = Option.option(user == null ? null : user.getEmailAddress());
        Option<URI> page = user == null ? Option.none()
                : Option.some(URI.create(properties.getBaseUrl() + "/secure/ViewProfile.jspa?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)));
        return new UserProfile() {
            public String getUsername() { return name; }
            public String getFullName() { return fullName; }
            public Option<String> getEmail() { return email; }
            public Option<URI> getProfilePageUri() { return page; }
            // No picture is ever given here, whereas the host's accessor gives the user's avatar
            // URI.
            public Option<URI> getProfilePictureUri() { return Option.none(); }
        };
    }
}
