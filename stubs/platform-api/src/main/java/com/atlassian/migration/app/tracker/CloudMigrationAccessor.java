/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.migration.app.tracker;

/** The migration assistant's registry of listening apps. */
public interface CloudMigrationAccessor {
}
