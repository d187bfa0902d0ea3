package com.almworks.jira.structure.api.forest;

/**
 * The changes of a structure's forest between two versions, as the older {@code StructureManager} reports them.
 * Its members are added as callers come to need them.
 */
public interface ForestUpdate {
}
