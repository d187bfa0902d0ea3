/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkTypeManager {
    java.util.Collection<IssueLinkType> getIssueLinkTypesByStyle(String style);
    default IssueLinkType getIssueLinkType(Long id) {
        for (IssueLinkType type : getIssueLinkTypes(false)) if (type.getId() != null && type.getId().equals(id)) return type;
        return null;
    }

    default IssueLinkType getIssueLinkType(Long id, boolean excludeSystemLinks) {
    IssueLinkType type = getIssueLinkType(id);
    return type == null || (excludeSystemLinks && type.isSystemLinkType()) ? null : type;
    }

    default java.util.Collection<IssueLinkType> getIssueLinkTypes() {
    return getIssueLinkTypes(true);
    }

    /**
     * Always empty in this stub, unlike the host, so the lookups by id and name find nothing.
     */
    default java.util.Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
    java.util.List<IssueLinkType> result = new java.util.ArrayList<>();
    for (IssueLinkType type : getIssueLinkTypes(false)) if (name != null && name.equals(type.getName())) result.add(type);
    return result;
    }
}
