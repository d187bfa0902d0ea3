/*
 * Supplies the done attribute for issues: an issue counts as done exactly when it has a
 * resolution.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.IssueAttributeLoader;
import com.atlassian.jira.issue.Issue;

public class DoneProvider extends SimpleAttributeProvider {
  public DoneProvider() {
    registerLoader(new IssueAttributeLoader<Boolean>(CoreAttributeSpecs.DONE_BOOLEAN) {
      @Override
      protected AttributeValue<Boolean> getValue(Issue issue, AttributeLoader.Context context) {
        // Only the presence of a resolution matters, not which one it is. An unresolved issue
        // yields false, never undefined.
        return AttributeValue.of(issue.getResolutionObject() != null);
      }
    });
  }
}
