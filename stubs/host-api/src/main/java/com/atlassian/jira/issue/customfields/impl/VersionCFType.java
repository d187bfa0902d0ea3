/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.project.version.Version;
import java.util.Collection;

/** A custom field type holding versions; one type backs both the single and the multiple version field. */
public interface VersionCFType extends AbstractMultiCFType<Version> {
    boolean isMultiple();
}
