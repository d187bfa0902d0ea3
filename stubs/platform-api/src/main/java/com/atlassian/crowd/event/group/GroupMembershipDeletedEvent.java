/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.event.DirectoryEvent;
import com.atlassian.crowd.model.membership.MembershipType;

public class GroupMembershipDeletedEvent extends DirectoryEvent {
    private final String myEntityName;
    private final MembershipType myMembershipType;

    public GroupMembershipDeletedEvent(String entityName, MembershipType membershipType) {
        myEntityName = entityName;
        myMembershipType = membershipType;
    }

    public String getEntityName() {
        return myEntityName;
    }

    public MembershipType getMembershipType() {
        return myMembershipType;
    }
}
