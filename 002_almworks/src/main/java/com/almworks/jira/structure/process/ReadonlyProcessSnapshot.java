package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a process at one moment.
 */
public interface ReadonlyProcessSnapshot {
  ProcessStatus getStatus();

  /** When the status last changed. */
  long getTimestamp();

  /**
   * Null when the process was created without display parameters.
   */
  @Nullable
  ProcessDisplayParameters getParameters();

  /** The user who follows the process, or null. */
  @Nullable
  ApplicationUser getManagingUser();

  /**
   * What the process is doing now, or null if nothing was reported.
   */
  @Nullable
  I18nText getActivity();

  /** 0..100, or -1 if not known. */
  int getPercentComplete();

  boolean isCancelled();
}
