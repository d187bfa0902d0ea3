package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;

import java.util.List;

/**
 * Shared perspectives: a saved view state (its spec, as the client writes it) under an id that a link can carry.
 * Perspectives that nobody opened for a while are deleted by the maintenance task.
 */
public interface PerspectiveManager {
  /**
   * Saves a new perspective for the current user.
   * @throws StructureException when the licence does not allow writes, the user may not create perspectives, or the
   * spec is empty
   */
  PerspectiveBean savePerspective(String spec) throws StructureException;

  /** The perspective with the id, none if there is no such; reading it marks it as used now. */
  Option<PerspectiveBean> getPerspective(long perspectiveId);

  /** Deletes the perspectives last used before the time (epoch milliseconds). */
  void deleteUnusedPerspectives(long deleteBefore);

  /**
   * Whether the user may create perspectives. savePerspective refuses the current user when this
   * is false, so the two checks have to agree.
   */
  boolean canCreatePerspective(ApplicationUser user);

  /** Replaces all perspectives with those restored from a backup. */
  void restore(List<PerspectiveBean> perspectives);

  /** Gives each perspective to the predicate until it answers false; returns false then, true if all were given. */
  boolean forAllPerspectives(Predicate<PerspectiveBean> predicate);
}
