/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config.util;

import java.io.File;

/** The host's home folder and the folders below it: exports (backups) go to export/, imports are read from import/. */
public interface JiraHome {
    File getHome();
    File getLocalHome();
    String getPath();
    File getExportDirectory();
    File getImportDirectory();
}
