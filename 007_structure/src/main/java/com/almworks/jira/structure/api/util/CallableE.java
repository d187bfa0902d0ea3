package com.almworks.jira.structure.api.util;

import java.util.concurrent.Callable;

/**
 * Narrows call() to throw only E, so callers catch E rather than Exception.
 */
public interface CallableE<V, E extends Exception> extends Callable<V> {
  /**
   * Narrowing the throws clause is allowed when overriding, so E is all that callers must catch.
   */
  @Override
  V call() throws E;
}
