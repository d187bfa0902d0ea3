package com.almworks.structure.confluence.helper.compat;

import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Sets the user of a spaces query (the user type of the query builder differs between wiki
 * versions).
 */
public class SpacesQueryBridge {
  /**
   * Callers go through here rather than the builder, so only this class depends on the builder's
   * user parameter type.
   */
  public SpacesQuery.Builder forUser(SpacesQuery.Builder builder, ConfluenceUser user) {
    return builder.forUser(user);
  }
}
