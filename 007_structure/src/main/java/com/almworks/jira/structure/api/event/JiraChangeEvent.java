package com.almworks.jira.structure.api.event;

import com.almworks.integers.LongList;
import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * A change of host data (issues, links, ...) that the plugin reacts to. Its kinds and members are added as callers come
 * to need them.
 */
@PublicApi
public abstract class JiraChangeEvent {
  /**
   * @return ids of the issues that the change touches, sorted
   */
  @NotNull
  public abstract LongList getAffectedIssuesSorted();
}
