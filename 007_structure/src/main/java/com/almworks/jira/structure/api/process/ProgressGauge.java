package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a running activity's progress, plus a way to cancel it.
 */
public interface ProgressGauge {
  /**
   * @return what is being done now, or null if not reported
   */
  @Nullable
  I18nText getActivity();

  /**
   * @return 0..100
   */
  int getPercentComplete();

  void cancel();

  /**
   * Reports whether cancellation was requested, through cancel or by other means.
   */
  boolean isCancelled();
}
