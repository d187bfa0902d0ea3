/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;

/** Who a mail goes to. */
public class NotificationRecipient {
    private final ApplicationUser myUser;
    private final String myEmail;

    public NotificationRecipient(ApplicationUser user) {
        myUser = user;
        myEmail = user == null ? null : user.getEmailAddress();
    }

    public NotificationRecipient(String email) {
        myUser = null;
        myEmail = email;
    }

    public ApplicationUser getUser() { return myUser; }
    public String getEmail() { return myEmail; }

    /** The mail format the recipient reads: "html" or "text". */
    public String getFormat() {
    // Always html here, while Jira follows the recipient's mail format preference.
    return "html";
    }
}
