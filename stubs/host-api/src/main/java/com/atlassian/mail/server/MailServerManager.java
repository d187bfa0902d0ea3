/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.mail.server;

/** The mail servers the host is set up with. */
public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();
}
