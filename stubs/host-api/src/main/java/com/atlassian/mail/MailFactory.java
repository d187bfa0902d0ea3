/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/** Where the host's mail settings and servers are found; the host sets them at start. */
public class MailFactory {
    private static volatile MailServerManager ourServerManager;
    private static volatile boolean ourSendingDisabled;

    /** The host's mail settings. */
    public static class Settings {
        public boolean isSendingDisabled() {
            return ourSendingDisabled;
        }
    }

    public static Settings getSettings() {
        return new Settings();
    }

    public static boolean isSendingDisabled() {
        return ourSendingDisabled;
    }


    /**
     * Always null here, since nothing sets it, unlike the host, which returns its configured
     * server manager.
     */
    public static MailServerManager getServerManager() {
        return ourServerManager;
    }

}
