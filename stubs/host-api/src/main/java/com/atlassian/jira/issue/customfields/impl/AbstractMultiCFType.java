/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import java.util.Collection;

/** A custom field type holding several values of one kind. */
public interface AbstractMultiCFType<X> extends CustomFieldType<Collection<X>, X> {
}
