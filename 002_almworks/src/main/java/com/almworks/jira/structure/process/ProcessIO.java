package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage of the state of long-running processes that the user follows on the process page.
 */
public interface ProcessIO {
  /**
   * Stores a new process state and returns its id. Both the managing user and the display
   * parameters may be null.
   */
  @NotNull
  Long createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters);

  /** @return the process state, or null if there is no such process */
  @Nullable
  ReadonlyProcessSnapshot getSnapshot(@NotNull Long id) throws IOException;

  void setStatus(@NotNull Long id, @NotNull ProcessStatus status);

  void setDisplayParameters(@NotNull Long id, @NotNull ProcessDisplayParameters parameters);

  void setProgress(@NotNull Long id, @Nullable I18nText activity, @Nullable Integer percentComplete);

  /**
   * No method clears the flag, so once set it stays set.
   */
  void setCancelled(@NotNull Long id);

  void delete(@NotNull Long id);

  /** Deletes the processes last changed before the time, except the ones listed. */
  void deleteBefore(long timestamp, @NotNull List<Long> excludeIds);
}
