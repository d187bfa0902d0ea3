/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

/** Whether issue changes on this thread are indexed and notified. */
public final class ImportUtils {
    private static final ThreadLocal<Boolean> INDEX = ThreadLocal.withInitial(() -> Boolean.TRUE);
    private static final ThreadLocal<Boolean> NOTIFY = ThreadLocal.withInitial(() -> Boolean.TRUE);

    private ImportUtils() {
    }

    public static void setIndexIssues(boolean index) { INDEX.set(index); }
    public static boolean isEnableNotifications() { return NOTIFY.get(); }
    public static void setEnableNotifications(boolean enable) { NOTIFY.set(enable); }
}
