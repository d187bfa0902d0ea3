package com.almworks.jira.structure.api.process;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Creates or looks up existing {@code ProcessHandle} objects.</p>
 */
public interface ProcessHandleManager {
  /**
   * Creates and registers a new process handle.
   * @param user the user on whose behalf ths process is executed
   * @param parameters UI parameters of the process
   * @return a new process handle
   */
  @NotNull
  ProcessHandle createNew(@Nullable ApplicationUser user, @Nullable ProcessDisplayParameters parameters);

  /**
   * Returns null when no process is registered under the given id.
   */
  @Nullable
  ProcessInfo getInfo(@Nullable Long id);

  /**
   * Returns null for an unknown id; the controller only changes how the process is displayed.
   */
  @Nullable
  ProcessUIController getUIController(@Nullable Long id);

  /**
   * Returns null for an unknown id, the same as the other lookups here.
   */
  @Nullable
  ProcessFeedback getFeedback(@Nullable Long id);

  /**
   * Removes the process with the given id.
   */
  void delete(long id);

  /**
   * Removes processes created before the given time, except those with the given ids.
   */
  void deleteBefore(long timestamp, @NotNull List<Long> excludeIds);
}
