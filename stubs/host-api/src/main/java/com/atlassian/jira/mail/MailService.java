/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.notification.NotificationRecipient;
import java.util.Map;

public interface MailService {
    void sendRenderedMail(com.atlassian.jira.user.ApplicationUser replyTo, NotificationRecipient recipient, String subjectTemplatePath, String bodyTemplatePath, Map<String, Object> context);
}
