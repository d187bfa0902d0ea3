package com.almworks.jira.structure.api.permissions;

/**
 * A rule of a structure's permission list (minimal: the rules themselves are written with the permissions package).
 */
public abstract class PermissionRule {
}
