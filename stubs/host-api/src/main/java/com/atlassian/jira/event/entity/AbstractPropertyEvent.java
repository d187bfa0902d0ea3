/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.entity;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.user.ApplicationUser;

/** An entity property was set or deleted. */
public abstract class AbstractPropertyEvent {
    private final EntityProperty myEntityProperty;
    private final ApplicationUser myUser;

    protected AbstractPropertyEvent(EntityProperty entityProperty, ApplicationUser user) {
        myEntityProperty = entityProperty;
        myUser = user;
    }

    public EntityProperty getEntityProperty() { return myEntityProperty; }
    public ApplicationUser getUser() { return myUser; }
}
