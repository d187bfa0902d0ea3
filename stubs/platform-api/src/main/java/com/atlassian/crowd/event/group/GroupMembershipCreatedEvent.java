/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.event.DirectoryEvent;
import com.atlassian.crowd.model.membership.MembershipType;

public class GroupMembershipCreatedEvent extends DirectoryEvent {
    private final String myEntityName;
    private final MembershipType myMembershipType;

    /** entityName is the member: a user name or a child group name. */
    public GroupMembershipCreatedEvent(String entityName, MembershipType membershipType) {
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
