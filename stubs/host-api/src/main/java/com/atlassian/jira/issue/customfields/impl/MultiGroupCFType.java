/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;
import java.util.Collection;

/** A custom field type holding groups; one type backs both the single and the multiple group field. */
public interface MultiGroupCFType extends AbstractMultiCFType<Group> {
    boolean isMultiple();
}
