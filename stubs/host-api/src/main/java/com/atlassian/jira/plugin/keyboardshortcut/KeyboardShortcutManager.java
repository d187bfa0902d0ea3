/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.keyboardshortcut;

/** Keyboard shortcuts of the host's pages. */
public interface KeyboardShortcutManager {
    enum Context {
        global, issueaction, issuenavigation, greenhopper, admin
    }

    /** Includes the shortcuts of the context in the page being rendered. */
    void requireShortcutsForContext(Context context);
}
