/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin;

/** A module descriptor whose modules are taken in the order it gives (lower first). */
public interface OrderableModuleDescriptor {
    int getOrder();
}
