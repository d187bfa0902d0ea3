/* Stand-in for the issue-tracker host (no registry serves it): its login service, what the login form shows. */
package launcher.jira;

import com.atlassian.jira.bc.security.login.LoginProperties;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;

/**
 * The login form's properties from the application properties (public sign-up, external user and password
 * management, remember-me cookies) and the user the request logged in. The launcher asks no elevated security check
 * (captcha), always reaches its user directory and has no login errors beside wrong credentials.
 */
class HostLogin implements LoginService {
    private final ApplicationProperties properties;

    HostLogin(ApplicationProperties properties) {
        this.properties = properties;
    }

    @Override
    public LoginProperties getLoginProperties(ApplicationUser remoteUser, HttpServletRequest request) {
        String contactAdmin = request.getContextPath() + "/secure/ContactAdministrators!default.jspa";
        return new LoginProperties() {
            // This never asks for a captcha, while Jira shows one after repeated failed logins.
            public boolean isElevatedSecurityCheckShown() { return false; }
            public boolean isPublicMode() { return "public".equals(properties.getString("jira.mode")); }
            public boolean isExternalUserManagement() { return properties.getOption("jira.option.user.externalmanagement"); }
            public boolean isExternalPasswordManagement() { return properties.getOption("jira.option.user.externalpasswordmanagement"); }
            public boolean isAllowCookies() { return properties.getOption("jira.option.allowcookies"); }
            public boolean isLoginSucceeded() { return remoteUser != null; }
            public boolean isCommunicationError() { return false; }
            public boolean isLoginError() { return false; }
            public boolean getLoginFailedByPermissions() { return false; }
            public String getContactAdminLink() { return contactAdmin; }
        };
    }
}
