/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.user.ApplicationUser;

public class IssuePropertySetEvent extends AbstractPropertyEvent {
    public IssuePropertySetEvent(EntityProperty entityProperty, ApplicationUser user) {
        super(entityProperty, user);
    }
}
