/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.model.membership;

public enum MembershipType {
    GROUP_USER, GROUP_GROUP
}
