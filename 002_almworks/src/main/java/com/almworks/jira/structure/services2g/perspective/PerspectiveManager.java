package com.almworks.jira.structure.services2g.perspective;

import com.almworks.jira.structure.api.StructureException;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;

import java.util.List;

/**
 * Stored perspectives: the view state (structure, columns, selection...) that users share by link.
 */
public interface PerspectiveManager {
  /** Stores a new perspective of the current user; checks the licence and the user's right to create perspectives. */
  PerspectiveBean savePerspective(String spec) throws StructureException;

  /**
   * An empty option, not null, when no perspective has the id.
   */
  Option<PerspectiveBean> getPerspective(long perspectiveId);

  /** Deletes the perspectives last used before the time (epoch milliseconds). */
  void deleteUnusedPerspectives(long deleteBefore);

  /**
   * The same right that savePerspective checks for the current user, asked here for any user.
   */
  boolean canCreatePerspective(ApplicationUser user);

  /** Stores the perspectives of a backup. */
  void restore(List<PerspectiveBean> perspectives);

  /**
   * Gives each stored perspective to the predicate until it returns false.
   * @return false if the predicate stopped the iteration
   */
  boolean forAllPerspectives(Predicate<PerspectiveBean> predicate);
}
