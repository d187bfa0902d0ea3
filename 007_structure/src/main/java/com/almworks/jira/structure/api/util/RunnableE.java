package com.almworks.jira.structure.api.util;

import com.atlassian.annotations.PublicSpi;

/**
 * A Runnable whose run() may throw the checked exception E.
 */
@PublicSpi
public interface RunnableE<E extends Exception> {
  /**
   * E is the single checked exception that callers of run() have to handle.
   */
  void run() throws E;
}
