/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.impl;

import java.util.Date;

public interface DateCFType extends AbstractSingleFieldType<Date> {
}
