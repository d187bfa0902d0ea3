package com.almworks.jira.structure.api.forest;

/**
 * A forest of issues as the older {@code StructureManager} hands it out (the current API has
 * {@link com.almworks.jira.structure.api.forest.raw.Forest}). Its members are added as callers come to need them.
 */
public interface Forest {
}
